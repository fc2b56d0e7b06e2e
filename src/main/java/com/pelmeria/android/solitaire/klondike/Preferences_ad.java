/*
 * Builds one game's settings screen from a preference XML shared by all games, where the game is
 * named by the "PREFIX" intent extra. onCreate loads the resource and prunes entries: Game Level
 * when no STAT level archive exists, and orientation on low-density screens. It fits the card-size
 * choices to the CardsParameters resolution index, then calls processParentPreference to rename or
 * drop keys, updateGameLevelPref to enable Game Level, and setListeners to keep Game Level
 * current. A card-size change passes its value through _newValue to download(), which starts
 * DownloadFile; clicks on certain keys open other activities or the deal-number dialog.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Preferences_ad extends PreferenceActivity {

	
	private static final int NUMBERED_GAME_DIALOG = 7;	
	private final static int DIALOG_DOWNLOAD = 8;
	/**
	 * Request code that download() passes to startActivityForResult.
	 */
	private static final int REQUEST_DOWNLOAD = 15085;
	
	CardsParameters cp;
	SharedPreferences prefs;
	/**
	 * Set by the card-size listener just before download(), which parses it as an int; its values
	 * are the size offsets offered in onCreate.
	 */
	String _newValue = "0";
	boolean downloadOnly;
	boolean errors;
	/**
	 * Deal number that the numbered-game dialog reads and writes.
	 */
	private long _seed;
	int SCREEN_HEIGHT, SCREEN_WIDTH;
    String _prefix;
    String _fullPrefix;
    boolean _isFreeCellCardset;    
	
    /**
     * Created on the thread that constructs the activity, so the posted Game Level refresh runs on
     * that thread.
     */
    Handler mHandler = new Handler();
	
    /**
     * Marks keys shared by every game, e.g. "__allgameLevel" becomes "klondikegameLevel" when
     * _prefix is "klondike".
     */
    static final String PREFIX_ALL = "__all";	
	//--------------------------------------------------------------------------------------------------------------------------
	
	private final Runnable _showDownloadToast = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(Preferences_ad.this, R.string.downloading, Toast.LENGTH_LONG).show();
		}
	};
	
	// ensure Game Level preference is enabled properly
	final Runnable updateGameLevelPref = new Runnable() {
	    // Wrapped in a Runnable so setListeners can post it with a delay through mHandler.
	    public void run() {
	    	updateGameLevelPref();
	    }
	};
	
	/**
	 * Game Level is enabled only when incSeed is off and the asset
	 * "STAT/<prefix>-<dealBy>-<flag>.zip" exists. The flag comes from scoringVegas for "klondike"
	 * and from pyramidsimple (default true) for every other prefix. For example, klondike with
	 * dealBy "3" and Vegas scoring on probes "STAT/klondike-3-1.zip".
	 */
	void updateGameLevelPref() {
		boolean enableGameLevel = !prefs.getBoolean(_prefix + "incSeed", false);
		if (enableGameLevel) {
			
			String dealBy = prefs.getString(_prefix + "dealBy", "1");
			String vegas;
			if (_prefix.equals("klondike"))
				vegas = prefs.getBoolean(_prefix + "scoringVegas", false) ? "1" : "0";
			else
				vegas = prefs.getBoolean(_prefix + "pyramidsimple", true) ? "1" : "0";
			AssetManager mngr = getResources().getAssets();

			try {
				// Opening and closing the stream only probes that the asset exists; any
				// IOException disables the level.
				mngr.open(String.format("STAT/%s-%s-%s.zip", _prefix, dealBy, vegas)).close();
			} catch (IOException e) {
				enableGameLevel = false;
			}
		}
		// update Game Level preference
    	ListPreference gameLevelList = (ListPreference) findPreference(_prefix + "gameLevel");
    	// The entry may not exist, for example after onCreate removed it when no level archive was
    	// found.
    	if (gameLevelList != null)
    		gameLevelList.setEnabled(enableGameLevel);		
	}
	
	/**
	 * Walks the group's children. Keys starting with "__all" or "_<prefix>" get _prefix in place
	 * of that marker. Any other underscore key belongs to another game and is dropped, and
	 * "cardsBack" is dropped unless the BACKS_PRESENT extra is true. Renamed entries are removed
	 * and re-added under their new key. Nested groups are handled recursively.
	 */
	void processParentPreference(PreferenceGroup rootPreference) {
		int count = rootPreference.getPreferenceCount();
		for (int i =0; i < count; i++) {
			Preference preference = rootPreference.getPreference(i);
			String key = preference.getKey();
			if (key == null)
				key = "";
			
			String newKey = null;
			if (key.startsWith("_")) {
				// starts with underscores
				if (key.startsWith(PREFIX_ALL)) {
					// String.replace swaps every occurrence of the marker, not only the leading
					// one.
					newKey = key.replace(PREFIX_ALL, _prefix);
				}
				else if (key.startsWith(_fullPrefix)) {
					newKey = key.replace(_fullPrefix, _prefix);
				}
				else {
					// A null key marks the entry for permanent removal below.
					key = null;
				}
			}
			else {
				if (key.equals("cardsBack") && !getIntent().getBooleanExtra("BACKS_PRESENT", false))
					key = null;
			}
			
			// This removes both entries that are gone for good and entries about to be re-added
			// under a new key.
			if (key == null || newKey != null) {
				// remove the preference
				rootPreference.removePreference(preference);
			}
			
			if (key != null) {
				// fix dependency
				String dependency = preference.getDependency();
				if (dependency != null) {
					// Only "__all" dependencies are rewritten; a dependency naming a "_<prefix>"
					// key stays as written.
					if (dependency.startsWith(PREFIX_ALL)) {
						dependency = dependency.replace(PREFIX_ALL, _prefix);
						preference.setDependency(dependency);
					}
				}
				// put the adapted preference back in
				if (newKey != null) {
					preference.setKey(newKey);
					rootPreference.addPreference(preference);
				}
				
				// if preference group, check recursively
				if (preference instanceof PreferenceGroup)
					processParentPreference((PreferenceGroup) preference);
			}
			else {
				// the preference is gone for good, so stay on the same index
				count--;
				i--;
			}
		}
	}
	
   	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The XML holds entries for all games; everything below trims and rekeys it.
		addPreferencesFromResource(R.xml.prefs_ad);

		// get screen geometry
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Without the extra, keys become "EMPTY…" and the asset probes look for "STAT/EMPTY-…"
		// files.
		_prefix = getIntent().getStringExtra("PREFIX");
		if (_prefix == null)
			_prefix = "EMPTY";
		_fullPrefix = "_" + _prefix;
		
		// remove game level handling if the corresponding level file is not found
		PreferenceScreen mPS = (PreferenceScreen) findPreference("ps_opt");

			
		// The level list is kept when either STAT/<prefix>-1-0.zip or STAT/<prefix>-1-1.zip
		// exists.
		boolean cancelLevels = false;
		AssetManager mngr = getResources().getAssets();
		try {
			mngr.open("STAT/" + _prefix + "-1-0.zip").close();
		} catch (IOException e) {
			try {
				mngr.open("STAT/" + _prefix + "-1-1.zip").close();
			} catch (IOException e1) {
				cancelLevels = true;
			}
		}
		
		if (cancelLevels) {
			// Renaming has not run yet, so the entry is still found under its "__all" key.
			ListPreference gameLevelList = (ListPreference) findPreference(PREFIX_ALL + "gameLevel");
			if (gameLevelList != null)
				mPS.removePreference(gameLevelList);
		}

		// mPS is reused here for the application screen.
		mPS = (PreferenceScreen) findPreference("ps_app");
	
		// drop this for low-density screens
		if (metrics.density < 1.0f) {
	    	// This is also looked up by its "__all" key, because processParentPreference runs
	    	// later.
	    	ListPreference screenOrientationPref = (ListPreference) findPreference(PREFIX_ALL + "screenOrientation");
	    	mPS.removePreference(screenOrientationPref);
		}
		
    	Intent curIntent = getIntent();
        // Defaults of 480x320 apply when the caller gives no size.
        SCREEN_WIDTH = curIntent.getIntExtra("SCREEN_WIDTH", 480);
        SCREEN_HEIGHT = curIntent.getIntExtra("SCREEN_HEIGHT", 320);
        _isFreeCellCardset = curIntent.getBooleanExtra("IS_FREECELL", false);
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
		
		ListPreference cardsCorrectionPref = (ListPreference) findPreference("cardsCorrection");
		// lowest resolutions: no smaller sizes
		if (cp.getResolutionIndex() < 2) {
			cardsCorrectionPref.setEntries(new String[] {
					getString(R.string.pref_CardsetSizeNormal),
					getString(R.string.pref_CardsetSizeLarger),
					});
			cardsCorrectionPref.setEntryValues(new String[] {
					"0",
					"1",
					});
		}
		// low resolutions: one size either way
		else if (cp.getResolutionIndex() < 4) {
			cardsCorrectionPref.setEntries(new String[] {
					getString(R.string.pref_CardsetSizeSmaller),
					getString(R.string.pref_CardsetSizeNormal),
					getString(R.string.pref_CardsetSizeLarger),
					});
			cardsCorrectionPref.setEntryValues(new String[] {
					"-1",
					"0",
					"1",
					});
		}
		// highest resolutions: no larger sizes
		else if (cp.getResolutionIndex() > 13) {
			cardsCorrectionPref.setEntries(new String[] {
					getString(R.string.pref_CardsetSizeSmallest),
					getString(R.string.pref_CardsetSizeSmaller),
					getString(R.string.pref_CardsetSizeNormal),
					});
			cardsCorrectionPref.setEntryValues(new String[] {
					"-2",
					"-1",
					"0",
					});
		}
		// adapt the parameter depending if we are horizontal or vertical
		cardsCorrectionPref.setKey(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection");
		// The key was changed after inflation, so the stored value is loaded by hand. A square
		// screen (width equal to height) counts as vertical and uses "cardsVCorrection".
		cardsCorrectionPref.setValue(prefs.getString(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", "0"));
		cardsCorrectionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference,
	                    Object newValue) {
	            	// The listener returns true, so the preference also persists the value under
	            	// its own key after download() has stored it.
	            	_newValue = (String) newValue;
	            	download();
					return true;
	            }});
		
		// adapt key preferences and remove/add those preferences depending on game
		processParentPreference(getPreferenceScreen());

		// refresh Game Level preference
		updateGameLevelPref();
		
		// set listeners to update Game Level
		setListeners();
	}
	 
	// deals with the preferences that open individual activities (custom cardbacks, etc)
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Returns true for the keys it handles; any other key returns false and gets default
		// handling.
		boolean handled = false;
    	String key = preference.getKey();
    	if (key != null) {
			if (key.equals("cardsBack")) {
				Intent intent = new Intent(this, CustomBacks.class);
				intent.putExtra("PREFIX", _prefix);
				intent.putExtra("IS_FREECELL", _isFreeCellCardset);
				intent.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
				intent.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
        		startActivity(intent);
				handled = true;
			}
			else if (key.equals("cardset")) {
        		Intent a = new Intent(this, CardsetGrid.class);
				a.putExtra("IS_FREECELL", _isFreeCellCardset);
				a.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
				a.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);        		
        		startActivity(a);
				handled = true;
			}
			else if (key.equals("dressMode")) {
				// dressMode closes the settings screen and only shows a toast.
				finish();
				Toast.makeText(this, R.string.dressMode, Toast.LENGTH_SHORT).show();
				handled = true;
			}
			else if (key.equals(_prefix + "incSeed")) {
				// The dialog opens only when the stored incSeed value is true; clearing the box
				// just reports it as handled.
				if (prefs.getBoolean(_prefix + "incSeed", false)) {
					showDialog(NUMBERED_GAME_DIALOG);
				}
				handled = true;
			}
			else if (key.equals("hiscore")) {
				Intent intent = new Intent(this, HighScoreTable.class);
				intent.putExtra("CGARun", getIntent().getBooleanExtra("CGARun", false));
				intent.putExtra("PREFIX", _prefix);
				startActivity(intent);
				handled = true;
			}
			else if (key.equals("backgrSet")) {
				Intent intent = new Intent(this, BackgroundSettings.class);
				intent.putExtra("PREFIX", _prefix);
				startActivity(intent);
				handled = true;
			}
			else if (key.equals("statusLineColor")) {
				Intent intent = new Intent(this, ColorPickerActivity.class);
				intent.putExtra("prefId", _prefix + "statusLineColor");
				intent.putExtra("defColor", 0xFFFFF000);
				startActivity(intent);
				handled = true;
			}
			else if (key.equals("borderColor")) {
				Intent intent = new Intent(this, ColorPickerActivity.class);
				intent.putExtra("prefId", _prefix + "borderColor");
				// This default border color matches the default that RoundedBitmap reads from the
				// same "<prefix>borderColor" key.
				intent.putExtra("defColor", 0xFFA0E00B);
				startActivity(intent);
				handled = true;
			}		
    	}
    	return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dial = null;

		switch (id) {
		case NUMBERED_GAME_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.dealnum, null);
			final EditText string_number = (EditText) textEntryView.findViewById(R.id.number_edit);
			final SharedPreferences.Editor editor = prefs.edit();
			_seed = prefs.getLong(_prefix + "seed", 1);
			// Shows (|seed - 1| % 99999) + 1. For example, a seed of 1 shows 1, and a seed of
			// 100001 gives 100000 % 99999 = 1 and shows 2.
			string_number.setText(Integer.toString((int)(Math.abs(_seed - 1) % 99999) + 1));

			dial = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getTitle()).setView(textEntryView).
			setMessage(getString(R.string.incPres)).
			setNeutralButton(getString(R.string.set), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton){
				// parse the deal number out of the text
				int tempSeed = 0;
				String testString = string_number.getText().toString();
				try {
					// Text that does not parse leaves tempSeed at 0, so -1 is stored. Typing 42
					// stores 41.
					tempSeed = Integer.parseInt(testString);
				} catch (Exception e) {
				}
				_seed = tempSeed;
				editor.putLong(_prefix + "seed", _seed - 1);
				editor.commit();
				// showDialog reuses a created dialog, so removing it makes the next open rebuild
				// it with the current seed.
				removeDialog(NUMBERED_GAME_DIALOG);
			}}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton){
				removeDialog(NUMBERED_GAME_DIALOG);
			}}).create();
			break;
			
		case DIALOG_DOWNLOAD:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dial = progressDialog;
			progressDialog.setMessage(getString(R.string.downloading));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			break;
		
		default:
			dial = super.onCreateDialog(id);
			break; 
		}
		return dial;
	}
	
	/**
	 * Returns false at once when showAd is false. Otherwise it scans /etc/hosts line by line and
	 * returns true on the first line containing "admob". A missing or unreadable file gives false,
	 * and the reader is closed in finally.
	 */
	static public boolean isAdBlockerPresent(boolean showAd) {
		if (!showAd)
			return false;
		
		BufferedReader in = null;
		String line;
		
		boolean ret = false;
		try {

	         in = (new BufferedReader(new InputStreamReader(
	        		 new FileInputStream("/etc/hosts"))));
	         while ((line = in.readLine()) != null) {
	        	 if (line.contains("admob")) {
	        		 ret = true;
	        		 break;
	        	 }
	         }
		} catch (Exception e) {

		} finally {
	        if (in != null) {
	            try {
					in.close();
				} catch (IOException e) {
				}
	        }
		}

		return ret;
	}
	
	/**
	 * Each of the four entries, if present, triggers a Game Level refresh 100 ms later. The change
	 * listener runs before the new value is persisted, so reading prefs at once would see the old
	 * value.
	 */
	void setListeners() {
    	CheckBoxPreference checkPref = (CheckBoxPreference) findPreference(_prefix + "scoringVegas");
    	if (checkPref != null) {
    		checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    	                mHandler.postDelayed(updateGameLevelPref, 100);
    	        		return true;
    	        	}
    	        });
    	}

    	checkPref = (CheckBoxPreference) findPreference(_prefix + "pyramidsimple");
    	if (checkPref != null) {
    		checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    	                mHandler.postDelayed(updateGameLevelPref, 100);
    	        		return true;
    	        	}
    	        });
    	}
    	checkPref = (CheckBoxPreference) findPreference(_prefix + "incSeed");
    	if (checkPref != null) {
    		checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					mHandler.postDelayed(updateGameLevelPref, 100);
    	        		return true;
    	        	}
    	        });
    	}
    	
    	ListPreference dealByPref = (ListPreference) findPreference(_prefix + "dealBy");
    	if (dealByPref != null) {
    		dealByPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    				public boolean onPreferenceChange(Preference preference,
    						Object newValue) {
    					mHandler.postDelayed(updateGameLevelPref, 100);
    	        		return true;
    	        	}
    	        });
    	}
	}	 
	 
	public void download() {
		// Integer.parseInt throws NumberFormatException if _newValue is not an integer string.
		int cardsSizeCorrection = Integer.parseInt(_newValue);

		SharedPreferences.Editor edit = prefs.edit();
		// Stores the value under the same orientation-dependent key that onCreate read it from.
		edit.putString(SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", _newValue);
		edit.commit();
		// recover info about cardsets
		String cardSetName = cp.getCardsetFileName(cardsSizeCorrection);
		int cardSizeIndex = cp.getCorrectedIndex(cardsSizeCorrection);
		// The selected cardset type (default 0) together with the size offset picks the download
		// URL.
		int type = prefs.getInt("cardset", 0); // get cardset selection
		String url = cp.getCardsetFileURL(cardsSizeCorrection, type);

		// launch the download activity
		Intent i = new Intent(this, DownloadFile.class);
		i.putExtra("CARDSET_NAME", cardSetName);
		i.putExtra("URL", url);
		i.putExtra("CARDS_SIZE", cardSizeIndex);
		i.putExtra("PREFIX", _prefix);
        startActivityForResult(i, REQUEST_DOWNLOAD);
	}

}
