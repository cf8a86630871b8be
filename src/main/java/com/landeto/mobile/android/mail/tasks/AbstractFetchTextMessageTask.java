/*
 * Loads the text part of one message in the background with GDMSAClient.fetchMessage, then reads
 * mMessageHeader.mAttachments. If attachments exist, it requests their file keys by sending the
 * header number and a comma-joined list of their part names. The keys land in fetchedAttachments;
 * a failure there is only logged, so the boolean result reflects fetchMessage alone. Null is
 * returned if the task is cancelled before starting or after the fetches.
 */
package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.core.MessageAttachment;
import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.android.ws.GDMSAClient;

import java.util.ArrayList;
import java.util.List;

public class AbstractFetchTextMessageTask						
extends 
	GDMailTask<Void, Void, Boolean> {
	
	private static final int PROGRESS_STEPS = 2;

	/**
	 * Stays null when the message has no attachments or the key request fails.
	 */
	protected ArrayList<MessageAttachment>	fetchedAttachments;

	public MessageHeader mMessageHeader;
	
	public AbstractFetchTextMessageTask(Activity activity, MessageHeader messageHeader) {
		super(activity);
		mMessageHeader = messageHeader;
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		int progressTextId = R.string.progress_msg_loading_message_text;
		mMailProgressBar.setText(mActivity.getString(progressTextId));
		mMailProgressBar.setSteps(PROGRESS_STEPS * 3);
		mMailProgressBar.show(true);
	}


	@Override
	protected Boolean doInBackground(Void...args) {
		if (isCancelled()) {
			return null;
		}

		onProgressUpdate();

		// Stays false if fetchMessage throws.
		boolean result = false;
		try {
			result = GDMSAClient.instance().fetchMessage(this, mMessageHeader, "text", false);

			ArrayList<MessageAttachment> attachments = mMessageHeader.mAttachments;
			if(attachments != null && attachments.size() > 0) { 
				// Create a comma-separated String of mPart objects.
				List<String> partNames = new ArrayList<String>(attachments.size());
				for(MessageAttachment a : attachments) {
					partNames.add(a.mPart);
				}
				// Parts "2" and "3" give "2,3".
				String partList = TextUtils.join(",",partNames);
				try {
					// Retrieve the fileLocation keys used to fetch the attachments.
					fetchedAttachments = GDMSAClient.instance().getAttachmentKeysFromMailParts(this, mMessageHeader.headerNum, partList);
				} catch (WebServicesException e) {
					Log.e("gdmail", "Failed to get attachment keys from mail parts");
					e.printStackTrace();
				}
			}

		} catch (WebServicesException e) {
			e.printStackTrace();
		}

		// A cancel during the network calls discards the result and returns null.
		if (isCancelled()) {
			return null;
		}

		onProgressUpdate();

		return result;
	}
}
