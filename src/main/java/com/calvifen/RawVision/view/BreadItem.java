/*
 * Builds one crumb view for BreadCrumbView: it inflates the crumb layout and sets its text to the
 * given folder name. Each call to getNewItem uses a new instance, so the kept TextView belongs to
 * that single crumb only.
 */
package com.calvifen.RawVision.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvifen.RawVision.R;

public class BreadItem {
	private TextView folder;
	private Context mContext;
	
	
	public BreadItem(Context context){
		this.mContext = context;
	}
	
	public View inflate(String path) {
		// The inflater comes from the Activity found by unwrapping the given context. The layout
		// is inflated with no parent so that the caller can add it itself.
		LayoutInflater inflater = contextToActivity(mContext).getLayoutInflater();
		View rootView = inflater.inflate(R.layout.bread_item, null);
		
		folder = (TextView) rootView.findViewById(R.id.textView_folder);
		folder.setText(path);
		return rootView;
	}
	
	public static View getNewItem(Context context, String path) {
		return new BreadItem(context).inflate(path);
	}
	
	/**
	 * Unwraps nested ContextWrapper layers until it reaches an Activity. It returns null when the
	 * chain holds no Activity.
	 */
	private static Activity contextToActivity(Context context) {
	    if (context == null) {
	        return null;
	    } else if (context instanceof Activity) {
	        return (Activity) context;
	    } else if (context instanceof ContextWrapper) {
	        return contextToActivity(((ContextWrapper) context).getBaseContext());
	    }

	    return null;
	}
}
