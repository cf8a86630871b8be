/*
 * Title and message text filled by GDPush.buildNotificationDisplay; the ticker repeats the
 * message.
 */
package com.landeto.mobile.android.core.notifications;

class NotificationDisplay {
    String tickerMsg;
    String msg;
    String title;
}
