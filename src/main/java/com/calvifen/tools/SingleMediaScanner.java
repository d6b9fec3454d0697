package com.calvifen.tools;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Adds one file to the media store. Creating the object starts the scan; the platform's
 * MediaScannerConnection connects, scans the file and disconnects by itself.
 */
public class SingleMediaScanner {

	public SingleMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context.getApplicationContext(),
				new String[] { file.getAbsolutePath() }, null, null);
	}
}
