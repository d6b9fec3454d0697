// Stand-in for the Adobe Creative SDK image editor's intent builder (a service that can't run
// here): the intent it builds starts EditorStandInActivity, which writes the input image to the
// output Uri.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

public final class AdobeImageIntent {

	static final String EXTRA_OUTPUT = "com.adobe.creativesdk.aviary.output";
	static final String EXTRA_OUTPUT_FORMAT = "com.adobe.creativesdk.aviary.output-format";
	static final String EXTRA_OUTPUT_SIZE = "com.adobe.creativesdk.aviary.output-size";
	static final String EXTRA_OUTPUT_QUALITY = "com.adobe.creativesdk.aviary.output-quality";
	static final String EXTRA_OPTIONS = "com.adobe.creativesdk.aviary.options";
	static final String EXTRA_DEMO_MODE = "com.adobe.creativesdk.aviary.demo-mode";

	private AdobeImageIntent() {
	}

	public static class Builder {
		private final Intent intent;

		public Builder(Context context) {
			intent = new Intent(context, EditorStandInActivity.class);
		}

		/** The image to edit. */
		public Builder setData(Uri uri) {
			intent.setData(uri);
			return this;
		}

		public Builder withOutput(Uri uri) {
			intent.putExtra(EXTRA_OUTPUT, uri);
			return this;
		}

		public Builder withOutputFormat(Bitmap.CompressFormat format) {
			intent.putExtra(EXTRA_OUTPUT_FORMAT, format.name());
			return this;
		}

		public Builder withOutputSize(MegaPixels size) {
			intent.putExtra(EXTRA_OUTPUT_SIZE, size.name());
			return this;
		}

		public Builder withOutputQuality(int quality) {
			intent.putExtra(EXTRA_OUTPUT_QUALITY, quality);
			return this;
		}

		public Builder withOptions(Bundle options) {
			intent.putExtra(EXTRA_OPTIONS, options);
			return this;
		}

		public Builder setDemoMode(boolean demoMode) {
			intent.putExtra(EXTRA_DEMO_MODE, demoMode);
			return this;
		}

		public Intent build() {
			return new Intent(intent);
		}
	}
}
