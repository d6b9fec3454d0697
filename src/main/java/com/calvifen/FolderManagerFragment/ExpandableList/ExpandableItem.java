package com.calvifen.FolderManagerFragment.ExpandableList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvifen.FolderManagerFragment.R;

/**
 * Item container for expandable lists
 */
public class ExpandableItem extends LinearLayout {
	/**
	 * Icons are decoded once, from the first item's resources, and shared by every item.
	 */
	static Bitmap ICON_COLLAPSED;
	static Bitmap ICON_EXPANDED;
	public static final int STATE_EMPTY =		0;
	public static final int STATE_COLLAPSED =	10;
	public static final int STATE_EXPENDED =	20;
	Context mContext = null;
	View view=null;
	
	public ExpandableItem(Context context) {
		super(context);
		mContext=context;
		View.inflate(mContext, R.layout.group_row, this);
		if (ICON_COLLAPSED== null)
			ICON_COLLAPSED = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.selector_col);
		if (ICON_EXPANDED == null)
			ICON_EXPANDED = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.selector_exp);
	}

	/**
	 * Return the complete view
	 * @return this item
	 */
	public View getView(){
		return this;
	}

	/**
	 * Set the text icon state
	 * @param state
	 */
	public void setState(int state){
		// Values other than the three constants leave the current icon unchanged.
		switch(state){
		case STATE_EMPTY:
			setIcon(null);
			break;
		case STATE_COLLAPSED:
			setIcon(ICON_COLLAPSED);
			break;
		case STATE_EXPENDED:
			setIcon(ICON_EXPANDED);
			break;
		}
	}
	
	/**
	 * Set the text icon
	 * @param icon
	 */
	public void setIcon(Bitmap icon) {
		((ImageView)findViewById(R.id.explist_icon)).setImageBitmap(icon);
		invalidate();
	}

	/**
	 * Set the text data
	 * @param data
	 */
	public void setText(String data) {
		TextView t = (TextView)findViewById(R.id.explist_title);
		t.setText(data);
		invalidate();
        // New text can change the measured width, so a redraw alone is not enough.
        requestLayout();
	}
	/**
	 * Set the subtext data
	 * @param data
	 */
	public void setSubText(String data) {
		TextView t = (TextView)findViewById(R.id.explist_nb_images);
		t.setText(data);
		invalidate();
	}


	/**
	 * Apply layout positions
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child gets this item's whole box, in the item's own coordinates, so children
		// overlap instead of stacking.
		for (int i=0 ; i < getChildCount() ; i++) {
			getChildAt(i).layout(0, 0, r-l, b-t);
		}
	}

}
