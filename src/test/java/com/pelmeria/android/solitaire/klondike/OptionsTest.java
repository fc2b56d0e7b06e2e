/*
 * Exercises the options screens and shows that their stored values take effect on the table.
 * extras() gives every screen the same prefix and a 320x470 screen. click() presses a preference
 * as the list would and answers the screen it starts, which a test then builds from that intent.
 * Stored values are read back through prefs, the default shared preferences, whose keys carry the
 * "klondike" prefix. The table tests set values with Table.setPref and resume the table with
 * Table.comeBack before reading its bitmaps and views.
 */
package com.pelmeria.android.solitaire.klondike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	Intent extras(Class<?> screen) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
		i.putExtra("PREFIX", "klondike");
		i.putExtra("SCREEN_WIDTH", 320);
		i.putExtra("SCREEN_HEIGHT", 470);
		i.putExtra("BACKS_PRESENT", true);
		return i;
	}

	// clicks the preference as the list does, and answers the screen it starts
	Intent click(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		preference.performClick(screen.getPreferenceScreen());
		// Lets queued main-looper work run before looking for the started screen.
		Table.idle(100);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void eachScreenOpensFromItsPreferenceAndStoresWhatItShould() {
		Preferences_ad options = Robolectric.buildActivity(Preferences_ad.class, extras(Preferences_ad.class)).setup().get();
		assertNotNull(options.findPreference("klondikedealBy"));
		// Keys are built from the PREFIX extra, so the "__all" form is not present.
		assertNull(options.findPreference("__alldealBy"));
		// keys and screens are parallel arrays; the two colour keys both open the colour picker
		// and are told apart by the prefId extra.
		String[] keys = { "cardset", "cardsBack", "hiscore", "backgrSet", "statusLineColor", "borderColor" };
		Class<?>[] screens = { CardsetGrid.class, CustomBacks.class, HighScoreTable.class, BackgroundSettings.class,
				ColorPickerActivity.class, ColorPickerActivity.class };
		Intent[] started = new Intent[keys.length];
		for (int i = 0; i < keys.length; i++) {
			started[i] = click(options, keys[i]);
			assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
		}
		assertEquals("klondikeborderColor", started[5].getStringExtra("prefId"));

		// the status-line colour, at half brightness
		ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, started[4]).setup().get();
		((SeekBar) picker.findViewById(R.id.seek)).setProgress(128);
		// The OK button stores the chosen colour under the status-line key and closes the picker.
		picker.findViewById(R.id.ok).performClick();
		assertEquals(0xFF807800, prefs.getInt("klondikestatusLineColor", 0));
		assertTrue(picker.isFinishing());

		// a built-in back, picked in the grid that the card-back screen opens
		CustomBacks backs = Robolectric.buildActivity(CustomBacks.class, started[1]).setup().get();
		Activity grid = Robolectric.buildActivity(Grid.class, click(backs, "cardsBack")).setup().get();
		GridView gridView = (GridView) grid.findViewById(R.id.grid);
		// The grid offers ten built-in backs; clicking item 3 stores 3 as the back index and
		// closes the grid.
		assertEquals(10, gridView.getAdapter().getCount());
		gridView.performItemClick(null, 3, 3);
		assertEquals(3, prefs.getInt("klondikebackIndex", 0));
		assertTrue(grid.isFinishing());

		// the pattern, then a colour, for the table's background
		BackgroundSettings background = Robolectric.buildActivity(BackgroundSettings.class, started[3]).setup().get();
		click(background, "backgrPattern");
		assertTrue(prefs.getBoolean("klondikebackgrPattern", false));
		// A fresh screen is built for the second click; choosing a colour opens the picker for the
		// background colour and turns the pattern back off.
		background = Robolectric.buildActivity(BackgroundSettings.class, started[3]).setup().get();
		assertEquals("klondikebackgrColor", click(background, "backgrColor").getStringExtra("prefId"));
		assertFalse(prefs.getBoolean("klondikebackgrPattern", true));

		// the colour ring is sized for the screen that the picker opens on, also after a turn
		RuntimeEnvironment.setQualifiers("+land");
		// The picker is built after the turn to landscape, so it measures for the new height.
		picker = Robolectric.buildActivity(ColorPickerActivity.class, started[4]).setup().get();
		View ring = ((ViewGroup) picker.findViewById(R.id.ring)).getChildAt(0);
		ring.measure(0, 0);
		// The ring is twice (int)(100 × heightPixels / 320), so its size follows the screen height
		// the picker opens on.
		assertEquals(2 * (int) (100 * picker.getResources().getDisplayMetrics().heightPixels / 320f), ring.getMeasuredWidth());
	}

	int tableColourAt(KlondikeActivity table, int x, int y) {
		// Draws the table's background into a bitmap the size of its view so that a single pixel
		// can be read.
		Bitmap shot = Bitmap.createBitmap(table.background.getWidth(), table.background.getHeight(), Bitmap.Config.ARGB_8888);
		table.background.draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}

	// the picker answers with the file, and the screen works on it until it is enabled again
	void pick(CustomBacks backs, File picture) throws Exception {
		backs.onActivityResult(CustomBacks.SELECT_PICTURE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Waits at most 50 rounds of 100 ms, about 5 s, for the screen to be enabled again after
		// it has read the picture.
		for (int i = 0; i < 50 && !backs.getPreferenceScreen().isEnabled(); i++) {
			Thread.sleep(100);
			Table.idle(100);
		}
	}

	@Test
	public void aBackAPictureABackgroundAndABorderReachTheTable() throws Exception {
		ActivityController<KlondikeActivity> controller = Table.start();
		KlondikeActivity table = controller.get();
		int w = CardGameActivity.CARD_WIDTH, h = CardGameActivity.CARD_HEIGHT;

		Table.setPref("klondikebackIndex", 3);
		Table.comeBack(controller);
		// Built-in back 3 shows this colour at the card's centre.
		assertEquals(Color.rgb(100, 60, 160), CardGameActivity.backImageRef.getPixel(w / 2, h / 2));

		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(192, 48, 32));
		FileOutputStream out = new FileOutputStream(picture);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		CustomBacks backs = Robolectric.buildActivity(CustomBacks.class, extras(CustomBacks.class)).setup().get();
		Intent pick = click(backs, "backCustom");
		// Choosing a custom back opens the system picker on external images.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// a file that is no picture: the screen comes back and says so
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		Files.write(text.toPath(), "no picture".getBytes());
		pick(backs, text);
		assertTrue(backs.getPreferenceScreen().isEnabled());
		assertEquals(backs.getString(R.string.outOfMem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(backs, "backCustom");
		pick(backs, picture);
		// The picture is stored as back index 10, one past the ten built-ins 0 to 9.
		assertEquals(10, prefs.getInt("klondikebackIndex", 0));
		Table.comeBack(controller);
		// The table's back now shows the picked picture's colour.
		assertEquals(Color.rgb(192, 48, 32), CardGameActivity.backImageRef.getPixel(w / 2, h / 2));

		Table.setPref("klondikebackgrColor", 0xFF203040);
		Table.setPref("klondikeborderColor", 0xFF0000FF);
		Table.comeBack(controller);
		// A point 30 pixels above the bottom at x = 2, where the test expects only background to
		// show.
		int free = table.background.getHeight() - 30;
		assertEquals(0xFF203040, tableColourAt(table, 2, free));
		// The marker on the first home pile is drawn in the border colour, checked loosely as blue
		// above 200 with no red or green.
		int mark = Table.game(table)._homes[0]._attributeImage.bitmap.getPixel(w / 2, h / 2);
		assertEquals(0, Color.red(mark));
		assertEquals(0, Color.green(mark));
		assertTrue(Color.blue(mark) > 200);

		Table.setPref("klondikebackgrPattern", true);
		Table.setPref("klondikestatusLineColor", 0xFF00FFFF);
		Table.setPref("klondikeleftHand", true);
		Table.setPref("klondikescreenOrientation", "1");
		Table.comeBack(controller);
		// With the pattern on, the same point shows the pattern's colour instead of the plain
		// colour.
		assertEquals(Color.rgb(0, 100, 40), tableColourAt(table, 2, free));
		assertEquals(0xFF00FFFF, table._statusLine.getCurrentTextColor());
		SolitaireDeckRef stock = Table.game(table)._base;
		// Left hand mirrors the stock: its left edge is the screen width less its right-side
		// distance and a card width, which puts it on the right half of the screen.
		assertEquals(CardGameActivity.SCREEN_WIDTH - stock._rightOriginX - w, stock._originX);
		assertTrue(stock._originX > CardGameActivity.SCREEN_WIDTH / 2);
		// The orientation value "1" asks for portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, table.getRequestedOrientation());
	}

	AlertDialog numberDialog(Preferences_ad options, String typed) {
		// The first click may toggle the checkbox off; a second click then turns it on so that its
		// number dialog is the latest one shown.
		click(options, "klondikeincSeed");
		if (!prefs.getBoolean("klondikeincSeed", false))
			click(options, "klondikeincSeed");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.number_edit)).setText(typed);
		// The neutral button saves the typed number.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Table.idle(100);
		return dialog;
	}

	@Test
	public void theDealNumberDialogStoresTheNumberAndSurvivesAWord() {
		Preferences_ad options = Robolectric.buildActivity(Preferences_ad.class, extras(Preferences_ad.class)).setup().get();
		numberDialog(options, "77");
		// Deal 77 is stored as seed 76, one less, and a newly started table shows "#77".
		assertEquals(76, prefs.getLong("klondikeseed", 0));
		assertTrue(Table.start().get()._statusLine.getText().toString().contains("#77"));
		numberDialog(options, "seventy");
		// A word that is not a number stores -1.
		assertEquals(-1, prefs.getLong("klondikeseed", 0));
	}

	String table(String prefix) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HighScoreTable.class).putExtra("PREFIX", prefix);
		return ((TextView) Robolectric.buildActivity(HighScoreTable.class, i).setup().get().findViewById(R.id.tableContent)).getText().toString();
	}

	@Test
	public void highScoresListBestFirstAndAnEmptyTableSaysSo() {
		// With no scores stored, the table shows the no-records text.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.norecords), table("klondike"));
		HighScoreTable.addScore(RuntimeEnvironment.getApplication(), "klondike", 50, "One card, Standard");
		// The test expects true for 120, higher than every stored score, and false for 80, which
		// is lower than 120.
		assertTrue(HighScoreTable.addScore(RuntimeEnvironment.getApplication(), "klondike", 120, "Three cards, Vegas"));
		assertFalse(HighScoreTable.addScore(RuntimeEnvironment.getApplication(), "klondike", 80, "One card, Standard"));
		String[] lines = table("klondike").split("\n");
		// Lines are numbered from 1, best first, and each ends with its label.
		assertTrue(lines[0].startsWith("1.  120") && lines[0].endsWith("Three cards, Vegas"));
		assertTrue(lines[1].startsWith("2.  80"));
		assertTrue(lines[2].startsWith("3.  50"));
	}
}
