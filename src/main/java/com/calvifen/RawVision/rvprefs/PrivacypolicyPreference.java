/*
 * Settings entry that reuses the change-log layout and its WebView to show a fixed privacy
 * statement. The statement is inline HTML, loaded again on every bind onto a transparent
 * background, and the bound view's width and content height go to the debug log.
 */
package com.calvifen.RawVision.rvprefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.calvifen.RawVision.R;

public class PrivacypolicyPreference extends Preference {
    Context mContext = null;

    public PrivacypolicyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        setLayoutResource(R.layout.pref_changelog);
        setTitle("Privacy Policy");
        setSummary("Privacy Policy");
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        WebView wv = (WebView) view.findViewById(R.id.webView_cl);
        wv.setBackgroundColor(0x00000000);
        // The text is set in white, so it needs a dark background behind the transparent WebView
        // to be readable.
        wv.loadDataWithBaseURL("", "<html> <font color=\"white\">RawVision and RawVisionDemo do not use any of your private data. <br/>" +
                "They require you to grant access to your android Advertising ID for google to display advertisement.<br/>" +
                "All this is handled automatically by Admob frameworks (Google) and <b>neither app</b>, or Example Studio's app in a general manner, uses or <b>will ever use</b> your private data.<br/>" +
                "<br/>In case of RawVision, ads are not even activated.<br/>" +
                "<br/>We believe in apps that do bring you a service, not make money on your back without you knowing it. This is why our apps are not free.</font></html>", "text/html", "UTF-8", "");
        Log.d("app", "wv.getWidth:" + view.getWidth() + " getContentHeight:" + wv.getContentHeight());
    }

}
