/*
 * Lets the player choose a card back: the "cardsBack" item hands off to the Grid activity, and
 * "backCustom" opens the gallery picker and turns the chosen image into a custom back.
 * onActivityResult stores the returned intent in _data and the target card size in W and H, shows
 * the progress dialog, then runs processSelectedPicture on a new thread, so those fields must be
 * set before that thread starts. processSelectedPicture samples and scales the image and writes it
 * as a PNG in private storage. It then commits backIndex 10 under the prefix and deletes
 * size-specific back files. Its finally block closes the dialog and re-enables the screen on the
 * UI thread.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.InputStream;

public class CustomBacks extends PreferenceActivity {
	
	static final int SELECT_PICTURE = 1;
	static final int SELECT_CARDSBACK = 1;
	static final int DIALOG_PROGRESS = 1;
	
	/**
	 * Screen size from the launching intent, 480 by 320 when the extras are missing; it sets the
	 * card size and is passed on to Grid.
	 */
	int SCREEN_WIDTH;
	int SCREEN_HEIGHT;
	Intent _data;
	CardsParameters cp;
	
	static RoundedBitmap round = new RoundedBitmap();
	/**
	 * Static, set in onCreate and read again from the intent in processSelectedPicture; every
	 * preference key and file name written here starts with it.
	 */
	static String _prefix;
	
	boolean _isFreeCellCardset;
	int resIndex;

	/**
	 * Target card back size in pixels, filled in onActivityResult from the card size preference
	 * before the worker thread reads it.
	 */
	float W;
	float H;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.backs);
		Intent i = getIntent();
		
		SCREEN_WIDTH = i.getIntExtra("SCREEN_WIDTH", 480);
		SCREEN_HEIGHT = i.getIntExtra("SCREEN_HEIGHT", 320);
		_isFreeCellCardset = i.getBooleanExtra("IS_FREECELL", false);
	    _prefix = i.getStringExtra("PREFIX");
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch(id) {
            case DIALOG_PROGRESS:
            	dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.procbackgr));
                dialog.setCancelable(false);
                
                ((ProgressDialog)dialog).setIndeterminate(true);
                
                break;
            default:
                dialog = super.onCreateDialog(id);
               
            }
        return dialog;
	}

	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) 
    {
    	boolean bHandled = false;
		String s = preference.getKey();
		if (s != null)
		{
			SharedPreferences.Editor prefsedit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			if (s.equals("backCustom"))
			{
				// The screen stays disabled until the picker returns: onActivityResult re-enables
				// it on cancel, and the finally block of processSelectedPicture re-enables it
				// after processing.
				getPreferenceScreen().setEnabled(false);
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, SELECT_PICTURE);
				bHandled = true;
			}else	if ((s.equals("cardsBack")))
			{
				Intent intent = new Intent(this, Grid.class);
			    intent.putExtra("PREFIX", _prefix);
			    intent.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
			    intent.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);
			    intent.putExtra("IS_FREECELL", _isFreeCellCardset);
			    startActivity(intent);
				prefsedit.commit();
				finish();
				bHandled = true;
			}
		
		}
		// Any key other than the two handled ones returns false.
		return bHandled;
    }

	void processSelectedPicture()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsedit = pref.edit();
		_prefix = getIntent().getStringExtra("PREFIX");
		// committed once the picture is saved
		prefsedit.putInt(_prefix+"backIndex", 10);
		Uri selectedImage = _data.getData();
				
		try {
			// determine the best inSampleSize if possible
			InputStream is = getContentResolver().openInputStream(selectedImage);
			BitmapFactory.Options options = new BitmapFactory.Options();
			double resizeCoef =1;
			// With inJustDecodeBounds set, this decode only fills outWidth and outHeight, so the
			// stream is read for the size alone and image stays null.
			options.inJustDecodeBounds = true;
			Bitmap image = BitmapFactory.decodeStream(is, null, options);
			float picRatio = (float)options.outWidth / options.outHeight;
			// When the picture is relatively wider than the card, height decides the scale,
			// otherwise width, so the picture's shorter side relative to the card fills it.
			if (W/H < picRatio)
	        {
				resizeCoef = options.outHeight / H;
	        }else
	        {
	        	resizeCoef = options.outWidth / W;
	        }

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Rounding the ratio down to a power of two from 1 to 64 keeps the requested sampling
			// from shrinking the deciding side below the card; for a 2000x3000 picture and a
			// 90x135 card the ratio is 2000/90, about 22.2, which gives 16.
			if (resizeCoef >= 64)
			{
				resizeCoef = 64;
			}else if (resizeCoef >= 32)
			{
				resizeCoef = 32;
			}else
			if (resizeCoef >= 16)
			{
				resizeCoef = 16;
			}else
			if (resizeCoef >= 8)
			{
				resizeCoef = 8;
			}else
			if (resizeCoef >= 4)
			{
				resizeCoef = 4;
			}else
			if (resizeCoef >= 2)
			{
				resizeCoef = 2;
			}
			else resizeCoef = 1;
			options.inSampleSize = (int)resizeCoef;
			is.close();
            image = MyBitmap.decodeFile(this, selectedImage, null, options);
            if (image == null)
            {
            	MyBitmap.showNoMemoryAlert(this, true);
            	return;
            }
			// The ratio is worked out again from the size actually decoded; in the example above,
			// a sample 125 pixels wide gives 90/125 = 0.72.
			if (W/H < picRatio)
	        {
				resizeCoef = H / image.getHeight();
	        }else
	        {
	        	resizeCoef = W / image.getWidth();
	        }
			 image = MyBitmap.resizeBitmap(image, H, W, resizeCoef);
	        if (image == null)
	        {
	        	MyBitmap.showNoMemoryAlert(this, true);
	        	return;
	        }
	        if (image != null)
			{
				try {
					FileOutputStream out = openFileOutput(_prefix+"customBack.png", 0);
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
					prefsedit.commit();

					// remove old back pictures
					for (int i = 0; i <= cp.getCorrectedIndex(1); i++)
					{
						String sBackName = _prefix+String.format("%dx%d", (int)D.cardWidthForResolution[i], (int)D.cardHeightForResolution[i])+"customBack.png";
						try {
							deleteFile(sBackName);
						}
						catch (Exception e)
						{
							
						}
						sBackName = _prefix+String.format("%dx%d", (int)D.cardHeightForResolution[i], (int)D.cardWidthForResolution[i] )+"customBack.png";
						try {
							deleteFile(sBackName);
						}
						catch (Exception e)
						{
							
						}
						
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			image.recycle();
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			// also after a picture that could not be read
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					getPreferenceScreen().setEnabled(true);
				}
				
			});
		}
	}
	
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) { 
	    	_data = data;
	    	showDialog(DIALOG_PROGRESS);
	              
	        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        
			// The size index is stored as a string under cardsCorrection in landscape or
			// cardsVCorrection in portrait, and "0" is used when unset.
			int backsize = Integer.parseInt(preferences.getString((SCREEN_WIDTH > SCREEN_HEIGHT)?"cardsCorrection":"cardsVCorrection", "0"));
	        W = cp.getCardsWidth(backsize);
	        H = cp.getCardsHeight(backsize);
	        
			
	        Thread thread = new Thread() {
	            @Override
	            public void run() 
	            { 
	            	processSelectedPicture();
	            }
	        };
	      thread.start();   
	    }
	    else
	    {
	    	// A cancelled or other result re-enables the screen that the "backCustom" click
	    	// disabled.
	    	getPreferenceScreen().setEnabled(true);
	    }
	}
	   
	   
}
