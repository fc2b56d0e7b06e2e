/*
 * Maps a screen size to a card resolution index, shifts it by a user correction in steps of two,
 * and turns the result into card dimensions, a sheet format, a cardset file name and download URL,
 * or a built-in drawable. The width and height stored at construction feed every corrected lookup
 * through getCorrectedIndex, and the FreeCell flag decides whether indexes are forced odd before a
 * file or drawable is picked.
 */
package com.pelmeria.android.solitaire.klondike;

public class CardsParameters {
	private boolean _isFreecellCardset = false;
	private int SCREEN_WIDTH, SCREEN_HEIGHT;

	public CardsParameters(int W, int H) {
		SCREEN_WIDTH = W;
		SCREEN_HEIGHT = H;
	}
	
	public CardsParameters(int W, int H, boolean isFC) {
		SCREEN_WIDTH = W;
		SCREEN_HEIGHT = H;
		_isFreecellCardset = isFC;
	}
	
	public int getResolutionIndex() {
		return getResolutionIndex(SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	public int getResolutionIndex(int SCREEN_WIDTH, int SCREEN_HEIGHT) {
		// Thresholds are checked from the widest down and the first match wins; e.g. 800x480 fails
		// every test above 730 and lands on 4. Bands 8 and 6 also need a minimum height, and below
		// 331 wide the larger side must exceed 305 or the result is -1.
		int resolution = SCREEN_WIDTH > 2399? 14:		
			SCREEN_WIDTH > 1559? 12:
			SCREEN_WIDTH > 1439? 10:
			SCREEN_WIDTH > 1279 && SCREEN_HEIGHT >= 721? 8:
			SCREEN_WIDTH > 1023 && SCREEN_HEIGHT >= 601? 6:
			SCREEN_WIDTH > 730? 4: 
			SCREEN_WIDTH > 490? 3:
			SCREEN_WIDTH > 457? 2: 
			SCREEN_WIDTH > 330? 1:
			(SCREEN_WIDTH <= SCREEN_HEIGHT? SCREEN_HEIGHT: SCREEN_WIDTH) > 305? 0:
			-1;
		return resolution;
	}

	public int cardSheetFormat(int cardsCorrection) {
		// cards per sheet
		int resolution = getCorrectedIndex(cardsCorrection);
		// Index 14 gives format 2, 6 to 13 give 1, and lower indexes give 0.
		int cardFormat = resolution > 13? 2: resolution > 5? 1: 0;
		return cardFormat;
	}

	public String getCardsetFileName (int cardsCorrection) {
		int resolution = getCorrectedIndex(cardsCorrection);
		// Negative indexes are lifted to 0, and non-FreeCell sets force the index odd, e.g. 6
		// becomes 7, so each even and odd pair shares one file.
		resolution = resolution < 0? 0: resolution;
		resolution = _isFreecellCardset ? resolution: resolution | 1;
		
		// Indexes above 5 add an n suffix, and only the top indexes (14, or 15 after the odd step)
		// switch to a zip archive.
		String cf = String.format("cardset%dx%d%s.%s", 
				(int) D.cardWidthForResolution[resolution],
				(int) D.cardHeightForResolution[resolution],
				(resolution > 5? "n": ""),
				(resolution > 13? "zip": "png"));

		return cf;
	}

	public String getCardsetFileURL(int cardsCorrection, int cardset) {
		return D.cardsetURLForType[cardset] +
		getCardsetFileName(cardsCorrection).replace("cardset", "cards");
	}

	public int getCardsWidth(int cardsCorrection) {
		int resolution = getCorrectedIndex(cardsCorrection);
		return (int) D.cardWidthForResolution[resolution];
	}

	public int getCardsHeight(int cardsCorrection) {
		int resolution = getCorrectedIndex(cardsCorrection);
		return (int) D.cardHeightForResolution[resolution];
	}

	public int getCorrectedIndex(int cardsCorrection) {
		// Each correction step moves two indexes, clamped to 0..14; e.g. index 4 with correction 1
		// gives 6, and -1 with correction 0 gives 0.
		return Math.max(Math.min(getResolutionIndex()+ cardsCorrection * 2, 14), 0);
	}

	public int getCardResource (int cardsCorrection) {
		// Only the six lowest indexes have built-in drawables, two indexes per image; higher
		// indexes map to 0.
		int [] cardResIdForResolution = new int[] {
				R.drawable.cards4, R.drawable.cards4,
				R.drawable.cards2, R.drawable.cards2,
				R.drawable.cards0, R.drawable.cards0,
				0,0,0,0,0,0,0,0,0,0
		};

		int resolution = getCorrectedIndex(cardsCorrection);
		resolution = _isFreecellCardset ? resolution: resolution | 1;

		return cardResIdForResolution[resolution];
	}
}
