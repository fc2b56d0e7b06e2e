/*
 * A full-screen backdrop view for the card game: it paints the activity's background bitmap, or
 * its background colour when there is none. Once the activity's secondary setup is done, each size
 * change saves game state and undo history before the layout is rebuilt.
 */
package com.pelmeria.android.solitaire.klondike;

import android.graphics.Canvas;
import android.widget.FrameLayout;

public class SolitaireBackground extends FrameLayout{
	CardGameActivity _activity;
	
	public SolitaireBackground(CardGameActivity activity){		
		super(activity.getApplicationContext());
		_activity = activity;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		if(_activity._secondaryInitDone){
			_activity.saveState();
			_activity.saveUndo();
			_activity.reinit();
		}
	}

	@Override
	protected void onDraw(Canvas canvas){
		if( _activity.backgroundBitmapRef==null ){
			canvas.drawColor(_activity._backGroundColor);
		}else{
			canvas.drawBitmap(_activity.backgroundBitmapRef, 0, 0, null);
		}
	}
}
