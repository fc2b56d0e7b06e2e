/*
 * Animates one card's view on each frame. While a start point is set, it offsets the card from its
 * layout place toward that point, and the offset shrinks to zero by the end. When the shown face
 * differs from _isFacedUp at initialize, it also narrows the card to nothing at half time, swaps
 * the face there and widens it again. At the end it settles the face and posts the card's pending
 * _landingAction once on the card's handler.
 */
package com.pelmeria.android.solitaire.klondike;

import android.view.animation.Animation;
import android.view.animation.Transformation;

// slides a card from the place given by setNewPosition to its new place, and turns it over half-way
public class CardAnimation extends Animation implements Animation.AnimationListener {
	SolitaireCardRef _cardRef;
	public int _fromX;
	public int _fromY;
	/**
	 * Set by setNewPosition and cleared at the end, so a later run without a new start point does
	 * not slide.
	 */
	public boolean _positionSet;
	public boolean _faced;
	boolean _turning;

	public CardAnimation(SolitaireCardRef cardRef) {
		_cardRef = cardRef;
		_faced = cardRef._isFacedUp;
		setAnimationListener(this);
	}

	public void setNewPosition(int fromX, int fromY) {
		_fromX = fromX;
		_fromY = fromY;
		_positionSet = true;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		_turning = _cardRef._shownFacedUp != _cardRef._isFacedUp;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (_positionSet) {
			// At time 0.25, back is 0.75, so the card sits three quarters of the way from its
			// layout place toward (_fromX, _fromY).
			float back = 1.0f - interpolatedTime;
			t.getMatrix().setTranslate((_fromX - _cardRef._imageView._params.x) * back,
					(_fromY - _cardRef._imageView._params.y) * back);
		}
		if (_turning) {
			if (interpolatedTime >= 0.5f && _cardRef._shownFacedUp != _cardRef._isFacedUp) {
				_cardRef.setFacedParams();
				_faced = _cardRef._isFacedUp;
			}
			// The width factor |1 - 2t| runs 1, 0 at t = 0.5, then 1 again, about the card's
			// horizontal centre.
			t.getMatrix().preScale(Math.abs(1.0f - 2.0f * interpolatedTime), 1.0f,
					CardGameActivity.CARD_WIDTH / 2, 0);
		}
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		_positionSet = false;
		_turning = false;
		// The face is settled here as well, in case no frame at or past half time ran.
		if (_cardRef._shownFacedUp != _cardRef._isFacedUp) {
			_cardRef.setFacedParams();
		}
		_faced = _cardRef._isFacedUp;
		Runnable action = _cardRef._landingAction;
		if (action != null) {
			// The action is cleared before it is posted, so it cannot run twice.
			_cardRef._landingAction = null;
			_cardRef.mHandler.post(action);
		}
	}
}
