/*
 * Holds one menu entry's caption, image resource id, optional bitmap drawable and id, with no
 * logic beyond getters and setters; both ids start at -1, and the caption and bitmap start at null
 * until set.
 */
package com.pelmeria.android.solitaire.klondike;

import android.graphics.drawable.BitmapDrawable;

public class CustomMenuItem {
	private String mCaption = null;
	private int mImageResourceId = -1;
	private int mId = -1;
	private BitmapDrawable mImageBitmap = null;

	public CustomMenuItem()
	{
	}
	
	public void setCaption(String s)
	{
		mCaption = s;
	}

	public String getCaption()
	{
		return mCaption;
	}

	public void setImageResourceId(int id)
	{
		mImageResourceId = id;
	}

	public void setImageBitmap(BitmapDrawable bt)
	{
		mImageBitmap = bt;
	}

	public int getImageResourceId()
	{
		return mImageResourceId;
	}

	public BitmapDrawable getImageBitmap()
	{
		return mImageBitmap;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public int getId()
	{
		return mId;
	}
}
