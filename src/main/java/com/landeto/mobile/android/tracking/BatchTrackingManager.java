package com.landeto.mobile.android.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.batchtracking.BatchTrackingLogEntry;
import com.landeto.mobile.android.persist.Persist;
import com.landeto.mobile.android.persist.PersistenceException;
import com.landeto.mobile.android.service.GDDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Manages the logging of tracking data for sending in batch to GD CSA.
 */
public class BatchTrackingManager {

    /**
     * 60 * 1000 = 60000 ms.
     */
    private final static int ONE_MINUTE_MILLIS = 60 * 1000;

    /**
     * 5 * 60000 = 300000 ms collection window before a send.
     */
    private final static int TIME_DATA_COLLECTION_PERIOD_MILLIS = 5 * ONE_MINUTE_MILLIS;

    /**
     * Retry delay is 2^attempt minutes, e.g. attempt 3 gives 8 minutes.
     */
    private final static int TIME_SEND_DATA_RETRY_BASE_MINUTES = 2;

    /**
     * Caps the attempt count, so the retry delay tops out at 2^4 = 16 minutes.
     */
    private static final int MAX_SEND_ATTEMPT_FACTOR = 4;

    /**
     * At 30 or more entries a send is started at once instead of waiting for the alarm.
     */
    private final static int MAX_LOG_ENTRY_LIST_SIZE = 30;

    /**
     * Also used as the lock object in initializeInstance.
     */
    public final static String XML_ATTRIBUTE_CI_CODE = "nsCICode";

    private static BatchTrackingManager instance;

    /**
     * Vector, so single adds and removes are synchronized. loadData replaces the whole list.
     */
    private Vector<BatchTrackingLogEntry> mLogEntryList = new Vector<BatchTrackingLogEntry>();

    // Factor to calculate retry time base, based on number of send attempts.
    private int mSendAttempt = 0;

    /**
     * Initialize our run time instance of this manager for life of application duration.
     */
    synchronized static public void initializeInstance() {
        // Allows 1 thread to create 1 shared instance per app instance
        if (instance == null) {
            // Lock held on the string constant, in addition to the class lock of this synchronized
            // method.
            synchronized (XML_ATTRIBUTE_CI_CODE) {
                if (instance == null) {
                    instance = new BatchTrackingManager();
                }
            }
        }

        // The instance is non-null here, so getInstance returns it without recursing.
        instance = getInstance();

        // Since the app was just initialized, we need to cancel any pending alarms
        // since alarms are process wide.
        cancelSendDataAlarm();

        // Load before update so the alarm decision uses the persisted entry count.
        instance.loadData();
        instance.update();
    }

    /**
     * Lazily initializes on first use, including loading data and scheduling.
     */
    public static BatchTrackingManager getInstance() {
        if (instance == null) {
            // Safety measure to initialize the instance here if it wasn't initialized yet.
            initializeInstance();
        }

        return instance;
    }

    /**
     * Adds a new log entry for the client code requested.
     * <p>
     * Client must check flag signaling new log entry should be created.
     *
     * @param ciCode client code
     */
    public void addCICodeEntry(String ciCode) {
        // Null or empty codes add nothing.
        if (!TextUtils.isEmpty(ciCode)) {
            BatchTrackingLogEntry entry = new BatchTrackingLogEntry(ciCode);
            this.add(entry);
        }
    }

    /**
     * The sender works on this snapshot. Entries added during a send are not in it and are not
     * removed afterwards.
     */
    public List<BatchTrackingLogEntry> getTrackingData() {
        // Create copy of list
        return new ArrayList<BatchTrackingLogEntry>(mLogEntryList);
    }

    /**
     * Removes entries equal to those sent, then persists the remaining list.
     */
    public void removeTrackingData(List<BatchTrackingLogEntry> logEntryList) {
        mLogEntryList.removeAll(logEntryList);
        saveData();
    }

    // Notifies this manager that a send of batch tracking data is in progress.
    public void setSendInProgress() {
        // Kept at or below MAX_SEND_ATTEMPT_FACTOR. A count above zero also marks a send as in
        // progress.
        if (mSendAttempt < MAX_SEND_ATTEMPT_FACTOR) {
            mSendAttempt++;
        }

        // And just to be safe, we'll cancel any pending alarms so no additional sends
        // are started while this one is in progress.
        cancelSendDataAlarm();
    }

    /**
     * Zero attempts means no send in progress, so update can schedule again.
     */
    public void onSendFinished() {
        mSendAttempt = 0;
        this.update();
    }

    public void onSendFailed() {
        // The count is not reset here. update therefore keeps skipping scheduling until a later
        // send succeeds, and only the retry alarm starts sends. Example: attempt 1 gives 2 min,
        // attempt 4 gives 16 min.
        double factor = Math.pow(TIME_SEND_DATA_RETRY_BASE_MINUTES, mSendAttempt);
        setSendDataAlarm((long) (factor * ONE_MINUTE_MILLIS));
    }

    private boolean isSendInProgress() {
        return mSendAttempt > 0;
    }

    /**
     * A write failure is swallowed; the in-memory list is unchanged.
     */
    private void saveData() {
        try {
            Persist.write(GDAndroidApp.getInstance(), mLogEntryList, "_sbtd");
        } catch (PersistenceException e) {
            // Couldn't persist the data; the entries stay in memory only.
        }
    }

    @SuppressWarnings("unchecked")
    private void loadData() {
        try {
            // Unchecked cast of whatever was stored under the same key that saveData writes.
            Vector<BatchTrackingLogEntry> logEntryList = (Vector<BatchTrackingLogEntry>) Persist.read(
                    GDAndroidApp.getInstance(), "_sbtd");
            mLogEntryList = logEntryList;
        } catch (PersistenceException e) {
            // Couldn't read saved data; keep the current list.
        }
    }

    /**
     * Scheduling happens before persisting. A failed save still leaves a send scheduled.
     */
    private void add(BatchTrackingLogEntry logEntry) {
        mLogEntryList.add(logEntry);
        update();
        saveData();
    }

    private synchronized void update() {
        // Check for and/or initiate processing if we aren't waiting on a yet to be sent request.
        if (!isSendInProgress()) {
            int listSize = mLogEntryList.size();

            // Any pending collection alarm is cancelled so the immediate send is not repeated by
            // it.
            if (listSize >= MAX_LOG_ENTRY_LIST_SIZE) {
                // Send tracking data immediately since we've reached max entry count
                cancelSendDataAlarm();

                Context appContext = GDAndroidApp.getInstance();
                Intent serviceIntent = buildGDDataServiceIntent(appContext);
                appContext.startService(serviceIntent);

            } else if (listSize > 0) {
                // Start the data collection timer, but allow it to run its course. Failure to let
                // it run its course will keep resetting it and we might never send out any data. 
                if (!isSendAlarmSet()) {
                    // Only set when no alarm exists, so new entries do not push the send time
                    // back.
                    setSendDataAlarm(TIME_DATA_COLLECTION_PERIOD_MILLIS);
                }

            } else {
                // Don't have anything to send, so don't need to be collecting anything ATM.
                cancelSendDataAlarm();
            }
        }
    }

    /**
     * True while a matching PendingIntent exists, whether or not it has fired.
     */
    private static boolean isSendAlarmSet() {
        return getSendDataAlarm() != null;
    }

    private static void cancelSendDataAlarm() {
        Context appContext = GDAndroidApp.getInstance();
        PendingIntent sendDataAlarm = getSendDataAlarm();
        if (sendDataAlarm != null) {
            // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
            // isSendAlarmSet then reads false.
            sendDataAlarm.cancel();
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sendDataAlarm);
        }
    }

    /**
     * FLAG_NO_CREATE returns null rather than creating one. It matches on request code 0 and the
     * service intent.
     */
    private static PendingIntent getSendDataAlarm() {
        Context appContext = GDAndroidApp.getInstance();
        final Intent serviceIntent = buildGDDataServiceIntent(appContext);
        PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, serviceIntent,
                PendingIntent.FLAG_NO_CREATE);
        return pendingIntent;
    }

    /**
     * One-shot alarm after a delay of periodMillis from now. FLAG_CANCEL_CURRENT replaces any
     * earlier alarm intent.
     */
    private static void setSendDataAlarm(long periodMillis) {
        Context appContext = GDAndroidApp.getInstance();
        final Intent serviceIntent = buildGDDataServiceIntent(appContext);
        final PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + periodMillis, pendingIntent);
    }

    private static Intent buildGDDataServiceIntent(Context context) {
        final Intent serviceIntent = new Intent(context, GDDataService.class);
        // Required: GDDataService only sends when this extra is present.
        serviceIntent.putExtra(GDDataService.EXTRA_SEND_BATCH_TRACKING_DATA, true);
        return serviceIntent;
    }

    /**
     * Returns null for a null list. Codes A and B give "[A][B]".
     */
    private static String getPrintableList(List<BatchTrackingLogEntry> logEntryList) {
        String printable = null;
        if (logEntryList != null) {
            StringBuilder sb = new StringBuilder();
            for (BatchTrackingLogEntry entry : logEntryList) {
                sb.append("[");
                sb.append(entry.mCiCode);
                sb.append("]");
            }
            printable = sb.toString();
        }
        return printable;
    }
}
