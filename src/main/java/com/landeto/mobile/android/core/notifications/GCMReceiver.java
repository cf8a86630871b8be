/*
 * Handles two GCM broadcast actions, registration results and incoming push messages. On
 * registration an error is rebroadcast; a new ID is stored through GCMUtilities and then sent to
 * the server by CSAAddTask, which broadcasts on success. Incoming messages are handled only while
 * push is enabled. They need a PushNotificationMapping from its manager; if none is loaded yet,
 * rendering waits for the manager to call the update listener. renderNotification builds a system
 * notification that opens the main activity, and vibration is limited to once a minute through a
 * static timestamp.
 */
package com.landeto.mobile.android.core.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GoDaddyMainActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.PushNotificationMappingMgr;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GCMReceiver extends BroadcastReceiver {

    /**
     * Action this receiver broadcasts once a GCM registration attempt has been handled.
     */
    public static final String COM_GODADDY_MOBILE_ANDROID_GCM_REGISTRATION = "com.landeto.mobile.android.GCM_REGISTRATION";

    private static final String GCM_REGISTRATION_ID = "registration_id";
    public static final String GCM_REGISTRATION_ERROR = "error";
    /**
     * Static so the one-minute limit is shared by every receiver instance in the process; the
     * initial 0 lets the first notification vibrate.
     */
    private static long lastVib = 0;
    private static final long VIB_LIMIT_MILLIS = 1000 * 60;// a minute before we vibrate again
    private long[] vib = new long[] {
                                     0, 100, 200, 300
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        logExtras(intent);
        GDAndroidApp.waitOnAppInit();

        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        }
        else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // Messages are dropped without any log when push is disabled in preferences.
            if (PushPreferencesHelper.isPushEnabled(context)) {
                handleMessage(context, intent);
            }
        }
    }

    private void handleMessage(Context context, Intent msgIntent) {
        // Created on every message but used only when no mapping is loaded yet.
        CSAUpdateListener<PushNotificationMapping> listener = new PushNotificationMappingUpdateListener(context, msgIntent);
        PushNotificationMapping pushMap = PushNotificationMappingMgr.getInstance().getCSAObject();
        if (pushMap != null) {
            renderNotification(context, msgIntent, pushMap);
        }
        else {
            // Rendering moves to the listener, which renders on both the updated and the no-update
            // outcome.
            PushNotificationMappingMgr.getInstance().loadCSAObject(Config.getConfigValues(), listener);
        }

    }

    private void renderNotification(Context context, Intent msgIntent, PushNotificationMapping pushMap) {
        String viewID = msgIntent.getStringExtra("v");
        GDView GDView = GDPush.determineGDView(pushMap, viewID, msgIntent);
        Map<String, String> pushData = extractPushData(msgIntent);
        // A notification is posted only when a view resolves and GDPush allows it; otherwise the
        // message is ignored.
        if (GDView != null && GDPush.canShowNotification(GDView, msgIntent)) {
            NotificationDisplay nd = GDPush.buildNotificationDisplay(GDView, msgIntent);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.icon_push, nd.tickerMsg, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent notificationIntent = new Intent(context, GoDaddyMainActivity.class);
            notificationIntent.putExtra("gd_noti", GDView);
            notificationIntent.putExtra("msg_noti", msgIntent);
            // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK also
            // clears the existing task.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The time-based request code gives each notification its own PendingIntent, so a new
            // one does not reuse an earlier intent's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, 0);
            notification.contentIntent = contentIntent;
            notification.extras.putString(Notification.EXTRA_TITLE, nd.title);
            notification.extras.putString(Notification.EXTRA_TEXT, nd.msg);
            // Notifying with an ID that is already shown replaces that notification.
            int notificationID = GDPush.determineNotificationID(viewID, GDView);

            if (PushPreferencesHelper.useLightsOnNotification()) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            if (PushPreferencesHelper.vibrateOnNotification()) {
                // check the limit
                if ((System.currentTimeMillis() - lastVib) > VIB_LIMIT_MILLIS) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    lastVib = System.currentTimeMillis();
                }

            }

            mNotificationManager.notify(notificationID, notification);
        }
    }

    private Map<String, String> extractPushData(Intent msgIntent) {

        Map<String, String> pushData = new HashMap<String, String>();
        if (msgIntent.getExtras() != null) {
            // Each extra's value is turned into a string with toString.
            Set<String> Keys = msgIntent.getExtras().keySet();
            for (String Key : Keys) {
                pushData.put(Key, msgIntent.getExtras().get(Key).toString());
            }
        }
        return pushData;
    }

    /**
     * An error extra takes precedence over any ID; a blank ID without an error does nothing.
     */
    private void handleRegistration(Context context, Intent intent) {
        logExtras(intent);

        String registrationID = intent.getStringExtra(GCM_REGISTRATION_ID);
        if (intent.getStringExtra(GCM_REGISTRATION_ERROR) != null) {
            // registration failed
            Log.w("gd", " GCM reg error: " + intent.getStringExtra(GCM_REGISTRATION_ERROR));
            // The failure broadcast carries the error extra and the success broadcast carries
            // none, so listeners tell them apart by that extra.
            Intent registered = new Intent(COM_GODADDY_MOBILE_ANDROID_GCM_REGISTRATION);
            registered.putExtra(GCM_REGISTRATION_ERROR, intent.getStringExtra(GCM_REGISTRATION_ERROR));
            context.sendBroadcast(registered);
        }
        else if (StringUtil.isNotBlank(registrationID)) {
            // Stored before the server call, so the local ID is kept even if the server add then
            // fails.
            GCMUtilities.storeGCMRegistrationID(registrationID);

            // now we notify our CSA that we have registered...
            CSAAddTask task = new CSAAddTask(registrationID, context);
            task.execute();
        }

    }

    /**
     * Runs the server call off the main thread. The registration broadcast goes out only if
     * pushNotificationAdd completes without a WebServicesException; otherwise it returns null and
     * nothing is broadcast.
     */
    public class CSAAddTask extends AsyncTask<Void, Void, PushResponse> {

        private String registrationID;
        private Context context;

        public CSAAddTask(String reg_id, Context context) {
            registrationID = reg_id;
            this.context = context;
        }

        @Override
        protected PushResponse doInBackground(Void... arg0) {
            PushResponse result = null;
            try {
                result = GDCSAClient.instance().pushNotificationAdd(registrationID);
                Intent registered = new Intent(COM_GODADDY_MOBILE_ANDROID_GCM_REGISTRATION);
                context.sendBroadcast(registered);
            }
            catch (WebServicesException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    protected void logExtras(Intent intent) {
        QAModeUtil.log("logging extras: ");
        if (intent != null) {
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    // getStringExtra yields null for extras that are not strings, so those log as
                    // null.
                    String msg = "  " + key + ":" + intent.getStringExtra(key);
                    QAModeUtil.log(msg);
                }
            }
        }
    }

    public class PushNotificationMappingUpdateListener implements CSAUpdateListener<PushNotificationMapping> {

        private Context context;
        private Intent msgIntent;

        public PushNotificationMappingUpdateListener(Context context, Intent msgIntent) {
            this.context = context;
            this.msgIntent = msgIntent;
        }

        @Override
        public void updatedFromWS(PushNotificationMapping csaObj) {
            renderNotification(context, msgIntent, csaObj);
        }

        @Override
        public void noUpdateFromWS(PushNotificationMapping csaObj) {
            renderNotification(context, msgIntent, csaObj);
        }

    }
}
