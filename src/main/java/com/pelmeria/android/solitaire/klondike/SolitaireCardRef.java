/*
 * Ties one card's suit, value and face to the image view that shows it on the activity's main
 * layout. The constructor builds that view, its move animation and a looping shrink-and-grow
 * animation for the end of the game. setFacedParams picks the card's picture from a sprite sheet,
 * and setCardState tints or dims it by highlight state. moveTo and setFacedUp either animate
 * through CardAnimation or apply the change at once, depending on the activity's animation flags,
 * and setFacedUp records each flip as a Move in movesList.
 */
package com.pelmeria.android.solitaire.klondike;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;

import java.util.Random;

public class SolitaireCardRef {
	
	public int _suit;
	public int _value;
	/**
	 * Holds one of NORMAL, ACTIVE, INACTIVE, DISABLED or DESTINATION; change it through
	 * setCardState so the paint matches it.
	 */
	int _state;
	public final static int NORMAL = 0;
	public final static int ACTIVE = 1;
	public final static int INACTIVE = 2;
	public final static int DISABLED = 3;
	public final static int DESTINATION = 4;
	public boolean _isFacedUp;
	/**
	 * setFacedParams sets this to _isFacedUp. The animated path of setFacedUp changes _isFacedUp
	 * without calling it, so the two can differ until it is called.
	 */
	public boolean _shownFacedUp;
	public Runnable _landingAction;
	public Handler mHandler;
	public SolitaireImageView _imageView;
	public SolitaireDeckRef _deckRef;
	Bitmap _bitmapFacedUp;
	CardAnimation _cardAnimation;
	ScaleAnimation _finAnimation;
	CardGameActivity _activity;
	
	public SolitaireCardRef(){
		// new Handler() binds to the Looper of the constructing thread, so cards must be created
		// on a thread that has one.
		mHandler = new Handler();
	}

	
    public SolitaireCardRef(int suit, int value, int x, int y, Boolean isFacedUp, CardGameActivity activity){
    	this();
    	_activity = activity;
    	_suit=suit;
    	_value=value;
    	// The view is one pixel wider and taller than the card.
    	SolitaireImageView imageView = new SolitaireImageView( 0, 0, CardGameActivity.CARD_WIDTH+1, CardGameActivity.CARD_HEIGHT+1, activity);
    	imageView.setDrawingCacheEnabled(false);
    	imageView._cardRef = this;
    	_imageView = imageView;
    	setPosition( x, y);
    	_isFacedUp=isFacedUp;
    	setFacedParams();
    	_landingAction=null;
    	CardAnimation cardAnimation = new CardAnimation(this);
    	cardAnimation.setDuration(D.MOVE_DURATION);
    	cardAnimation.setInterpolator(_activity._linearInterpolator);
    	_cardAnimation=cardAnimation;
    	// Make scale animation for finishing the game
    	final Random random = _activity.random;
    	// Shrinks from full size to nothing about the card centre and repeats forever in reverse.
    	// Duration and start offset are each random in 300 to 1299 ms, so the cards pulse out of
    	// step.
    	ScaleAnimation finAnimation = new ScaleAnimation( 
    			1, 0, 1, 0, CardGameActivity.CARD_WIDTH/2, CardGameActivity.CARD_HEIGHT/2);
    	finAnimation.setDuration(random.nextInt(1000)+300);
    	finAnimation.setStartOffset(random.nextInt(1000)+300);
    	finAnimation.setFillAfter(true);
    	finAnimation.setRepeatCount(-1);
    	finAnimation.setRepeatMode(Animation.REVERSE);
    	finAnimation.setInterpolator(_activity._linearInterpolator);
    	_finAnimation=finAnimation;
    	_activity.mainLayout.addView(imageView);	
    }
    
    public void setCardState(int newState){
    	int oldState = _state;
    	if(oldState!=newState){
    		_state=newState;
    		Paint paint = _imageView._paint;
	    	switch(newState){
	    	case NORMAL:
	    		// Coming back from INACTIVE only the alpha needs restoring, because INACTIVE is
	    		// entered with no colour filter (it clears any filter unless the old state was
	    		// NORMAL). From any other state the filter is cleared instead.
	    		if(oldState==INACTIVE){
	    			paint.setAlpha(255);
	    		}else{
	    			paint.setColorFilter(null);
	    		}
	    		break;
	    	case ACTIVE:
	    		paint.setColorFilter(_activity._cardColorFilter);
	    		if(oldState==INACTIVE){
	    			paint.setAlpha(255);
	    		}
	    		break;
	    	case DESTINATION:
	    		paint.setColorFilter(_activity._cardColorFilter_dest);
	    		if(oldState==INACTIVE){
	    			paint.setAlpha(255);
	    		}
	    		break;
	    	case DISABLED:
	    		paint.setColorFilter(_activity._cardColorFilter_d);
	    		if(oldState==INACTIVE){
	    			paint.setAlpha(255);
	    		}
	    		break;
	    	case INACTIVE:
	    		// Dims the card to 96 of 255 opacity; leaving INACTIVE restores 255.
	    		paint.setAlpha(96);
	    		if(oldState!=NORMAL){
	    			paint.setColorFilter(null);
	    		}
	    		break;
	    	}
	    	_imageView.invalidate();
	    	}
    }
    
    public void setFacedParams(){
    	Rect srcRect;

    	if(_isFacedUp){
	    	int suit=_suit;
	    	int value=_value;
	    	// In format 1, higher values sit four columns further right: suit 2 with value 9
	    	// becomes column 6, row 2, so the picture is taken at (6*CARD_WIDTH, 2*CARD_HEIGHT).
	    	if( value>6 && CardGameActivity.cardsFormat==1){
	    		value-=7;
	    		suit+=4;
	    	}
	    	// In format 2 the value only picks a row within its band (0-3, 4-6, 7-10, 11 and up),
	    	// matching getLargeCardsSheetIndex: value 12 gives row 1, and the suit column is
	    	// unchanged.
	    	if( CardGameActivity.cardsFormat==2){
	    		if(value>10){
	    			value-=11;
	    		}else if(value>6){
	    			value-=7;
	    		}else if(value>3){
	    			value-=4;
	    		}
	    	}
	    	srcRect = _imageView._srcRect;
			srcRect.offsetTo(suit*CardGameActivity.CARD_WIDTH, value*CardGameActivity.CARD_HEIGHT);
		}else{
			// A face-down card shows the picture at the sheet's origin.
			_imageView._srcRect.offsetTo(0,0);
		}
		_shownFacedUp=_isFacedUp;
		_imageView.invalidate();
    }
    
    public void setFacedUp(boolean faced){
    	if(faced!=_isFacedUp){
	    	SolitaireDeckRef sourceDeck = _deckRef;
	    	// Requires the card to belong to a deck, since _deckRef is used without a check.
	    	int sourceDeckIndex = sourceDeck.getIndex();
	    	int sourceCardIndex = sourceDeck._cards.indexOf(this);
	    	boolean sourceFaced = _isFacedUp;
	    	boolean destFaced = faced;
	    	_isFacedUp=faced;
	    	// Source and destination are the same deck slot and only the face differs, so the move
	    	// list can restore the old face.
	    	Move move = new Move(sourceDeckIndex, sourceCardIndex, sourceFaced, sourceDeckIndex, sourceCardIndex, destFaced);
	    	_activity.movesList.add(move);
			CardAnimation cardAnimation = _cardAnimation;
	    	// On this path setFacedParams is not called, and the picture change is left to the
	    	// started animation.
	    	if(_activity._canAnimate){
	    		long duration;
	    		if(_activity._autoMoveInProgress){
	    			duration = _activity._isPowerSaving?D.PS_AM_MOVE_DURATION:D.AM_MOVE_DURATION;
	    		}else{
	    			duration = D.MOVE_DURATION;
	    		}
				cardAnimation.setDuration(duration);
				cardAnimation.setStartOffset(_activity._animationDelay);
				_imageView.startAnimation(cardAnimation);
	    	}else{
		    	setFacedParams();
		       	// Keeps the animation's face in step with the card so a later animation starts
		       	// from the right face.
		       	cardAnimation._faced=faced;
		       	_imageView.invalidate();
	    	}
		}
	}

	public void moveTo(int newX, int newY){
		long duration;
    	AbsoluteLayout.LayoutParams params = _imageView._params;
		Boolean canAnimate=false;
		final CardGameActivity activity = _activity;
		// Auto-moves animate even when _canAnimate is false.
		if(activity._canAnimate || activity._autoMoveInProgress){
			canAnimate=true;
		}
		final CardAnimation cardAnimation = _cardAnimation;
    	if((canAnimate)&&(params.x!=newX||params.y!=newY)){
    		
    		if(activity._autoMoveInProgress){
    			duration = activity._isPowerSaving?D.PS_AM_MOVE_DURATION:D.AM_MOVE_DURATION;
    		}else{
    			duration = D.MOVE_DURATION;
    		}
    		cardAnimation.setDuration(duration);
    		// The animation is given the old position before setPosition below overwrites the
    		// layout params.
    		cardAnimation.setNewPosition(params.x,params.y);
    		cardAnimation.setStartOffset(activity._animationDelay);
    		_imageView.startAnimation(cardAnimation);
    	}else if (!canAnimate) {
    		// Without animation, the new spot is stored as the animation's starting point and
    		// marked as not yet set.
    		cardAnimation._fromX=newX;
    		cardAnimation._fromY=newY;
    		cardAnimation._positionSet=false;
    	}
    	setPosition( newX,  newY);
	}
    
    public void setPosition(int newX, int newY){
    	AbsoluteLayout.LayoutParams params = _imageView._params;
    	// Skips setLayoutParams when nothing changed, so no layout pass is requested.
    	if( (newX!=params.x) || (newY!=params.y ) ){
			params.x=newX;
	    	params.y=newY;
	    	_imageView.setLayoutParams(params);
    	}
    }
    
   
    public AbsoluteLayout.LayoutParams getPosition(){
    	return _imageView._params;
    }
    
	public void executeOnLanding(Runnable action){
		if(!_activity._canAnimate){
			// With no animation there is no landing to wait for, so the action is posted to the
			// handler's thread to run after the current work.
			mHandler.post(action);
			_landingAction=null;
		}else{
			// Stored for later, replacing any action still pending.
			_landingAction=action;
		}
	}
	
	/**
	 * Values 0-3 give sheet 1, 4-6 give 2, 7-10 give 3, and 11 and up give 4, the same bands
	 * setFacedParams uses in format 2; the starting 3 is always overwritten.
	 */
	public int getLargeCardsSheetIndex(){
		int sheetIndex=3;
		if(_value > 10){
			sheetIndex=4;
		}else if(_value > 6){
			sheetIndex=3;
		}else if(_value > 3){
			sheetIndex=2;
		}else{
			sheetIndex=1;
		}
		return sheetIndex;
	}

}
