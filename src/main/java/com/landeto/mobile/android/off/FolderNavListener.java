package com.landeto.mobile.android.off;

/**
 * FolderListComponents calls this only when a crumb other than the current folder is tapped.
 */
public interface FolderNavListener {
    /**
     * Navigate to the given folder
     */
    public void navTo(FolderObject fob);
}
