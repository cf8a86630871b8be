package com.landeto.mobile.android.core.alerts;

/**
 * One entry listed under an alert, known only by its display text.
 */
public interface AlertItem {
    /** Returns the text shown for this item on the alert display. */
    public String getDisplay();
}
