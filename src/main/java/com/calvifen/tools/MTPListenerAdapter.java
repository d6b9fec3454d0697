/*
 * Implements the MTPManager.MTPManagerListener callbacks with empty bodies, so a listener can
 * extend it and override only the events it needs; events it does not override are ignored.
 */
package com.calvifen.tools;

import java.io.File;

public class MTPListenerAdapter implements MTPManager.MTPManagerListener {

	@Override
	public void onError(String label) {}

	@Override
	public void onUsbFileDataReceived(File file) {}

	@Override
	public void onUsbImageRetrieved(GridPhoto photo) {}

	@Override
	public void onUsbFileAddedToList(GridPhoto photo) {}

	@Override
	public void onUsbListingFinished() {}

	@Override
	public void onUsbDeviceOpened(String camname) {}

	@Override
	public void onUsbFileDataReceptionError(GridPhoto photo) {}

	@Override
	public void onUsbFileDeleted(GridPhoto photo) {}
}
