/*
 * Logs in as a background task. It calls GDMSAClient.login with the stored email and password. It
 * then passes the result, which is null after a WebServicesException, to LoginHelper.loginFinished
 * with the new-login and store-login flags, and returns it. Cancellation is checked before the
 * call, after it and after loginFinished, and any of those checks returns null.
 */
package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.LoginHelper;
import com.landeto.mobile.android.mail.core.LoginResult;
import com.landeto.mobile.android.ws.GDMSAClient;

public abstract class AbstractLoginTask
			extends 
				GDMailTask<Void, Void, LoginResult> {
	
	/**
	 * Matches the three onProgressUpdate calls in doInBackground; the bar is given twice that many
	 * steps.
	 */
	private static final int PROGRESS_STEPS = 3;
	
	protected String mUserEmail;
	private String mUserPassword;
	private boolean mNewLogin;
	private boolean mStoreLogin;
	
	public AbstractLoginTask(
			Activity activity,
			String userEmail, 
			String userPassword, 
			boolean newLogin, 
			boolean storeLogin) {
	
		super(activity);
		mUserEmail    = userEmail;
		mUserPassword = userPassword;
		mNewLogin     = newLogin;
		mStoreLogin   = storeLogin;
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		int progressTextId = R.string.progress_msg_logging_in;
		mMailProgressBar.setText(mActivity.getString(progressTextId));
		mMailProgressBar.setSteps(PROGRESS_STEPS * 2);
		mMailProgressBar.show(true);
	}


	@Override
	protected LoginResult doInBackground(Void...args) {
		if (isCancelled()) {
			return null;
		}

		onProgressUpdate();
		
		// Stays null if login throws, and loginFinished still receives it.
		LoginResult result = null;
		try {
			result = GDMSAClient.instance().login(this, mUserEmail, mUserPassword);
		} catch (WebServicesException e) {
			e.printStackTrace();
		}

		if (isCancelled()) {
			return null;
		}
		
		onProgressUpdate();
		
		// Reached only if the task was not cancelled during login. A cancel after this point still
		// returns null, even though loginFinished has already run.
		LoginHelper.loginFinished(mActivity, 
									result, 
									mUserEmail, 
									mUserPassword, 
									mNewLogin, 
									mStoreLogin);
		
		if (isCancelled()) {
			return null;
		}

		onProgressUpdate();
		
		return result;
	}
}
