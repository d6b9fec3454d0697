/*
 * Callbacks reporting a finished import's folder and file count, or why it was cancelled.
 */
package com.calvifen.tools;

public interface FileImporterListener
{
	void onFileImporterCompleted (final String destFolder, final int numFiles);
	void onFileImporterCancelled (final String cause);
}
