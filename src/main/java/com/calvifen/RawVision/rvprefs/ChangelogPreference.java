/*
 * Settings entry that renders the full change log as HTML in an embedded WebView each time its
 * view is bound. The transparent background lets the layout behind show through, and a debug line
 * logs the view width and the content height at bind time.
 */
package com.calvifen.RawVision.rvprefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.calvifen.RawVision.R;
import sheetrock.panda.changelog.ChangeLog;

public class ChangelogPreference extends Preference {
    Context mContext = null;

    public ChangelogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        setLayoutResource(R.layout.pref_changelog);
        setTitle("titlechangelog");
        setSummary("summarychangelog");
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        WebView wv = (WebView) view.findViewById(R.id.webView_cl);
        wv.setBackgroundColor(0x00000000);
        wv.loadDataWithBaseURL(null, new ChangeLog(mContext).getFullLog(), "text/html", "UTF-8", null);
        Log.d("app", "wv.getWidth:" + view.getWidth() + " getContentHeight:" + wv.getContentHeight());
    }

}
