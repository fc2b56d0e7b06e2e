/*
 * Holds constants and a few mutable statics shared across the game: build switches, suit and rank
 * codes, deck type and surface attribute codes, animation timings, card size tables and cardset
 * sources. Every member is static, so values assigned at runtime to the non-final fields are seen
 * by every class that reads them.
 */
package com.pelmeria.android.solitaire.klondike;

public final class D {
    public static final String HOME_URL = "http://www.cardgames.example/mobile/android/arena/";
    public static final String CrashReport_SD_path = "/TNSCrashReport/";
    public static final String CrashReport_MailAdress = "support@mail.example";
    public static String STAT_URL = "http://game-stats.example/stat";
    
	// [paid options]
    public static final boolean FULLPAID = true;
    /**
     * YES mirrors FULLPAID and NO is its negation, so with FULLPAID true the flags below come out
     * as MONKEYTEST and DEBUG false and TESTS true.
     */
    public static final boolean YES = FULLPAID;
    public static final boolean NO = !YES;
	// [/paid options]
	
	// [debug options]
    public static final boolean MONKEYTEST = NO;
    public static final boolean DEBUG = NO;
    public static final boolean TESTS = YES;
	// [/ debug options]

    
    // Zone settingsAndroid
    public static final int SCREEN_WIDTH = 480;
    public static final int SCREEN_HEIGHT = 320;

    public static final boolean G1TestDevice = NO;
    
	// [constants]
    public static final int GLUE_THRESHOLD = ((G1TestDevice == YES)?100:200);
    public static final int SUIT_BLACK_CLUBS = 0;
    public static final int SUIT_RED_DIAMONDS = 1;
    public static final int SUIT_RED_HEARTS = 2;
    public static final int SUIT_BLACK_SPADES = 3;
    
    /**
     * Ranks are zero-based, so a card's face number is the value plus one: VALUE_10 is 9, and the
     * king is 12.
     */
    public static final int VALUE_ACE = 0;
    public static final int VALUE_2 = 1;
    public static final int VALUE_3 = 2;
    public static final int VALUE_4 = 3;
    public static final int VALUE_5 = 4;
    public static final int VALUE_6 = 5;
    public static final int VALUE_7 = 6;
    public static final int VALUE_8 = 7;
    public static final int VALUE_9 = 8;
    public static final int VALUE_10 = 9;
    public static final int VALUE_JACK = 10;
    public static final int VALUE_QUEEN = 11;
    public static final int VALUE_KING = 12;
    // /[constants]
    
    // deck types
    public static final int DECK_BASE = 0;
    public static final int DECK_BASE_OPENED = 1;
    public static final int DECK_HOME = 2;
    public static final int DECK_DEALED = 3;
    public static final int DECK_FREECELL = 4;

    // deck surface attribute
    public static final int ATTRIBUTE_BASE = 1;
    public static final int ATTRIBUTE_FREE = 2;
    public static final int ATTRIBUTE_HOME = 2;
    public static final int ATTRIBUTE_ACE = 3;
    
    public static final int ATTRIBUTE_CROSS = 16;
    public static final int ATTRIBUTE_EMPTY = 17;
    
    public static final SolitaireCardRef EMPTY_BASE_REF = new SolitaireCardRef();
    
    public static final int DBLCLICK_TIME = 500;
    
    /**
     * These timing fields are not final and stay 0 until they are assigned at runtime.
     */
    public static long MOVE_DURATION;
    public static long PS_AM_MOVE_DURATION;
    public static long AM_MOVE_DURATION; // automove duration
    public static final int REPLAY_AUTOREPEAT = 750;
    public static long HOME_ANIMATION_DELAY;
    
    
    public static final int MAX_CARD_WIDTH = 120;
    public static final int MAX_CARD_HEIGHT = 180;
    public static final int HIDE_MENU_TIMEOUT = 4;
    
    public static boolean CRASH_REPORT = true;
        
    /**
     * cardsetSizes matches the 16 entries of each resolution table, and cardsetsTypes matches the
     * 5 entries of cardsetURLForType.
     */
    public static final int cardsetsTypes = 5;
    public static final int cardsetSizes = 16;
    public static final int cardsetFormats = 3;
    /**
     * The two tables share an index that gives one card size, e.g. index 4 is 90 wide by 135 high;
     * CustomBacks builds cached back file names from these pairs.
     */
    public static final float[] cardHeightForResolution = {57.0f, 60.0f, 86.0f, 90.0f, 135.0f, 135.0f, 180.0f, 180.0f, 225.0f, 225.0f, 270.0f, 270.0f, 292.0f, 292.0f, 450.0f, 450.0f};
    public static final float[] cardWidthForResolution = {37.0f, 40.0f, 56.0f, 60.0f, 90.0f, 90.0f, 120.0f, 120.0f, 150.0f, 150.0f, 180.0f, 180.0f, 195.0f, 195.0f, 300.0f, 300.0f};
	public static final String[] cardsetURLForType = {"http://game.cardgames.example/cardset/classic/", "http://game.cardgames.example/cardset/legacy/", "http://game.cardgames.example/cardset/sharp/", "http://game.cardgames.example/cardset/thin/", "http://game.cardgames.example/cardset/xxl/"};
    public static final String[] AD_Domains = {"adwhirl.com", "doubleclick.net", "admob.com"};

	public static final int height_for_6_resolution = 601;
	public static final int height_for_8_resolution = 721;
	
    public static boolean DISABLE_AD = false;
	public static final int MAX_HINT_NUMBER = 9;
}
