// Stand-in for the Cast Companion Library's DataCastManager (a service that can't run here): once
// initialized it is connected to one receiver, StandInReceiver, which gets every data message.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.util.Log;

public class DataCastManager {

	private static final String TAG = "DataCastManager";
	private static DataCastManager sInstance;

	private final CastConfiguration configuration;

	private DataCastManager(CastConfiguration configuration) {
		this.configuration = configuration;
	}

	public static synchronized DataCastManager initialize(Context context, CastConfiguration configuration) {
		if (sInstance == null) {
			sInstance = new DataCastManager(configuration);
			Log.d(TAG, "initialized for application " + configuration.getApplicationId()
					+ ", connected to the stand-in receiver");
		}
		return sInstance;
	}

	/** Throws IllegalStateException when initialize was never called. */
	public static synchronized DataCastManager getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("No DataCastManager instance was found, did you forget to initialize it?");
		}
		return sInstance;
	}

	/** The screens that use the cast session say when they show and hide; the stand-in needs no count. */
	public void incrementUiCounter() {
	}

	public void decrementUiCounter() {
	}

	public boolean isConnected() {
		return true;
	}

	public void sendDataMessage(String message, String namespace) {
		if (message == null || namespace == null) {
			throw new IllegalArgumentException("message and namespace must not be null");
		}
		StandInReceiver.receive(namespace, message);
	}
}
