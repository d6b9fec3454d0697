// Stand-in for a cast receiver device (a service that can't run here): the one receiver that the
// DataCastManager stand-in is connected to. It logs each message it gets, with its channel.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.util.Log;

public final class StandInReceiver {

	private StandInReceiver() {
	}

	static void receive(String namespace, String message) {
		Log.i("CastReceiver", "message on " + namespace + ": " + message);
	}
}
