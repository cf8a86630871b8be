package com.landeto.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.QA_MODE;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** This should be for methods created specifically to enhance Quality Assurance of the application.
 */

@QA_MODE
public class QAModeUtil {
	private static final int MAX_QA_BUFFER_SIZE = 100000;
	public static StringBuilder qaLogBuffer;
	/**
	 * 12-hour clock with an AM/PM marker.
	 */
	private static SimpleDateFormat qa_log_formatter = new SimpleDateFormat("[MMM-dd hh:mm:ss a] ");

	
	/**
	 * QA_MODE: Provides the ability to send random strings 
	 * (like Toast messages, debug info, interface info loaded 
	 * into the interface, etc) to some place where the team can see and 
	 * test it on their Android device
	 */
	public static void shareSomeText(Activity activity,String sharedText, String subject, String shareDlgTitle) {
		// Every QA method here does nothing unless GDAndroidConstants.QA_MODE is set.
		if (GDAndroidConstants.QA_MODE) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			
			sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
			Intent chosenActivity = Intent.createChooser(sendIntent,"QA_MODE: " + shareDlgTitle);
			chosenActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(chosenActivity);
		}
	}


	public static void footerStatus(String msg) {
		log("footerStatus: " + msg);
	}

	public static void toasty(String msg) {
		toasty(msg, false);
	}


	public static void toasty(String msg, boolean showLongToast) {
		if (GDAndroidConstants.QA_MODE) {
			try {
				final Toast t = Toast.makeText(GDAndroidApp.getInstance(), "(QA MODE) " + msg, showLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				t.show();
				log("TOAST: " + msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Logs via v() and appends a timestamped line to the QA log buffer. */
	public static void log(String msg) {
		if (GDAndroidConstants.QA_MODE) {
			// Create a variable for date to store the current date
			final String qa_log_MsgDate = qa_log_formatter.format(Calendar.getInstance().getTime());

			Log.v("gd_qa", msg);

			// Checked again under the class lock so that concurrent first calls create a single
			// buffer.
			if (qaLogBuffer == null) {
				synchronized (QAModeUtil.class) {
					if (qaLogBuffer == null) {
						qaLogBuffer = new StringBuilder();
					}
				}
			}


			synchronized (QAModeUtil.class) {
				qaLogBuffer.append(qa_log_MsgDate);
				qaLogBuffer.append(msg);
				qaLogBuffer.append("\n");

				if (qaLogBuffer.length() >  MAX_QA_BUFFER_SIZE) {
					// Drops the oldest characters and leaves MAX_QA_BUFFER_SIZE + 1. At 100,050
					// chars the first 49 go, leaving 100,001. The cut may fall mid-line.
					qaLogBuffer.delete(0, qaLogBuffer.length() - MAX_QA_BUFFER_SIZE - 1);
				}
			}
		}

	}


	public static void shareQALog(Activity activity) {
		String logCopy = null;
		synchronized (QAModeUtil.class) {
			if (qaLogBuffer == null) {
				qaLogBuffer = new StringBuilder();
			}
			// The snapshot is taken before the marker is appended, so the marker shows only in
			// later shares.
			logCopy = qaLogBuffer.toString();
			qaLogBuffer.append("\n****** QA LOG SHARED ******\n\n");
		}
		QAModeUtil.shareSomeText(activity, logCopy, 
		"Share QA Mode Log",
		"Toasts logged, notifications, etc.."); 
	}

}
