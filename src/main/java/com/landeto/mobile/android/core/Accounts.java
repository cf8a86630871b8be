package com.landeto.mobile.android.core;

import android.app.Activity;
import android.content.Intent;

import com.landeto.mobile.android.off.OffLaunchActivity;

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
    public static boolean isOffResultCode(int requestCode) {
		return 
			requestCode == 7658 ||
			requestCode == 7653 ||
			requestCode == 7654 ||
			requestCode == 7656 ||
			requestCode == 7657 ||
			requestCode == 7655;
        }

    public static void handleOffResultFromNonOffActivity(final int resultCode, final Activity fromActivity) {
        if (resultCode == 7653 || resultCode == 7657) {
            // goto off launch screen
            fromActivity.finish();
            Intent intent = new Intent(fromActivity, OffLaunchActivity.class);
            fromActivity.startActivity(intent);
        }
    }

}
