/*
 * Callback fired by FileDeleter when deleting finishes or its task is cancelled.
 */
package com.calvifen.tools;

public interface FileDeleterListener{
	public void onFileDeleterCompleted();
}
