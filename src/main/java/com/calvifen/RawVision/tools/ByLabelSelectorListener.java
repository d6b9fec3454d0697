/*
 * Callback receiving the action and the label index, 0 to 9, chosen in the label dialog.
 */
package com.calvifen.RawVision.tools;

public interface ByLabelSelectorListener {
    void onActionReceived(ByLabelSelector.Action action, int label);
}
