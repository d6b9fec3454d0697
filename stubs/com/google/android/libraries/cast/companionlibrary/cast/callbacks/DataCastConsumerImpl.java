// Stand-in for the Cast Companion Library's DataCastConsumerImpl (a service that can't run here):
// the callbacks of a data channel, which do nothing until overridden.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.Status;

public class DataCastConsumerImpl {

	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
	}

	public void onMessageSendFailed(Status status) {
	}
}
