/*
 * Small working replacement of the sceyefi library (org.tastefuljava.sceyefi), which can't be had:
 * the server's configuration, here a single upload key that every card must know.
 */
package org.tastefuljava.sceyefi.conf;

public class EyeFiConf {

	private final byte[] uploadKey;

	/**
	 * @param uploadKey the card's upload key, 32 hex digits
	 * @throws IllegalArgumentException if the key is not 32 hex digits
	 */
	public EyeFiConf(String uploadKey) {
		if (uploadKey == null || uploadKey.length() != 32) {
			throw new IllegalArgumentException("An upload key has 32 hex digits");
		}
		this.uploadKey = new byte[16];
		for (int i = 0; i < 16; ++i) {
			int hi = Character.digit(uploadKey.charAt(2 * i), 16);
			int lo = Character.digit(uploadKey.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("The upload key is not hexadecimal: " + uploadKey);
			}
			this.uploadKey[i] = (byte) (hi << 4 | lo);
		}
	}

	/** The card with this MAC address; every card shares the configured upload key. */
	public EyeFiCard getCard(String macAddress) {
		return new EyeFiCard(uploadKey);
	}
}
