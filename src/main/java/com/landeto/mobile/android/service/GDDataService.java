package com.landeto.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.batchtracking.BatchTrackingLogEntry;
import com.landeto.mobile.android.tracking.BatchTrackingManager;
import com.landeto.mobile.android.ws.GDCSAClient;

import java.util.List;

/**
 * Service that sends the collected batch tracking data.
 */
public class GDDataService extends Service {

    /**
     * onStartCommand ignores intents without this extra. The value it holds is never read, only
     * its presence.
     */
    public static final String EXTRA_SEND_BATCH_TRACKING_DATA = "extra_send_batch_tracking_data";

    /**
     * Static so the one-task guard holds across service instances. It is cleared only in
     * onPostExecute.
     */
    private static SendBatchTrackingDataTask mSendBatchTrackingDataTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra starts no send.
        if (intent != null && intent.hasExtra(EXTRA_SEND_BATCH_TRACKING_DATA)) {
            sendBatchTrackingData();
        }
        // Not restarted after the process is killed; the retry or collection alarm starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * At most one send task runs at a time. Start requests that arrive while it runs are dropped.
     */
    private synchronized void sendBatchTrackingData() {
        if (mSendBatchTrackingDataTask == null) {
            mSendBatchTrackingDataTask = new SendBatchTrackingDataTask();
            mSendBatchTrackingDataTask.execute();
        }
    }

    private class SendBatchTrackingDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground. The send state is
            // therefore set before any background work.
            GDAndroidApp.waitOnAppInit();

            // Set the send in progress state in the BatchTrackingManager
            BatchTrackingManager.getInstance().setSendInProgress();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            BatchTrackingManager batchTrackingManager = BatchTrackingManager.getInstance();

            // Get local BatchTrackingLogEntry list before attempting to send BatchTracking data.
            // Only the entries of this copy are removed once they have been sent.
            List<BatchTrackingLogEntry> batchTrackingLogEntryList = batchTrackingManager.getTrackingData();

            // Short delay (5 seconds) before sending data.
            try {
                // The interrupt is swallowed and the send goes ahead anyway.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                // NOP
            }

            // Stays false when an exception is thrown, so that case is handled as a failed send
            // with a retry.
            boolean success = false;
            try {
                // Exceptions thrown from "sendBatchTrackingData" are ignored so the data stays
                // saved until it can be sent again.
                    success = GDCSAClient.instance().sendBatchTrackingData(batchTrackingLogEntryList);
            } catch (WebServicesException e) {
                //caught
            }

            // Notify the BatchTrackingManager of the results of the REST request.
            if (success) {
                // Now that the data has successfully been sent, let's remove them.
                batchTrackingManager.removeTrackingData(batchTrackingLogEntryList);
                // Resets the attempt count and re-runs update. Entries added during the send can
                // then schedule the next send.
                batchTrackingManager.onSendFinished();
            } else {
                // Schedules a backoff retry; the unsent entries stay in the list.
                batchTrackingManager.onSendFailed();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, so the next start request can create a
            // new task.
            mSendBatchTrackingDataTask = null;
            stopSelf();
        }
    }
}
