/*
 * Implements the intent-based C2DM/GCM protocol for registering and unregistering. Both requests
 * start a Google Services Framework service, passing an app PendingIntent and, for registration,
 * the sender ID; the answer arrives later as a REGISTRATION broadcast. The current registration ID
 * and a newest-first, comma-separated history of IDs are kept in the app's shared preferences.
 * supportsGCM reports whether any service on the device accepts registration requests.
 */
package com.landeto.mobile.android.core.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.utils.StringUtil;

import java.util.List;

public class GCMUtilities {

    private static final String EXTRA_GCM_APP = "app";
    private static final String EXTRA_GCM_SENDER = "sender";
    private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
    /**
     * use this to determine if we have registered or not.
     */
    public static final String COM_GOOGLE_ANDROID_C2DM_INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private static final String GCM_REG = "gcm.regID";
    private static final String GCM_REG_HISTORY = "gcm.regID.history";
    /**
     * The history is cut to this many characters, followed by a three-character truncation marker.
     */
    private static final int MAX_GCM_REG_HISTORY_LENGTH = 10000;// max length in characters of the stored registration id history

    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /** The package of Google Services Framework, which takes the (un)registration requests. */
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    public static void registerForGCM(Context ctx) {
        Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        registrationIntent.setPackage(GSF_PACKAGE);
        // An empty intent serves only to identify this app to the framework service.
        PendingIntent app_req = PendingIntent.getBroadcast(ctx, 0, new Intent(), 0);
        registrationIntent.putExtra(EXTRA_GCM_APP, app_req);
        registrationIntent.putExtra(EXTRA_GCM_SENDER, SENDER_ID);
        ctx.startService(registrationIntent);
    }

    /**
     * Local ID and history are cleared before the request is sent, without waiting for any
     * confirmation.
     */
    public static void unregisterForGCM(Context ctx) {
        removeGCMRegistrationID();
        Intent unregIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
        unregIntent.setPackage(GSF_PACKAGE);
        unregIntent.putExtra(EXTRA_GCM_APP, PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
        ctx.startService(unregIntent);
    }

    public static String getStoredGCMRegistrationID() {
        String registrationID = GDAndroidApp.getSharedPreferences().getString(GCM_REG, null);

        return registrationID;
    }

    /**
     * Prepends the new ID, e.g. history "B,A" with new ID C becomes "C,B,A"; an empty history
     * becomes just the ID. Past 10000 characters the oldest text is cut, possibly mid-ID, and
     * "!!!" is appended, giving 10003 characters.
     */
    public static void storeGCMRegistrationID(String regID) {
        SharedPreferences sp = GDAndroidApp.getSharedPreferences();
        String regHistory = sp.getString(GCM_REG_HISTORY, "");
        if (StringUtil.isBlank(regHistory)) {
            regHistory = regID;
        }
        else {
            // keep the history up until the limit
            regHistory = regID + "," + regHistory;
            if (regHistory.length() > MAX_GCM_REG_HISTORY_LENGTH) {
                regHistory = regHistory.substring(0, MAX_GCM_REG_HISTORY_LENGTH) + "!!!";// append ! marks to know it
                // is truncated
            }
        }

        SharedPreferences.Editor editor = sp.edit();
        // Two synchronous commits on one editor: the ID is written first, then the history.
        editor.putString(GCM_REG, regID).commit();
        editor.putString(GCM_REG_HISTORY, regHistory).commit();

    }

    public static void removeGCMRegistrationID() {
        SharedPreferences.Editor editor = GDAndroidApp.getSharedPreferences().edit();
        editor.remove(GCM_REG).commit();
        editor.remove(GCM_REG_HISTORY).commit();
    }

    public static boolean supportsGCM(Context ctx) {
        boolean supports = false;
        final PackageManager pm = ctx.getPackageManager();

        Intent regIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        // True when at least one service resolves the registration action.
        List<ResolveInfo> services = pm.queryIntentServices(regIntent, 0);
        if (services != null && !services.isEmpty()) {
            supports = true;
        }
        return supports;
    }
}
