/*
 * Callback that receives the action and label index chosen in ByLabelSelector's dialog.
 */
package com.calvifen.tools;

public interface ByLabelSelectorListener {
    public void onActionReceived(ByLabelSelector.Action action, int value);
}
