package com.landeto.mobile.android.core;

/**
 * Enum of possible modes the app runs in.
 */
public enum AppMode {
    /**
     * Reordering these constants changes their ordinal() values and compareTo results.
     */
    SHOPPER_MODE, OFF_MODE, EMAIL_MODE
}
