/*
 * Shows the BACKS_COUNT card backs, each cut from the back sheet by RoundedBitmap at the card size
 * that CardsParameters works out from the screen size in the intent and the user's size
 * correction. All the bitmaps are made once in onCreate, and the adapter only hands them out.
 * Tapping one stores its position and closes the screen.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

// the built-in card backs at card size; a pick stores PREFIX+"backIndex"
public class Grid extends Activity {
	static final int BACKS_COUNT = 10;
	Bitmap[] _backs = new Bitmap[BACKS_COUNT];
	String _prefix;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid);
		Intent i = getIntent();
		_prefix = i.getStringExtra("PREFIX");
		// The 480 by 320 defaults apply when the caller passes no size.
		int width = i.getIntExtra("SCREEN_WIDTH", 480);
		int height = i.getIntExtra("SCREEN_HEIGHT", 320);
		CardsParameters cp = new CardsParameters(width, height, i.getBooleanExtra("IS_FREECELL", false));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The landscape or portrait correction is chosen by orientation: width 800 and height 480
		// read "cardsCorrection". The value is stored as a string, and parseInt throws if it is
		// not a whole number.
		int correction = Integer.parseInt(prefs.getString(width > height ? "cardsCorrection" : "cardsVCorrection", "0"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled off, the sheet is decoded at its pixel size and is not scaled for screen
		// density.
		options.inScaled = false;
		Bitmap sheet = BitmapFactory.decodeResource(getResources(), R.drawable.back, options);
		RoundedBitmap round = new RoundedBitmap();
		for (int n = 0; n < BACKS_COUNT; n++)
			_backs[n] = round.getRoundedBitmap(this, sheet, n, _prefix, cp.getCardsWidth(correction), cp.getCardsHeight(correction), false);

		GridView grid = (GridView) findViewById(R.id.grid);
		// The 16 extra pixels leave room for the 8-pixel padding that getView sets on each side.
		grid.setColumnWidth(cp.getCardsWidth(correction) + 16);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return BACKS_COUNT;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused, and its bitmap is replaced for the new position.
				ImageView imageView = convertView == null ? new ImageView(Grid.this) : (ImageView) convertView;
				imageView.setPadding(8, 8, 8, 8);
				imageView.setImageBitmap(_backs[position]);
				return imageView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Grid.this).edit();
				// The position is the index into _backs, from 0 to BACKS_COUNT - 1.
				editor.putInt(_prefix + "backIndex", position);
				editor.commit();
				finish();
			}
		});
	}
}
