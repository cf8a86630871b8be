/*
 * Receives login results: success, failure, or a system error code.
 */
package com.landeto.mobile.android.core;

public interface AuthListener {

    public void loginOccurred();

    public void loginFailure();

    public void loginSystemError(final int errCode, final String errorDesc);

}
