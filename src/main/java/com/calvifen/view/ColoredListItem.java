/*
 * Builds one list-row view from the colored_list_item layout. The row has a swatch whose
 * background is set to the given color, plus title and subtitle text views. getNewItem makes a
 * throwaway instance and calls inflate once. inflate can also be called again, and each call
 * overwrites the cached child-view fields with the newest row's views.
 */
package com.calvifen.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvifen.tools.R;

public class ColoredListItem {
	
	private Context mContext = null;
	private View colorv = null;
	private TextView titlev = null;
	private TextView subtitlev = null;
	
	public ColoredListItem(Context context) {
		mContext = context;
	}
	
	public View inflate(int color, String title, String subtitle)  {
		// The context must be an Activity, or this cast throws ClassCastException.
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		
		View parentView = inflater.inflate(R.layout.colored_list_item, null);
		
		colorv = parentView.findViewById(R.id.view_color);
		titlev = (TextView) parentView.findViewById(R.id.textView_title);
		subtitlev = (TextView) parentView.findViewById(R.id.textView_subtitle);
		
		// initialize views
		colorv.setBackgroundColor(color);
		titlev.setText(title);
		subtitlev.setText(subtitle);
		
	    return parentView;
	}
	
	public static View getNewItem(Context context, int color, String title, String subtitle) {
		ColoredListItem item = new ColoredListItem(context);
		return item.inflate(color, title, subtitle);
	}
}
