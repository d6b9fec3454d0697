// Stand-in for the Adobe Creative SDK image editor's MegaPixels (a service that can't run
// here): the largest output size the editor stand-in writes, in millions of pixels.
package com.adobe.creativesdk.aviary.internal.headless.utils;

public enum MegaPixels {
	Mp30(30);

	private final int megaPixels;

	MegaPixels(int megaPixels) {
		this.megaPixels = megaPixels;
	}

	public int getPixels() {
		return megaPixels * 1000000;
	}
}
