/*
 * Runs the app's start screen, which sets up crash reporting, migrates settings after an app
 * update and links to the game, rules and options. onCreate lays out the screen, schedules
 * postInit and then runs checkJustUpdated at once. checkJustUpdated compares the stored version
 * with the installed versionCode: on a change it clears old error and stat files, moves old
 * preferences to new keys and shows release notes; otherwise it may offer to send stored crash
 * reports. postInit retries until the layout has a width, then wires the buttons. Play shows a
 * progress dialog and posts startKlondike, which launches the game activity named in manifest
 * meta-data and finishes this one.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class Startup_ad extends Activity {
	/**
	 * Request code that makes onActivityResult finish this screen.
	 */
	private static final int GAME_START = 2;
	private static final int DIALOG_START = 1;
	private Startup_ad _activity;
	private Button playButton, rulesButton, optionsButton;
	/**
	 * Sent to the options screen as BACKS_PRESENT; once the options click clears it, nothing sets
	 * it back to true.
	 */
	private boolean _isBackPresent = true;
	/**
	 * Prepended to preference keys and to custom card back file names.
	 */
	public static String PREFIX = "klondike";
	private Context ctx;
	private SharedPreferences prefs;
	private String gameName;
	private ProgressDialog dialog;
	private ErrorReporter reporter;
	private int SCREEN_HEIGHT;
	private int SCREEN_WIDTH;
	private CardsParameters cp;

	private ImageView twitterIcon;
	private ImageView facebookIcon;

	/**
	 * Set in checkJustUpdated to the app files directory, and must be set before GetErrorFileList
	 * runs.
	 */
	static String FilePath;

	/**
	 * Lists the names in FilePath that end in ".stacktrace"; File.list returns null if the
	 * directory cannot be read.
	 */
	private String[] GetErrorFileList() {
		File dir = new File(FilePath + "/");
		// 필터 생성
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		};
		return dir.list(filter);
	}

	/**
	 * Uses the "version" preference to detect the first start after an install or update and does
	 * the one-time upgrade work then; on other starts it only checks for crash reports.
	 */
	public void checkJustUpdated() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean _isFreecellCardset = false;
		
		// Uses the full display size, which postInit later replaces with the measured root layout
		// width.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		SCREEN_HEIGHT = metrics.heightPixels;
		SCREEN_WIDTH = metrics.widthPixels;
				
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreecellCardset);

		// The default of 0 makes a fresh install count as an update.
		int savedVersion = prefs.getInt("version", 0);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int currentVersion = info.versionCode;

			if (currentVersion != savedVersion) {
				
				// GetErrorFileList needs this path, so it is set before that call.
				FilePath = ctx.getFilesDir().getAbsolutePath();
				String[] ErrorFileList = GetErrorFileList();
				// Every change made through this editor is written by the single commit further
				// down.
				SharedPreferences.Editor e = prefs.edit();
				for (String curString : ErrorFileList) {
					File curFile = new File(FilePath + "/" + curString);
					curFile.delete();
				}
				// this is the part we do everytime the version of the application is updated
				int ver = 0;
				try {
					// Build.VERSION.SDK is a string; if it cannot be parsed, ver stays 0 and the
					// cleanup below is skipped.
					ver = Integer.parseInt(Build.VERSION.SDK);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
				// Only an upgrade from stored version 32 on API level 17 or higher deletes custom
				// back files, one name for each resolution. For example, with width 70 and height
				// 100 the name is "klondike70x100customBack.png".
				if (savedVersion == 32 && ver > 16) {
					for (int i = 0; i < D.cardHeightForResolution.length; i++) {
						String newFileName = String.format("%s%dx%dcustomBack.png",PREFIX, 
								(int)D.cardWidthForResolution[i],(int) D.cardHeightForResolution[i]);
						File file = ctx.getFileStreamPath(newFileName);
						if (file.exists()){
							file.delete();
						}
					}
				}
				// Turns the old animationOn boolean into the newAnimationPref string, true to "0"
				// and false to "2", only when the new key is absent. The reads still see the old
				// values because nothing is committed yet.
				if (prefs.contains("animationOn")
						&& !prefs.contains("newAnimationPref")) {

					e.putString("newAnimationPref", prefs.getBoolean("animationOn", true) ? "0" : "2");
					e.remove("animationOn");
				}
				boolean hasTouch = false;

				// Counts as a touchscreen only for finger or stylus input.
				Configuration config = getResources().getConfiguration();
				if (config.touchscreen == Configuration.TOUCHSCREEN_FINGER
						|| config.touchscreen == Configuration.TOUCHSCREEN_STYLUS)
					hasTouch = true;

				// Each default is set only if the key is missing, so choices the user already made
				// are kept.
				if (hasTouch == false) {
					// no touchscreen: enable tap and keyboard controls
					if (!prefs.contains("tapMode"))
						e.putBoolean("tapMode", true);
					if (!prefs.contains("keybMode"))
						e.putBoolean("keybMode", true);
					if (!prefs.contains(PREFIX + "smartTapMode"))
						e.putBoolean(PREFIX + "smartTapMode", true);
					if (!prefs.contains("BackButFun"))
						e.putString("BackButFun", "2");
				} else {
					// touchscreen: carry over the old backForUndo setting
					if (!prefs.contains("BackButFun")) {
						// BackButFun becomes "1" if the old backForUndo was true, and "0"
						// otherwise.
						e.putString("BackButFun",
								prefs.getBoolean("backForUndo", false) ? "1"
										: "0");
					}
				}

				// Saved .stat files are removed on every version change.
				deleteStatFiles();
				e.putInt("version", currentVersion);
				e.putBoolean("lcardshown", false);
				// Written together with the new version, so this whole branch runs once per
				// versionCode.
				e.putBoolean(PREFIX + "restartReq", true);
				
				
				e.commit();
				Spanned whatsNewHtml = Html
						.fromHtml(getString(R.string.whats_new));
				// The dialog appears only when the parsed release notes are longer than 2
				// characters, so an almost empty resource shows nothing.
				if (whatsNewHtml.length() > 2) {
					new AlertDialog.Builder(this)
							.setMessage(whatsNewHtml)
							.setTitle(getString(R.string.whatsNew))
							.setPositiveButton(getString(R.string.okBut), null)
							.setIcon(R.drawable.icon).create().show();
				}

			} else {
				// Asks only when crash reporting is on and an error file exists. OK passes true to
				// CheckErrorAndSendMail and Cancel passes false.
				if (D.CRASH_REPORT && reporter.bIsThereAnyErrorFile()) {
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.sendError))
							.setMessage(getString(R.string.sendCrash))
							.setPositiveButton(getString(R.string.okBut),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											reporter.CheckErrorAndSendMail(ctx,
													true);
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											reporter.CheckErrorAndSendMail(ctx,
													false);
											dialog.dismiss();
										}
									}).show();
				}
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Deletes only regular files in the app files directory whose names end in ".stat".
	 */
	private void deleteStatFiles() {
		File directory = new File(getFilesDir().toString());
		File[] toBeDeleted = directory.listFiles(new FileFilter() {

			public boolean accept(File theFile) {
				if (theFile.isFile())
					return theFile.getName().endsWith(".stat");
				return false;
			}
		});

		for (File deletableFile : toBeDeleted) {
			deletableFile.delete();
		}
	}

	/**
	 * Reads the "gameName" meta-data from this activity's manifest entry, loads that class from
	 * the app package and starts it, then finishes so Back does not return here.
	 */
	void startKlondike() {
		ActivityInfo ai = null;

		try {
			ai = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		Bundle bundle = ai.metaData;
		gameName = bundle.getString("gameName");
		Class<?> clazz = null;
		try {
			clazz = Class.forName(getPackageName() + "." + gameName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(this, clazz);
		startActivity(i);
		finish();
	}

	/**
	 * The start is posted rather than called directly, so the progress dialog is shown before the
	 * launch runs on the UI thread.
	 */
	public void jumpGame() {
		showDialog(DIALOG_START);
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				startKlondike();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_START:
			// Kept in a field so onResume can tell that the start dialog exists and remove it.
			this.dialog = new ProgressDialog(this);
			this.dialog.setMessage(getString(R.string.starting));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			dialog = this.dialog;
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	/**
	 * Set in onPause so a postInit that is still queued does nothing.
	 */
	private boolean _isPaused;
	private Handler mHandler = new Handler();
	private RelativeLayout rootLayout;
	/**
	 * A width of 0 means the layout has not been measured yet, so it tries again 500 ms later. The
	 * first try runs 100 ms after onCreate.
	 */
	private Runnable postInit = new Runnable() {
		public void run() {
			if (!_isPaused) {
				SCREEN_WIDTH = rootLayout.getMeasuredWidth();
				if (SCREEN_WIDTH == 0)
					mHandler.postDelayed(postInit, 500);
				else {
					ImageView logo = (ImageView)findViewById(R.id.money);
					playButton = (Button) findViewById(R.id.play);
					rulesButton = (Button) findViewById(R.id.rules);
					optionsButton = (Button) findViewById(R.id.home);
					twitterIcon = (ImageView) findViewById(R.id.twitter);
					facebookIcon = (ImageView) findViewById(R.id.facebook);

					
					// Loading the logo can run out of memory, and then a no-memory alert is shown
					// in place of a crash.
					try{
						logo.setImageResource(R.drawable.money);
					} catch (OutOfMemoryError e) {
						MyBitmap.showNoMemoryAlert(Startup_ad.this, false);
						e.printStackTrace();
					}
					
					TextView ad = (TextView)findViewById(R.id.ad);

					try {
						PackageManager pm = getPackageManager();
						PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
						String version = String.format(
								getString(R.string.version), pi.versionName);
						((TextView) findViewById(R.id.version)).setText(version);
						((TextView) findViewById(R.id.copyright)).setText(R.string.copyright);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					// Starting focus on Play lets keyboard and trackball users start the game
					// directly.
					playButton.requestFocus();
					ad.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Open the publisher's listing in the market
							try {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://search?q=pub:\"Example Publisher\"")));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					// The package name is added to both social link queries.
					final String myName = getPackageName();
					twitterIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW, 
									Uri.parse("http://links.example/twitter?id=" + myName));
							
							startActivity(i);
						}
					});

					facebookIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW, 
									Uri.parse("http://links.example/facebook?id=" + myName));
							
							startActivity(i);
						}
					});

					
					
					playButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							jumpGame();
						}
					});

					rulesButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(_activity, Help.class);
							startActivity(i);
						}
					});

					optionsButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// Card games with these prefixes tell the options screen that card
							// backs are not present.
							if (PREFIX.equals("allinrow")
									|| PREFIX.equals("cheops")
									|| PREFIX.equals("fifteenpuzzle")
									|| PREFIX.equals("freecell")
									|| PREFIX.equals("pyramid")
									|| PREFIX.equals("selectivecastle")
									|| PREFIX.equals("strategy"))
								_isBackPresent = false;

							boolean _isFreecellCardset = false;
							// Passes the screen size, the prefix and the card flags so the options
							// screen can lay out its card settings.
							Intent i = new Intent(_activity, Preferences_ad.class);
							i.putExtra("BACKS_PRESENT", _isBackPresent);
							i.putExtra("IS_FREECELL", _isFreecellCardset); 
							i.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
							i.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
							i.putExtra("PREFIX", PREFIX);
							startActivity(i);
						}
					});
				}
			}
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx = this;
		reporter = ErrorReporter.getInstance();
		// The reporter is set up first, before any work that could fail.
		reporter.Init(ctx);

		_activity = this;
		try{
		// If the layout cannot be inflated, a no-memory alert is shown.
		setContentView(R.layout.startup);
		} catch (Exception e) {
			MyBitmap.showNoMemoryAlert(this, true);
			e.printStackTrace();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// postInit runs only after onCreate returns, so checkJustUpdated and its dialogs come
		// first.
		mHandler.postDelayed(postInit, 100);
		checkJustUpdated();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		_isPaused = false;
		// dialog is non-null only after the start dialog was created, and removing it keeps a
		// spinner from staying up when the user comes back to this screen.
		if (dialog != null)
			removeDialog(DIALOG_START);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case GAME_START:
			finish();
			break;
		}
	}

	@Override
	protected void onPause() {
		_isPaused = true;
		// Drops a queued or retrying postInit. onResume does not post it again.
		mHandler.removeCallbacks(postInit);
		super.onPause();
	}

}
