// Stand-in for Google Play services' Status (a service that can't run here): the app only names
// the type in its data-channel callbacks.
package com.google.android.gms.common.api;

public class Status {
}
