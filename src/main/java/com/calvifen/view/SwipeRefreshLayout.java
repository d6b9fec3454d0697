package com.calvifen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {
	
	GridView gridView;
	
	public SwipeRefreshLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}
	
    @Override
    public boolean canChildScrollUp() {
    	// Swipe-to-refresh is allowed only while grid position 0 is the first visible item and its
    	// row is not scrolled partly off the top.
    	// setGridView must be called before the first touch, or this throws NullPointerException.
    	return gridView.getFirstVisiblePosition() != 0 || (gridView.getChildCount() > 0
    			&& gridView.getChildAt(0).getTop() < gridView.getPaddingTop());
    }
}
