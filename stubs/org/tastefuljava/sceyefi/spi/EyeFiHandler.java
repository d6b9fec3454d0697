/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * the receiver of what an Eye-Fi card uploads to EyeFiServer.
 */
package org.tastefuljava.sceyefi.spi;

import org.tastefuljava.sceyefi.conf.EyeFiCard;

public interface EyeFiHandler {

	/**
	 * Called when a card starts an UploadPhoto; archiveName is the name of the tar file the card
	 * sends. Every file of the archive then goes to the returned handler, which gets commit() when
	 * the integrity digest matches and abort() when it does not or the upload breaks.
	 */
	UploadHandler startUpload(EyeFiCard card, String archiveName);

	/**
	 * Called as each file of an upload starts to arrive, before it goes to handleFile.
	 */
	void onNewIncomingFile();
}
