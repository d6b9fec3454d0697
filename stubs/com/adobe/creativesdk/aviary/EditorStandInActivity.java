// Stand-in for the Adobe Creative SDK image editor (a service that can't run here): an
// activity that makes no edit, writes the input image to the output Uri in the requested format
// (JPEG), quality and largest size, and returns RESULT_OK with the output Uri as its data.
package com.adobe.creativesdk.aviary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EditorStandInActivity extends Activity {

	private static final String TAG = "EditorStandIn";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent request = getIntent();
		Uri input = request.getData();
		Uri output = request.getParcelableExtra(AdobeImageIntent.EXTRA_OUTPUT);
		String format = request.getStringExtra(AdobeImageIntent.EXTRA_OUTPUT_FORMAT);
		String size = request.getStringExtra(AdobeImageIntent.EXTRA_OUTPUT_SIZE);
		int quality = request.getIntExtra(AdobeImageIntent.EXTRA_OUTPUT_QUALITY, 90);
		boolean demoMode = request.getBooleanExtra(AdobeImageIntent.EXTRA_DEMO_MODE, false);
		Log.i(TAG, "editing " + input + " into " + output + (demoMode ? " (demo mode)" : ""));

		int result = RESULT_CANCELED;
		Intent data = null;
		if (input != null && output != null) {
			try {
				Bitmap bitmap = readImage(input);
				if (bitmap != null) {
					if (size != null)
						bitmap = limitSize(bitmap, MegaPixels.valueOf(size).getPixels());
					writeImage(bitmap, output,
							format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format), quality);
					result = RESULT_OK;
					data = new Intent();
					data.setData(output);
				} else {
					Log.e(TAG, "could not read " + input);
				}
			} catch (IOException e) {
				Log.e(TAG, "could not write " + output, e);
			}
		}
		setResult(result, data);
		finish();
	}

	/** A Uri without a scheme is a file path. */
	private Bitmap readImage(Uri uri) throws IOException {
		InputStream in = (uri.getScheme() == null || "file".equals(uri.getScheme()))
				? new FileInputStream(uri.getPath())
				: getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	private void writeImage(Bitmap bitmap, Uri uri, Bitmap.CompressFormat format, int quality) throws IOException {
		OutputStream out = (uri.getScheme() == null || "file".equals(uri.getScheme()))
				? new FileOutputStream(uri.getPath())
				: getContentResolver().openOutputStream(uri);
		try {
			if (!bitmap.compress(format, quality, out))
				throw new IOException("the image could not be encoded");
		} finally {
			out.close();
		}
	}

	private static Bitmap limitSize(Bitmap bitmap, int maxPixels) {
		long pixels = (long) bitmap.getWidth() * bitmap.getHeight();
		if (pixels <= maxPixels)
			return bitmap;
		double scale = Math.sqrt((double) maxPixels / pixels);
		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
				(int) (bitmap.getHeight() * scale), true);
	}
}
