/*
 * Plain mutable holder of three integer ids, each defaulting to zero.
 */
package com.calvifen.tools.dialogs;

class MenuItem {
	public int id = 0;
	public int iconId = 0;
	public int titleId = 0;
}
