/*
 * Shows the background preference screen and, when one of its entries is tapped, stores under the
 * caller's key prefix whether the table uses the pattern; choosing the colour also opens
 * ColorPickerActivity for that prefix's colour key, and either choice closes this screen.
 */
package com.pelmeria.android.solitaire.klondike;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

// the table's background: a colour, or the pattern tiled over the table
public class BackgroundSettings extends PreferenceActivity {
	/**
	 * Key prefix taken from the "PREFIX" extra and put in front of each key this screen writes.
	 */
	String _prefix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.backprefs);
		_prefix = getIntent().getStringExtra("PREFIX");
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		// Items without a key are left to the default handling by returning false.
		if (key == null)
			return false;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (key.equals("backgrColor")) {
			editor.putBoolean(_prefix + "backgrPattern", false);
			// The flag is committed before the picker starts and this screen finishes.
			editor.commit();
			Intent intent = new Intent(this, ColorPickerActivity.class);
			intent.putExtra("prefId", _prefix + "backgrColor");
			intent.putExtra("defColor", 0xFF007F00);
			startActivity(intent);
			finish();
			return true;
		} else if (key.equals("backgrPattern")) {
			editor.putBoolean(_prefix + "backgrPattern", true);
			editor.commit();
			finish();
			return true;
		}
		return false;
	}
}
