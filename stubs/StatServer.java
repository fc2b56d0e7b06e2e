// A stand-in for the deal-statistics server that SendStat posts to (the maker's game server, not rebuilt here).
// Run: java stubs/StatServer.java PORT   then point D.STAT_URL at http://127.0.0.1:PORT/stat
// It takes SendStat's form (game, stage, version, id, vegas, moves, dealby, preset, store, solution) and answers,
// for that game, deal number, deal-by and scoring: "attempted" the deals begun (store=0), "solved" the wins
// (store=1), "min-moves" the fewest moves of a win and "solution" that win's solution ("0" where none).
// It keeps what it is sent in memory only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StatServer {
	static class Deal {
		int attempted;
		int solved;
		int minMoves;
		String solution = "0";
	}

	static final Map<String, Deal> deals = new HashMap<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/stat", StatServer::handle);
		server.start();
		System.out.println("StatServer listening on 127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String key = form.get("game") + "|" + form.get("preset") + "|" + form.get("dealby") + "|" + form.get("vegas");
		String json;
		synchronized (deals) {
			Deal deal = deals.computeIfAbsent(key, k -> new Deal());
			int moves = parse(form.get("moves"));
			if ("1".equals(form.get("store"))) {
				deal.solved++;
				if (deal.minMoves == 0 || moves < deal.minMoves) {
					deal.minMoves = moves;
					String solution = form.get("solution");
					deal.solution = solution == null || solution.isEmpty() ? "0" : solution;
				}
			} else {
				deal.attempted++;
			}
			json = String.format("{\"min-moves\":\"%d\",\"solved\":\"%d\",\"attempted\":\"%d\",\"solution\":\"%s\"}",
					deal.minMoves, deal.solved, deal.attempted, deal.solution.replace("\\", "\\\\").replace("\"", "\\\""));
		}
		byte[] answer = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	static int parse(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
