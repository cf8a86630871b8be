package com.landeto.mobile.android.off.response;

import java.net.URL;

/**
 * store the result of GoDaddy's login-related response. 
 * This includes the authToken, podDomain,
 * and the basic user info.
 */
public class OFFLoginResult extends UserInfoResult {

    /**
     * Text of the auth_token element as collected, with no trimming.
     */
    public String authToken;

    public URL podDomain;
}
