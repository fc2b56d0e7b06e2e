/*
 * Drives KlondikeActivity under Robolectric for the tests. start builds and sets up the activity,
 * clear and put arrange cards directly in its decks, and tap, doubleTap and drag send touch events
 * at card centres. Every helper that changes the table ends by idling the main looper, so posted
 * layout and animation work has run before the caller asserts. describe renders the table as text,
 * so two states can be compared.
 */
package com.pelmeria.android.solitaire.klondike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// helpers shared by the tests: start the table, lay out cards, touch them
class Table {
	/**
	 * Advances the main looper's clock by ms and runs the tasks that fall due by then.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// commit writes synchronously, so the activity sees the value the next time it reads
		// preferences. A value of any other type falls through to the String cast.
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			e.putInt(key, (Integer) value);
		else if (value instanceof Long)
			e.putLong(key, (Long) value);
		else
			e.putString(key, (String) value);
		e.commit();
	}

	static ActivityController<KlondikeActivity> start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), KlondikeActivity.class));
	}

	static ActivityController<KlondikeActivity> start(Intent intent) {
		ActivityController<KlondikeActivity> c = Robolectric.buildActivity(KlondikeActivity.class, intent).setup();
		idle(1000);
		return c;
	}

	// comes back to the table from another screen
	static void comeBack(ActivityController<?> c) {
		// Pausing and resuming runs the activity's resume path again, as on a return from Options;
		// tests call this after writing settings.
		c.pause().resume();
		idle(500);
	}

	static KlondikeGame game(KlondikeActivity a) {
		return (KlondikeGame) a.game;
	}

	static SolitaireCardRef card(KlondikeActivity a, int suit, int value) {
		return a.findCard(suit, value);
	}

	// every card to the stock, face down, and no moves recorded
	static void clear(KlondikeActivity a) {
		// Decks are emptied first, so each card is added to the stock exactly once.
		for (SolitaireDeckRef d : a.decks)
			d._cards.clear();
		KlondikeGame g = game(a);
		for (SolitaireCardRef c : a.cards) {
			c._isFacedUp = false;
			c.setFacedParams();
			g._base.addCard(c);
		}
		a.movesList.clear();
	}

	static SolitaireCardRef put(KlondikeActivity a, SolitaireDeckRef deck, int suit, int value, boolean faced) {
		SolitaireCardRef c = card(a, suit, value);
		// The card leaves its old deck before joining the new one. Every deck is then lined up
		// again, so both the source and the target are laid out at their new positions.
		c._deckRef.removeCard(c);
		c._isFacedUp = faced;
		c.setFacedParams();
		deck.addCard(c);
		for (SolitaireDeckRef d : a.decks)
			d.lineUpCards();
		idle(100);
		return c;
	}

	static void touch(Activity a, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	static float[] center(KlondikeActivity a, SolitaireImageView v) {
		int[] loc = new int[2];
		a.mainLayout.getLocationInWindow(loc);
		// Window coordinates are the layout's offset plus the card's params, and width / 2 is
		// integer division. For example, a card at x 10 with width 71 under a layout at x 0 gives
		// 10 + 35 = 45.
		return new float[] { loc[0] + v._params.x + v._params.width / 2, loc[1] + v._params.y + v._params.height / 2 };
	}

	static void tap(KlondikeActivity a, SolitaireImageView v) {
		float[] p = center(a, v);
		touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
		idle(600);
	}

	static void doubleTap(KlondikeActivity a, SolitaireImageView v) {
		float[] p = center(a, v);
		for (int i = 0; i < 2; i++) {
			touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
			touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
			// Two down-and-up pairs 100 ms apart make the double tap. The final 2000 ms lets any
			// moves it triggers run.
			idle(100);
		}
		idle(2000);
	}

	static void drag(KlondikeActivity a, SolitaireCardRef c, SolitaireImageView to) {
		float[] from = center(a, c._imageView);
		float[] dest = center(a, to);
		touch(a, MotionEvent.ACTION_DOWN, from[0], from[1]);
		for (int i = 1; i <= 4; i++)
			touch(a, MotionEvent.ACTION_MOVE, from[0] + (dest[0] - from[0]) * i / 4, from[1] + (dest[1] - from[1]) * i / 4);
		touch(a, MotionEvent.ACTION_UP, dest[0], dest[1]);
		idle(600);
	}

	// what the table holds: each deck with its cards, * marking a face-up card
	static String describe(KlondikeActivity a) {
		StringBuilder s = new StringBuilder();
		String[] names = { "stock", "waste", "home", "column", "freecell" };
		for (SolitaireDeckRef d : a.decks) {
			s.append(names[d._deckType]).append(':');
			for (SolitaireCardRef c : d._cards)
				s.append(' ').append("A23456789TJQK".charAt(c._value)).append("cdhs".charAt(c._suit)).append(c._isFacedUp ? "*" : "");
			s.append('\n');
		}
		// The status line is appended last, so comparisons of two descriptions cover it too.
		return s.append(a._statusLine.getText()).toString();
	}
}
