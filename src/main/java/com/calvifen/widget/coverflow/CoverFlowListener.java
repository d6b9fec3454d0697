/*
 * Callback interface that reports the position of a clicked item.
 */
package com.calvifen.widget.coverflow;

public interface CoverFlowListener {
	void onItemClicked(int position);
}
