/*
 * Callback receiving the action and the rating, 1 to 5, chosen in the rating dialog.
 */
package com.calvifen.RawVision.tools;

public interface ByRatingSelectorListener {
    void onActionReceived(ByRatingSelector.Action action, int rating);
}
