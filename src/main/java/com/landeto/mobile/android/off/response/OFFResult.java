/*
 * Lets parsers attach an OFFError to any result type.
 */
package com.landeto.mobile.android.off.response;

public interface OFFResult {

    public void setError(OFFError err);
    
    public OFFError getError();
}
