/*
 * Shows one preview per cardset type in a grid and, when one is tapped, stores the choice and
 * starts DownloadFile with the file name, size index and URL that CardsParameters works out for
 * the screen size passed in the starting intent. Previews are loaded through a separate Resources
 * built on density 1 and 160 dpi, so bitmaps keep their stored pixel size, and the first preview's
 * width sets the grid column width. The adapter reads the screen size, cp and that Resources
 * object, so onCreate sets them before attaching the adapter.
 */
package com.pelmeria.android.solitaire.klondike;

import java.lang.reflect.Field;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class CardsetGrid extends Activity {
	private GridView gView;
	private CardsParameters cp;
	private int SCREEN_WIDTH, SCREEN_HEIGHT;
	boolean _isFreeCellCardset;
		
	int DIALOG_DOWNLOAD = 0;
	int CARD_WIDTH, CARD_HEIGHT;
	private static final int REQUEST_DOWNLOAD = 15085;
	private Resources _noScaleResouces;
	private float _realDensity;
	Context ctx = this;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    // Only DIALOG_DOWNLOAD builds a dialog; any other id returns null.
	    if (id == DIALOG_DOWNLOAD) {
	    	ProgressDialog pDialog = new ProgressDialog(this);
	    	pDialog.setMessage (getString(R.string.downloading));
	    	pDialog.setCancelable(false);
	    	// Not cancelable and indeterminate, so it shows a spinner with no progress value.
	    	pDialog.setIndeterminate(true);
	    	dialog = pDialog;
	    }
	    return dialog;
	}

	private Handler mHandler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardsetgrid);
		gView = (GridView) findViewById(R.id.cardsetgrid);
		DisplayMetrics mm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mm);
		_realDensity = mm.density;
		// The real density is kept first, then the metrics are set to the baseline so resources
		// built from them are not scaled.
		mm.density = 1;
		mm.scaledDensity = 1;
		try  {
			// densityDpi is set by reflection; if the field is absent or not writable the
			// exception is swallowed and only density and scaledDensity change.
			Field f = mm.getClass().getField("densityDpi");
			f.setInt(mm, 160);
		} catch (Exception e) {
			
		}
		
		Intent startingIntent = getIntent();
		// Missing extras fall back to 480x320 and the non-FreeCell flag.
		SCREEN_WIDTH =
		startingIntent.getIntExtra("SCREEN_WIDTH",480); 
		SCREEN_HEIGHT =
		startingIntent.getIntExtra("SCREEN_HEIGHT",320);
		_isFreeCellCardset =
		startingIntent.getBooleanExtra("IS_FREECELL", false);
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
		
		_noScaleResouces = new Resources (
				getAssets(),
				mm,
				getResources().getConfiguration());
		
		// The column is sized from the uncorrected index; for 800x480 that is index 4, the 90x135
		// preview.
		int resourceId = previewForResolution[cp.getResolutionIndex(
				SCREEN_WIDTH,SCREEN_HEIGHT)];
        Bitmap bitmap = ((BitmapDrawable)_noScaleResouces.getDrawable(resourceId)).getBitmap();
		// The extra 16 pixels match the 8-pixel padding each ImageView gets on its left and right.
		gView.setColumnWidth(bitmap.getWidth() + 16);
		
		gView.setAdapter(new ImageAdapter(this));
		
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
		        download (position);
			}
		});
	}
	
	public void download (int cardset) {
		// The tapped grid position is saved as the cardset before the download is prepared.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("cardset", cardset);
    	editor.commit();
        
        // Download card set
        int cardsCorrection =  Integer.parseInt(                
        		prefs.getString(SCREEN_WIDTH > SCREEN_HEIGHT? "cardsCorrection": "cardsVCorrection", "0"));
        
        String CARDSET_NAME = cp.getCardsetFileName (cardsCorrection);
		int CARDS_SIZE = cp.getCorrectedIndex(cardsCorrection);
		String URL = cp.getCardsetFileURL (cardsCorrection, cardset);

		
       // Name, size index and URL are all derived from the same correction, so they describe one
       // file.
       Intent downloadIntent = new Intent (this, DownloadFile.class);
       downloadIntent.putExtra("CARDSET_NAME", CARDSET_NAME);
       downloadIntent.putExtra("CARDS_SIZE", CARDS_SIZE);
       downloadIntent.putExtra("URL", URL);     	
       startActivityForResult(downloadIntent, REQUEST_DOWNLOAD);
       
       // The grid closes right after launching the download.
       this.finish();
	}
			
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;
	    public ImageAdapter(Context c) {
	        mContext = c;
	    }
	    
	    public int getCount() {
	        // One grid cell per cardset type.
	        return D.cardsetsTypes;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    // create a new ImageView for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        
			// position times D.cardsetSizes jumps to that type's block of previewForResolution and
			// the resolution index picks the size inside it.
			int resourceId = previewForResolution[cp.getResolutionIndex(
					SCREEN_WIDTH,SCREEN_HEIGHT)+position*D.cardsetSizes];
	        BitmapDrawable drawable = (BitmapDrawable)_noScaleResouces.getDrawable(resourceId);

	        // Recycled views already carry the layout params, centering and padding, so only the
	        // drawable is replaced.
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            imageView = new ImageView(mContext);
	            imageView.setLayoutParams(new GridView.LayoutParams(
	            		GridView.LayoutParams.WRAP_CONTENT,
	            		GridView.LayoutParams.WRAP_CONTENT));
	            imageView.setScaleType(ImageView.ScaleType.CENTER);
	            imageView.setPadding(8, 8, 8, 8);
	        } else {
	            imageView = (ImageView) convertView;
	        }

	        imageView.setImageDrawable(drawable);
	        
	        return imageView;
	    }
	}
	
	/**
	 * Five groups of 16 entries, one per preview style; within each group indexes 0-1 use 40x60,
	 * 2-3 use 60x90 and 4-15 use 90x135.
	 */
	private static final int [] previewForResolution = new int[] {
		R.drawable.previewcl40x60,
		R.drawable.previewcl40x60,
		R.drawable.previewcl60x90,
		R.drawable.previewcl60x90,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewleg40x60,
		R.drawable.previewleg40x60,
		R.drawable.previewleg60x90,
		R.drawable.previewleg60x90,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewshp40x60,
		R.drawable.previewshp40x60,
		R.drawable.previewshp60x90,
		R.drawable.previewshp60x90,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewthn40x60,
		R.drawable.previewthn40x60,
		R.drawable.previewthn60x90,
		R.drawable.previewthn60x90,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewxxl40x60,
		R.drawable.previewxxl40x60,
		R.drawable.previewxxl60x90,
		R.drawable.previewxxl60x90,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
	};
}
