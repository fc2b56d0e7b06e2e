/*
 * Checks the path of a card sheet from a local HTTP server through the download screen into the
 * table's bitmaps. Each test puts PNG or ZIP bytes into served under the path for a cardset type
 * and size. It then starts the table, a grid or the options screen to begin a download, lets
 * download() run it to the end, resumes the table, and reads pixels of cardsSheetRef to see which
 * sheet is in use. startServer must run before any request, because it writes the server's port
 * into every type's base URL.
 */
package com.pelmeria.android.solitaire.klondike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.Preference;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsetTest {
	// the cardset server: D.cardsetURLForType points at it
	HttpServer server;
	/**
	 * Maps a request path to the response bytes; a path with no entry is answered 404, which is
	 * how a missing cardset is produced.
	 */
	Map<String, byte[]> served = new HashMap<String, byte[]>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body; for 200 the exact length is declared
			// before the body is written.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			exchange.close();
		});
		server.start();
		// One base URL per type, e.g. "/type2/" for type 2, matching the paths the tests put into
		// served.
		for (int i = 0; i < D.cardsetsTypes; i++)
			D.cardsetURLForType[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/type" + i + "/";
	}

	@After
	public void stopServer() {
		// Stopping with no delay frees the port before the next test starts its own server.
		server.stop(0);
	}

	/**
	 * Builds a PNG of one colour, so any pixel read later shows which sheet it came from;
	 * sheet(160, 780, ...) for 40x60 cards gives 4 cards across and 13 down.
	 */
	static byte[] sheet(int width, int height, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	// runs DownloadFile as the intent starts it, until it is done
	static DownloadFile download(Intent intent) throws Exception {
		// The dialog shown before the download is kept, so a dialog left by an earlier step is not
		// taken for this download's result.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		DownloadFile download = Robolectric.buildActivity(DownloadFile.class, intent).setup().get();
		// Waits at most 200 rounds of 50 ms, about 10 s, and stops early once the screen finishes
		// or a new dialog that is not a progress dialog, such as an error, appears.
		for (int i = 0; i < 200 && !download.isFinishing() && !(ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); i++) {
			Thread.sleep(50);
			Table.idle(50);
		}
		return download;
	}

	static Intent started(android.app.Activity activity) {
		Intent intent;
		// Drains the queue of started screens and answers the first DownloadFile intent, or null
		// if none was started; other intents are dropped.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			if (intent.getComponent().getClassName().equals(DownloadFile.class.getName()))
				return intent;
		return null;
	}

	static Intent changeCardSize(String value) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Preferences_ad.class);
		i.putExtra("PREFIX", "klondike");
		i.putExtra("SCREEN_WIDTH", CardGameActivity.SCREEN_WIDTH);
		i.putExtra("SCREEN_HEIGHT", CardGameActivity.SCREEN_HEIGHT);
		Preferences_ad options = Robolectric.buildActivity(Preferences_ad.class, i).setup().get();
		// Wide and tall screens use different size preferences, so the key is chosen by comparing
		// the table's width and height.
		Preference size = options.findPreference(CardGameActivity.SCREEN_WIDTH > CardGameActivity.SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection");
		// Calls the change listener directly, as the list would on a new value, so the download it
		// starts can be picked up below.
		size.getOnPreferenceChangeListener().onPreferenceChange(size, value);
		return started(options);
	}

	@Test
	public void aCardsetPickedInTheGridReachesTheTable() throws Exception {
		served.put("/type2/cards40x60.png", sheet(160, 780, Color.YELLOW));
		ActivityController<KlondikeActivity> table = Table.start();
		// Before any download the table draws from a white sheet.
		assertEquals(Color.WHITE, CardGameActivity.cardsSheetRef[0].getPixel(5, 5));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CardsetGrid.class);
		i.putExtra("SCREEN_WIDTH", CardGameActivity.SCREEN_WIDTH);
		i.putExtra("SCREEN_HEIGHT", CardGameActivity.SCREEN_HEIGHT);
		CardsetGrid grid = Robolectric.buildActivity(CardsetGrid.class, i).setup().get();
		GridView gridView = (GridView) grid.findViewById(R.id.cardsetgrid);
		// Position 2, clicked below, must be one of these five; it selects the /type2/ path served
		// above.
		assertEquals(5, gridView.getAdapter().getCount());
		gridView.performItemClick(null, 2, 2);
		download(started(grid));
		// The download is saved in the app's files as cardset40x60.png.
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("cardset40x60.png").exists());
		Table.comeBack(table);
		assertEquals(Color.YELLOW, CardGameActivity.cardsSheetRef[0].getPixel(5, 5));
	}

	@Test
	public void aNewCardSizeInOptionsReachesTheTable() throws Exception {
		// A 240x1170 sheet holds 60x90 cards, 4 across and 13 down; the value "1" asks for this
		// size from type 0.
		served.put("/type0/cards60x90.png", sheet(240, 1170, Color.CYAN));
		ActivityController<KlondikeActivity> table = Table.start();
		download(changeCardSize("1"));
		Table.comeBack(table);
		assertEquals(60, CardGameActivity.CARD_WIDTH);
		assertEquals(Color.CYAN, CardGameActivity.cardsSheetRef[0].getPixel(5, 5));
		// The top card of the first column now cuts a rectangle 60 pixels wide from the new sheet.
		assertEquals(60, Table.game(table.get())._columns[0].getTopCard()._imageView._srcRect.width());
	}

	@Test
	@Config(qualifiers = "w1280dp-h900dp")
	public void aLargeScreenDownloadsItsCardsetAtStart() throws Exception {
		served.put("/type0/cards150x225n.png", sheet(1200, 1575, Color.MAGENTA));
		// A fresh empty array clears sheets left in the static field by earlier tests, so the null
		// check below shows that the large screen loaded no sheet before its download.
		CardGameActivity.cardsSheetRef = new Bitmap[5];
		ActivityController<KlondikeActivity> table = Table.start();
		assertNull(CardGameActivity.cardsSheetRef[0]);
		// The table itself starts the download at start-up.
		download(started(table.get()));
		Table.comeBack(table);
		assertEquals(150, CardGameActivity.CARD_WIDTH);
		assertEquals(1, CardGameActivity.cardsFormat);
		// The far pixel (1100, 1500) lies near the end of the 1200x1575 sheet, which is 8 cards of
		// 150 across and 7 of 225 down, so the whole sheet was read.
		assertEquals(Color.MAGENTA, CardGameActivity.cardsSheetRef[0].getPixel(1100, 1500));
	}

	@Test
	@Config(qualifiers = "w2560dp-h1600dp")
	public void aZipCardsetIsUnpackedAndUsed() throws Exception {
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.GRAY };
		// Four sheets 1200 wide hold 4 cards of 300 across; with 4, 3, 4 and 2 rows of 450 they
		// give 16 + 12 + 16 + 8 = 52 slots.
		int[] rows = { 4, 3, 4, 2 };
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		for (int i = 0; i < 4; i++) {
			// Entries are numbered from 1, matching cardsSheetRef[1] to [4] checked below.
			out.putNextEntry(new ZipEntry("cardset300x450n" + (i + 1) + ".png"));
			out.write(sheet(1200, rows[i] * 450, colours[i]));
			out.closeEntry();
		}
		out.close();
		served.put("/type0/cards300x450n.zip", zip.toByteArray());
		ActivityController<KlondikeActivity> table = Table.start();
		download(started(table.get()));
		Table.comeBack(table);
		assertEquals(2, CardGameActivity.cardsFormat);
		// The archive is deleted once it has been unpacked.
		assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("cardset300x450n.zip").exists());
		for (int i = 0; i < 4; i++)
			assertEquals(colours[i], CardGameActivity.cardsSheetRef[i + 1].getPixel(10, 10));
		SolitaireCardRef king = Table.put(table.get(), Table.game(table.get())._opened, D.SUIT_BLACK_SPADES, D.VALUE_KING, true);
		// The king of spades comes from the fourth sheet, the grey one with two rows, and its
		// source rectangle starts at 450, the second row.
		assertEquals(4, king.getLargeCardsSheetIndex());
		assertEquals(450, king._imageView._srcRect.top);
	}

	@Test
	@Config(qualifiers = "w1280dp-h900dp")
	public void aMissingCardsetEndsInAnErrorAndTheTableKeepsItsCards() throws Exception {
		served.put("/type0/cards150x225n.png", sheet(1200, 1575, Color.MAGENTA));
		ActivityController<KlondikeActivity> table = Table.start();
		download(started(table.get()));
		Table.comeBack(table);
		// The value "-1" asks for a size that nothing in served answers, so the server replies
		// 404.
		download(changeCardSize("-1"));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.downCardsetError), shadowOf(error).getMessage());
		Table.comeBack(table);
		// The failed download leaves the 150-wide cards and the magenta sheet in place.
		assertEquals(150, CardGameActivity.CARD_WIDTH);
		assertEquals(Color.MAGENTA, CardGameActivity.cardsSheetRef[0].getPixel(5, 5));
	}
}
