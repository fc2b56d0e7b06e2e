/*
 * Makes one card back from a sprite sheet into a rounded-corner bitmap with a border.
 * getRoundedBitmap reads the border color from default preferences under "<prefix>borderColor",
 * cuts the backID-th back out with getBackWithIndex, then masks and outlines it with
 * getRoundedCornerBitmap. Each step returns null when its input is null or MyBitmap.createBitmap
 * returns null.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

public class RoundedBitmap {

	Activity activity;

	public Bitmap getRoundedBitmap(Activity a, Bitmap backSheet, int backID, String prefix, int width, int height, boolean filterAll) {
		Bitmap backRound = null;

		// we clearly can not proceed
		if (backSheet == null)
			return backRound;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		int newBorderColor = prefs.getInt(prefix + "borderColor", 0xFFA0E00B);

		activity = a;
		Bitmap back = getBackWithIndex(backSheet, backID, width, height);
		if (back != null)
			backRound = getRoundedCornerBitmap(back, newBorderColor, width, height, filterAll);

		return backRound;
	}

	public Bitmap getBackWithIndex(Bitmap backSheet, int idx, int width, int height) {

		if (backSheet == null)
			return null;

		Rect _dstRect;
		Rect _srcRect;

		Paint _paint = new Paint();
		Bitmap _work = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (_work == null) 
			return null;

		Canvas canvas = new Canvas(_work);
		
		// Backs sit side by side in 120x180 cells, so index 2 reads x 240..360 and is scaled to
		// width x height.
		_srcRect = new Rect(idx * 120, 0, (idx+1) * 120, 180);
		_dstRect = new Rect(0,0, width, height);
		
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(backSheet, _srcRect, _dstRect, _paint);

		return _work;
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int newBorderColor, int width, int height, boolean filterAll) {
		if (bitmap == null)
			return null;

		// For a 60x90 back, roundPx is 5.0 and strokeWidth is 90/80 + 1 = 2.
		float roundPx = (float) (width / 12.0);
		int strokeWidth = height / 80 + 1;


		Bitmap _work = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (_work == null) 
			return null;

		Canvas canvas = new Canvas(_work);

		Paint paint = new Paint();
		Paint paintBorder = new Paint();
		paint.setAntiAlias(true);
		paintBorder.setAntiAlias(true);
		paintBorder.setStrokeWidth(strokeWidth);
		if (filterAll)
			paint.setColorFilter(new PorterDuffColorFilter(newBorderColor, PorterDuff.Mode.MULTIPLY));
		paintBorder.setColor(newBorderColor);
		paintBorder.setStyle(Paint.Style.STROKE);

		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		Rect rect = new Rect(strokeWidth, strokeWidth, width-strokeWidth, height-strokeWidth);
		RectF rectF = new RectF(rect);
		// The mask is inset by the stroke width and its corner radius shrinks by the same amount,
		// e.g. 5.0 - 2 = 3.0.
		canvas.drawRoundRect(rectF, roundPx - strokeWidth, roundPx - strokeWidth, paint);
		// SRC_IN keeps the back's pixels only where the rounded mask was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		// The border path is inset by half the stroke, rounded: a stroke of 2 gives 1, and a
		// stroke of 3 gives 2.
		Rect rectBorder = new Rect((int)(strokeWidth / 2.0 + 0.5),  (int)(strokeWidth / 2.0 + 0.5), 
				width - (int)(strokeWidth / 2.0 + 0.5), 
				height - (int)(strokeWidth / 2.0 + 0.5));
		RectF rectFBorder = new RectF(rectBorder);
		canvas.drawRoundRect(rectFBorder, roundPx, roundPx, paintBorder);

		return _work;
	}
}
