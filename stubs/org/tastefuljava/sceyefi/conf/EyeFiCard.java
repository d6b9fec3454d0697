/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * an Eye-Fi card known to the server, with the upload key it shares with it.
 */
package org.tastefuljava.sceyefi.conf;

public class EyeFiCard {

	private final byte[] uploadKey;

	public EyeFiCard(byte[] uploadKey) {
		this.uploadKey = uploadKey.clone();
	}

	/** The upload key, hex-decoded (16 bytes). */
	public byte[] getUploadKey() {
		return uploadKey.clone();
	}
}
