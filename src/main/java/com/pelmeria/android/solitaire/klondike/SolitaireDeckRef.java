/*
 * Represents one pile of cards on the table. It keeps the pile's cards in order, bottom first with
 * the last as the top, plus an origin and per-card offsets that lineUpCards uses to place each
 * card's view, and a background view that the constructor adds to the activity's main layout to
 * show the pile's empty image and highlight. setDeckDirections computes the offsets from the card
 * size, and allowLeftHanded must run after it, because it captures the current values, before
 * setLeftHanded has any effect. moveCard records a Move in the activity's movesList, transfers the
 * card, lines up the destination and recomputes the source bounds.
 */
package com.pelmeria.android.solitaire.klondike;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class SolitaireDeckRef {
	/**
	 * Pile states used by setDeckState to choose which color filter, if any, goes on the top card
	 * or the background view.
	 */
	public static final int NORMAL = 0;
	public static final int ACTIVE = 1;
	public static final int DESTINATION = 2;
	
    CardGameActivity _activity;
    // coordinates and sizes are in screen pixels
    public int _originX;
    public int _originY;
    public int _deckType;

    /**
     * Filled by allowLeftHanded; setLeftHanded copies one of the two sets into _originX, _shiftX
     * and _shiftFacedX.
     */
    public int _rightOriginX;
    public int _leftOriginX;
    
    /**
     * Offset added after a card treated as face down, or as hidden in the opened base; the Faced
     * pair is used after a face-up card.
     */
    public float _shiftX; 
    public float _shiftY;

    public float _shiftFacedX;
    public float _shiftFacedY;

    public float _rightShiftX;
    public float _leftShiftX;
    
    public float _rightShiftFacedX;
    public float _leftShiftFacedX;

    public ArrayList<SolitaireCardRef> _cards;

    /**
     * Pile bounds measured from the origin, starting at one card and grown by lineUpCards or
     * calculateRect; getRect reports them.
     */
    public int _width;
    public int _height;
    
    public SolitaireImageView _attributeImage;
    /**
     * -1 means no attribute bitmap has been loaded yet, so the first setDeckAttribute call always
     * loads one.
     */
    private int currentAttribute = -1;

    public int _state = NORMAL;

    // set once the left-handed layout values have been prepared
    boolean _isLeftHandSupported = false;

    public boolean _deckEnabled = true;
    public boolean _dragEnabled = true;
    public boolean _acceptsCards = true;
    public boolean _autoHomeEnabled = false;

    public int _index;
    public int _destinationDropIndex;

    public SolitaireDeckRef(int x, int y, int deckType, CardGameActivity activity) {
        this._activity = activity;

        this._originX = x;
        this._originY = y;

        this._deckType = deckType;
        // The card count is only an initial capacity; the pile can still grow past it.
        this._cards = new ArrayList<SolitaireCardRef>(activity.CARDS_COUNT);


        this._width = CardGameActivity.CARD_WIDTH;
        this._height = CardGameActivity.CARD_HEIGHT;
        
        // The background view is two pixels larger than a card in each dimension; only a
        // D.DECK_BASE pile gets D.EMPTY_BASE_REF as its card ref.
        this._attributeImage = new SolitaireImageView(this._originX, this._originY, CardGameActivity.CARD_WIDTH + 2, CardGameActivity.CARD_HEIGHT + 2, this._activity);
        this._attributeImage._isDeck = true;
        this._attributeImage._cardRef = deckType == D.DECK_BASE ? D.EMPTY_BASE_REF : null;
        activity.mainLayout.addView(this._attributeImage);
    }

    public void setLeftHanded(boolean isLeftHanded) {
        // Does nothing until allowLeftHanded has stored both layouts.
        if (!this._isLeftHandSupported) return;

        if (isLeftHanded) {
            this._originX = this._leftOriginX;
            this._shiftX = this._leftShiftX;
            this._shiftFacedX = this._leftShiftFacedX;
        } else {
            this._originX = this._rightOriginX;
            this._shiftX = this._rightShiftX;
            this._shiftFacedX = this._rightShiftFacedX;
        }
        // Only the background view is moved here; the card views take the new origin and shift on
        // the next lineUpCards.
        AbsoluteLayout.LayoutParams params = this._attributeImage._params;
        params.x = this._originX;
        params.y = this._originY;
        this._attributeImage.invalidate();
    }

    public void allowLeftHanded() {
        this._rightOriginX = this._originX;
        this._rightShiftX = this._shiftX;
        this._rightShiftFacedX = this._shiftFacedX;

        // Mirrors the pile across the screen, for example SCREEN_WIDTH 480, origin 10 and width 60
        // give a left origin of 410, and negated shifts fan the cards leftward.
        this._leftOriginX = CardGameActivity.SCREEN_WIDTH - this._originX - this._width;
        this._leftShiftX = -this._shiftX;
        this._leftShiftFacedX = -this._shiftFacedX;

        this._isLeftHandSupported = true;
    }

    public void getRect(Rect rect) {
        rect.set(this._originX, this._originY, this._originX + this._width, this._originY + this._height);
    }

    public void setDeckDirections(float horizontalShift, float verticalShift, float horizontalShiftFaced, float verticalShiftFaced){
        
    	float x, y;
    	
    	int w = CardGameActivity.CARD_WIDTH ;
    	int h = CardGameActivity.CARD_HEIGHT ;
    	
    	// Picks face-up offsets from a table keyed by card width; any width not listed, including
    	// 90, uses 23 and 21.
    	switch (w) {
		case 37: case 40:
			x = 11;
			y = 10;
			
			break;
			
		case 56: case 60:
			x = 14;
			y = 14;
			
			break;
			
		case 90:
		default:
			x = 23;
			y = 21;
			
			break;
			
		case 112: case 120: 
			x = 30;
			y = 29;
			
			break;
			
		case 150:
			x = 38;
			y = 37;
			
			break;
			
		case 180:
			x = 45;
			y = 44;
			
			break;
			
		case 195:
			x = 49;
			y = 48;
			
			break;
			
		case 300:
			x = 75;
			y = 74;
			
			break;
	
		}
    	
    	
    	
        this._shiftFacedX = x;
        this._shiftFacedY = y;
        
        // Scales the argument from a 50 by 75 reference card, so a card width of 60 and a
        // horizontalShift of 5 give 6.0.
        this._shiftX = w * horizontalShift / 50;
        this._shiftY = h * verticalShift /75;
        
        // Values above 1 are rounded to the nearest whole pixel, while values of 1 or less keep
        // their fraction.
        if(this._shiftX>1){
        	this._shiftX = (int) (this._shiftX + 0.5f);
        }
        
        if(this._shiftY>1){
        	this._shiftY = (int) (this._shiftY + 0.5f);
        }
        
        // A faced argument of at most 1 replaces the table value with a scaled one; larger
        // arguments are ignored and the table value stays, e.g. width 60 and 1 give 1.2, which
        // rounds to 1.
        if(horizontalShiftFaced<=1){
        	this._shiftFacedX =w *  horizontalShiftFaced / 50;
        }
        
        if(verticalShiftFaced<=1){
        	this._shiftFacedY = h * verticalShiftFaced / 75;
        }
        
        if(this._shiftFacedX>1){
        	this._shiftFacedX = (int) (this._shiftFacedX + 0.5f);
        }
        
        if(this._shiftFacedY>1){
        	this._shiftFacedY = (int) (this._shiftFacedY + 0.5f);
        }
    }

    /**
     * Highlights the top card, or the background view when the pile is empty, without changing
     * _state, so restoreDeckFilter can put back the state's filter.
     */
    public void addDeckSelectionFilter() {
    	SolitaireCardRef lastCard = this.getTopCard();
    	final SolitaireImageView imageView = (lastCard == null) ? this._attributeImage : lastCard._imageView;

        if (imageView == null) return;
        Paint paint = imageView._paint;
        paint.setColorFilter(CardGameActivity._deckColorFilter_sel);
        imageView.invalidate();
    }

    public void restoreDeckFilter() {
        // Forcing is required because _state is unchanged, and without it the early return would
        // leave the selection filter in place.
        this.setDeckState(this._state, true);
    }

    public void setDeckState(int state) {
        this.setDeckState(state, false);
    }

    public int getDeckState() {
        return this._state;
    }

    public void setDeckState(int state, boolean force) {
        if (this._state == state && !force) {
            return;
        }
        this._state = state;
        
    	SolitaireCardRef lastCard = this.getTopCard();
    	final SolitaireImageView imageView = (lastCard == null) ? this._attributeImage : lastCard._imageView;

        if (imageView == null) return;
        
        Paint paint = imageView._paint;
        // The card variant of each filter applies when the pile has a top card, and the deck
        // variant applies to the empty background.
        if (state == ACTIVE) {
            paint.setColorFilter(lastCard != null ? CardGameActivity._cardColorFilter : CardGameActivity._deckColorFilter);
        } else if (state == DESTINATION) {
            paint.setColorFilter(lastCard != null ? CardGameActivity._cardColorFilter_dest : CardGameActivity._deckColorFilter_dest);
        } else {
            paint.setColorFilter(null);

        }
        imageView.invalidate();
    }

    /**
     * Appends the card as the new top and sets its back-reference; positions are not changed here,
     * so callers line up afterwards.
     */
    public void addCard(SolitaireCardRef cardRef) {
		    				
        this._cards.add(cardRef);
        cardRef._deckRef = this;

        // keep the added card above the cards below it in z-order
        cardRef._imageView.bringToFront();
    }

    /**
     * Derives the bounds from the top card's current layout position, e.g. origin y 100, top card
     * y 160 and CARD_HEIGHT 80 give a height of 140.
     */
    public void calculateRect() {
        int count = this._cards.size();
        if (count > 0) {
            AbsoluteLayout.LayoutParams params = this._cards.get(count - 1)._imageView._params;
            this._width = params.x + CardGameActivity.CARD_WIDTH - this._originX ;
            this._height = params.y + CardGameActivity.CARD_HEIGHT - this._originY ;
        } else {
            this._width = CardGameActivity.CARD_WIDTH;
            this._height = CardGameActivity.CARD_HEIGHT;
        }
    }

    /**
     * Leaves the card's view and this pile's bounds untouched; the caller must recalculate them.
     */
    public void removeCard(SolitaireCardRef cardRef) {
        int index = this._cards.indexOf(cardRef);
        if (index < 0) return; // card is not in deck so do nothing
        this._cards.remove(index);
        cardRef._deckRef = null;
    }

    public SolitaireCardRef getTopCard() {
        int count = this._cards.size();
        if (count > 0) return this._cards.get(count-1);
        return null;
    }

    /**
     * Detaches every card's view from its parent and cancels its animation; the background view
     * stays in the layout.
     */
    public void clear() {
        for (SolitaireCardRef cardRef : this._cards) {
            SolitaireImageView imageView = cardRef._imageView;
            ViewGroup parent = (ViewGroup) imageView.getParent();
            imageView.setAnimation(null);
            if (parent != null) {
                parent.removeView(imageView);
            }
        }
        this._cards.clear();
    }

    public void setIndex(int index) {
        this._index = index;
    }

    public int getIndex() {
        return this._index;
    }

    public void moveCard(int cardIndex, SolitaireDeckRef deckRef) {
        // A negative index is ignored, while an index past the end throws from ArrayList.get.
        if (cardIndex < 0) return;
        SolitaireCardRef cardRef = this._cards.get(cardIndex);
        this.moveCard(cardRef, deckRef);

    }

    public void moveCard(SolitaireCardRef cardRef, SolitaireDeckRef deckRef) {
        if (cardRef == null) return;
        // save first before move
        int sourceDeckIndex = this.getIndex();
        boolean isSourceFaceUp = cardRef._isFacedUp;
        int sourceCardIndex = this._cards.indexOf(cardRef);
        int destDeckIndex = deckRef.getIndex();
        int destCardIndex = deckRef._cards.size();
        boolean isFaceUp = cardRef._isFacedUp;

        Move moveCmd = new Move(sourceDeckIndex, sourceCardIndex, isSourceFaceUp,
                                destDeckIndex, destCardIndex, isFaceUp);

        // do move, no validation, card must be valid
        this._activity.movesList.add(moveCmd);
        this.removeCard(cardRef);
        deckRef.addCard(cardRef);
        // the opened base moving a card onto itself is not lined up again
        if (this != deckRef || this._deckType != D.DECK_BASE_OPENED) {
            deckRef.lineUpCards();
        }

        // Only the source bounds are recomputed here, from its new top card; the destination's
        // bounds were set by lineUpCards.
        this.calculateRect();

    }

    /**
     * Raises the starting card and every card above it to the front in pile order, so that run
     * stays layered above everything else; it does nothing if the card is not in this pile.
     */
    public void takeCards(SolitaireCardRef startingCard) {

        int count = this._cards.size();
        int startIndex = this._cards.indexOf(startingCard);
        if (count == 0 || startIndex < 0 || startIndex > count-1) return;
        for (int i = startIndex; i < count; i++) {
            SolitaireCardRef cardRef = this._cards.get(i);
            cardRef._imageView.bringToFront();
        }
    }

    public boolean isCardAcceptable(SolitaireCardRef cardToCheck) {
        return this._activity.isCardAcceptable(this, cardToCheck);
    }

    /**
     * Walks the pile bottom to top, placing each card at a running position and then advancing by
     * the faced or plain offset, except after the top card. The bounds grow by the same amounts. A
     * card that is being dragged jumps to the drag point minus the drag shift, and the cards after
     * it follow from there. setPosition is used while any card is being dragged, and moveTo
     * otherwise.
     */
    public void lineUpCards() {
        int count = this._cards.size();
        float x = this._originX;
        float y = this._originY;
        float deckWidth = CardGameActivity.CARD_WIDTH;
        float deckHeight = CardGameActivity.CARD_HEIGHT;
        SolitaireCardRef draggingCard = this._activity._draggingCard;
        float dragPointX = this._activity._dragPointX;
        float dragPointY = this._activity._dragPointY;
        float dragPointHorizontalShift = this._activity._dragShiftsX;
        float dragPointVerticalShift = this._activity._dragShiftsY;

        int deckType = this._deckType;
        int dealBy = this._activity._dealBy;
        boolean showGaps  = !(this._activity._hideGaps);

        float shiftX = this._shiftX;
        float shiftFacedX = this._shiftFacedX;
        float shiftY = this._shiftY;
        float shiftFacedY = this._shiftFacedY;
        ArrayList<SolitaireCardRef> cards = this._cards;
        
        for (int i = 0; i < count; i++) {
            SolitaireCardRef cardRef = cards.get(i);

            if (cardRef == draggingCard) {
                x = dragPointX - dragPointHorizontalShift;
                y = dragPointY - dragPointVerticalShift;
            }
            // round it off for proper rendering
            int xInt = (int) (x + 0.5f);
            int yInt = (int) (y + 0.5f);
                
            if (draggingCard != null) {
                cardRef.setPosition(xInt, yInt);
            } else {
                cardRef.moveTo(xInt, yInt);
            }

            if (i != count-1) {
                boolean isFacedUp = cardRef._isFacedUp;
                // In the opened base only the last dealBy cards fan with the face-up offset, e.g.
                // with 10 cards and dealBy 3, cards 0 to 6 use the plain shift and cards 7 and 8
                // the faced one; with gaps hidden, every card uses the plain shift.
                if (deckType == D.DECK_BASE_OPENED && (i < count - dealBy || !showGaps)) {
                    isFacedUp = false;
                }
                if (isFacedUp) {
                    x += shiftFacedX;
                    y += shiftFacedY;
                    deckWidth += shiftFacedX;
                    deckHeight +=shiftFacedY;
                } else {
                    x += shiftX;
                    y += shiftY;
                    deckWidth += shiftX;
                    deckHeight += shiftY;
                }
            }
            
        }
        // round it off for proper rendering
        this._width = (int) (deckWidth + 0.5f);
        this._height = (int) (deckHeight + 0.5f);
    }

    /**
     * Clearing the current value first defeats the equality check, so the same attribute bitmap is
     * reloaded.
     */
    public void updateDeckAttribute() {
        int oldAttribute = currentAttribute;
        currentAttribute = -1;
        setDeckAttribute(oldAttribute);
    }

    public void setDeckAttribute(int attribute) {
        if(currentAttribute == attribute) return;
        currentAttribute = attribute;

        // Builds a rounded bitmap of card size for the attribute from the elements sheet and hands
        // it to the background view for onDraw.
        Bitmap bm = CardGameActivity.round.getRoundedBitmap(_activity,
                CardGameActivity.elementsSheetRef, attribute, CardGameActivity.PREFIX,
                CardGameActivity.CARD_WIDTH,
                CardGameActivity.CARD_HEIGHT, true);
        this._attributeImage.setImageBitmap(bm);
        this._attributeImage.invalidate();
    }
}
