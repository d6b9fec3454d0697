/*
 * Callbacks from EyefiDialoger: file arriving, file saved with post-action and sound flag, server
 * state.
 */
package com.calvifen.RawVision.tools;

import java.io.File;

public interface EyefiDialogerListener{
	public void onNewIncomingFile();
	public void onEyeFileImportCompleted(File outputFile,int postActionCallback,boolean isSoundEnabled);
	public void onSeverStateChanged(boolean isServerOn);
}
