/*
 * Collects a password, and for some plans a mailbox size in MB, for a new email address, checks
 * them on the device, then creates the account through the web-service client on a background
 * task. onCreate reads the selected plan from the ECCManager singleton and sets mDisplaysStorage,
 * which later decides whether createEmailButtonClicked reads the storage field at all. Each task
 * adds itself to mTasksList when built and removes itself in onPostExecute, so onDestroy cancels
 * only the tasks still running. A result code of 0 finishes the activity with result 1; anything
 * else shows an alert.
 */
package com.landeto.mobile.android.ecc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.mobile.Validator;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ecc.core.ECCEmailPlan;
import com.landeto.mobile.android.ecc.sax.ECCSetEmailAccountHandler;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;

public class ECCSetEmailDetailsActivity extends Activity implements View.OnClickListener {

	private ArrayList<GDMailTask> mTasksList;
	private ECCEmailPlan mSelectedPlan;
	
	/**
	 * Set once in onCreate. It is true only when the plan has more than one address remaining and
	 * its description lacks "unlimited" in any letter case; when false, 0 is sent as the disk
	 * space.
	 */
	private boolean mDisplaysStorage;
	
	private EditText mETPassword;
	private EditText mETConfirmPassword;
	private EditText mETMailboxStorage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ecc_set_email_details_view);
		
		// Header
        final View header = findViewById(R.id.header);
        TextView tvTitle = (TextView) header.findViewById(R.id.tv_step);
        tvTitle.setText(getString(R.string.tv_label_activation_step_x_of_x, 4, 4));
        TextView tvDescription = (TextView) header.findViewById(R.id.tv_description);
        tvDescription.setText(R.string.tv_label_ecc_email_plans_set_email_details);
        
        mETPassword = (EditText) findViewById(R.id.et_password);
        mETConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        mETMailboxStorage = (EditText) findViewById(R.id.et_mailbox_storage);
        
        mSelectedPlan = ECCManager.getInstance().getSelectedEmailPlan();
        // Lowercasing lets "Unlimited" or "UNLIMITED" match as well.
        boolean isUnlimitedPlan = mSelectedPlan.mDescription.toLowerCase().contains("unlimited");
        // Example: with 1 address remaining the storage row stays hidden; with 3 remaining and a
        // description of "Basic" it is shown.
        mDisplaysStorage = mSelectedPlan.mAddressesRemaining > 1 && !isUnlimitedPlan;
        if (mDisplaysStorage) {
        	findViewById(R.id.ll_mailbox_storage).setVisibility(View.VISIBLE);
        	// The confirm field is no longer the last input, so the keyboard action moves on to
        	// the storage field.
        	mETConfirmPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        	
        	String mailboxMB = null;
        	if (!isUnlimitedPlan) {
        		mailboxMB = String.format(getString(R.string.tv_label_mailbox_mb_available), mSelectedPlan.mSpaceInMB);
        	}
        	else {
        		mailboxMB = getString(R.string.tv_label_mailbox_unlimited_mb_available);
        	}
			TextView tvMailboxMB = (TextView) findViewById(R.id.tv_label_mailbox_mb_available);
			tvMailboxMB.setText(mailboxMB);
        }
        
        findViewById(R.id.btn_create_email).setOnClickListener(this);
        
        // Holds every task started from this screen that has not yet reached onPostExecute.
        mTasksList = new ArrayList<GDMailTask>();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Finished tasks have already removed themselves, so only tasks still running are
		// cancelled here.
		for (GDMailTask task : mTasksList) {
			task.cancelTask();
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_create_email:
			createEmailButtonClicked();
			break;
		default:
			break;
		}
	}
	
	private void createEmailButtonClicked() {
		final String password = Utils.getTextFromEditText(mETPassword);

		// Checks run in order, and the first failure shows an alert and returns before any task is
		// created.
		if (!Validator.validatePassword(password)) {
			UIUtil.alert(this,
					getString(R.string.dialog_title_error_invalid_password),
					getString(R.string.dialog_message_error_invalid_password));

			return;
		}

		final String confirmPassword = Utils.getTextFromEditText(mETConfirmPassword);

		// Exact, case-sensitive comparison of the two fields.
		if (!password.equals(confirmPassword)) {
			UIUtil.alert(this,
					getString(R.string.dialog_title_error_passwords_dont_match),
					getString(R.string.dialog_message_error_passwords_dont_match));

			return;
		}
		
		// Stays 0 when the storage row is hidden, and that 0 is passed to the service.
		int diskSpace = 0;
		if (mDisplaysStorage) {
			final String mailboxStorage = Utils.getTextFromEditText(mETMailboxStorage);
			final int unlimitedMailbox = mSelectedPlan.mSpaceInMB;
			final int maxMailboxStorage = unlimitedMailbox;
			
			try {
				// Parsed as a float and then truncated toward zero, so "250.9" gives 250 and "0.5"
				// gives 0. Empty or non-numeric text throws NumberFormatException and shows the
				// invalid-number alert.
				diskSpace = (int) Float.parseFloat(mailboxStorage);
			} catch (NumberFormatException e) {
				UIUtil.alert(this,
						getString(R.string.dialog_title_error_generic),
						getString(R.string.dialog_message_error_mailbox_storage_invalid_number));
				
				return;
			}
			// The limit is the plan's mSpaceInMB. With 500, an entry of 600 or 0 is refused, and
			// 200 passes.
			if (diskSpace > maxMailboxStorage || diskSpace == 0) {
				UIUtil.alert(this,
						getString(R.string.dialog_title_error_generic),
						String.format(getString(R.string.dialog_message_error_mailbox_storage_between), maxMailboxStorage));

				return;
			}
		}

		final SetEmailAccountTask task = new SetEmailAccountTask(password, diskSpace);
		task.execute();
	}

	/**
	 * Creates the address off the UI thread and hands the parsed service response, or null, to
	 * onPostExecute.
	 */
	private class SetEmailAccountTask extends GDMailTask<Void, Void, ECCSetEmailAccountHandler> {

		private static final int PROGRESS_STEPS = 1;

		private String mPassword;
		private int mDiskSpace;

		public SetEmailAccountTask(String password, int diskSpace) {
			super(ECCSetEmailDetailsActivity.this);
			
			// Registration happens in the constructor, before execute, so the task is already in
			// the list before it starts running.
			mTasksList.add(this);

			mPassword = password;
			mDiskSpace = diskSpace;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mMailProgressBar.setText(getString(R.string.dialog_message_creating_email_address));
			mMailProgressBar.setSteps(4);
			mMailProgressBar.show(true);
		}

		@Override
		protected ECCSetEmailAccountHandler doInBackground(Void... params) {
			ECCSetEmailAccountHandler handler = null;

			// A task cancelled before it runs returns null without calling the service.
			if (isCancelled()) {
				return handler;
			}
			
			try {
				// On WebServicesException the trace is printed and handler stays null, which
				// onPostExecute reports as an error.
				handler = GDCSAClient.instance().setEmailAccount(this, mPassword, mDiskSpace);
			} catch (WebServicesException e) {
				e.printStackTrace();
			}
			
			onProgressUpdate();
			
			return handler;
		}

		@Override
		protected void onPostExecute(ECCSetEmailAccountHandler handler) {
			super.onPostExecute(handler);

			// Removal comes before the cancel check so that finished tasks leave the list even
			// when cancelled.
			mTasksList.remove(this);

			if (isCancelled() || mActivity.isFinishing()) {
				return;
			}
			
			// Result 1 tells the caller that the address was created.
			if (handler != null && handler.mResultCode == 0) { // Success
				setResult(1);
				finish();
			}
			else { // Error
				// A generic message is the default. It is replaced by any server error containing
				// "already exists"; if several match, the last one wins.
				String displayErrorMsg = getString(R.string.dialog_message_error_creating_account);
				if (handler != null) {
					DisplayError[] allErrors = handler.mErrors;
					if (allErrors != null) {
						for (DisplayError displayError : allErrors) {
							if (displayError.errorMsg.toLowerCase().contains("already exists")) {
								displayErrorMsg = displayError.errorMsg;
							}
						}
					}
				}
				
				UIUtil.alert(ECCSetEmailDetailsActivity.this, 
						getString(R.string.dialog_title_error_generic), 
						displayErrorMsg);
			}
		}
	}
}
