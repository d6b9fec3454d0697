/*
 * Callback that receives the action and rating chosen in ByRatingSelector's dialog.
 */
package com.calvifen.tools;

public interface ByRatingSelectorListener {
    public void onActionReceived(ByRatingSelector.Action action, int value);
}
