/*
 * Wraps bitmap creation and decoding so that running out of memory, or any stream error, gives
 * null for callers to check; it also scales and centres a picture and shows an out-of-memory
 * dialog.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import java.io.InputStream;

// bitmap helpers that answer null instead of failing when memory runs out
public class MyBitmap {

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeFile(Context ctx, Uri uri, Rect outPadding, BitmapFactory.Options options) {
		try {
			// a failure to open or to decode gives null; the stream is closed after decoding
			InputStream is = ctx.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(is, outPadding, options);
			} finally {
				is.close();
			}
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	// scales the picture by coef and cuts its middle to W x H
	public static Bitmap resizeBitmap(Bitmap image, float H, float W, double coef) {
		// note the height comes before the width in the arguments
		Bitmap result = createBitmap((int) W, (int) H, Bitmap.Config.ARGB_8888);
		if (result == null)
			return null;
		Canvas canvas = new Canvas(result);
		Matrix matrix = new Matrix();
		matrix.setScale((float) coef, (float) coef);
		// the translation centres the scaled picture: 100x200 at coef 0.5 into W 40, H 60 becomes
		// 50x100 shifted by (-5,-20), so the middle shows and the edges are cut
		matrix.postTranslate((W - (float) (image.getWidth() * coef)) / 2, (H - (float) (image.getHeight() * coef)) / 2);
		canvas.drawBitmap(image, matrix, null);
		return result;
	}

	// on the UI thread, also when a worker thread runs out of memory
	public static void showNoMemoryAlert(final Activity activity, final boolean finish) {
		// the activity is finished only when finish is true and OK is pressed
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.outOfMem))
						.setPositiveButton(activity.getString(R.string.okBut), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (finish)
									activity.finish();
							}
						}).show();
			}
		});
	}
}
