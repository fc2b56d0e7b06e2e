/*
 * Exercises play on the small fixed layout that layOut builds. The tests cover dragging onto an
 * accepting or refusing deck, undo, a configuration change and a full restart, and the input modes
 * chosen in Options. Each test gets a fresh activity, rearranges cards with the Table helpers, and
 * checks deck membership, card and deck states, the move list or the text from Table.describe.
 * Settings are written either through choose, which clicks them in a real Preferences_ad, or
 * through Table.setPref, and each write is followed by Table.comeBack.
 */
package com.pelmeria.android.solitaire.klondike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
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
public class TableTest {
	ActivityController<KlondikeActivity> controller;
	KlondikeActivity table;
	KlondikeGame game;
	/**
	 * These references come from layOut; a test that reloads the table looks them up again with
	 * Table.card.
	 */
	SolitaireCardRef fiveHearts, nineSpades, tenDiamonds, eightHearts;

	// column 1: 5h (down) 9s, column 2: Td, column 3: 8h, the rest in the stock
	@Before
	public void layOut() {
		controller = Table.start();
		table = controller.get();
		game = Table.game(table);
		Table.clear(table);
		// The five goes in face down under the nine, so moving the nine uncovers it.
		fiveHearts = Table.put(table, game._columns[0], D.SUIT_RED_HEARTS, D.VALUE_5, false);
		nineSpades = Table.put(table, game._columns[0], D.SUIT_BLACK_SPADES, D.VALUE_9, true);
		tenDiamonds = Table.put(table, game._columns[1], D.SUIT_RED_DIAMONDS, D.VALUE_10, true);
		eightHearts = Table.put(table, game._columns[2], D.SUIT_RED_HEARTS, D.VALUE_8, true);
	}

	@Test
	public void aDragThatAnAcceptingDeckTakes() {
		Table.drag(table, eightHearts, nineSpades._imageView);
		assertSame(game._columns[0], eightHearts._deckRef);
		// The first column now holds 5h, 9s and 8h, and the single drag counts as one move.
		assertEquals(3, game._columns[0]._cards.size());
		assertTrue(game._columns[2]._cards.isEmpty());
		assertEquals(1, game.getMoves());
	}

	@Test
	public void aDropThatNoDeckTakesSlidesBack() {
		// The eight is dropped on the empty fourth column and must stay in the third. It is the
		// only card there, so it returns exactly to that column's origin, and nothing is recorded.
		Table.drag(table, eightHearts, game._columns[3]._attributeImage);
		assertSame(game._columns[2], eightHearts._deckRef);
		assertEquals(game._columns[2]._originX, eightHearts._imageView._params.x);
		assertEquals(game._columns[2]._originY, eightHearts._imageView._params.y);
		// A false _revertInProgress shows that the slide back finished within drag's idle time.
		assertFalse(table._revertInProgress);
		assertTrue(table.movesList.isEmpty());
	}

	@Test
	public void undoRestoresTheTableWithTheCardTurnedOver() {
		// The snapshot is taken before the move, so after undo the whole table, face-down state
		// included, can be compared with it.
		String before = Table.describe(table);
		Table.drag(table, nineSpades, tenDiamonds._imageView);
		assertSame(game._columns[1], nineSpades._deckRef);
		assertTrue(fiveHearts._isFacedUp);
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_UNDO);
		assertEquals(before, Table.describe(table));
		assertFalse(fiveHearts._isFacedUp);
		assertTrue(table.movesList.isEmpty());
	}

	@Test
	public void theGameSurvivesASizeChangeAndARestart() {
		Table.drag(table, eightHearts, nineSpades._imageView);
		String played = Table.describe(table);
		int width = CardGameActivity.CARD_WIDTH;

		// Switching to landscape must change the static SCREEN_WIDTH and CARD_WIDTH while every
		// card stays where it was.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		Table.idle(1000);
		assertTrue(CardGameActivity.SCREEN_WIDTH > CardGameActivity.SCREEN_HEIGHT);
		assertNotEquals(width, CardGameActivity.CARD_WIDTH);
		assertEquals(played, Table.describe(table));

		// A fresh activity started after this one is destroyed must show the same table. Its undo
		// still takes the eight back to the third column, so the move history outlasts the
		// activity as well.
		controller.pause().stop().destroy();
		KlondikeActivity again = Table.start().get();
		assertEquals(played, Table.describe(again));
		shadowOf(again).clickMenuItem(CardGameActivity.MENU_UNDO);
		assertSame(Table.game(again)._columns[2], Table.card(again, D.SUIT_RED_HEARTS, D.VALUE_8)._deckRef);
	}

	void press(int keyCode) {
		table.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		table.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Table.idle(600);
	}

	// picks a setting in Options as the player does: a check box, or the item of a list
	void choose(String key, int item) {
		// PREFIX picks the klondike set of keys, the same extra that the menu passes in
		// theMenuOpensOptionsAndRules.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Preferences_ad.class).putExtra("PREFIX", "klondike");
		Preferences_ad options = Robolectric.buildActivity(Preferences_ad.class, i).setup().get();
		options.findPreference(key).performClick(options.getPreferenceScreen());
		Table.idle(100);
		// A negative item means the preference is a check box, and the click alone toggles it.
		// Otherwise the click opens a list dialog and item is picked from it.
		if (item >= 0)
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		Table.idle(100);
	}

	@Test
	public void tapKeyboardSmartTapAndBackModes() {
		choose("tapMode", -1);
		choose("keybMode", -1);
		choose("BackButFun", 1);
		Table.comeBack(controller);
		// game and the eight are fetched again after comeBack, rather than kept from layOut.
		game = Table.game(table);
		eightHearts = Table.card(table, D.SUIT_RED_HEARTS, D.VALUE_8);
		// a tap selects the card and lights the decks that take it; the next tap moves it there
		Table.tap(table, eightHearts._imageView);
		assertEquals(SolitaireCardRef.ACTIVE, eightHearts._state);
		assertEquals(SolitaireDeckRef.DESTINATION, game._columns[0].getDeckState());
		assertEquals(SolitaireDeckRef.NORMAL, game._columns[1].getDeckState());
		Table.tap(table, Table.card(table, D.SUIT_BLACK_SPADES, D.VALUE_9)._imageView);
		assertSame(game._columns[0], eightHearts._deckRef);
		assertEquals(SolitaireDeckRef.NORMAL, game._columns[0].getDeckState());
		// Back undoes
		press(KeyEvent.KEYCODE_BACK);
		assertSame(game._columns[2], eightHearts._deckRef);
		// isFinishing stays false, so Back was taken as undo and did not close the activity.
		assertFalse(table.isFinishing());
		// the D-pad walks the decks: stock, down to the first column, right to the third; the centre acts as a tap
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(SolitaireCardRef.ACTIVE, eightHearts._state);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(game._columns[0], eightHearts._deckRef);

		// smart tap sends a card to the first deck that takes it, home first
		choose("klondikesmartTapMode", -1);
		Table.comeBack(controller);
		game = Table.game(table);
		// With smart tap on, one tap must move the ace without a separate selection step. The
		// assertion only requires that it reaches some home deck.
		SolitaireCardRef ace = Table.put(table, game._opened, D.SUIT_BLACK_CLUBS, D.VALUE_ACE, true);
		Table.tap(table, ace._imageView);
		assertEquals(D.DECK_HOME, ace._deckRef._deckType);
	}

	// hearts home up to 3h and a column 6c 5s 4h: the second centre press on the column sends 4h home
	@Test
	public void keysDealWithoutAStrayHighlightAndPlayTheTopCardHome() {
		for (int value = D.VALUE_ACE; value <= D.VALUE_3; value++)
			Table.put(table, game._homes[0], D.SUIT_RED_HEARTS, value, true);
		Table.put(table, game._columns[3], D.SUIT_BLACK_CLUBS, D.VALUE_6, true);
		Table.put(table, game._columns[3], D.SUIT_BLACK_SPADES, D.VALUE_5, true);
		Table.put(table, game._columns[3], D.SUIT_RED_HEARTS, D.VALUE_4, true);
		Table.setPref("keybMode", true);
		Table.comeBack(controller);
		// The top card of the stock is noted before the first centre press deals it to the waste.
		SolitaireCardRef dealt = game._base.getTopCard();
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(game._opened, dealt._deckRef);
		// The dealt card must carry no selection filter, while the new top of the stock must have
		// _deckColorFilter_sel.
		assertNull(dealt._imageView._paint.getColorFilter());
		assertSame(CardGameActivity._deckColorFilter_sel, game._base.getTopCard()._imageView._paint.getColorFilter());
		// Down, then three presses of right, take focus from the first column to the fourth, which
		// holds 6c 5s 4h.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		for (int i = 0; i < 3; i++)
			press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(game._homes[0], Table.card(table, D.SUIT_RED_HEARTS, D.VALUE_4)._deckRef);
	}

	@Test
	public void theMenuOpensOptionsAndRules() {
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_OPTIONS);
		Intent options = shadowOf(table).getNextStartedActivity();
		assertEquals(Preferences_ad.class.getName(), options.getComponent().getClassName());
		assertEquals("klondike", options.getStringExtra("PREFIX"));
		// The extras must report that card backs exist and a screen width equal to the static
		// SCREEN_WIDTH.
		assertTrue(options.getBooleanExtra("BACKS_PRESENT", false));
		assertEquals(CardGameActivity.SCREEN_WIDTH, options.getIntExtra("SCREEN_WIDTH", 0));
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_RULES);
		assertEquals(Help.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
	}
}
