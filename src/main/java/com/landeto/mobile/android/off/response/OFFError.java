/*
 * Pairs a user-facing message with error details; toString renders them as message[details], and
 * an unset field prints as null.
 */
package com.landeto.mobile.android.off.response;

public class OFFError {
    public String displayMessage;
    public String errorDetails;
    
    @Override
    public String toString() {
        return displayMessage + "[" + errorDetails + "]";
    }
}
