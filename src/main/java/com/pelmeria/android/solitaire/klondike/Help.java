/*
 * Shows the game rules, using the help layout under the rules title.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.os.Bundle;

// the rules of the game
public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.rules);
		setContentView(R.layout.help);
	}
}
