/*
 * Hooks through which StubActivity passes one game's set-up, deal, taps, drags, drops, undo and
 * end checks to the class holding its rules. In KlondikeGame, preInit stores the activity that all
 * the later hooks use.
 */
package com.pelmeria.android.solitaire.klondike;

// the rules of one game; StubActivity loads the class by name and delegates to it
public interface ExternalGame {
	void preInit(StubActivity activity);
	void onCreateDecks();
	void onCreateAllCards();
	void onDealCards();
	void onCardDoubleClick(SolitaireCardRef zCardRef);
	void onBaseClick(SolitaireDeckRef base);
	void onEmptyBaseClick();
	SolitaireCardRef onGetBottomCard(SolitaireCardRef card);
	int onGetDropIndex(SolitaireDeckRef zNew, SolitaireDeckRef zOld, int nPickedIndex);
	boolean checkForNoMoves();
	boolean isGameFinished();
	boolean isCardAcceptable(SolitaireDeckRef zDeckRef, SolitaireCardRef zCardRef);
	int tryCardToHome(SolitaireCardRef curCardRef);
	boolean dropCards(SolitaireCardRef cardRef);
	void onCardClick(SolitaireCardRef zCardRef);
	void autoHomeMove();
	void autoHomeMove(boolean playSound);
	boolean loadUndo();
}
