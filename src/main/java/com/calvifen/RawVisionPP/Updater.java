/*
 * Checks a remote JSON metadata document for a newer build of the running package and installs it.
 * isUpdateAvailable compares the metadata's integer "version" with the installed versionCode.
 * updateApp downloads the file named by the "url" field into app storage and keeps it only when
 * its package name and signatures match the installed package. It then hands the file to the
 * system installer through an ACTION_VIEW intent. Both paths read the metadata through
 * getRemoteObjectAsJson, and every failure ends as false or null instead of an exception.
 */
package com.calvifen.RawVisionPP;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class Updater {
	public static final String FIELD_VERSION = "version";
	public static final String FIELD_URL = "url";
	public static final String FIELD_NAME = "name";

	public static boolean isUpdateAvailable(Context context,
			String updateMetadataUrl) {
		try {
			String packageName = context.getPackageName();
			int versionCode = context.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_CONFIGURATIONS).versionCode;

			URL urlMetadata = new URL(updateMetadataUrl);
			JSONObject metadata = getRemoteObjectAsJson(urlMetadata);
			// Example: remote version 12 against installed 11 gives true, while 11 against 11
			// gives false. A null metadata object throws here and is caught, so the method returns
			// false.
			return metadata.getInt(FIELD_VERSION) > versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean updateApp(Context context, String updateMetadataUrl) {
		try {
			File updateFile = downloadUpdate(context, updateMetadataUrl);
			// A file that fails the signature check is removed at once, so it is never offered to
			// the installer or left behind.
			if (updateFile != null && !hasInstalledSignature(context, updateFile)) {
				updateFile.delete();
				updateFile = null;
			}
			if (updateFile != null) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(updateFile),
						"application/vnd.android.package-archive");
				// Needed because the context may not be an Activity, and starting an activity from
				// such a context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean hasInstalledSignature(Context context, File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			// getPackageArchiveInfo yields null when the file cannot be parsed as a package.
			if (archive == null
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature lists element by element and in order. The
			// length check keeps two empty lists from counting as a match.
			return archive.signatures != null && installed.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected static File downloadUpdate(Context context,
			String updateMetadataUrl) {
		InputStream inpStrm = null;
		FileOutputStream outFStrm = null;
		byte[] buffer = new byte[1024];
		int currentByteVal = 0;
		try {
			URL urlMetadata = new URL(updateMetadataUrl);
			JSONObject metadata = getRemoteObjectAsJson(urlMetadata);
		    inpStrm = new URL(metadata.getString(FIELD_URL)).openStream();

			// the app's own storage: no other app can replace the apk before it is installed
			File dPath = context.getFilesDir();
			dPath.mkdirs();
		    // The fixed name means each download overwrites the previous one.
		    File f = new File(dPath, "update.apk");
		    
			outFStrm = new FileOutputStream(f);
			// the installer reads it, nobody else writes it
			f.setReadable(true, false);
			// read returns -1 at end of stream, which ends the loop. Zero-length reads write
			// nothing.
			do {
				currentByteVal = inpStrm.read(buffer);
				if (currentByteVal > 0)
					outFStrm.write(buffer, 0, currentByteVal);
			} while (currentByteVal > -1);

			// The finally block still closes both streams after this return.
			return f;
		} catch (Exception e) {
		} finally {
			try {
				if (inpStrm != null) {
					inpStrm.close();
				}
				if (outFStrm != null) {
					outFStrm.close();
				}
			} catch (Exception e) {
			}
		}
		// Reached on any exception, including a failed metadata fetch or an interrupted download.
		return null;
	}

	protected static JSONObject getRemoteObjectAsJson(URL url) {
		InputStream stream = null;
		JSONObject object = null;
		try {
			byte[] buffer = new byte[1024];
			int currentByteVal = 0;
			String json = new String();
			stream = url.openStream();
			do {
				currentByteVal = stream.read(buffer);
				if (currentByteVal > 0)
					json = json + new String(buffer, 0, currentByteVal);
			} while (currentByteVal > -1);
			// Throws on an empty or malformed body; the catch below turns that into a null result.
			object = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}
}
