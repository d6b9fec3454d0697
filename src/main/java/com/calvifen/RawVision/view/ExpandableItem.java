/*
 * Draws a list group row made of an icon, a title and a count line. The collapsed and expanded
 * icons are decoded once into static fields and are then shared by every row. setState picks which
 * icon to show, and the setters write into the inflated children found by id.
 */
package com.calvifen.RawVision.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvifen.RawVision.R;

public class ExpandableItem extends LinearLayout
{
	/**
	 * These are state codes for setState; values other than these three leave the icon unchanged.
	 */
	public final static int STATE_COLLAPSED = 10;
	public final static int STATE_EXPENDED = 20;	
	public final static int STATE_EMPTY = 0;	
	
	
/**
 * The icons are shared by all instances. They are loaded from the first row's resources and are
 * never reloaded.
 */
static Bitmap ICON_COLLAPSED = null;
static Bitmap ICON_EXPANDED  = null;

Context mContext = null;
View view = null;

	public ExpandableItem(Context context)
	{
		super(context);
		mContext = context;
		// Inflates group_row as children of this view, so the findViewById calls below search
		// inside this row.
		inflate(mContext, R.layout.group_row, this);
		
		if (ICON_COLLAPSED == null)
		{
			ICON_COLLAPSED = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.selector_col);
		}
			
		if (ICON_EXPANDED == null)
		{
			ICON_EXPANDED = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.selector_exp);
		}
	}
	
	public void setState(int state)
	{
		switch(state)
		{
			case STATE_COLLAPSED:
				setIcon(ICON_COLLAPSED);			
				break;

			case STATE_EXPENDED:
				setIcon(ICON_EXPANDED);
				break;

			case STATE_EMPTY:
				// A null bitmap clears the icon, so an empty group shows no indicator.
				setIcon(null);
				break;				
		}
	}
	
	public void setIcon(Bitmap bmp)
	{
		((ImageView)this.findViewById(R.id.explist_icon)).setImageBitmap(bmp);
		invalidate();
	}
	
	public void setText(String txt)
	{
		((TextView)this.findViewById(R.id.explist_title)).setText(txt);
		invalidate();
		// New title text may change the size of the row, so a layout pass is requested along with
		// the redraw.
		requestLayout();
	}

	public void setSubText(String txt)
	{
		((TextView)this.findViewById(R.id.explist_nb_images)).setText(txt);
		invalidate();
	}
	
	
	/**
	 * Every child is placed over this view's whole area, in this view's own coordinates.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		for (int i = 0; i<this.getChildCount(); i++)
		{
			View v = this.getChildAt(i);
			// This overrides LinearLayout's stacking of children, so setting an orientation has no
			// effect on their placement.
			v.layout(0, 0, right - left, bottom - top);
		}
	}
	
	public View getView()
	{
		return (this);
	}
	
}
