// Stand-in for the Google Cast SDK's CastDevice (a service that can't run here): the app only
// names the type in its data-channel callbacks.
package com.google.android.gms.cast;

public class CastDevice {
}
