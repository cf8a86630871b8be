package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.GDMailConstants;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.android.mail.core.MessageHeaderMap;
import com.landeto.mobile.android.ws.GDMSAClient;

/**
 * Fetches one page of headers starting at mOffset and merges them into the account's default
 * folder.
 */
public class AbstractGetMessageListTask
			extends
				GDMailTask<Void, Void, Boolean> {

	private static final String DEFAULT_NONE_FILTER = "none";
	private static final int PROGRESS_STEPS = 4;
	
	private long mFolderNum;
	private int mOffset;
	
	protected boolean mNewMessages;
	protected boolean mMessageListIsNil = false;
	private boolean mAppend;
	
	public AbstractGetMessageListTask(Activity activity, int folderNum, boolean append, int offset) 
	{
		super(activity);
		mFolderNum = folderNum;
		mAppend    = append;
		mOffset    = offset;

		// Assume there are no new messages.
		mNewMessages = false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		int progressTextId = R.string.progress_msg_loading_messages;
		mMailProgressBar.setText(mActivity.getString(progressTextId));
		mMailProgressBar.setSteps(6);
		mMailProgressBar.show(true);
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		boolean result = true;

		if (isCancelled()) {
			return null;
		}

		onProgressUpdate();

		// Headers are merged into the default folder; if there is none, the task ends with false.
		MailFolder folder = AccountManager.getInstance().getDefaultFolder();
		if (folder == null) {
			return false;
		}
		
		// If we are updating and there are already some messages,
		// make a note of the header number of the first message.
		long minMsgDate = -1;
		if (!mAppend && folder.getMessageHeaderMap().size() > 0) {
			// Despite its name, minMsgDate holds the header number of the first header before the
			// refresh. -1 means there was none, or this call appends.
			minMsgDate = folder.getMessageHeaderAtIndex(0).headerNum;
		}

		if (isCancelled()) {
			return null;
		}

		onProgressUpdate();

		MessageHeaderMap headerMap = null;
		try {
			headerMap = GDMSAClient.instance().getMessageHeaderMap(this, mFolderNum, mOffset, GDMailConstants.DEFAULT_MESSAGE_COUNT, DEFAULT_NONE_FILTER, true);
		} catch (WebServicesException e) {
			e.printStackTrace();
			return false;
		}

		// A null map or a cancellation ends with false, and the folder is left untouched.
		if (headerMap == null || isCancelled()) {
			return false;
		}
		
		onProgressUpdate();

		// If appending, don't clear this folder's message header map.
		folder.mergeMessageHeadersFromMap(!mAppend, headerMap);
		
		// Synchronize the unread count with the folder object.
		folder.setUnseenCount(headerMap.folderUnreadCount);

		// Were any new incoming mails detected?
		if(!mAppend) {
			// Check for unread and recent incoming messages.
			int count = folder.getMessageHeaderMap().size();
			// Only headers indexed ahead of the previous first header are checked. For example,
			// with order 125, 123, 120 and a previous first of 120, only 125 and 123 can set
			// mNewMessages.
			for(int i=0;i<count;++i) {
				MessageHeader curHeader = folder.getMessageHeaderAtIndex(i);

				// If our previous first message header number is hit while iterating, we're done.
				if(minMsgDate != -1 && curHeader.headerNum == minMsgDate) break;

				if(!curHeader.isRead) {
					mNewMessages = true;
					break;
				}
			}
		}

		if (isCancelled()) {
			return false;
		}

		onProgressUpdate();

		return result;
	}
}
