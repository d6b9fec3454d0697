/*
 * Callback reporting a JPEG extraction's success flag and an array of file names.
 */
package com.calvifen.tools;

public interface JPEGExtractorListener {
	public void onJPEGExtractionCompleted(boolean success, String filename[]);
}
