/*
 * Callbacks reporting a cancellation cause, or the destination folder and imported count.
 */
package com.calvifen.RawVision.tools;

public interface FileImporterListener {

	public void onFileImporterCancelled(String cause);
	public void onFileImporterCompleted(String destFolder, int importedFiles);
}
