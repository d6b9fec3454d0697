// Replacement of net.londatiga.android.ActionItem (QuickAction popup library, not on Maven
// Central): one entry of a QuickAction popup, with the members this app calls.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/** An entry of a QuickAction: an id given back on click, a title and an icon. */
public class ActionItem {

	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
