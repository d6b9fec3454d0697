/*
 * Requests a single runtime permission for an activity when it is not yet granted. If the platform
 * says no rationale is due, the system prompt appears at once. Otherwise a dialog explains the
 * need, and only its OK button goes on to make the request.
 */
package com.calvifen.RawVision.manager;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.calvifen.RawVision.R;

public class PermissionsManager {

	private final static String TAG = "app";

	/**
	 * Request code used for every request made here; the activity's permission-result callback
	 * receives this value.
	 */
	private final static int REQUEST_GENERIC = 10;


	/**
	 * Maps a permission name to its explanation string: storage-write has its own message, the
	 * five network and Wi-Fi permissions share one, and any other name gives 0.
	 */
	private static int getRationaleMessage(String perm) {
		if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return R.string.permission_rat_msg_WRITE_EXTERNAL_STORAGE;
		}
		if (perm.equals(Manifest.permission.INTERNET) || perm.equals(Manifest.permission.ACCESS_WIFI_STATE) || perm.equals(Manifest.permission.CHANGE_WIFI_STATE) || perm.equals(Manifest.permission.ACCESS_NETWORK_STATE) || perm.equals(Manifest.permission.CHANGE_NETWORK_STATE)) {
			return R.string.permission_rat_msg_INTERNET;
		}
		return 0;
	}
	
	public static void checkPermissionN(final Activity activity, final String perm) {
		int permissionCheck = ContextCompat.checkSelfPermission(activity, perm);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
				ActivityCompat.requestPermissions(activity, new String[]{perm}, REQUEST_GENERIC);
			} else {
				int msg = getRationaleMessage(perm);
				// The dialog is not cancelable, so the user must press Cancel, which only
				// dismisses it, or OK, which dismisses it and then requests the permission.
				new AlertDialog.Builder(activity)
						.setTitle(R.string.permission_rationale_title)
						.setMessage(msg)
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ActivityCompat.requestPermissions(activity, new String[]{perm}, REQUEST_GENERIC);
							}
						})
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						})
						.setCancelable(false)
						.show();
			}
		}
	}
}
