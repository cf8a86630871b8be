/*
 * Defines account type values and two request codes, plus static helpers for result codes that
 * come back from the OFF screens. One helper only tests whether a code is in the OFF set. The
 * other acts on a current-account or new-account selection by closing the calling activity and
 * opening the OFF launch screen. The class keeps no state.
 */
package com.landeto.mobile.android.core;

import android.app.Activity;
import android.content.Intent;

import com.landeto.mobile.android.off.OffLaunchActivity;
import com.landeto.mobile.android.off.OFFUI;

/**
 * Account type values and helpers for handling results from the OFF screens.
 */
public class Accounts {

    public static final String ACCOUNT_TYPE = "_accTyp";
    public static final int REQUEST_CODE_CHANGE_ACCOUNT = 4444;
    public static final int REQUEST_CODE_ACCOUNT_SCREEN = 4445;

    //  TYPES COLLECTION **************************
    public enum AccountType {
        OFF,
        SHOPPER,
        MOBILE_MAIL
    }
    
    // result codes returned by the OFF screens
    public static boolean isOffResultCode(int resultCode) {
		// Returns true only for the six OFF codes listed here and false for any other value.
		return 
			resultCode == OFFUI.RESULT_CODE_CURRENT_ACCOUNT_DELETED ||
			resultCode == OFFUI.RESULT_CODE_CURRENT_ACCOUNT_SELECTED ||
			resultCode == OFFUI.RESULT_CODE_LOGGED_OUT ||
			resultCode == OFFUI.RESULT_CODE_NEW_ACCOUNT_CANCEL ||
			resultCode == OFFUI.RESULT_CODE_NEW_ACCOUNT_SELECTED ||
			resultCode == OFFUI.RESULT_CODE_NEW_ACCOUNT_SUCCESS;
        }

    public static void handleOffResultFromNonOffActivity(final int resultCode, final Activity fromActivity) {
        // Only the two selection codes act here; the deleted, logged-out, cancel and success codes
        // are ignored.
        if (resultCode == OFFUI.RESULT_CODE_CURRENT_ACCOUNT_SELECTED || resultCode == OFFUI.RESULT_CODE_NEW_ACCOUNT_SELECTED) {
            // goto off launch screen
            fromActivity.finish();
            // The caller is finished first so it drops off the back stack, and it can still build
            // and start this intent because finishing takes effect after this method returns.
            Intent intent = new Intent(fromActivity, OffLaunchActivity.class);
            fromActivity.startActivity(intent);
        }
    }

}
