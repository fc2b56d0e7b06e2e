/*
 * Holds the Klondike rules for StubActivity's table. It lays out a stock, a waste, four
 * foundations and seven columns. It deals a shuffled pack from a seed kept in the preferences, so
 * a deal can be repeated. It decides where cards may land, when auto-finish starts, and when no
 * useful move is left. Score and move count are worked out again from the activity's movesList on
 * every call, so undone moves drop out of both. Standard and Vegas scoring differ only in scoreOf
 * and the starting score. Numbered deals are reported through SendStat when begun and when won.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

// the rules of Klondike, played on StubActivity's table
public class KlondikeGame implements ExternalGame {
	StubActivity _activity;
	SharedPreferences prefs;
	SolitaireDeckRef _base;
	SolitaireDeckRef _opened;
	SolitaireDeckRef[] _homes = new SolitaireDeckRef[4];
	SolitaireDeckRef[] _columns = new SolitaireDeckRef[7];
	boolean _vegas;
	long _dealNumber;

	public void preInit(StubActivity activity) {
		_activity = activity;
		// The shared static PREFIX is set here, before onCreateDecks and onDealCards build
		// preference keys from it.
		CardGameActivity.PREFIX = Startup_ad.PREFIX;
	}

	SolitaireDeckRef newDeck(int x, int y, int type, int attribute) {
		SolitaireDeckRef deck = new SolitaireDeckRef(x, y, type, _activity);
		_activity.addDeck(deck);
		deck.setDeckAttribute(attribute);
		// Only the waste and the columns take part in auto-home, only the stock cannot be dragged,
		// and only foundations and columns accept dropped cards.
		deck._autoHomeEnabled = type == D.DECK_BASE_OPENED || type == D.DECK_DEALED;
		deck._dragEnabled = type != D.DECK_BASE;
		deck._acceptsCards = type == D.DECK_HOME || type == D.DECK_DEALED;
		return deck;
	}

	public void onCreateDecks() {
		prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
		String prefix = CardGameActivity.PREFIX;
		_vegas = prefs.getBoolean(prefix + "scoringVegas", false);
		_dealNumber = prefs.getLong(prefix + "dealNumber", 0);
		int w = CardGameActivity.CARD_WIDTH;
		int h = CardGameActivity.CARD_HEIGHT;
		// Whatever width is left after seven cards is split into eight gaps, with at least 2
		// pixels each: a 480-pixel screen with 60-pixel cards gives (480 - 420) / 8 = 7.
		int gap = Math.max((CardGameActivity.SCREEN_WIDTH - 7 * w) / 8, 2);
		_base = newDeck(gap, gap, D.DECK_BASE, D.ATTRIBUTE_BASE);
		_opened = newDeck(2 * gap + w, gap, D.DECK_BASE_OPENED, D.ATTRIBUTE_EMPTY);
		_opened.setDeckDirections(0, 0, 2, 0);
		for (int i = 0; i < 4; i++)
			_homes[i] = newDeck(gap + (3 + i) * (w + gap), gap, D.DECK_HOME, D.ATTRIBUTE_ACE);
		for (int i = 0; i < 7; i++) {
			_columns[i] = newDeck(gap + i * (w + gap), 2 * gap + h + gap, D.DECK_DEALED, D.ATTRIBUTE_EMPTY);
			_columns[i].setDeckDirections(0, 5, 0, 2);
		}
		boolean leftHanded = prefs.getBoolean(prefix + "leftHand", false);
		for (SolitaireDeckRef deck : _activity.decks) {
			deck.allowLeftHanded();
			deck.setLeftHanded(leftHanded);
		}
	}

	public void onCreateAllCards() {
		// One card is made for each suit constant from clubs through spades and each value from
		// ace through king, all face down at the stock's origin.
		for (int suit = D.SUIT_BLACK_CLUBS; suit <= D.SUIT_BLACK_SPADES; suit++)
			for (int value = D.VALUE_ACE; value <= D.VALUE_KING; value++)
				_activity.cards.add(new SolitaireCardRef(suit, value, _base._originX, _base._originY, false, _activity));
	}

	// a random deal, or with numbered deals the deal after PREFIX+"seed"; Restart deals the current one again
	public void onDealCards() {
		String prefix = CardGameActivity.PREFIX;
		SharedPreferences.Editor editor = prefs.edit();
		long seed;
		// A restart reuses the stored seed, and because the cards list keeps its order, the
		// shuffle repeats exactly.
		if (_activity._sameDeal) {
			seed = prefs.getLong(prefix + "dealSeed", 0);
		} else if (prefs.getBoolean(prefix + "incSeed", false)) {
			// A numbered deal goes up by one from the stored counter, so the first numbered deal
			// is 1.
			_dealNumber = prefs.getLong(prefix + "seed", 0) + 1;
			seed = _dealNumber;
			editor.putLong(prefix + "seed", _dealNumber);
		} else {
			// Number 0 marks a random deal, which hides the deal number in the status line and
			// skips the statistics.
			_dealNumber = 0;
			seed = _activity.random.nextLong();
		}
		// The seed and the number are written for every deal, so a restart or the next
		// onCreateDecks can find them.
		editor.putLong(prefix + "dealSeed", seed);
		editor.putLong(prefix + "dealNumber", _dealNumber);
		editor.commit();

		// A copy is shuffled, so _activity.cards keeps its order for later deals.
		ArrayList<SolitaireCardRef> deck = new ArrayList<SolitaireCardRef>(_activity.cards);
		Collections.shuffle(deck, new Random(seed));
		int next = 0;
		// Column i gets i + 1 cards with only the last one face up, which puts 1 + 2 + … + 7 = 28
		// cards on the table; the rest go face down to the stock.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j <= i; j++) {
				SolitaireCardRef card = deck.get(next++);
				card._isFacedUp = j == i;
				card.setFacedParams();
				_columns[i].addCard(card);
			}
		}
		while (next < deck.size()) {
			SolitaireCardRef card = deck.get(next++);
			card._isFacedUp = false;
			card.setFacedParams();
			_base.addCard(card);
		}
		for (SolitaireDeckRef d : _activity.decks)
			d.lineUpCards();
		// A numbered deal reports its start, with no solution.
		if (_dealNumber > 0)
			sendStat(new SendStat(), false);
	}

	static boolean isRed(SolitaireCardRef card) {
		return card._suit == D.SUIT_RED_DIAMONDS || card._suit == D.SUIT_RED_HEARTS;
	}

	public boolean isCardAcceptable(SolitaireDeckRef zDeckRef, SolitaireCardRef zCardRef) {
		SolitaireCardRef top = zDeckRef.getTopCard();
		if (zDeckRef._deckType == D.DECK_HOME)
			return (zCardRef._deckRef == null || zCardRef._deckRef.getTopCard() == zCardRef) && fitsHome(zDeckRef, zCardRef);
		if (zDeckRef._deckType == D.DECK_DEALED) {
			if (top == null)
				return zCardRef._value == D.VALUE_KING;
			// A column takes a card one lower in the other colour onto a face-up card, for example
			// a red 7 onto a black 8; an empty column takes only a king.
			return top._isFacedUp && isRed(top) != isRed(zCardRef) && zCardRef._value == top._value - 1;
		}
		return false;
	}

	// the card that heads the stack moving with the touched card
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		SolitaireDeckRef deck = card._deckRef;
		// Null means the card cannot be picked up: it is face down, in the stock, or under the top
		// card of the waste or a foundation. In a column, any face-up card heads a stack together
		// with the cards above it.
		if (deck == null || !card._isFacedUp || deck._deckType == D.DECK_BASE)
			return null;
		if (deck._deckType != D.DECK_DEALED && deck.getTopCard() != card)
			return null;
		return card;
	}

	public int onGetDropIndex(SolitaireDeckRef zNew, SolitaireDeckRef zOld, int nPickedIndex) {
		return nPickedIndex;
	}

	public boolean dropCards(SolitaireCardRef cardRef) {
		return _activity.superDropCards(cardRef);
	}

	public void onCardClick(SolitaireCardRef zCardRef) {
		// a single tap has no rule of its own in Klondike
	}

	public void onCardDoubleClick(SolitaireCardRef zCardRef) {
		tryCardToHome(zCardRef);
	}

	public int tryCardToHome(SolitaireCardRef curCardRef) {
		SolitaireDeckRef deck = curCardRef._deckRef;
		// Only a face-up top card outside the foundations may go home, and it goes to the first
		// foundation that fits; the result is that foundation's index, or -1.
		if (deck == null || deck._deckType == D.DECK_HOME || !curCardRef._isFacedUp || deck.getTopCard() != curCardRef)
			return -1;
		for (SolitaireDeckRef home : _homes) {
			if (isCardAcceptable(home, curCardRef)) {
				deck.moveCard(curCardRef, home);
				deck.lineUpCards();
				return home.getIndex();
			}
		}
		return -1;
	}

	public void onBaseClick(SolitaireDeckRef base) {
		// Up to _dealBy cards are turned, fewer when the stock runs low, and each is turned face
		// up after it lands on the waste.
		for (int i = 0; i < _activity._dealBy && !base._cards.isEmpty(); i++) {
			SolitaireCardRef card = base.getTopCard();
			base.moveCard(card, _opened);
			card.setFacedUp(true);
		}
		_opened.lineUpCards();
	}

	// the waste goes back over onto the stock
	public void onEmptyBaseClick() {
		// Moving the waste top first reverses the pile, so the card dealt first is on top of the
		// stock again and the dealing order repeats.
		while (!_opened._cards.isEmpty()) {
			SolitaireCardRef card = _opened.getTopCard();
			_opened.moveCard(card, _base);
			card.setFacedUp(false);
		}
		_base.lineUpCards();
		_opened.lineUpCards();
	}

	// turns up uncovered cards, and plays the rest home once nothing is hidden
	public void onActionDone() {
		boolean hidden = false;
		for (SolitaireDeckRef column : _columns) {
			SolitaireCardRef top = column.getTopCard();
			if (top != null && !top._isFacedUp)
				top.setFacedUp(true);
			// This is checked after the flip above, so a card just turned up does not count as
			// hidden.
			for (SolitaireCardRef card : column._cards)
				hidden |= !card._isFacedUp;
		}
		// Auto-finish runs only once the stock and the waste are empty, every column card is face
		// up, and the game is not already won.
		if (!hidden && _base._cards.isEmpty() && _opened._cards.isEmpty() && !isGameFinished())
			autoHomeMove();
	}

	public boolean isGameFinished() {
		int count = 0;
		for (SolitaireDeckRef home : _homes)
			count += home._cards.size();
		// The game is won when the foundations together hold CARDS_COUNT cards.
		return count == _activity.CARDS_COUNT;
	}

	// foundations build up by suit from the ace
	static boolean fitsHome(SolitaireDeckRef home, SolitaireCardRef card) {
		SolitaireCardRef top = home.getTopCard();
		if (top == null)
			return card._value == D.VALUE_ACE;
		return top._suit == card._suit && card._value == top._value + 1;
	}

	boolean canGoHome(SolitaireCardRef card) {
		for (SolitaireDeckRef home : _homes)
			if (fitsHome(home, card))
				return true;
		return false;
	}

	boolean canGoToColumn(SolitaireCardRef card) {
		for (SolitaireDeckRef column : _columns)
			if (column != card._deckRef && isCardAcceptable(column, card))
				return true;
		return false;
	}

	// no top card can go home, no column's face-up stack can move on usefully, and no card of the stock or waste can be played
	public boolean checkForNoMoves() {
		for (SolitaireDeckRef column : _columns) {
			SolitaireCardRef top = column.getTopCard();
			if (top != null && canGoHome(top))
				return false;
			for (int i = 0; i < column._cards.size(); i++) {
				SolitaireCardRef card = column._cards.get(i);
				// Face-down cards, and cards that no other column would accept, cannot give a
				// move.
				if (!card._isFacedUp || !canGoToColumn(card))
					continue;
				// the head: a king that already starts a column gains nothing by moving;
				// a card above it: moving it helps when the card under it can then go home
				SolitaireCardRef under = i > 0 ? column._cards.get(i - 1) : null;
				if (under == null ? card._value != D.VALUE_KING : !under._isFacedUp || canGoHome(under))
					return false;
			}
		}
		// Every card of the waste and the stock is tested, not only the top one.
		for (SolitaireDeckRef deck : new SolitaireDeckRef[] { _opened, _base })
			for (SolitaireCardRef card : deck._cards)
				if (canGoHome(card) || canGoToColumn(card))
					return false;
		return true;
	}

	public void autoHomeMove() {
		_activity.superAutoHomeMove(true);
	}

	public void autoHomeMove(boolean playSound) {
		_activity.superAutoHomeMove(playSound);
	}

	public boolean loadUndo() {
		return _activity.superLoadUndo();
	}

	// ---- score, worked out from the recorded moves, so that undo takes the points back

	int scoreOf(Move move) {
		int source = _activity.decks.get(move._sourceDeck)._deckType;
		int dest = _activity.decks.get(move._destDeck)._deckType;
		if (move.isTurn())
			return !_vegas && dest == D.DECK_DEALED && move._destFaced ? 5 : 0;
		if (dest == D.DECK_HOME && source != D.DECK_HOME)
			return _vegas ? 5 : 10;
		if (source == D.DECK_HOME && dest != D.DECK_HOME)
			return _vegas ? -5 : -15;
		if (_vegas)
			return 0;
		if (source == D.DECK_BASE_OPENED && dest == D.DECK_DEALED)
			return 5;
		// the first card of the waste turned back onto the empty stock
		if (source == D.DECK_BASE_OPENED && dest == D.DECK_BASE && move._destCard == 0)
			return -100;
		return 0;
	}

	public int getScore() {
		// Vegas starts at -52, so 20 cards sent home and nothing else gives -52 + 100 = 48.
		int score = _vegas ? -52 : 0;
		for (Move move : _activity.movesList)
			score += scoreOf(move);
		return score;
	}

	public int getMoves() {
		int moves = 0;
		for (Move move : _activity.movesList)
			if (move._actionStart)
				moves++;
		return moves;
	}

	public String getStatusText() {
		String text = String.format(_activity.getString(R.string.scoreStr), getScore(), getMoves());
		if (_dealNumber > 0)
			text += "   " + String.format(_activity.getString(R.string.preset), _dealNumber);
		return text;
	}

	// ---- a win

	public void onGameWon() {
		final int score = getScore();
		final int moves = getMoves();
		boolean best = HighScoreTable.addScore(_activity, CardGameActivity.PREFIX, score,
				_activity.getString(_activity._dealBy == 3 ? R.string.pref_ThreeCards : R.string.pref_OneCard) + ", "
				+ _activity.getString(_vegas ? R.string.pref_Vegas : R.string.pref_Standard));
		final String result = String.format(_activity.getString(R.string.scoreStr), score, moves)
				+ (best ? "\n" + _activity.getString(R.string.newHighScore) : "");
		// For a numbered deal, the dialog waits until SendStat reports back, and it is then shown
		// on the UI thread with the deal's statistics.
		if (_dealNumber > 0) {
			final SendStat stat = new SendStat();
			stat.setOnReadyListener(new SendStat.OnReadyListener() {
				public void onReady() {
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							showWinDialog(result + "\n" + statText(stat));
						}
					});
				}
			});
			sendStat(stat, true);
		} else {
			showWinDialog(result);
		}
	}

	String statText(SendStat stat) {
		// Any connection error text replaces the statistics with a no-statistics message.
		if (stat.connectionError.length() > 0)
			return _activity.getString(R.string.nostat);
		return String.format(_activity.getString(R.string.solved), stat.solved, stat.attempts, stat.minMoves);
	}

	void showWinDialog(String message) {
		// Nothing is shown once the activity is finishing.
		if (_activity.isFinishing())
			return;
		new AlertDialog.Builder(_activity).setTitle(R.string.completed).setMessage(message)
				.setPositiveButton(R.string.new_g, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_activity.newGame(false);
					}
				}).setNegativeButton(R.string.close, null).show();
	}

	// reports a numbered deal: begun (store false) or won (store true, with its moves as the solution)
	void sendStat(SendStat stat, boolean store) {
		// A start report gets a listener that does nothing, because nothing waits on its result.
		if (!store)
			stat.setOnReadyListener(new SendStat.OnReadyListener() {
				public void onReady() {
				}
			});
		ByteBuffer solution = null;
		if (store) {
			// Five bytes are written per move: source deck, source card, destination deck,
			// destination card, then flags.
			solution = ByteBuffer.allocate(_activity.movesList.size() * 5);
			for (Move move : _activity.movesList) {
				solution.put((byte) move._sourceDeck);
				solution.put((byte) move._sourceCard);
				solution.put((byte) move._destDeck);
				solution.put((byte) move._destCard);
				// In the flags byte, bit 0 means the card landed face up and bit 1 means the move
				// starts an action, so a face-up landing that starts an action is 3.
				solution.put((byte) ((move._destFaced ? 1 : 0) | (move._actionStart ? 2 : 0)));
			}
		}
		// The agent string is "Klondike/" plus the version name, or just "Klondike" when the
		// lookup fails.
		String ua = "Klondike";
		try {
			PackageInfo pi = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			ua += "/" + pi.versionName;
		} catch (Exception e) {
		}
		stat.send(_activity, ua, CardGameActivity.PREFIX, _dealNumber, "0", _vegas, _activity._dealBy,
				store ? getMoves() : 0, store, solution);
	}
}
