package com.landeto.mobile.android.core.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.GDSettingsActivity;
import com.landeto.mobile.android.PushSplashActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigValueReceiver;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.PushNotificationNamespacesMgr;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;

import java.util.Arrays;

/**
 * Helper class for storing stuff about push notification preferences
 */
public class PushPreferencesHelper {

    public static final String PREFERENCE_KEY_ENABLE_NOTIFICATIONS = "prefEnableNotifications";
    public static final String PREFERENCE_KEY_VIBRATE_NOTIFICATIONS = "prefNotificatationsVib";
    public static final String PREFERENCE_KEY_LIGHTS_ON_NOTIFICATIONS = "prefNotificatationsLight";
    public static final String PUSH_PFX = "push.";
    static final String PUSH_SETTINGS_DLG_SHOWN = "pushSettingDlgShown";
    /**
     * The key for the flag that lets you know whether the push splash is enabled.
     */
    public static final String PUSH_SPLASH_ENABLED = PUSH_PFX + "splash.enabled";

    static final String AUCTION_PFX = "auction";
    static final String EMAIL_PFX = "email";
    /**
     * Default-preference keys of the email notification settings: whether they are enabled, the address
     * they go to (or ACTIVE_ACCOUNT), and the address last opted in for the active account.
     */
    public static final String PREFERENCE_KEY_EMAIL_NOTIFICATIONS = "prefEmailNotifications";
    public static final String PREFERENCE_KEY_EMAIL_NOTIFICATIONS_ADDRESS = "prefEmailNotificationsAddress";
    static final String EMAIL_OPT_IN_ADDRESS = PUSH_PFX + EMAIL_PFX + ".optInAddress";
    /**
     * This is read from app resources when the class loads, so the app instance must already exist
     * before first use.
     */
    public static final String ACTIVE_ACCOUNT = GDAndroidApp.getInstance().getResources().getString(R.string.active_account);
    static final String SPLASH_PFX = "splash";


    /**
     * Check to see if the user has elected to receive push notifications here in the application.
     * <p/>
     * If there is NO push ID cached, the user cannot have push notifications.
     *
     * @return True if push notifications are enabled.
     */
    public static boolean isAppReadyForPush() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GDAndroidApp.getInstance().getApplicationContext());
        // Defaults to off. Even when the preference is on, push stays unavailable until a GCM
        // registration ID has been stored.
        boolean devicePushReady = preferences.getBoolean(PREFERENCE_KEY_ENABLE_NOTIFICATIONS, false);
        // if we think the user prefs say that we can receive push notifications, then we should check to see if we
        // at least have an ID for the phone.  If we have no ID, then we can't receive push notifications.  It's JUST that easy.
        if (devicePushReady &&
                StringUtil.isBlank(GCMUtilities.getStoredGCMRegistrationID())) {
            devicePushReady = false;
        }
        return devicePushReady;
    }

    /**
     * Check to see if vibrate is enabled for push notifications.
     *
     * @return True if vibrate should be on for notifications; false otherwise.
     */
    public static boolean vibrateOnNotification() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GDAndroidApp.getInstance().getApplicationContext());
        // Vibrate defaults to on; lights default to off.
        return preferences.getBoolean(PREFERENCE_KEY_VIBRATE_NOTIFICATIONS, true);
    }

    /**
     * Check to see if lights should be on for notifications
     *
     * @return True if the lights should be on for notifications; false otherwise.
     */
    public static boolean useLightsOnNotification() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GDAndroidApp.getInstance().getApplicationContext());
        return preferences.getBoolean(PREFERENCE_KEY_LIGHTS_ON_NOTIFICATIONS, false);
    }

    /**
     * Loads the per-shopper push namespaces.
     */
    public static void updateShopperNotificationOptIn() {
        // we don't actually care about the object here, because we're just quickly saving the namespace for this user.
        CSAUpdateListener<PushNotificationNamespaces> pushNamespacesUpdateListener = new CSAUpdateListener<PushNotificationNamespaces>() {
            @Override
            public void updatedFromWS(PushNotificationNamespaces csaObj) {
            }

            @Override
            public void noUpdateFromWS(PushNotificationNamespaces csaObj) {
            }
        };

        // Both listener callbacks do nothing, and the loaded object is not returned to the caller.
        PushNotificationNamespaces pushNamespaces = PushNotificationNamespacesMgr.getInstance()
                .loadCSAObject(Config.getConfigValues(), pushNamespacesUpdateListener);
    }


    static void showPushReminderDlg(final Activity context, String pushMsgType, int dialogMsgID, int dlgTitleID) {
        // configure listener for PushAuction dialog button(s)
        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, GDSettingsActivity.class);
                // If the settings screen is already in the task, the activities above it are
                // closed instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        };

        // show the dialog
        UIUtil.alert(context,
                context.getResources().getString(dlgTitleID),
                context.getResources().getString(dialogMsgID),
                Arrays.asList(posListener, null),
                Arrays.asList(context.getString(R.string.btn_ok),
                        context.getString(R.string.btn_cancel)));

        // This is recorded as soon as the dialog is shown, whichever button is pressed, so the
        // reminder is offered only once.
        recordPushReminderShown(pushMsgType);
    }

    static void recordPushReminderShown(String pushMsgType) {
        // record that the dialog was shown (so it will only show once)
        SharedPreferences.Editor edit = GDAndroidApp.getSharedPreferences().edit();
        // The key is the prefix plus ".pushSettingDlgShown", for example
        // "auction.pushSettingDlgShown". It lives in the app's own preferences, which
        // shouldShowPushDlgByKey reads.
        edit.putBoolean(pushMsgType + "." + PUSH_SETTINGS_DLG_SHOWN, true);
        edit.commit();
    }


    public static void showAuctionPushNamespaceDlg(final Activity context) {

        showPushReminderDlg(context,
                AUCTION_PFX,
                R.string.dialog_msg_new_auctions_notifications,
                R.string.dialog_title_new_auctions_notifications);
    }

    public static void showEmailPushNamespaceDlg(final Activity context) {

        showPushReminderDlg(context,
                EMAIL_PFX,
                R.string.dialog_msg_new_email_notifications,
                R.string.dialog_title_new_email_notifications);
    }

    /**
     * Reads the email notification settings. When the chosen address is the active account, the preferred
     * email is the one last opted in with updateEmailNotificationOptIn.
     *
     * @return the current email notification settings
     */
    public static EmailNotificationSetting getEmailNotificationSetting() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GDAndroidApp.getInstance().getApplicationContext());
        EmailNotificationSetting setting = new EmailNotificationSetting();
        setting.emailNotificationsEnabled = preferences.getBoolean(PREFERENCE_KEY_EMAIL_NOTIFICATIONS, setting.emailNotificationsEnabled);

        String preferredEmail = preferences.getString(PREFERENCE_KEY_EMAIL_NOTIFICATIONS_ADDRESS, null);
        // The comparison is made on the constant, so a missing address preference is fine. When
        // the active account is chosen, the email is the last opted-in address, which may be null.
        if (ACTIVE_ACCOUNT.equals(preferredEmail)) {
            setting.useActiveAccount = true;
            preferredEmail = preferences.getString(EMAIL_OPT_IN_ADDRESS, null);
        }
        setting.preferredEmail = preferredEmail;
        return setting;
    }

    /**
     * Opts the given email address in for email notifications (used for the active account).
     *
     * @param email The address of the account that is now active.
     */
    public static void updateEmailNotificationOptIn(String email) {
        PreferenceManager.getDefaultSharedPreferences(GDAndroidApp.getInstance().getApplicationContext()).edit()
                .putString(EMAIL_OPT_IN_ADDRESS, email).commit();
    }

    public static void showPushSplashModal(final Activity activity) {
        Intent splashIntent = new Intent(activity, PushSplashActivity.class);
        activity.startActivity(splashIntent);
        // The splash counts as shown once it has been started, and it is not offered again.
        recordPushReminderShown(SPLASH_PFX);
    }

    /**
     * Called to asynchronously get whether push namespace opt-in was disabled in the CSA config or not.
     * <p/>
     * Note that this value is not indicative of push being enabled in any capacity in the code or not.  It's simply whether or not
     * the value in CSA is set to "do not allow enabling of push notification namespaces."
     *
     * @param observer The thing that'll know (hopefully) if the CSA value is enabled/disabled.
     */
    public static void isPushNotificationNamespaceSubscriptionEnabledAsync(final PushConfigObserver observer) {
        // Proceed only if we're not hard-coded dead anyway.
        if (GDAndroidConstants.OVERRIDE_PUSH_NAMESPACE_DISABLE) {
            observer.pushConfigEnabled(true);

        } else {
            ConfigValueReceiver receiver = new ConfigValueReceiver() {
                @Override
                public void onConfigNotLoaded(String s) {
                }

                @Override
                public void onConfigLoaded(String s, String value) {
                    boolean disabled = false;
                    try {
                        // The config holds a "disable" flag, so the result is inverted. Anything
                        // other than "true" counts as enabled.
                        disabled = Boolean.parseBoolean(value);
                    } catch (Exception e) {
                        Log.w("gd", "couldn't parse bool " + s + " value: " + value);
                    }

                    observer.pushConfigEnabled(!disabled);
                }
            };
            Config.receiveConfigValue("DisablePushNamespaceOptIn", receiver);
        }

    }


    /**
     * Whether or not the user should be shown the push splash.
     *
     * @param observer The thing that'll know (hopefully) if the CSA value is enabled/disabled.
     */
    public static void shouldShowSplashForPushAsync(final PushConfigObserver observer) {
        shouldShowPushDlgByKey(SPLASH_PFX, observer);
    }

    /**
     * @param observer The thing that'll know (hopefully) if the CSA value is enabled/disabled.
     */
    public static void shouldShowAuctionPushnamespaceDlgAsync(final PushConfigObserver observer) {
        shouldShowPushDlgByKey(AUCTION_PFX, observer);
    }

    /**
     * @param observer The thing that'll know (hopefully) if the CSA value is enabled/disabled.
     */
    public static void shouldShowEmailPushNamespaceDlgAsync(final PushConfigObserver observer) {
        shouldShowPushDlgByKey(EMAIL_PFX, observer);
    }

    /**
     * @param observer The thing that'll know (hopefully) if the CSA value is enabled/disabled.
     */
    static void shouldShowPushDlgByKey(final String key, final PushConfigObserver observer) {
        // A dialog already shown answers false at once. Otherwise the answer comes from the config
        // check, possibly later.
        boolean shown = GDAndroidApp.getSharedPreferences().getBoolean(key + "." + PUSH_SETTINGS_DLG_SHOWN, false);
        if (shown) {
            observer.pushConfigEnabled(false);
        } else {
            isPushNotificationNamespaceSubscriptionEnabledAsync(observer);
        }
    }

    public static boolean isPushEnabled(Context context) {
        // This reads only the user's preference and does not check for a stored registration ID,
        // unlike isAppReadyForPush.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEY_ENABLE_NOTIFICATIONS, false);
    }

    public static boolean setPushEnabled(Context context, boolean enable) {
        // Returns whether the commit succeeded.
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_KEY_ENABLE_NOTIFICATIONS, enable).commit();
    }

}
