package com.calvifen.tools;

import java.io.File;

/**
 * Listener that notifies server state changes to interesting parties.
 */
public interface EyefiDialogerListener {
    /**
     * Notifies changes in server state change (suitable for refreshing GUI)
     *
     * @param isActive true if the server is now active
     */
    public void onSeverStateChanged(boolean isActive);

    /**
     * Notifies a new incoming file from EyeFi server (suitable for
     * pulsating LED or something like that)
     */
    public void onNewIncomingFile();

    /**
     * Notifies a new file has been downloaded (suitably for refreshing Grid if
     * the downloaded file is within the current folder
     */
    public void onEyeFileImportCompleted(File file, int actionToExecute,
                                         boolean soundOnFile);
}
