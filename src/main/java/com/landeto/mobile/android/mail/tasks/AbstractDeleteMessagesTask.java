/*
 * Deletes the selected messages of one folder as a background task. onPreExecute picks the
 * progress text and decides, from the folder name, whether this is a purge. doInBackground then
 * either moves the messages' header numbers into INBOX.Trash or marks them "deleted" through
 * GDMSAClient. mIsPurge is set in onPreExecute and read in doInBackground, so it relies on
 * onPreExecute running first. The result is true on success, false on any exception, and null if
 * the task was cancelled before starting.
 */
package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.GDMail;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.core.MessageHeaderOption;
import com.landeto.mobile.android.ws.GDMSAClient;

import java.util.List;

public class AbstractDeleteMessagesTask						
extends 
	GDMailTask<Void, Void, Boolean> {
	
	/**
	 * Doubled when passed to setSteps, so the bar gets 4 steps.
	 */
	private static final int PROGRESS_STEPS = 2;
	protected List<MessageHeaderOption>	mMessageHeaderOptions;
	private MailFolder        mFolder;
	/**
	 * False until onPreExecute finds the folder is INBOX.Trash.
	 */
	private boolean           mIsPurge;
	

	public AbstractDeleteMessagesTask(Activity activity, 
			MailFolder folder,
			List<MessageHeaderOption>	messageHeaderOptions) {
		super(activity);
		mFolder         = folder;
		mMessageHeaderOptions = messageHeaderOptions;
		mIsPurge = false;
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		int progressTextId;
		
		String folderName = mFolder.getFolderName();
		int numMessages = mMessageHeaderOptions.size();

		// Deleting from the trash folder is a purge.
		if (!folderName.equals("INBOX.Trash")) {
			// One message, or none, picks the singular text.
			if (numMessages > 1) {
				progressTextId = R.string.progress_msg_deleting_messages;
			} else {
				progressTextId = R.string.progress_msg_deleting_message;
			}
		} else {
			mIsPurge = true;
			if (numMessages > 1) {
				progressTextId = R.string.progress_msg_purging_messages;
			} else {
				progressTextId = R.string.progress_msg_purging_message;
			}
		}

		mMailProgressBar.setText(mActivity.getString(progressTextId));
		mMailProgressBar.setSteps(PROGRESS_STEPS * 2);
		mMailProgressBar.show(true);
	}


	@Override
	protected Boolean doInBackground(Void...args) {
		if (isCancelled()) {
			// Returns null, not false, when cancelled before any work.
			return null;
		}
		
		onProgressUpdate();

		boolean result = true;
		try {
			// Default Delete behavior is move into trash folder.
			if(!mIsPurge) {
				// Any exception while looking up the trash folder or calling the service lands in
				// the catch below and becomes false.
				MailFolder trashFolder = AccountManager.getInstance().folderWithPath("INBOX.Trash");
				int trashFolderNum = trashFolder.getFolderNum();

				GDMSAClient.instance().moveMessages(this, GDMail.getHeaderNums(mMessageHeaderOptions), trashFolderNum);
			} 
			// Purge Delete behavior is set a special delete flag.
			else {
				GDMSAClient.instance().markMessages(this, GDMail.getHeaderNums(mMessageHeaderOptions), "deleted");
			}
		}		
		catch (Exception e) {
			// The failure is logged locally and to Crashlytics; progress is still reported before
			// false is returned.
			result = false;
			Log.e("gdmail", "Problem deleting mail", e);
			Crashlytics.logException(e);
		}
		
		onProgressUpdate();
		
		return result;
	}
}
