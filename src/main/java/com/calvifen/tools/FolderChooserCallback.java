/*
 * Receives a folder path that FolderChooser has just found writable.
 */
package com.calvifen.tools;

public interface FolderChooserCallback {
	
	public void onFolderSelected(String path);

}
