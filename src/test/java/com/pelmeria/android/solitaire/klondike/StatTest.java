/*
 * Checks the win statistics path from end to end. A deal is laid out one move from a win, the last
 * card is double-tapped, and the text of the dialog that follows is read back. One test starts a
 * local stat server process and points D.STAT_URL at it, so two wins of the same numbered deal
 * show growing counts. The other points at a port where nothing listens, expects the no-statistics
 * text, and checks that a new game can still be dealt. stopServer ends the process after each
 * test.
 */
package com.pelmeria.android.solitaire.klondike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatTest {
	Process server;

	/**
	 * Binding port 0 lets the system pick a free port. Closing the socket leaves that port open
	 * for the server process, or, in the second test, as a port where nothing listens.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@After
	public void stopServer() {
		// Only the first test starts a process, so server stays null for the other.
		if (server != null)
			server.destroy();
	}

	// lays out a numbered deal one card from its end, with J of spades still in the waste when extra is set
	static void nearlyWon(KlondikeActivity table, boolean extra) {
		KlondikeGame game = Table.game(table);
		Table.clear(table);
		for (int suit = 0; suit < 4; suit++)
			for (int value = D.VALUE_ACE; value <= D.VALUE_KING; value++)
				if (suit != D.SUIT_BLACK_SPADES || value < (extra ? D.VALUE_JACK : D.VALUE_QUEEN))
					Table.put(table, game._homes[suit], suit, value, true);
		Table.put(table, game._columns[0], D.SUIT_BLACK_SPADES, D.VALUE_KING, true);
		Table.put(table, game._opened, D.SUIT_BLACK_SPADES, D.VALUE_QUEEN, true);
		if (extra)
			Table.doubleTap(table, Table.put(table, game._opened, D.SUIT_BLACK_SPADES, D.VALUE_JACK, true)._imageView);
	}

	/**
	 * Polls up to 100 rounds, each a 50 ms sleep plus 50 ms of looper time, because the answer
	 * comes back over the network. Returns the last message seen, or an empty string if no dialog
	 * was showing.
	 */
	static String winMessage(KlondikeActivity table, String expected) throws Exception {
		Table.doubleTap(table, Table.card(table, D.SUIT_BLACK_SPADES, D.VALUE_QUEEN)._imageView);
		String message = "";
		for (int i = 0; i < 100 && !message.contains(expected); i++) {
			Thread.sleep(50);
			Table.idle(50);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
				message = shadowOf(dialog).getMessage().toString();
		}
		return message;
	}

	@Test
	public void aWonNumberedDealIsReportedAndItsDialogShowsTheAnswer() throws Exception {
		int port = freePort();
		server = new ProcessBuilder("java", "stubs/StatServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		// Blocks until the server prints its first line, so no post is sent before it listens.
		// Because stderr is merged, an error line also unblocks this read.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		D.STAT_URL = "http://127.0.0.1:" + port + "/stat";
		Table.setPref("klondikeincSeed", true);
		Table.setPref("klondikeseed", 9L);
		ActivityController<KlondikeActivity> controller = Table.start();
		KlondikeActivity table = controller.get();
		assertEquals(10, Table.game(table)._dealNumber);

		nearlyWon(table, false);
		assertTrue(winMessage(table, "Solved").contains(String.format(table.getString(R.string.solved), 1, 1, 2)));

		// The second check expects counts of 2, which holds only if the restarted game posts under
		// the same key that the server keeps for the first win.
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_RESTART);
		nearlyWon(table, true);
		assertTrue(winMessage(table, "Solved 2").contains(String.format(table.getString(R.string.solved), 2, 2, 2)));
	}

	@Test
	public void withNoServerTheWinDialogSaysSoAndTheGameGoesOn() throws Exception {
		D.STAT_URL = "http://127.0.0.1:" + freePort() + "/stat";
		Table.setPref("klondikeincSeed", true);
		KlondikeActivity table = Table.start().get();
		nearlyWon(table, false);
		assertTrue(winMessage(table, table.getString(R.string.nostat)).contains(table.getString(R.string.nostat)));
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_NEW);
		assertEquals(24, Table.game(table)._base._cards.size());
		assertEquals(2, Table.game(table)._dealNumber);
	}
}
