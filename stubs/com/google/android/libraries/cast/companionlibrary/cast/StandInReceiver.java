// Stand-in for a cast receiver device (a service that can't run here): the one receiver that the
// DataCastManager stand-in is connected to. It logs each message it gets and keeps them in order,
// so tests can read them.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class StandInReceiver {

	private static final List<String> messages = new ArrayList<String>();

	private StandInReceiver() {
	}

	static synchronized void receive(String namespace, String message) {
		Log.i("CastReceiver", "message on " + namespace + ": " + message);
		messages.add(message);
	}

	/** A copy of the messages received so far, oldest first. */
	public static synchronized List<String> getMessages() {
		return new ArrayList<String>(messages);
	}

	public static synchronized void clearMessages() {
		messages.clear();
	}
}
