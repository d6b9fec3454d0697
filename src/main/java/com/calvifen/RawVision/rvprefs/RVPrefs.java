package com.calvifen.RawVision.rvprefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calvifen.RawVision.R;

/**
 * Settings screen. Every value is stored in the shared preferences file PREF_NAME, which the
 * browser, the viewer and the tools read.
 */
public class RVPrefs extends PreferenceActivity {

	public static String PREF_NAME = "RVPREFS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(PREF_NAME);
		addPreferencesFromResource(R.xml.preferences);
	}
}
