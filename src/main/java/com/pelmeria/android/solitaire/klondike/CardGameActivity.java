/*
 * Runs a card table for a solitaire game that a subclass supplies through the abstract rule
 * methods. Once the view has a size, reinit builds decks and cards and then restores the saved
 * table and undo list, or deals a new game. Touches, taps, keys and menu items become changes
 * recorded in movesList. beginAction and endAction bracket each player action, so undo rolls it
 * back as one step. autoHomeMove runs a timed chain on the handler that sends cards home, and on
 * pause the table and undo list are written to files named with PREFIX and rebuilt from them on
 * resume.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

// the table engine: lays out decks and cards, turns touches and keys into moves, keeps undo and the saved game
public abstract class CardGameActivity extends Activity {
	/**
	 * card size in pixels; static, so every view reads the size that loadCards last chose from the
	 * D resolution tables
	 */
	public static int CARD_WIDTH = 40;
	public static int CARD_HEIGHT = 60;
	/**
	 * screen size starts from D and is replaced by the background view's measured size in reinit
	 */
	public static int SCREEN_WIDTH = D.SCREEN_WIDTH;
	public static int SCREEN_HEIGHT = D.SCREEN_HEIGHT;
	/**
	 * sheet layout chosen by CardsParameters; with format 2 slots 1 to 4 of cardsSheetRef hold
	 * separate sheets and slot 0 repeats slot 1, otherwise only slot 0 is filled
	 */
	public static int cardsFormat;
	public static Bitmap[] cardsSheetRef = new Bitmap[5];
	public static Bitmap backImageRef;
	public static Bitmap elementsSheetRef;
	public static RoundedBitmap round = new RoundedBitmap();
	public static String PREFIX = Startup_ad.PREFIX;
	/**
	 * static hand-off of the touched view: onTouchEvent takes it on ACTION_DOWN and clears it, and
	 * also clears it whenever touches are ignored
	 */
	public static SolitaireImageView clickedView;
	public static ColorFilter _cardColorFilter = new LightingColorFilter(0xFFA0A0FF, 0);
	public static ColorFilter _cardColorFilter_dest = new LightingColorFilter(0xFFA0FFA0, 0);
	public static ColorFilter _deckColorFilter = new LightingColorFilter(0xFF8080FF, 0x300000);
	public static ColorFilter _deckColorFilter_dest = new LightingColorFilter(0xFF80FF80, 0x003000);
	public static ColorFilter _deckColorFilter_sel = new LightingColorFilter(0xFFFFFF80, 0x303000);

	static final int MENU_NEW = 1;
	static final int MENU_RESTART = 2;
	static final int MENU_UNDO = 3;
	static final int MENU_OPTIONS = 4;
	static final int MENU_RULES = 5;
	static final int REQUEST_DOWNLOAD = 15085;

	public int CARDS_COUNT = 52;
	public AbsoluteLayout mainLayout;
	SolitaireBackground background;
	TextView _statusLine;
	public Random random = new Random();
	public LinearInterpolator _linearInterpolator = new LinearInterpolator();
	/**
	 * changes recorded since the deal; each Move with _actionStart set begins one undo step, and
	 * saveUndo writes the whole list
	 */
	public ArrayList<Move> movesList = new ArrayList<Move>();
	/**
	 * addDeck sets each deck's index to its position here and Move names decks by that index, so
	 * decks must be created in the same order when a saved game is loaded
	 */
	public ArrayList<SolitaireDeckRef> decks = new ArrayList<SolitaireDeckRef>();
	public ArrayList<SolitaireCardRef> cards = new ArrayList<SolitaireCardRef>();
	public ColorFilter _cardColorFilter_d = new LightingColorFilter(0xFF808080, 0);
	public boolean _canAnimate = true;
	/**
	 * set from autoHomeMove until autoStep finds nothing to send; while set, touches, undo and the
	 * win check in afterMove wait, and it survives a pause so reinit can restart the chain
	 */
	public boolean _autoMoveInProgress;
	public boolean _isPowerSaving;
	public long _animationDelay;
	public SolitaireCardRef _draggingCard;
	/**
	 * last finger point during a drag, in mainLayout coordinates
	 */
	public float _dragPointX;
	public float _dragPointY;
	/**
	 * finger offset inside the dragged card when the drag began
	 */
	public float _dragShiftsX;
	public float _dragShiftsY;
	public int _dealBy = 1;
	public boolean _hideGaps;
	public boolean _isInteractionDisabled;
	/**
	 * set while a refused stack slides back; touches are ignored until the MOVE_DURATION timer
	 * clears it
	 */
	public boolean _revertInProgress;
	/**
	 * false while the table is being built; saves, new games and input wait for it
	 */
	public boolean _secondaryInitDone;
	public Bitmap backgroundBitmapRef;
	public int _backGroundColor = 0xFF007F00;
	public ExternalGame game;
	public boolean _initialized;
	// set while onDealCards deals the current deal again
	public boolean _sameDeal;

	SharedPreferences prefs;
	Handler mHandler = new Handler();
	boolean _tapMode;
	boolean _smartTapMode;
	boolean _keybMode;
	String _backButFun = "0";
	/**
	 * set on pause so that the next resume rebuilds the table
	 */
	boolean _needsReinit;
	/**
	 * cardset file last sent to DownloadFile, so a missing sheet asks only once per file name
	 */
	String _downloadRequested = "";

	SolitaireImageView _touchView;
	boolean _dragging;
	float _downX;
	float _downY;
	SolitaireCardRef _lastClickCard;
	long _lastClickTime;
	SolitaireCardRef _selectedCard;
	/**
	 * index in decks of the deck highlighted by the arrow keys, -1 for none
	 */
	int _selectedDeck = -1;
	/**
	 * deck the centre key last tapped; a second press on it acts as a double tap, and arrow keys
	 * reset it
	 */
	SolitaireDeckRef _keyTapDeck;
	/**
	 * movesList size when the current action began
	 */
	int _actionStart;
	/**
	 * movesList size when the finish began; the move at that index becomes its undo start
	 */
	int _autoStart;
	boolean _autoSound;
	SoundPool _soundPool;
	int _putCardSound;

	// the rules, given by the game
	public abstract void onCreateDecks();
	public abstract void onCreateAllCards();
	public abstract void onDealCards();
	public abstract void onCardDoubleClick(SolitaireCardRef zCardRef);
	public abstract void onBaseClick(SolitaireDeckRef base);
	public abstract void onEmptyBaseClick();
	public abstract SolitaireCardRef onGetBottomCard(SolitaireCardRef card);
	public abstract int onGetDropIndex(SolitaireDeckRef zNew, SolitaireDeckRef zOld, int nPickedIndex);
	public abstract boolean checkForNoMoves();
	public abstract boolean isGameFinished();
	public abstract boolean isCardAcceptable(SolitaireDeckRef zDeckRef, SolitaireCardRef zCardRef);
	public abstract int tryCardToHome(SolitaireCardRef curCardRef);
	public abstract void onCardClick(SolitaireCardRef zCardRef);

	// the game completes a player's action here (cards it turns over belong to the same undo step)
	public void onActionDone() {
	}

	/**
	 * null leaves the status line empty
	 */
	public String getStatusText() {
		return null;
	}

	public void onGameWon() {
		Toast.makeText(this, R.string.completed, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the activity closes at once unless _initialized was set before onCreate
		if (!_initialized) {
			finish();
			return;
		}
		background = new SolitaireBackground(this);
		background.setWillNotDraw(false);
		mainLayout = new AbsoluteLayout(getApplicationContext());
		// mainLayout fills the background and holds the card and deck views; the status line sits
		// at the bottom over it
		background.addView(mainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		_statusLine = new TextView(getApplicationContext());
		background.addView(_statusLine, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(background);
		readSettings();
		// a SoundPool that fails to build leaves _soundPool null, and both play and release check
		// for that
		try {
			_soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			_putCardSound = _soundPool.load(this, R.raw.put_card, 1);
		} catch (Exception e) {
			_soundPool = null;
		}
		// the view size is not known yet in onCreate, so the table is built later from the handler
		mHandler.post(secondaryInit);
	}

	private final Runnable secondaryInit = new Runnable() {
		public void run() {
			// polls every 100 ms until the background has a width; a table already built is left
			// alone
			if (background.getWidth() == 0) {
				mHandler.postDelayed(secondaryInit, 100);
			} else if (!_secondaryInitDone) {
				reinit();
			}
		}
	};

	@Override
	protected void onPause() {
		// before the first build finishes nothing is saved, so the files from the last session
		// stay as they were
		if (_secondaryInitDone) {
			// stops the finish chain but leaves _autoMoveInProgress set, so reinit restarts it on
			// resume
			mHandler.removeCallbacks(autoStep);
			saveState();
			saveUndo();
			_needsReinit = true;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (_soundPool != null)
			_soundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// options, downloads and pickers may have changed what the table shows
		if (_needsReinit) {
			_needsReinit = false;
			reinit();
		}
	}

	void readSettings() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// "2" turns animation off and zeros every duration, "1" picks the short timings, anything
		// else the normal ones; these D values time moves, the finish chain and the drag revert
		String animation = prefs.getString("newAnimationPref", "0");
		_canAnimate = !animation.equals("2");
		if (animation.equals("2")) {
			D.MOVE_DURATION = 0;
			D.AM_MOVE_DURATION = 0;
			D.PS_AM_MOVE_DURATION = 0;
			D.HOME_ANIMATION_DELAY = 0;
		} else if (animation.equals("1")) {
			D.MOVE_DURATION = 120;
			D.AM_MOVE_DURATION = 80;
			D.PS_AM_MOVE_DURATION = 120;
			D.HOME_ANIMATION_DELAY = 60;
		} else {
			D.MOVE_DURATION = 250;
			D.AM_MOVE_DURATION = 150;
			D.PS_AM_MOVE_DURATION = 250;
			D.HOME_ANIMATION_DELAY = 120;
		}
		_dealBy = Integer.parseInt(prefs.getString(PREFIX + "dealBy", "1"));
		_tapMode = prefs.getBoolean("tapMode", false);
		_smartTapMode = prefs.getBoolean(PREFIX + "smartTapMode", false);
		_keybMode = prefs.getBoolean("keybMode", false);
		_backButFun = prefs.getString("BackButFun", "0");
		String orientation = prefs.getString(PREFIX + "screenOrientation", "0");
		// "1" means portrait, "2" landscape and anything else lets the system choose; the call is
		// made only on a change, since setting an orientation can recreate the activity
		int requested = orientation.equals("1") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: orientation.equals("2") ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (getRequestedOrientation() != requested)
			setRequestedOrientation(requested);
		_backGroundColor = prefs.getInt(PREFIX + "backgrColor", 0xFF007F00);
		_statusLine.setTextColor(prefs.getInt(PREFIX + "statusLineColor", 0xFFFFF000));
	}

	// builds the table at the size it has now, and puts back the saved game and its undo list
	public void reinit() {
		// cleared first so saves, touches and new games wait during the rebuild
		_secondaryInitDone = false;
		readSettings();
		// the measured size replaces the defaults before loadBitmaps and loadCards size everything
		// from it
		SCREEN_WIDTH = background.getWidth();
		SCREEN_HEIGHT = background.getHeight();
		loadBitmaps();
		stopFinish();
		// views, decks, cards and moves are all replaced, so any selection, drag or revert from
		// the old build is dropped with them
		mainLayout.removeAllViews();
		decks.clear();
		cards.clear();
		movesList.clear();
		_draggingCard = null;
		_selectedCard = null;
		_selectedDeck = -1;
		_touchView = null;
		_revertInProgress = false;
		clickedView = null;
		// animation stays off while decks are created and filled, so cards land in place at once;
		// the old setting comes back afterwards
		boolean canAnimate = _canAnimate;
		_canAnimate = false;
		onCreateDecks();
		onCreateAllCards();
		// the undo list is read only together with a restored table; a failed load deals a new
		// game and drops the deal's moves so the deal can't be undone
		if (loadState()) {
			loadUndo();
		} else {
			onDealCards();
			movesList.clear();
		}
		// each deck is lined up only after every deck has its cards
		for (SolitaireDeckRef deck : decks)
			deck.lineUpCards();
		_canAnimate = canAnimate;
		_secondaryInitDone = true;
		background.invalidate();
		updateStatusLine();
		// a finish that a pause or a new size stopped goes on
		mHandler.removeCallbacks(autoStep);
		if (_autoMoveInProgress)
			mHandler.post(autoStep);
	}

	Bitmap decodeResource(int id) {
		// inScaled false keeps the resource's pixel size on any screen density; running out of
		// memory gives null
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		try {
			return BitmapFactory.decodeResource(getResources(), id, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	Bitmap decodeFile(String name) {
		File file = getFileStreamPath(name);
		// looks in the app's private files; a missing file gives null without decoding
		return file.exists() ? MyBitmap.decodeFile(this, Uri.fromFile(file), null, null) : null;
	}

	void loadBitmaps() {
		loadCards();
		elementsSheetRef = decodeResource(R.drawable.border);
		// backIndex 10 selects the custom picture; otherwise backIndex % 10 selects a bundled
		// back, which also stands in when the custom file is missing or unreadable
		int backIndex = prefs.getInt(PREFIX + "backIndex", 0);
		backImageRef = null;
		if (backIndex == 10) {
			// the picture that CustomBacks stored, fitted to the card
			Bitmap custom = decodeFile(PREFIX + "customBack.png");
			if (custom != null)
				backImageRef = round.getRoundedCornerBitmap(Bitmap.createScaledBitmap(custom, CARD_WIDTH, CARD_HEIGHT, true),
						prefs.getInt(PREFIX + "borderColor", 0xFFA0E00B), CARD_WIDTH, CARD_HEIGHT, false);
		}
		if (backImageRef == null)
			backImageRef = round.getRoundedBitmap(this, decodeResource(R.drawable.back), backIndex % 10, PREFIX, CARD_WIDTH, CARD_HEIGHT, false);
		backgroundBitmapRef = null;
		// the pattern is tiled once into a screen-sized bitmap; with no size yet or no memory
		// backgroundBitmapRef stays null, and with no tile it stays blank
		if (prefs.getBoolean(PREFIX + "backgrPattern", false) && SCREEN_WIDTH > 0 && SCREEN_HEIGHT > 0) {
			Bitmap tile = decodeResource(R.drawable.background);
			backgroundBitmapRef = MyBitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
			if (tile != null && backgroundBitmapRef != null) {
				Paint paint = new Paint();
				paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				new Canvas(backgroundBitmapRef).drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, paint);
			}
		}
	}

	// the downloaded cardset first, the bundled sheet else; a missing sheet is downloaded, and the old cards stay meanwhile
	void loadCards() {
		// landscape and portrait keep separate corrections, chosen by comparing screen width and
		// height
		int correction = Integer.parseInt(prefs.getString(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", "0"));
		CardsParameters cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, false);
		int format = cp.cardSheetFormat(correction);
		// the |1 sets the lowest bit, so index 4 becomes 5 and 5 stays 5; this odd index picks the
		// card size from the D tables
		int resolution = cp.getCorrectedIndex(correction) | 1;
		String fileName = cp.getCardsetFileName(correction);
		Bitmap[] sheets = new Bitmap[5];
		boolean complete;
		if (format == 2) {
			// DownloadFile unpacks a large cardset's zip into four sheets named after the cardset file:
			// cardset300x450n1.png to cardset300x450n4.png, for the values A-4, 5-7, 8-J and Q-K
			for (int i = 1; i <= 4; i++)
				sheets[i] = decodeFile(fileName.replace(".zip", i + ".png"));
			sheets[0] = sheets[1];
			complete = sheets[1] != null && sheets[2] != null && sheets[3] != null && sheets[4] != null;
		} else {
			sheets[0] = decodeFile(fileName);
			// for a single sheet a downloaded file wins, and a bundled resource is used only when
			// CardsParameters names one (non-zero)
			if (sheets[0] == null && cp.getCardResource(correction) != 0)
				sheets[0] = decodeResource(cp.getCardResource(correction));
			complete = sheets[0] != null;
		}
		// an incomplete set starts at most one download per file name; while older sheets exist
		// the table keeps them and its card size, and only on the first load is the incomplete set
		// installed
		if (!complete) {
			if (!_downloadRequested.equals(fileName)) {
				_downloadRequested = fileName;
				Intent i = new Intent(this, DownloadFile.class);
				i.putExtra("CARDSET_NAME", fileName);
				i.putExtra("URL", cp.getCardsetFileURL(correction, prefs.getInt("cardset", 0)));
				i.putExtra("CARDS_SIZE", cp.getCorrectedIndex(correction));
				i.putExtra("PREFIX", PREFIX);
				startActivityForResult(i, REQUEST_DOWNLOAD);
			}
			if (cardsSheetRef[0] != null)
				return;
		}
		cardsSheetRef = sheets;
		cardsFormat = format;
		CARD_WIDTH = (int) D.cardWidthForResolution[resolution];
		CARD_HEIGHT = (int) D.cardHeightForResolution[resolution];
	}

	public void addDeck(SolitaireDeckRef deck) {
		deck.setIndex(decks.size());
		decks.add(deck);
	}

	public void updateStatusLine() {
		String text = getStatusText();
		_statusLine.setText(text == null ? "" : text);
	}

	/**
	 * clearing each card view's animation stops the win animation that afterMove starts
	 */
	void stopFinish() {
		for (SolitaireCardRef card : cards)
			card._imageView.clearAnimation();
	}

	public void newGame(boolean sameDeal) {
		if (!_secondaryInitDone)
			return;
		// cancels a running finish; its pending autoStep returns at once when it sees the flag
		// false
		_autoMoveInProgress = false;
		clearSelection();
		stopFinish();
		// decks are emptied before onDealCards fills them again; _sameDeal asks it to repeat the
		// last deal and is false again right after
		for (SolitaireDeckRef deck : decks)
			deck._cards.clear();
		_sameDeal = sameDeal;
		onDealCards();
		_sameDeal = false;
		// the deal's own moves are dropped and the new table is saved at once
		movesList.clear();
		saveState();
		saveUndo();
		updateStatusLine();
	}

	// ---- player actions: every change between begin and end is one undo step

	void beginAction() {
		_actionStart = movesList.size();
	}

	void endAction() {
		// an action that recorded nothing leaves no undo step and skips the checks; otherwise its
		// first move is marked before onActionDone, so moves the game adds there join the same
		// step
		if (movesList.size() > _actionStart) {
			movesList.get(_actionStart)._actionStart = true;
			onActionDone();
			afterMove();
		}
	}

	void afterMove() {
		updateStatusLine();
		// during the finish only the status line changes; the win and no-move checks wait until
		// the chain ends
		if (_autoMoveInProgress)
			return;
		if (isGameFinished()) {
			for (SolitaireCardRef card : cards)
				card._imageView.startAnimation(card._finAnimation);
			onGameWon();
		} else if (checkForNoMoves()) {
			Toast.makeText(this, R.string.gameOver, Toast.LENGTH_LONG).show();
		}
	}

	// moves the card and the cards above it to the deck
	public void moveCards(SolitaireCardRef cardRef, SolitaireDeckRef deckRef) {
		SolitaireDeckRef from = cardRef._deckRef;
		// onGetDropIndex gives the first index in the source that moves; each moveCard takes the
		// card at that index, so the ones above slide down into it and keep their order. A 6-card
		// deck with index 3 moves 3 cards, and a negative index moves none
		int index = onGetDropIndex(deckRef, from, from._cards.indexOf(cardRef));
		while (index >= 0 && from._cards.size() > index)
			from.moveCard(index, deckRef);
		from.lineUpCards();
		deckRef.lineUpCards();
	}

	public boolean dropCards(SolitaireCardRef cardRef) {
		SolitaireDeckRef from = cardRef._deckRef;
		_draggingCard = null;
		Rect cardRect = new Rect();
		Rect deckRect = new Rect();
		cardRef._imageView.getRect(cardRect);
		SolitaireDeckRef target = null;
		int bestArea = 0;
		for (SolitaireDeckRef deck : decks) {
			if (deck == from || !deck._acceptsCards)
				continue;
			deck.getRect(deckRect);
			// Rect.intersect turns deckRect into the overlap, so area is the overlap size and the
			// acceptable deck the card covers most wins; overlaps of 20x30 and 10x60 tie at 600,
			// and the earlier deck keeps it because only a larger area replaces it
			if (deckRect.intersect(cardRect)) {
				int area = deckRect.width() * deckRect.height();
				if (area > bestArea && isCardAcceptable(deck, cardRef)) {
					bestArea = area;
					target = deck;
				}
			}
		}
		if (target != null) {
			moveCards(cardRef, target);
			return true;
		}
		// no deck takes it: the stack slides back
		_revertInProgress = true;
		from.lineUpCards();
		// touches stay blocked for one MOVE_DURATION, the time the slide-back takes
		mHandler.postDelayed(new Runnable() {
			public void run() {
				_revertInProgress = false;
			}
		}, D.MOVE_DURATION);
		return false;
	}

	public void autoHomeMove() {
		autoHomeMove(true);
	}

	// sends home, one after another, every card that tryCardToHome takes
	public void autoHomeMove(boolean playSound) {
		// a second call during a finish is ignored; _autoStart remembers where the finish's moves
		// begin
		if (_autoMoveInProgress)
			return;
		_autoMoveInProgress = true;
		_autoSound = playSound;
		_autoStart = movesList.size();
		mHandler.post(autoStep);
	}

	private final Runnable playPutCard = new Runnable() {
		// run through executeOnLanding, so the sound comes when the card arrives
		public void run() {
			if (_soundPool != null)
				_soundPool.play(_putCardSound, 1, 1, 0, 0, 1);
		}
	};

	private final Runnable autoStep = new Runnable() {
		public void run() {
			if (!_autoMoveInProgress)
				return;
			for (SolitaireDeckRef deck : decks) {
				// each step sends only the first top card, in deck order, that is face up on an
				// auto-home deck and for which tryCardToHome answers 0 or more; the next step
				// waits move time plus HOME_ANIMATION_DELAY, for example 150 + 120 = 270 ms at
				// normal timing or 250 + 120 = 370 ms in power saving
				SolitaireCardRef card = deck.getTopCard();
				if (deck._autoHomeEnabled && card != null && card._isFacedUp && tryCardToHome(card) >= 0) {
					// the finish is one undo step of its own from its first card on
					movesList.get(_autoStart)._actionStart = true;
					if (_autoSound)
						card.executeOnLanding(playPutCard);
					mHandler.postDelayed(autoStep, (_isPowerSaving ? D.PS_AM_MOVE_DURATION : D.AM_MOVE_DURATION) + D.HOME_ANIMATION_DELAY);
					return;
				}
			}
			// nothing left to send: the chain ends and afterMove runs the checks it held back
			_autoMoveInProgress = false;
			afterMove();
		}
	};

	public void undo() {
		// undo waits for a finish to end
		if (_autoMoveInProgress)
			return;
		if (movesList.isEmpty()) {
			Toast.makeText(this, R.string.noUndo, Toast.LENGTH_SHORT).show();
			return;
		}
		clearSelection();
		stopFinish();
		Move move;
		// moves are undone newest first until one with _actionStart has been undone or the list is
		// empty, so a whole action goes back at once; with [A*, b, c, D*, e], where * marks a
		// start, it undoes e and then D and stops
		do {
			move = movesList.remove(movesList.size() - 1);
			SolitaireDeckRef dest = decks.get(move._destDeck);
			SolitaireCardRef card = dest._cards.get(move._destCard);
			// a turn only puts back the face the card had before
			if (move.isTurn()) {
				card._isFacedUp = move._sourceFaced;
				card.setFacedParams();
			} else {
				SolitaireDeckRef source = decks.get(move._sourceDeck);
				dest._cards.remove(move._destCard);
				// the card goes back to the deck named in the move, at its old index limited to
				// the deck's current size
				source._cards.add(Math.min(move._sourceCard, source._cards.size()), card);
				card._deckRef = source;
				source.takeCards(card);
			}
		} while (!move._actionStart && !movesList.isEmpty());
		// positions are recomputed for all decks after the whole step is undone
		for (SolitaireDeckRef deck : decks)
			deck.lineUpCards();
		updateStatusLine();
	}

	// ---- the saved game

	public void saveState() {
		if (!_secondaryInitDone)
			return;
		try {
			// mode 0 writes a private file and replaces the old one; the layout is the deck count,
			// then for each deck its card count and the suit, value and face of each card in list
			// order, and a failed write is only logged
			DataOutputStream out = new DataOutputStream(openFileOutput(PREFIX + "table.sav", 0));
			out.writeInt(decks.size());
			for (SolitaireDeckRef deck : decks) {
				out.writeInt(deck._cards.size());
				for (SolitaireCardRef card : deck._cards) {
					out.writeInt(card._suit);
					out.writeInt(card._value);
					out.writeBoolean(card._isFacedUp);
				}
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean loadState() {
		try {
			// everything is read into lists before any deck changes, so a file that fails a check
			// leaves the table as created and reinit deals a new game
			DataInputStream in = new DataInputStream(openFileInput(PREFIX + "table.sav"));
			ArrayList<ArrayList<SolitaireCardRef>> lists = new ArrayList<ArrayList<SolitaireCardRef>>();
			ArrayList<Boolean> faces = new ArrayList<Boolean>();
			ArrayList<SolitaireCardRef> placed = new ArrayList<SolitaireCardRef>();
			try {
				// the file must have the same deck count, only known cards, no card twice and
				// every card placed; findCard's two readInt arguments run left to right, suit then
				// value, as they were written
				if (in.readInt() != decks.size())
					return false;
				for (int d = 0; d < decks.size(); d++) {
					ArrayList<SolitaireCardRef> list = new ArrayList<SolitaireCardRef>();
					int count = in.readInt();
					for (int i = 0; i < count; i++) {
						SolitaireCardRef card = findCard(in.readInt(), in.readInt());
						if (card == null || placed.contains(card))
							return false;
						placed.add(card);
						faces.add(in.readBoolean());
						list.add(card);
					}
					lists.add(list);
				}
			} finally {
				in.close();
			}
			// a file that places fewer cards than the game has is rejected
			if (placed.size() != cards.size())
				return false;
			int f = 0;
			for (int d = 0; d < decks.size(); d++) {
				SolitaireDeckRef deck = decks.get(d);
				deck._cards.clear();
				for (SolitaireCardRef card : lists.get(d)) {
					// faces sit in one list across all decks, and f walks it in the order the file
					// gave them
					card._isFacedUp = faces.get(f++);
					card.setFacedParams();
					deck.addCard(card);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * suit and value together identify a card; the first match is returned and null if none
	 */
	SolitaireCardRef findCard(int suit, int value) {
		for (SolitaireCardRef card : cards)
			if (card._suit == suit && card._value == value)
				return card;
		return null;
	}

	public void saveUndo() {
		if (!_secondaryInitDone)
			return;
		try {
			DataOutputStream out = new DataOutputStream(openFileOutput(PREFIX + "undo.sav", 0));
			// seven fields per move, in the order loadUndo reads them back
			out.writeInt(movesList.size());
			for (Move move : movesList) {
				out.writeInt(move._sourceDeck);
				out.writeInt(move._sourceCard);
				out.writeBoolean(move._sourceFaced);
				out.writeInt(move._destDeck);
				out.writeInt(move._destCard);
				out.writeBoolean(move._destFaced);
				out.writeBoolean(move._actionStart);
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean loadUndo() {
		movesList.clear();
		try {
			DataInputStream in = new DataInputStream(openFileInput(PREFIX + "undo.sav"));
			try {
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// arguments are evaluated left to right, so the fields are taken in the order
					// they were written
					Move move = new Move(in.readInt(), in.readInt(), in.readBoolean(), in.readInt(), in.readInt(), in.readBoolean());
					move._actionStart = in.readBoolean();
					movesList.add(move);
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			movesList.clear();
			return false;
		}
	}

	// ---- touches: a drag and its drop, or a tap

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// while building, blocked, reverting or finishing, every touch is swallowed and
		// clickedView dropped, so a later touch can't pick up a stale view
		if (!_secondaryInitDone || _isInteractionDisabled || _revertInProgress || _autoMoveInProgress) {
			clickedView = null;
			return true;
		}
		int[] location = new int[2];
		// event coordinates are shifted into mainLayout's frame, where card positions are kept
		mainLayout.getLocationInWindow(location);
		float x = event.getX() - location[0];
		float y = event.getY() - location[1];
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// the touched view is whatever clickedView holds at ACTION_DOWN; clearing it lets the
			// next touch start empty
			_touchView = clickedView;
			clickedView = null;
			_downX = x;
			_downY = y;
			_dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// deck views, and touches that hit no view, never drag
			if (_touchView == null || _touchView._isDeck)
				break;
			if (!_dragging) {
				// a drag starts only once the finger leaves a square of CARD_WIDTH/8 around the
				// down point (integer division: 40 gives 5 pixels)
				float slop = CARD_WIDTH / 8;
				if (Math.abs(x - _downX) < slop && Math.abs(y - _downY) < slop)
					break;
				SolitaireCardRef card = _touchView._cardRef;
				if (card._deckRef == null || !card._deckRef._dragEnabled)
					break;
				// onGetBottomCard picks the card that carries the stack; null means nothing here
				// can be dragged
				SolitaireCardRef bottom = onGetBottomCard(card);
				if (bottom == null)
					break;
				clearSelection();
				_dragging = true;
				_draggingCard = bottom;
				// offset of the finger inside that card, so the stack keeps its place under the
				// finger
				_dragShiftsX = _downX - bottom._imageView._params.x;
				_dragShiftsY = _downY - bottom._imageView._params.y;
				bottom._deckRef.takeCards(bottom);
			}
			_dragPointX = x;
			_dragPointY = y;
			_draggingCard._deckRef.lineUpCards();
			break;
		case MotionEvent.ACTION_UP:
			SolitaireImageView view = _touchView;
			_touchView = null;
			// the whole drop is one undo step
			if (_dragging) {
				_dragging = false;
				beginAction();
				dropCards(_draggingCard);
				_draggingCard = null;
				endAction();
			} else if (view != null) {
				tap(view);
			}
			break;
		}
		return true;
	}

	SolitaireDeckRef deckOfView(SolitaireImageView view) {
		// a card view answers its own deck, a deck view is matched against each deck's
		// _attributeImage, and null means no match
		if (!view._isDeck)
			return view._cardRef._deckRef;
		for (SolitaireDeckRef deck : decks)
			if (deck._attributeImage == view)
				return deck;
		return null;
	}

	void tap(SolitaireImageView view) {
		SolitaireDeckRef deck = deckOfView(view);
		if (deck == null)
			return;
		SolitaireCardRef card = view._cardRef;
		long now = SystemClock.uptimeMillis();
		beginAction();
		// order matters: the empty-base marker first, then any base deck, then a second tap on the
		// same card within DBLCLICK_TIME as a double tap, else a single tap that opens a new
		// double-tap window
		if (card == D.EMPTY_BASE_REF) {
			clearSelection();
			onEmptyBaseClick();
		} else if (deck._deckType == D.DECK_BASE) {
			clearSelection();
			onBaseClick(deck);
		} else if (card != null && card == _lastClickCard && now - _lastClickTime < D.DBLCLICK_TIME) {
			clearSelection();
			// cleared so that a third tap counts as a single one again
			_lastClickCard = null;
			onCardDoubleClick(card);
		} else {
			_lastClickCard = card;
			_lastClickTime = now;
			cardTap(deck, card);
		}
		endAction();
	}

	void cardTap(SolitaireDeckRef deck, SolitaireCardRef card) {
		// the next tap always clears a selection; the move happens only when the tapped deck
		// differs from the card's own and accepts it
		if (_selectedCard != null) {
			// tap mode: the second tap moves the selected card to a lit deck
			SolitaireCardRef selected = _selectedCard;
			clearSelection();
			if (deck != selected._deckRef && deck._acceptsCards && isCardAcceptable(deck, selected))
				moveCards(selected, deck);
			return;
		}
		// without a selection, a tap on an empty deck does nothing
		if (card == null)
			return;
		// smart tap comes before tap mode, and tap mode before the game's onCardClick; each falls
		// through when it can't act
		if (_smartTapMode && smartMove(card))
			return;
		if (_tapMode && selectCard(card))
			return;
		onCardClick(card);
	}

	// sends the card to the first deck that takes it, home first
	boolean smartMove(SolitaireCardRef card) {
		SolitaireCardRef bottom = onGetBottomCard(card);
		if (bottom == null || !bottom._deckRef._dragEnabled)
			return false;
		// pass 0 tries home decks only and pass 1 all the others, each in deck order, so a card
		// goes home whenever a home deck takes it
		for (int pass = 0; pass < 2; pass++) {
			for (SolitaireDeckRef deck : decks) {
				boolean home = deck._deckType == D.DECK_HOME;
				if (deck != bottom._deckRef && deck._acceptsCards && home == (pass == 0) && isCardAcceptable(deck, bottom)) {
					moveCards(bottom, deck);
					return true;
				}
			}
		}
		return false;
	}

	boolean selectCard(SolitaireCardRef card) {
		SolitaireCardRef bottom = onGetBottomCard(card);
		if (bottom == null || !bottom._deckRef._dragEnabled)
			return false;
		_selectedCard = bottom;
		// the carried card is shown active, and every other deck that would accept it is lit as a
		// destination
		bottom.setCardState(SolitaireCardRef.ACTIVE);
		for (SolitaireDeckRef deck : decks)
			if (deck != bottom._deckRef && deck._acceptsCards && isCardAcceptable(deck, bottom))
				deck.setDeckState(SolitaireDeckRef.DESTINATION);
		return true;
	}

	void clearSelection() {
		if (_selectedCard == null)
			return;
		_selectedCard.setCardState(SolitaireCardRef.NORMAL);
		_selectedCard = null;
		for (SolitaireDeckRef deck : decks)
			deck.setDeckState(SolitaireDeckRef.NORMAL);
	}

	// ---- keys

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// "1" undoes, "2" opens the menu, anything else keeps Back's default
			if (_backButFun.equals("1")) {
				undo();
				return true;
			} else if (_backButFun.equals("2")) {
				openOptionsMenu();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		// arrow and centre keys are handled only in keyboard mode once a table exists; other keys
		// go to the system
		if (_keybMode && _secondaryInitDone && !decks.isEmpty()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				moveDeckSelection(keyCode);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				keyTap();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	void moveDeckSelection(int keyCode) {
		_keyTapDeck = null;
		int count = decks.size();
		// with no valid selection, the first key of any direction selects deck 0
		if (_selectedDeck < 0 || _selectedDeck >= count) {
			_selectedDeck = 0;
		} else {
			SolitaireDeckRef current = decks.get(_selectedDeck);
			current.restoreDeckFilter();
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// wraps around: from deck 0 of 10, left gives 9; from 9, right gives 0
				_selectedDeck = (_selectedDeck + count - 1) % count;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				_selectedDeck = (_selectedDeck + 1) % count;
			} else {
				// the nearest deck above or below
				int best = Integer.MAX_VALUE;
				for (int i = 0; i < count; i++) {
					SolitaireDeckRef deck = decks.get(i);
					int dy = deck._originY - current._originY;
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP ? dy < 0 : dy > 0) {
						int distance = Math.abs(deck._originX - current._originX) * 4 + Math.abs(dy);
						if (distance < best) {
							best = distance;
							_selectedDeck = i;
						}
					}
				}
			}
		}
		// the new deck is lit after the old one's filter was restored
		decks.get(_selectedDeck).addDeckSelectionFilter();
	}

	// the centre key acts as a tap on the selected deck's moving card; pressed again on the same deck, as a double tap on its top card
	void keyTap() {
		// without a selection the first press only selects deck 0
		if (_selectedDeck < 0 || _selectedDeck >= decks.size()) {
			moveDeckSelection(KeyEvent.KEYCODE_DPAD_CENTER);
			return;
		}
		SolitaireDeckRef deck = decks.get(_selectedDeck);
		SolitaireCardRef card = null;
		// dealt decks act on their lowest face-up card, which carries the run above it; other
		// decks use their top card when any card is face up
		for (SolitaireCardRef c : deck._cards) {
			if (c._isFacedUp) {
				card = c;
				break;
			}
		}
		if (card != null && deck._deckType != D.DECK_DEALED)
			card = deck.getTopCard();
		// the highlight leaves with a card that leaves the deck
		deck.restoreDeckFilter();
		beginAction();
		// base decks choose between the empty and the full click by their card count
		if (deck._deckType == D.DECK_BASE) {
			clearSelection();
			if (deck._cards.isEmpty())
				onEmptyBaseClick();
			else
				onBaseClick(deck);
		} else if (deck == _keyTapDeck && card != null) {
			clearSelection();
			_keyTapDeck = null;
			onCardDoubleClick(deck.getTopCard());
		} else {
			_keyTapDeck = deck;
			cardTap(deck, card);
		}
		endAction();
		// the highlight returns to the same deck after the action
		deck.addDeckSelectionFilter();
	}

	// ---- menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_NEW, 0, R.string.new_g);
		menu.add(0, MENU_RESTART, 0, R.string.restart);
		menu.add(0, MENU_UNDO, 0, R.string.undo);
		menu.add(0, MENU_OPTIONS, 0, R.string.options);
		menu.add(0, MENU_RULES, 0, R.string.rules);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// restart deals the same deal again through _sameDeal
		switch (item.getItemId()) {
		case MENU_NEW:
			newGame(false);
			return true;
		case MENU_RESTART:
			newGame(true);
			return true;
		case MENU_UNDO:
			undo();
			return true;
		case MENU_OPTIONS:
			// the options screen gets the prefix and screen size; when it closes, onResume
			// rebuilds the table because onPause set _needsReinit
			Intent i = new Intent(this, Preferences_ad.class);
			i.putExtra("PREFIX", PREFIX);
			i.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
			i.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
			i.putExtra("IS_FREECELL", false);
			i.putExtra("BACKS_PRESENT", true);
			startActivity(i);
			return true;
		case MENU_RULES:
			startActivity(new Intent(this, Help.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
