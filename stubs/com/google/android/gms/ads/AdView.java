// Stand-in for Google Mobile Ads' AdView (a service that can't run here): a plain grey box that
// shows the word "Ad" where the ad goes once an ad is requested with loadAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER);
		// the height of a banner, 50dp
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
		Log.i("AdView", "ad requested: " + request);
	}
}
