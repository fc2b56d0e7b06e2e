package com.pelmeria.android.solitaire.klondike;

// the Klondike table: StubActivity loads KlondikeGame for it
public class KlondikeActivity extends StubActivity {

	@Override
	public void onActionDone() {
		((KlondikeGame) game).onActionDone();
	}

	@Override
	public String getStatusText() {
		return ((KlondikeGame) game).getStatusText();
	}

	@Override
	public void onGameWon() {
		((KlondikeGame) game).onGameWon();
	}
}
