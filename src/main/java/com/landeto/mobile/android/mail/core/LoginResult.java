/*
 * Carries a login hash and two URLs; toString prints them as "(hash) base, client".
 */
package com.landeto.mobile.android.mail.core;

public class LoginResult {
    public String mHash;
    public String mBaseUrl;
    public String mClientUrl;
    
    @Override
    public String toString() {
        return "(" + mHash + ") " + mBaseUrl + ", " + mClientUrl;
    }
}
