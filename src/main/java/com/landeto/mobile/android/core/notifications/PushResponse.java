/*
 * Success needs both result codes to be 0; both start at -1.
 */
package com.landeto.mobile.android.core.notifications;

public class PushResponse {

    public int resultCode = -1;
    public int pushResultCode = -1;

    public boolean isSuccess() {
        return resultCode == 0 && pushResultCode == 0;
    }

}
