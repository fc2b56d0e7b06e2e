/*
 * Lets the user pick a colour for the preference key given in the intent: a ring view picks a hue
 * from the touch angle, a seek bar sets brightness, and the result is saved as an int preference.
 * Static fields shared by the activity and the ring view carry the state: curColor is the
 * full-brightness hue, seek the bar value, brColor their product, and mCenterPaint the paint that
 * shows it. kY, screen height over 320, must be set before the view is built because its sizes
 * read it. Tapping the centre, the OK button or the D-pad centre saves brColor and closes; reset
 * saves the default but stays open.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ColorPickerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Callback interface 
	 */
    public interface OnColorChangedListener {
        void colorChanged(int color);    
    }
    
    private static float kY;
    private SeekBar mSeekBar;
    public OnColorChangedListener mListener;
    private static int[] mColors;
    private int mInitialColor;
    String prefId;
    private static Paint mCenterPaint;
    private static int brColor;
    private static int seek, curColor;
    private ColorPickerView colPick;
    
    private static int brightSet (int _color, int _seek) {
    	// Scales red, green and blue by _seek/255 in integer math and keeps alpha; e.g. 0xFF00FF00
    	// at seek 128 gives green 255*128/255 = 128, and seek 255 leaves the colour unchanged.
    	int alpha = (_color >> 24) & 0xFF;
    	int red = (_color >> 16) & 0xFF;
    	int green = (_color >> 8) & 0xFF;
    	int blue = _color & 0xFF;
    	int _brColor = Color.argb(alpha, red * _seek / 0xFF, green * _seek / 0xFF, blue * _seek / 0xFF);
    	return _brColor;
    }
    
    /**
     * Helper methods
     * @param colors Sweeping colors 
     * @param unit Position
     * @return Interpolated color 
     */
   private static int interpColor(int colors[], float unit) {
    	// Units outside 0..1 clamp to the end colours.
    	if (unit <= 0)
    		return colors[0];
    	if (unit >= 1)
    		return colors[colors.length - 1];

        // The unit is spread over the gaps between colours; with 10 colours, unit 0.5 gives p 4.5,
        // so colours 4 and 5 (0xFF00FF00 and 0xFFFFFF00) blend half and half into 0xFF80FF00.
        float p = unit * (colors.length - 1);
        int i = (int)p; p -= i;     
        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i+1];

        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
       return Color.argb(a, r, g, b);
    }	

   private static int ave(int s, int e, float p) {
        // Linear blend of one channel, rounded to the nearest integer.
        return s + Math.round(p * (e - s));
    }

   /**
    * View which displays a color picker
    */
    private static class ColorPickerView extends View {
        private Paint mPaint;
        private OnColorChangedListener mListener;

        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
            
            mListener = l;
            // mColors is static and reassigned by each new view; the sweep starts on the positive
            // x axis like the atan2 angle in onTouchEvent, so the picked colour matches the one
            // drawn under the finger.
            mColors = new int[] {
            	0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                    0xFFFFFF00, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFF00, 0xFFFF0000
            };
            Shader s = new SweepGradient(0, 0, mColors, null);
            
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Paint.Style.STROKE);
            // Ring thickness scales with kY, which must already be set.
            mPaint.setStrokeWidth(32 * kY);
            
            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // In onCreate the colour passed here is still 0 because mInitialColor is loaded
            // afterwards; resolveColor and the seek-bar callback recolour the disc later.
            mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(5);
        }
        
        private boolean mTrackingCenter;
        private boolean mHighlightCenter;
        
        @Override 
        protected void onDraw(Canvas canvas) {
        	// The radius keeps the stroke's outer edge inside the view, whose side is 2*CENTER_X.
        	float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;
            
            canvas.translate(CENTER_X, CENTER_X);
            
            canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
            
            // While the centre is pressed, a halo ring is drawn around it, opaque with the finger
            // inside and half transparent outside.
            if (mTrackingCenter) {
                int c = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);
                
                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                } else {
                    mCenterPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);
                
                // Fill style and the saved colour are restored; setColor also restores the alpha
                // changed above.
                mCenterPaint.setStyle(Paint.Style.FILL);
                mCenterPaint.setColor(c);
            }
        }
        
        @Override 
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        	setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
        }
        
        /**
         * Initialised during construction, so they use the kY of that moment.
         */
        private final int CENTER_X = (int)(100*kY);
        private final int CENTER_Y = (int)(100*kY);
        private final int CENTER_RADIUS = (int)(32*kY);

        private static final float PI = 3.1415926f;

        @Override 
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;
            // Hit test against the centre disc, with coordinates shifted to the view centre.
            boolean inCenter = java.lang.Math.sqrt(x*x + y*y) <= CENTER_RADIUS;
            
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTrackingCenter = inCenter;
                // A press inside the centre only starts tracking; a press on the ring falls
                // through to the move case and picks a colour at once.
                if (inCenter) {
                    mHighlightCenter = true;
                    invalidate();
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                if (mTrackingCenter) {
                    if (mHighlightCenter != inCenter) {
                        mHighlightCenter = inCenter;
                        invalidate();
                    }
                } else {
                    // With y pointing down the angle runs clockwise; e.g. straight below the
                    // centre gives PI/2 and unit 0.25, straight above gives -0.25, which becomes
                    // 0.75.
                    float angle = (float)java.lang.Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle/(2*PI);
                    if (unit < 0) {
                        unit += 1;
                    }
                    // The pure hue is stored and the current seek brightness applied before it is
                    // shown.
                    curColor = interpColor(mColors, unit);
                    brColor = brightSet(curColor, seek);
                    mCenterPaint.setColor(brColor);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTrackingCenter) {
                    // Releasing inside the centre reports the colour; the activity's listener then
                    // saves and finishes.
                    if (inCenter) {
                        mListener.colorChanged(mCenterPaint.getColor());
                    }
                    mTrackingCenter = false;    // so we draw w/o halo
                    invalidate();
                }
                break;
            }
            return true;
        }
    }
   
   /**
    * Splits mInitialColor into a full-brightness hue and a brightness: channels are scaled so the
    * largest reaches 255 and the bar is set to that largest value. For 0xFF007F00 the max is 127,
    * green becomes 255, curColor 0xFF00FF00 and the bar 127. Black gives max 0 and an infinite
    * factor; 0 times it is NaN, which the int cast turns into 0.
    */
   private void resolveColor() {
	   //Split it to components
       	int alpha = (mInitialColor >> 24) & 0xFF;
       	int red = (mInitialColor >> 16) & 0xFF;
       	int green = (mInitialColor >> 8) & 0xFF;
       	int blue = mInitialColor & 0xFF;
       	   
       	//find and set max value
       	int mmax = java.lang.Math.max(red, green);
       	mmax = java.lang.Math.max(mmax, blue);
       	
       	float pr = red, pb = blue, pg = green;
       	float kk = 0xFF / (float)mmax; 
       	
       	//Set color with full brightness 
       	curColor = Color.argb(alpha, (int)(pr*kk), (int)(pg*kk), (int)(pb*kk));
       	// A changed bar value reaches onProgressChanged, which recomputes brColor and recolours
       	// the centre.
       	mSeekBar.setProgress(mmax);		
   }
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The colour argument is ignored; saveColor stores brColor.
        OnColorChangedListener mL = new OnColorChangedListener() {
        	public void colorChanged(int color) {
        		saveColor();
                finish(); 
        	}
        };
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.color);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int ScreenHeight = metrics.heightPixels;
    	// Set before the ColorPickerView is created, since its sizes read kY.
    	kY = (float)(ScreenHeight/320.);
        RelativeLayout _main = (RelativeLayout) findViewById(R.id.ring);
        setTitle(R.string.piccol);
        setProgressBarIndeterminateVisibility(true);
        mSeekBar = (SeekBar) findViewById(R.id.seek);
        mSeekBar.setOnSeekBarChangeListener(this);
        colPick = new ColorPickerView(getBaseContext(), mL, mInitialColor);
        _main.addView(colPick);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent startingIntent = getIntent();
    	prefId = startingIntent.getStringExtra("prefId");
    	final int defColor = startingIntent.getIntExtra("defColor", 0xFF007F00);
    	// The colour comes from the stored value for prefId, else from the intent default, else
    	// 0xFF007F00.
    	mInitialColor = prefs.getInt(prefId, defColor);
    	resolveColor();
    	((ImageView)findViewById(R.id.brticon)).setImageResource(R.drawable.bright);
    	
        Button _applyButton = (Button) findViewById(R.id.ok);
        Button _resetButton = (Button) findViewById(R.id.reset);
        	_applyButton.setOnClickListener(new View.OnClickListener() {
        		@Override public void onClick (View v) {
		        	saveColor();
		        	finish ();
        		}
        	});
        	_resetButton.setOnClickListener(new View.OnClickListener() {
        		@Override public void onClick (View v) {
        			// Reset goes back to defColor, recomputes hue and brightness, repaints and
        			// saves, but keeps the picker open.
        			mInitialColor = defColor;
        			resolveColor();
        			// brColor is recomputed here because setProgress does not call the listener
        			// when the bar value stays the same.
        			brColor = brightSet(curColor, seek);
                    mCenterPaint.setColor(brColor);
                    colPick.invalidate();
        			saveColor();
        		}
        	});
    }

    public void saveColor(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsE = prefs.edit();        
        // A key ending in borderColor also sets borderColorChanged; commit writes synchronously.
        prefsE.putInt(prefId, brColor);
        if (prefId.endsWith("borderColor")) prefsE.putBoolean("borderColorChanged", true);
        prefsE.commit();
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A brightness change rescales the stored hue and redraws the centre.
		seek = progress;
		brColor = brightSet(curColor, seek);
        mCenterPaint.setColor(brColor);
        colPick.invalidate();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The D-pad centre confirms like the OK button; other keys are reported as not handled.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			saveColor();
        	finish();
			return true;
		default: 
			return false;
		}
	}
}
