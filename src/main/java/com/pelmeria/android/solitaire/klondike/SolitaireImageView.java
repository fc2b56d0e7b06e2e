/*
 * A custom View that draws either one card or a pile's background, placed by absolute layout
 * params. Card views draw from the card sheet or the back image, depending on the card's
 * _shownFacedUp, and deck views draw whatever bitmap setImageBitmap supplied. A touch records the
 * first touched view in CardGameActivity.clickedView, and when interaction is disabled the view
 * consumes the touch.
 */
package com.pelmeria.android.solitaire.klondike;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class SolitaireImageView extends View  {
	
	
    boolean _isDeck = false;
    final AbsoluteLayout.LayoutParams _params;
    SolitaireCardRef _cardRef;
    Paint _paint;
    int _index;

    Rect _srcRect;
    Rect _dstRect;
    CardGameActivity _activity ;

    Bitmap bitmap;

	public SolitaireImageView(int x, int y, int cardWidth, int cardHeight, CardGameActivity a) {
		super(a.getApplicationContext());
        this._activity = a;
		// These params hold both the size and the position; the pile code moves the view by
		// changing their x and y.
		this._params = new AbsoluteLayout.LayoutParams(cardWidth, cardHeight, x, y);
        this.setLayoutParams(_params);
        _paint = new Paint();
        _index = 0;
        _srcRect = new Rect(0, 0, CardGameActivity.CARD_WIDTH , CardGameActivity.CARD_HEIGHT );
        _dstRect = new Rect(this._srcRect);
        this.setWillNotCacheDrawing(true);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always reports one pixel more than a card in each dimension, whatever the measure specs
        // ask.
        this.setMeasuredDimension(CardGameActivity.CARD_WIDTH   + 1, CardGameActivity.CARD_HEIGHT  + 1);
    }

	@Override
	protected  void onDraw(Canvas canvas)
	{		
	    if (! this._isDeck) {

            boolean isFacedUp = this._cardRef._shownFacedUp;

            Bitmap img = null;
            if (isFacedUp) {
                int index = 0;

                // Cards 300 pixels wide or larger take their sheet index from the card, and
                // smaller cards always use sheet 0.
                if (CardGameActivity.CARD_WIDTH >= 300){
                    index = this._cardRef.getLargeCardsSheetIndex();
                }

                img = CardGameActivity.cardsSheetRef[index];

            } else {
                img = CardGameActivity.backImageRef;
            }
            if (img != null) {
            	canvas.drawBitmap(img, _srcRect, _dstRect, _paint);
            }
		}
		else {
            if (this.bitmap != null) {
                // Using _dstRect as both source and destination draws the card-sized top-left
                // region of the bitmap at the same spot.
                canvas.drawBitmap(this.bitmap, _dstRect,  _dstRect, _paint);
            }
        }
	}

    public void setImageBitmap(Bitmap bm) {
        this.bitmap = bm;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the touch, so it is not passed on while interaction is disabled
        // or a revert is in progress.
        if (this._activity._isInteractionDisabled || this._activity._revertInProgress) return true;

        // Only the first view touched is recorded; later touches leave it alone until it is reset
        // to null.
        if (CardGameActivity.clickedView == null) {
            CardGameActivity.clickedView  = this;
        }

		return false;
	}


    public void getRect(Rect rect) {
        rect.set(this._params.x, this._params.y, this._params.x + this._params.width, this._params.y + this._params.height);
    }


	
}
