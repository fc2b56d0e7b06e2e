/*
 * Acts as a generic game activity that gives every card-game hook to a separate ExternalGame
 * object. At creation it replaces "Activity" with "Game" in its local class name (for example
 * KlondikeActivity becomes KlondikeGame), loads that class from the app package, creates it, calls
 * preInit and sets _initialized, all before super.onCreate. Any error while loading is ignored and
 * creation goes on. The super* methods give the game a way to reach the base class behaviour,
 * because the overrides here send those calls to the game.
 */
package com.pelmeria.android.solitaire.klondike;

import android.os.Bundle;

public class StubActivity extends CardGameActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			String gameName = getLocalClassName().replace("Activity", "Game");
			Class<?> clazz = Class
					.forName(getPackageName() + "." + gameName);
			game = (ExternalGame) clazz.newInstance();
			game.preInit(this);
			_initialized = true;
		} catch (Exception e) {
		}
		// Runs after the game is set up, so game and _initialized are ready before the base class
		// starts its own creation.
		super.onCreate(savedInstanceState);
	}
		
	@Override
	public void onCreateDecks() {
		game.onCreateDecks();
	}

	@Override
	public void onCreateAllCards() {
		game.onCreateAllCards();
	}

	@Override
	public void onDealCards() {
		game.onDealCards();
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef zCardRef){
		game.onCardDoubleClick(zCardRef);
	}
	
	@Override
	public void onBaseClick(SolitaireDeckRef base) {
		game.onBaseClick(base);
	}

	@Override
	public void onEmptyBaseClick() {
		game.onEmptyBaseClick();
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		return game.onGetBottomCard(card);
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef zNew, SolitaireDeckRef zOld,
			int nPickedIndex) {
		return game.onGetDropIndex(zNew, zOld, nPickedIndex);
	}
	
	@Override
	public boolean checkForNoMoves(){
		return game.checkForNoMoves();
	}
	
	@Override 
	public boolean isGameFinished(){
		return game.isGameFinished();
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef zDeckRef,
			SolitaireCardRef zCardRef) {
		return game.isCardAcceptable(zDeckRef, zCardRef);
	}
	@Override
	public int tryCardToHome(SolitaireCardRef curCardRef){
		return game.tryCardToHome(curCardRef);
		
	}
	
	/**
	 * Calls the base dropCards directly, because the override below forwards to the game.
	 */
	public boolean superDropCards(SolitaireCardRef cardRef){
		return super.dropCards(cardRef);
	}

	@Override
	public boolean dropCards(SolitaireCardRef cardRef) {
		return game.dropCards(cardRef);
	}

	@Override
	public void onCardClick(SolitaireCardRef zCardRef) {
		game.onCardClick(zCardRef);
	}
	
	@Override
	public void autoHomeMove(){
		game.autoHomeMove();
	}
	
	/**
	 * Like superDropCards, this skips the forwarding override and runs the base version.
	 */
	public void superAutoHomeMove(boolean playSound){
		 super.autoHomeMove(playSound);
	}
	
	@Override
	public void autoHomeMove(boolean playSound){
		game.autoHomeMove(playSound);
	}
	
	@Override
	public boolean loadUndo(){
		return game.loadUndo();
	}
	
	public boolean superLoadUndo(){
		return super.loadUndo();
	}
}
