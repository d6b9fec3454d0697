/*
 * Plain mutable holder pairing an integer bitmap id with a text string.
 */
package com.calvifen.tools.dialogs;

class IconedTextItem {
	public int bitmapId;
	public String text;
}
