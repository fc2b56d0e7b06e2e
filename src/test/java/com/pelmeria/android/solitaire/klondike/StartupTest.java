/*
 * Covers the start-up screen: the path from the launcher to a dealt table, the first run after a
 * version change, the offer to mail a crash report, the start-up buttons, and the handler that
 * writes a stack trace file for an uncaught exception. The tests steer start-up through the stored
 * "version" preference and through files that file() places in the app's files directory.
 */
package com.pelmeria.android.solitaire.klondike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {
	Application app = RuntimeEnvironment.getApplication();

	File file(String name) throws Exception {
		File f = new File(app.getFilesDir(), name);
		FileWriter w = new FileWriter(f);
		// Each file holds one line whose text contains "boom", the word the mail test looks for.
		w.write("java.lang.IllegalStateException: boom\n");
		w.close();
		return f;
	}

	@Test
	public void launcherStartsTheDealtTable() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Startup_ad startup = Robolectric.buildActivity(Startup_ad.class, launch).setup().get();
		// the player presses Play on the startup screen
		Table.idle(300);
		startup.findViewById(R.id.play).performClick();
		Table.idle(100);
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(KlondikeActivity.class.getName(), next.getComponent().getClassName());
		KlondikeActivity table = Table.start(next).get();
		assertTrue(table.game instanceof KlondikeGame);
		int inColumns = 0, faceUp = 0;
		for (SolitaireDeckRef column : Table.game(table)._columns) {
			inColumns += column._cards.size();
			faceUp += column.getTopCard()._isFacedUp ? 1 : 0;
		}
		// 1 + 2 + ... + 7 = 28 cards lie in the seven columns, each topped by a face-up card, and
		// 52 - 28 = 24 are left in the stock.
		assertEquals(28, inColumns);
		assertEquals(7, faceUp);
		assertEquals(24, Table.game(table)._base._cards.size());
		System.out.println("The dealt table:\n" + Table.describe(table));
	}

	@Test
	public void firstStartAfterAnUpdateClearsOldFilesAndShowsWhatsNew() throws Exception {
		// A stored version of 32 makes this start the first after an update to 33.
		Table.setPref("version", 32);
		Table.setPref("animationOn", false);
		File crash = file("old.stacktrace"), stat = file("deal.stat"), back = file("klondike37x57customBack.png");
		Robolectric.buildActivity(Startup_ad.class).setup();
		// The stack trace, the .stat file and the old custom back are all removed.
		assertFalse(crash.exists());
		assertFalse(back.exists());
		assertFalse(stat.exists());
		assertEquals(33, PreferenceManager.getDefaultSharedPreferences(app).getInt("version", 0));
		// animation that was off stays off
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("newAnimationPref", ""));
		assertFalse(Table.start().get()._canAnimate);
		assertEquals(0, D.MOVE_DURATION);
		assertEquals(app.getString(R.string.whatsNew), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void crashReportIsOfferedAndMailed() throws Exception {
		// Version 33 already matches, so start-up shows the crash offer rather than the update
		// notes.
		Table.setPref("version", 33);
		File crash = file("stack-1.stacktrace");
		Startup_ad startup = Robolectric.buildActivity(Startup_ad.class).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sendError), shadowOf(offer).getTitle());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Table.idle(100);
		Intent mail, next;
		int sent = 0;
		// Every started screen is checked; exactly one must be a send intent addressed to the
		// report address and carrying the trace text.
		while ((next = shadowOf(startup).getNextStartedActivity()) != null) {
			if (Intent.ACTION_SEND.equals(next.getAction())) {
				mail = next;
				sent++;
				assertEquals(D.CrashReport_MailAdress, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
				assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
			}
		}
		assertEquals(1, sent);
		// The trace file is deleted once it has been mailed.
		assertFalse(crash.exists());
	}

	@Test
	public void startupButtonsOpenTheGameRulesAndOptions() {
		Startup_ad startup = Robolectric.buildActivity(Startup_ad.class).setup().get();
		Table.idle(300);
		// Screens started by start-up itself are cleared so that each click below answers its own
		// intent.
		shadowOf(startup).clearNextStartedActivities();
		int[] buttons = { R.id.play, R.id.rules, R.id.home };
		Class<?>[] screens = { KlondikeActivity.class, Help.class, Preferences_ad.class };
		for (int i = 0; i < 3; i++) {
			startup.findViewById(buttons[i]).performClick();
			Table.idle(100);
			Intent next = shadowOf(startup).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (i == 2)
				assertEquals("klondike", next.getStringExtra("PREFIX"));
		}
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		// the rules start below the title bar
		int[] content = new int[2];
		help.findViewById(android.R.id.content).getLocationInWindow(content);
		assertTrue(content[1] > 0);
	}

	@Test
	public void uncaughtExceptionLeavesAStacktraceFile() throws Exception {
		// Init registers the reporter, which the test then expects to find as the default
		// uncaught-exception handler.
		ErrorReporter.getInstance().Init(app);
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		});
		thread.start();
		// join waits for the thread to end, by which time the handler has written its file.
		thread.join();
		File[] files = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		// Exactly one .stacktrace file exists, and it holds the exception's class and message.
		assertEquals(1, files.length);
		assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("IllegalStateException: boom"));
		assertSame(ErrorReporter.getInstance(), previous);
	}
}
