/*
 * Keeps up to MAX_RECORDS scores for each game prefix in one preference string, best first.
 * addScore parses the stored lines, puts the new score after every score at least as high, cuts
 * the list to MAX_RECORDS and writes it back. onCreate lists the records for the intent's prefix,
 * numbered from 1, or a no-records text when there are none.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;

// the ten best scores of a game, kept in the preferences under PREFIX+"hiscores", one "score\toptions" a line, best first
public class HighScoreTable extends Activity {
	static final int MAX_RECORDS = 10;

	static ArrayList<String> getScores(Context ctx, String prefix) {
		ArrayList<String> list = new ArrayList<String>();
		String saved = PreferenceManager.getDefaultSharedPreferences(ctx).getString(prefix + "hiscores", "");
		// Splitting "" gives a single empty line, which the tab test drops, so a missing value
		// yields an empty list. A line that starts with a tab is dropped as well.
		for (String line : saved.split("\n"))
			if (line.indexOf('\t') > 0)
				list.add(line);
		return list;
	}

	// enters the score in the table; true when it is the best of all
	public static boolean addScore(Context ctx, String prefix, int score, String options) {
		ArrayList<String> list = getScores(ctx, prefix);
		int place = 0;
		// Equal scores keep the older entry ahead: with 500, 300, 300 stored, a new 300 goes to
		// place 3.
		while (place < list.size() && Integer.parseInt(list.get(place).split("\t")[0]) >= score)
			place++;
		// When ten stored scores are all at least as high, nothing is written.
		if (place >= MAX_RECORDS)
			return false;
		list.add(place, score + "\t" + options);
		StringBuilder saved = new StringBuilder();
		// After an insert the list can hold eleven entries; only the first ten are written, so the
		// lowest falls out.
		for (int i = 0; i < list.size() && i < MAX_RECORDS; i++)
			saved.append(list.get(i)).append('\n');
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString(prefix + "hiscores", saved.toString());
		editor.commit();
		// Only a score ahead of every stored one counts as best, so the first score in an empty
		// table does.
		return place == 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hiscoretable);
		String prefix = getIntent().getStringExtra("PREFIX");
		((TextView) findViewById(R.id.tableName)).setText(getString(R.string.highScores));
		ArrayList<String> list = getScores(this, prefix);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			String[] record = list.get(i).split("\t");
			text.append(i + 1).append(".  ").append(record[0]).append("    ").append(record[1]).append('\n');
		}
		((TextView) findViewById(R.id.tableContent)).setText(list.isEmpty() ? getString(R.string.norecords) : text.toString());
	}
}
