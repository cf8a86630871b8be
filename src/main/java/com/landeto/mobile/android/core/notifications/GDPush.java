package com.landeto.mobile.android.core.notifications;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GDPush {

    public static final String NOTIFICATION_VIEW = "gd_noti";
    static final String NOTIFICATION_MSG_INTENT = "msg_noti";
    /**
     * Counter added to the notification ID of non-collapsing notifications so each one gets its own tray entry.
     */
    private static int ID_INCREMENTOR = 0;
    static final String PUSH_KEY_TITLE = "title";
    static final String PUSH_KEY_MSG = "msg";
    static final String PUSH_KEY_VIEW_ID = "v";

    static final String VIEW_TITLE = "title";
    static final String VIEW_MSG = "msg";
    /**
     * Notification ID used when the view ID can't be parsed.
     */
    private static final int HELLO_ID = 110101;

    /**
     * Matches a {{name}} token; group 1 is the name and cannot contain whitespace. For example,
     * "{{trackingNumber}}" gives "trackingNumber".
     */
    static Pattern tokenRegexPattern = Pattern.compile("\\{\\{(\\S+)\\}\\}", Pattern.CASE_INSENSITIVE);

    /**
     * @param intent the intent that may have been built from a push notification.
     * @return True if the intent carries a push message's extras (its view id).
     */
    public static boolean hasNotificationExtras(Intent intent) {
        // A push-built intent is recognised only by the view id extra. Title and message extras
        // alone do not count.
        return intent != null && intent.hasExtra(PUSH_KEY_VIEW_ID);
    }

    /**
     * Given an activity and intent (where the intent may have been used to start said activity), this
     * will check for a GDView attached to the intent, and then call launchIntentForView to start the
     * appropriate activity if there is one.
     *
     * @param activity The activity to start the child activity (i.e. the intended parent activity of the child)
     * @param intent   the intent that may contain a GDView representing the child activity.
     */
    public static void checkForAndLaunchNotificationActivity(Activity activity, Intent intent) {
        GDView gdView = (GDView) intent.getSerializableExtra(GDPush.NOTIFICATION_VIEW);
        if (gdView != null) {
            // When the view extra is present, the message intent extra must be present too. Its
            // extras are passed on to the launched view.
            Intent notiIntent = intent.getParcelableExtra(GDPush.NOTIFICATION_MSG_INTENT);
            GDViewController.launchIntentForView(activity, gdView, notiIntent.getExtras());
            // got the GDView; don't need it anymore, don't want the backstack to kick off another activity for it.
            intent.removeExtra(GDPush.NOTIFICATION_VIEW);
        }
    }

    /*
    * The output will be used to display a notification
    *
    * Determine what GDView corresponds to the passed in viewID
    *
    * determine if GDView is web-based or native view based
    *
    * if web-based, determine any appropriate token substitution for the URL (e.g. getting trackingNumber for Track Shipment)
    *
    */
    static GDView determineGDView(PushNotificationMapping pushMap, String viewID, Intent msgIntent) {
        GDView viewCopy = GDView.copy(pushMap.getView(viewID));

        // The type check ignores case, so "Web", "web" and "WEB" all get URL token substitution.
        // Other types are returned unchanged.
        if (0 == viewCopy.type.compareToIgnoreCase("Web")) {
            String url = viewCopy.getDetail("url");
            if (url != null) {
                QAModeUtil.log("url: " + url);
                String processedURL = GDPush.processPushTokens(url, msgIntent);
                QAModeUtil.log("  processedURL: " + processedURL);
                viewCopy.addDetail("url", processedURL);
            }
        }
        return viewCopy;
    }

    /**
     * Replaces each {{name}} with the push extra of that name. The lookup tries the exact key,
     * then the lower-cased key, then a case-insensitive scan of all keys. A token with no value
     * becomes an empty string. Null or blank input is returned as is. For example, "Track
     * {{TrackingNumber}}" with extra trackingnumber=1Z9 gives "Track 1Z9".
     */
    static String processPushTokens(String input, Intent pushMsg) {
        String processed = input;
        if (StringUtil.isNotBlank(processed)) {
            Matcher matcher = tokenRegexPattern.matcher(processed);
            while (matcher.find()) {
                String token = matcher.group(1);
                String tokenVal = pushMsg.getStringExtra(token);
                if (null == tokenVal) {
                    tokenVal = pushMsg.getStringExtra(token.toLowerCase());
                    if (null == tokenVal) {
                        // look through all keys and do case insensitive check
                        for (String key : pushMsg.getExtras().keySet()) {
                            if (0 == key.compareToIgnoreCase(token)) {
                                tokenVal = pushMsg.getStringExtra(key);
                                QAModeUtil.log("Found case insensitive match for token [" + token + "] -> [" + key + "]: " + tokenVal);
                            }
                        }
                    } else {
                        QAModeUtil.log("Found value for lower-case of token: " + token.toLowerCase() + ": " + tokenVal);
                    }
                }
                tokenVal = (null == tokenVal ? "" : tokenVal);
                // quoteReplacement keeps '$' and '\' in the value literal. The matcher is reset
                // because the string it scans has just changed.
                processed = matcher.replaceFirst(Matcher.quoteReplacement(tokenVal));
                matcher.reset(processed);
            }
        }
        return processed;
    }

    /**
     * @return True if we should show a notification for this View; false otherwise
     */
    static boolean canShowNotification(GDView gdView, Intent msgIntent) {
        // The result depends only on whether a shopper with a non-blank ID is current.
        boolean canShow = false;
        QAModeUtil.log("Not mail notification so we'll assume shopper for now");
        ShopperAccount account = ShopperMgr.getCurrentShopper();
        if (null != account && StringUtil.isNotBlank(account.getShopperID())) {
            QAModeUtil.log("  current shopper ID: [" + account.getShopperID()
                    + "] will show notification.  However, we can't match shopper against notification yet");

            canShow = true;
        }
        QAModeUtil.log("canShow returning " + canShow);
        return canShow;
    }

    static NotificationDisplay buildNotificationDisplay(GDView gdView, Intent msgIntent) {
        NotificationDisplay nd = new NotificationDisplay();
        // see which came from the msgIntent
        String rawTitle = msgIntent.getStringExtra(GDPush.PUSH_KEY_TITLE);
        if (StringUtil.isBlank(rawTitle)) {
            rawTitle = gdView.getDetail(VIEW_TITLE);
        }
        // get msg text
        String rawMsg = msgIntent.getStringExtra(GDPush.PUSH_KEY_MSG);
        if (StringUtil.isBlank(rawMsg)) {
            rawMsg = gdView.getDetail(VIEW_MSG);
        }

        // process tokens in msg
        nd.msg = processPushTokens(rawMsg, msgIntent);
        // The ticker shows the same token-processed message as the body.
        nd.tickerMsg = nd.msg;

        // process tokens in title
        nd.title = processPushTokens(rawTitle, msgIntent);

        return nd;
    }

    /*
     * determine the notification ID
     */
    static int determineNotificationID(String viewIDstr, GDView gdView) {
        // A non-numeric view id always yields HELLO_ID. Collapsing views reuse the view id, so a
        // new push replaces the old tray entry. Other views get viewID * 10000 plus a per-process
        // counter; for example, view 12 with counter 3 gives 120003.
        int notificationID = HELLO_ID;
        int viewID = 0;
        String collapseStr = gdView.getDetail("collapse");
        boolean collapse = false;
        try {
            viewID = Integer.parseInt(viewIDstr);
        } catch (NumberFormatException e) {
            Log.w("gd", "bad viewIDStr: " + viewIDstr + " " + gdView);
            return notificationID;
        }
        if (null != collapseStr) {
            try {
                // Only "true", in any case, enables collapsing. Any other value, including a
                // malformed one, means a separate entry.
                collapse = Boolean.parseBoolean(collapseStr);
            } catch (Exception e) {
                Log.w("gd", "collapse value bad: " + collapse + " " + gdView);
                collapse = false;    // whatever it was set to before shouldn't matter
            }
        }
        notificationID = collapse ? viewID : (viewID * 10000) + ID_INCREMENTOR++;

        return notificationID;
    }

}
