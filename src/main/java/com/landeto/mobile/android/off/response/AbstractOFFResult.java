/*
 * Stores one OFFError per result; getError returns null until setError is called.
 */
package com.landeto.mobile.android.off.response;

public class AbstractOFFResult implements OFFResult {
    
    private OFFError error;
    
    public OFFError getError() {
        return error;
    }
    public void setError(OFFError err) {
        this.error = err;
    }
}
