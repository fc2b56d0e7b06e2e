package com.pelmeria.android.solitaire.klondike;

// one recorded change of the table: a card moved from one deck to another, or turned over in place
public class Move {
	public int _sourceDeck;
	public int _sourceCard;
	public boolean _sourceFaced;
	public int _destDeck;
	public int _destCard;
	public boolean _destFaced;
	// the first change of a player's action; undo goes back to it
	public boolean _actionStart;

	public Move(int sourceDeck, int sourceCard, boolean sourceFaced, int destDeck, int destCard, boolean destFaced) {
		_sourceDeck = sourceDeck;
		_sourceCard = sourceCard;
		_sourceFaced = sourceFaced;
		_destDeck = destDeck;
		_destCard = destCard;
		_destFaced = destFaced;
	}

	public boolean isTurn() {
		return _sourceDeck == _destDeck && _sourceCard == _destCard && _sourceFaced != _destFaced;
	}
}
