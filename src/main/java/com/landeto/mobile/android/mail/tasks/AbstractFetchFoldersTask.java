/*
 * Fetches the account's folder map in the background. Unless the task is cancelled, it stores the
 * map in AccountManager and copies its authExpired flag into mailAuthExpired. Service errors and
 * out-of-memory errors are logged and leave the stored folders unchanged. doInBackground returns
 * null on every path.
 */
package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.core.FolderMap;
import com.landeto.mobile.android.ws.GDMSAClient;

public class AbstractFetchFoldersTask
			extends 
				GDMailTask<Void, Void, Void> {
	
	private static final int PROGRESS_STEPS = 2;

	// Whether the fetched folder map reported an expired session.
	protected boolean mailAuthExpired;

	public AbstractFetchFoldersTask(Activity activity) {
		super(activity);
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		int progressTextId = R.string.progress_msg_loading_folders;
		mMailProgressBar.setText(mActivity.getString(progressTextId));
		mMailProgressBar.setSteps(PROGRESS_STEPS * 2);
		mMailProgressBar.show(true);
	}


	@Override
	protected Void doInBackground(Void...args) {
		if (isCancelled()) {
			return null;
		}

		// Stays null after either caught error, which skips the update below.
		FolderMap folderMap = null;
		try {
			folderMap = GDMSAClient.instance().getFolderMap(this);
			
		} catch (WebServicesException e) {
			e.printStackTrace();
			
		} catch (OutOfMemoryError e) {
			Log.e("gdmail", "Error fetching folders: " + e); 
		}


		onProgressUpdate();
		
		// Checked again after the network call, so a task cancelled in the meantime does not
		// replace the folder map.
		if (!isCancelled()) {
			if (folderMap != null) {
				mailAuthExpired = folderMap.authExpired; 
				AccountManager.getInstance().updateFolderMap(folderMap);
			}
		}
		
		onProgressUpdate();

		return null;
	}
}
