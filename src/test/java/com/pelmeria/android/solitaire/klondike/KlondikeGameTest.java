/*
 * Drives the Klondike rules and scoring on a live table activity. Each test starts the table
 * through start(), usually empties it with Table.clear, and builds a position card by card with
 * put(), which places a chosen card face up or down on a chosen pile. Moves then go through taps,
 * drags, double taps or move(), and the checks read piles, scores, toasts and dialogs. The fields
 * controller, table and game are shared by the helpers and must be set by start() before any
 * helper is used.
 */
package com.pelmeria.android.solitaire.klondike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KlondikeGameTest {
	ActivityController<KlondikeActivity> controller;
	KlondikeActivity table;
	KlondikeGame game;

	/**
	 * Must run first in each test, because table and game are read from the controller it starts.
	 */
	void start() {
		controller = Table.start();
		table = controller.get();
		game = Table.game(table);
	}

	SolitaireCardRef put(SolitaireDeckRef deck, int suit, int value, boolean faced) {
		return Table.put(table, deck, suit, value, faced);
	}

	void move(SolitaireCardRef card, SolitaireDeckRef deck) {
		// beginAction and endAction bracket the move so it is scored and recorded as one step that
		// undo can take back.
		table.beginAction();
		table.moveCards(card, deck);
		table.endAction();
	}

	// puts the card on top of the waste, where the rules may take it
	SolitaireCardRef top(int suit, int value) {
		return put(game._opened, suit, value, true);
	}

	@Test
	public void eachRuleAcceptsAndRefuses() {
		start();
		Table.clear(table);
		SolitaireDeckRef home = game._homes[0], column = game._columns[0], empty = game._columns[1];
		// An empty home takes only an ace.
		assertTrue(game.isCardAcceptable(home, top(D.SUIT_RED_HEARTS, D.VALUE_ACE)));
		assertFalse(game.isCardAcceptable(home, top(D.SUIT_RED_HEARTS, D.VALUE_2)));
		put(home, D.SUIT_RED_HEARTS, D.VALUE_ACE, true);
		// After the ace, a home takes only the next value of the same suit: the 2 of hearts, not
		// the 2 of spades or the 3.
		assertTrue(game.isCardAcceptable(home, top(D.SUIT_RED_HEARTS, D.VALUE_2)));
		assertFalse(game.isCardAcceptable(home, top(D.SUIT_BLACK_SPADES, D.VALUE_2)));
		assertFalse(game.isCardAcceptable(home, top(D.SUIT_RED_HEARTS, D.VALUE_3)));

		// An empty column takes only a king.
		assertTrue(game.isCardAcceptable(empty, top(D.SUIT_RED_DIAMONDS, D.VALUE_KING)));
		assertFalse(game.isCardAcceptable(empty, top(D.SUIT_RED_DIAMONDS, D.VALUE_QUEEN)));
		SolitaireCardRef nineSpades = put(column, D.SUIT_BLACK_SPADES, D.VALUE_9, true);
		// A column takes a card one lower and of the other colour: the 8 of hearts on the 9 of
		// spades, but not a black 8 or a 7.
		assertTrue(game.isCardAcceptable(column, top(D.SUIT_RED_HEARTS, D.VALUE_8)));
		assertFalse(game.isCardAcceptable(column, top(D.SUIT_BLACK_CLUBS, D.VALUE_8)));
		assertFalse(game.isCardAcceptable(column, top(D.SUIT_RED_HEARTS, D.VALUE_7)));
		nineSpades._isFacedUp = false;
		// A face-down top card accepts nothing.
		assertFalse(game.isCardAcceptable(column, top(D.SUIT_RED_HEARTS, D.VALUE_8)));
		nineSpades._isFacedUp = true;
		// Neither the waste nor the stock accepts a card.
		assertFalse(game.isCardAcceptable(game._opened, top(D.SUIT_RED_HEARTS, D.VALUE_2)));
		assertFalse(game.isCardAcceptable(game._base, top(D.SUIT_RED_HEARTS, D.VALUE_2)));

		// a face-up stack moves whole from its head; from the waste only the top card moves, and only a top card goes home
		SolitaireCardRef eightHearts = put(column, D.SUIT_RED_HEARTS, D.VALUE_8, true);
		// With the 8 of hearts on it, the 9 of spades heads the face-up stack and is answered as
		// its own bottom card.
		assertSame(nineSpades, game.onGetBottomCard(nineSpades));
		// Index 0 is the card at the foot of the waste, under the cards top() put there, so it
		// cannot be moved.
		assertNull(game.onGetBottomCard(game._opened._cards.get(0)));
		assertNull(game.onGetBottomCard(game._base.getTopCard()));
		SolitaireCardRef twoInColumn = put(empty, D.SUIT_RED_HEARTS, D.VALUE_2, true);
		put(empty, D.SUIT_BLACK_CLUBS, D.VALUE_4, true);
		// The 2 of hearts would fit on the ace at home, but the 4 of clubs covers it.
		assertFalse(game.isCardAcceptable(home, twoInColumn));
		// -1 shows that the 8 of hearts found no home it fits.
		assertEquals(-1, game.tryCardToHome(eightHearts));

		// a double tap sends a card home
		SolitaireCardRef twoHearts = top(D.SUIT_RED_HEARTS, D.VALUE_2);
		Table.doubleTap(table, twoHearts._imageView);
		assertSame(home, twoHearts._deckRef);
	}

	@Test
	public void noMovesLeftIsSeen() {
		start();
		Table.clear(table);
		SolitaireCardRef fiveDiamonds = Table.card(table, D.SUIT_RED_DIAMONDS, D.VALUE_5);
		// Iterates over a copy because cards are removed from the stock inside the loop; every
		// stock card but the 5 of diamonds goes to the first column, under a queen of spades, so
		// none of them can move.
		for (SolitaireCardRef card : new ArrayList<SolitaireCardRef>(game._base._cards)) {
			if (card != fiveDiamonds) {
				game._base.removeCard(card);
				game._columns[0].addCard(card);
			}
		}
		put(game._columns[0], D.SUIT_BLACK_SPADES, D.VALUE_QUEEN, true);
		// Tapping the stock turns its last card, the 5 of diamonds, onto the waste.
		Table.tap(table, fiveDiamonds._imageView);
		assertSame(game._opened, fiveDiamonds._deckRef);
		assertTrue(game.checkForNoMoves());
		// Finding the dead end also shows the game-over toast.
		assertEquals(table.getString(R.string.gameOver), ShadowToast.getTextOfLatestToast());
		top(D.SUIT_RED_HEARTS, D.VALUE_ACE);
		// An ace on the waste can go home, so a move exists again.
		assertFalse(game.checkForNoMoves());
	}

	@Test
	public void aNumberedDealRepeats() {
		// With the seed stored as 41 and incSeed on, the next deal uses 42 and shows "#42".
		Table.setPref("klondikeincSeed", true);
		Table.setPref("klondikeseed", 41L);
		start();
		assertTrue(table._statusLine.getText().toString().contains("#42"));
		String deal42 = Table.describe(table);
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_RESTART);
		// Restart repeats the same deal.
		assertEquals(deal42, Table.describe(table));
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_NEW);
		// A new game moves on to deal 43.
		assertTrue(table._statusLine.getText().toString().contains("#43"));
		assertNotEquals(deal42, Table.describe(table));
		Table.setPref("klondikeseed", 41L);
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_NEW);
		// Setting the seed back to 41 brings deal 42 back on the next new game.
		assertEquals(deal42, Table.describe(table));
	}

	@Test
	public void dealingByThreeAndTurningTheWasteBack() {
		Table.setPref("klondikedealBy", "3");
		start();
		ArrayList<SolitaireCardRef> stock = new ArrayList<SolitaireCardRef>(game._base._cards);
		Table.tap(table, game._base.getTopCard()._imageView);
		// 28 cards are dealt to the columns, leaving 24 in the stock; one tap turns 3, leaving 21.
		assertEquals(21, game._base._cards.size());
		assertEquals(3, game._opened._cards.size());
		for (SolitaireCardRef card : game._opened._cards)
			assertTrue(card._isFacedUp);
		// The first card turned is the top of the stock, index 23 of the 24.
		assertSame(stock.get(23), game._opened._cards.get(0));
		while (!game._base._cards.isEmpty())
			Table.tap(table, game._base.getTopCard()._imageView);
		assertEquals(24, game._opened._cards.size());
		// Tapping the empty stock's marker turns the whole waste back face down, in the stock's
		// first order.
		Table.tap(table, game._base._attributeImage);
		assertEquals(stock, game._base._cards);
		assertTrue(game._opened._cards.isEmpty());
		for (SolitaireCardRef card : game._base._cards)
			assertFalse(card._isFacedUp);
		assertEquals(-100, game.getScore());
	}

	@Test
	public void scoringStandardAndVegasAndUndoTakesPointsBack() {
		start();
		Table.clear(table);
		SolitaireCardRef eightHearts = put(game._opened, D.SUIT_RED_HEARTS, D.VALUE_8, true);
		SolitaireCardRef aceClubs = put(game._opened, D.SUIT_BLACK_CLUBS, D.VALUE_ACE, true);
		SolitaireCardRef fiveHearts = put(game._columns[0], D.SUIT_RED_HEARTS, D.VALUE_5, false);
		SolitaireCardRef nineSpades = put(game._columns[0], D.SUIT_BLACK_SPADES, D.VALUE_9, true);
		put(game._columns[1], D.SUIT_RED_DIAMONDS, D.VALUE_10, true);
		// Standard scoring: waste to home gives +10 (10), waste to column +5 (15), and then a
		// column move that turns up the hidden 5 of hearts gives +5 (20).
		move(aceClubs, game._homes[0]);
		assertEquals(10, game.getScore());
		move(eightHearts, game._columns[0]);
		assertEquals(15, game.getScore());
		move(nineSpades, game._columns[1]);
		assertTrue(fiveHearts._isFacedUp);
		assertEquals(20, game.getScore());
		SolitaireCardRef twoClubs = put(game._homes[0], D.SUIT_BLACK_CLUBS, D.VALUE_2, true);
		put(game._columns[2], D.SUIT_RED_HEARTS, D.VALUE_3, true);
		// Taking the 2 of clubs back from home costs 15: 20 - 15 = 5.
		move(twoClubs, game._columns[2]);
		assertEquals(5, game.getScore());
		table.undo();
		// Each undo returns the points of the move it reverses, 5 back to 20 and then to 15; four
		// moves less two undone leave a move count of 2.
		assertEquals(20, game.getScore());
		table.undo();
		assertEquals(15, game.getScore());
		assertEquals(2, game.getMoves());

		Table.setPref("klondikescoringVegas", true);
		// The Vegas setting is read when the table resumes; a new deal then starts at -52.
		Table.comeBack(controller);
		table = controller.get();
		game = Table.game(table);
		shadowOf(table).clickMenuItem(CardGameActivity.MENU_NEW);
		assertEquals(-52, game.getScore());
		Table.clear(table);
		move(put(game._opened, D.SUIT_RED_HEARTS, D.VALUE_ACE, true), game._homes[1]);
		// In Vegas a card sent home scores 5: -52 + 5 = -47.
		assertEquals(-47, game.getScore());
	}

	// all but queens and kings home, nothing hidden; answers the queen of spades, left on the waste
	SolitaireCardRef layOutTheEnd() {
		// Every home holds ace to jack, 44 cards in all; the four kings and four queens lie face
		// up in the columns or on the waste, so each can go home once the queen of spades is sent.
		start();
		Table.clear(table);
		for (int suit = 0; suit < 4; suit++)
			for (int value = D.VALUE_ACE; value <= D.VALUE_JACK; value++)
				put(game._homes[suit], suit, value, true);
		put(game._columns[0], D.SUIT_BLACK_SPADES, D.VALUE_KING, true);
		put(game._columns[0], D.SUIT_RED_HEARTS, D.VALUE_QUEEN, true);
		put(game._columns[1], D.SUIT_RED_DIAMONDS, D.VALUE_KING, true);
		put(game._columns[1], D.SUIT_BLACK_CLUBS, D.VALUE_QUEEN, true);
		put(game._columns[2], D.SUIT_RED_HEARTS, D.VALUE_KING, true);
		put(game._columns[3], D.SUIT_BLACK_CLUBS, D.VALUE_KING, true);
		SolitaireCardRef queenSpades = put(game._opened, D.SUIT_BLACK_SPADES, D.VALUE_QUEEN, true);
		put(game._columns[3], D.SUIT_RED_DIAMONDS, D.VALUE_QUEEN, true);
		return queenSpades;
	}

	@Test
	public void aFinishedGameIsWonAndItsScoreRecorded() {
		// the player plays one card; with nothing hidden the rest go home by themselves
		SolitaireCardRef queenSpades = layOutTheEnd();
		Table.doubleTap(table, queenSpades._imageView);
		assertTrue(game.isGameFinished());
		// The card found by suit 0 and value 0 is playing its own finish animation.
		assertSame(Table.card(table, 0, 0)._finAnimation, Table.card(table, 0, 0)._imageView.getAnimation());
		assertEquals(table.getString(R.string.completed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Eight cards reach home in the finish, the four queens and the four kings; at 10 each
		// that gives the recorded 80, stored with the names of the deal mode and the scoring.
		assertEquals("80\t" + table.getString(R.string.pref_OneCard) + ", " + table.getString(R.string.pref_Standard),
				HighScoreTable.getScores(RuntimeEnvironment.getApplication(), "klondike").get(0));
	}

	@Test
	public void aPauseDuringTheFinishGoesOnAndUndoKeepsItApartFromThePlayersMove() {
		SolitaireCardRef queenSpades = layOutTheEnd();
		// Two down-and-up pairs at the card's centre make a double tap through raw touches.
		float[] p = Table.center(table, queenSpades._imageView);
		for (int i = 0; i < 2; i++) {
			Table.touch(table, MotionEvent.ACTION_DOWN, p[0], p[1]);
			Table.touch(table, MotionEvent.ACTION_UP, p[0], p[1]);
		}
		// The finish runs briefly, the table is then paused and resumed partway through, and it is
		// given time to complete.
		Table.idle(300);
		Table.comeBack(controller);
		Table.idle(3000);
		assertTrue(game.isGameFinished());
		table.undo();
		// The first undo takes back all the automatic moves as one step; the queen of spades the
		// player sent stays home, so 11 + 1 = 12 spades.
		assertEquals(12, game._homes[D.SUIT_BLACK_SPADES]._cards.size());
		table.undo();
		// The second undo returns the queen to the waste.
		assertSame(game._opened, Table.card(table, D.SUIT_BLACK_SPADES, D.VALUE_QUEEN)._deckRef);
	}

	// a column ends 9s 8h 7c, another is 8d, the hearts are home up to 6h and the 7h is on the waste
	@Test
	public void aMoveThatLetsTheCardUnderItGoHomeIsNoDeadEnd() {
		start();
		Table.clear(table);
		for (int value = D.VALUE_ACE; value <= D.VALUE_6; value++)
			put(game._homes[0], D.SUIT_RED_HEARTS, value, true);
		put(game._columns[0], D.SUIT_BLACK_SPADES, D.VALUE_9, true);
		SolitaireCardRef eightHearts = put(game._columns[0], D.SUIT_RED_HEARTS, D.VALUE_8, true);
		SolitaireCardRef sevenClubs = put(game._columns[0], D.SUIT_BLACK_CLUBS, D.VALUE_7, true);
		SolitaireCardRef eightDiamonds = put(game._columns[1], D.SUIT_RED_DIAMONDS, D.VALUE_8, true);
		SolitaireCardRef sevenHearts = top(D.SUIT_RED_HEARTS, D.VALUE_7);
		// Every stock card goes under a queen of spades in the third column, so the stock has
		// nothing to turn.
		for (SolitaireCardRef card : new ArrayList<SolitaireCardRef>(game._base._cards)) {
			game._base.removeCard(card);
			game._columns[2].addCard(card);
		}
		put(game._columns[2], D.SUIT_BLACK_SPADES, D.VALUE_QUEEN, true);
		Table.doubleTap(table, sevenHearts._imageView);
		assertSame(game._homes[0], sevenHearts._deckRef);
		// Sending the 7 of hearts home leaves the 8 of hearts covered only by the 7 of clubs,
		// which can still move onto the 8 of diamonds, so no game-over toast may appear.
		assertNull(ShadowToast.getTextOfLatestToast());
		Table.drag(table, sevenClubs, eightDiamonds._imageView);
		// Once the 7 of clubs has moved, the 8 of hearts is free to follow the 7 home.
		Table.doubleTap(table, eightHearts._imageView);
		assertSame(game._homes[0], eightHearts._deckRef);
	}
}
