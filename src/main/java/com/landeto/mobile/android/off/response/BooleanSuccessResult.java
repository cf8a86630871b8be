package com.landeto.mobile.android.off.response;

/**
 * for response who's return result is just a 'success' boolean value.
 */
public class BooleanSuccessResult extends AbstractOFFResult {
    /**
     * False unless something sets it, since that is the Java default for boolean.
     */
    public boolean success;
}
