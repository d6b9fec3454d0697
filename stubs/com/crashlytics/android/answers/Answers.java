// Stand-in for Crashlytics Answers (a service that can't run here): each event is written to the
// log instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logContentView(ContentViewEvent event) {
		Log.i("Answers", "content view: " + event);
	}
}
