package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.response.UserInfoResult;

/**
 * Parse / handle output from an OFF response that is basically a GoDaddy OFF
 * login.
 */
public class OFFUserInfoHandler extends OFFResultHandler<UserInfoResult> {

    /**
     * Adds no element parsing of its own; only the base error capture applies.
     */
    @Override
    public UserInfoResult createResultObj() {
        return new UserInfoResult();
    }
}
