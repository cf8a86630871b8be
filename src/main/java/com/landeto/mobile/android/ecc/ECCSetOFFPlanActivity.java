/*
 * Collects a username and password for an OFF account tied to the plan passed in the
 * "extra_selected_plan" intent extra, checks them, and submits them through a subclass of
 * AbstractSetOFFAccountTask. At most one task runs at a time: mSetOFFAccountTask is set in the
 * task constructor, cleared in onPostExecute, checked on each click and cancelled in onDestroy. On
 * success the updated account is returned to the caller under the same extra key with result 1.
 */
package com.landeto.mobile.android.ecc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.mobile.Validator;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.off.UserOFFAccount;
import com.landeto.mobile.android.off.tasks.AbstractSetOFFAccountTask;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

public class ECCSetOFFPlanActivity extends Activity implements View.OnClickListener {

	/**
	 * Read from the intent in onCreate. Its mUserId is overwritten with the entered username
	 * before the task runs.
	 */
	private UserOFFAccount mSelectedUserOFFAccount;

	/**
	 * Non-null only while a task is in flight.
	 */
	private SetOFFAccountTask mSetOFFAccountTask;

	private EditText mETUsername;
	private EditText mETPassword;
	private EditText mETConfirmPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ecc_set_off_plan_view);

		// Header
		final View header = findViewById(R.id.header);
		final TextView tvTitle = (TextView) header.findViewById(R.id.tv_step);
		tvTitle.setText(getString(R.string.tv_label_activation_step_x_of_x, 3,
				3));
		final TextView tvDescription = (TextView) header
				.findViewById(R.id.tv_description);
		tvDescription.setText(R.string.tv_label_ecc_set_off_plan_description);

		mETUsername = (EditText) findViewById(R.id.et_username);
		mETPassword = (EditText) findViewById(R.id.et_password);
		mETConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);

		findViewById(R.id.btn_create_off_account).setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			mSelectedUserOFFAccount = intent
					.getParcelableExtra("extra_selected_plan");
			if (mSelectedUserOFFAccount != null) {
				String email = mSelectedUserOFFAccount.mEmail;
				// When the plan already carries an email, that email becomes the username and the
				// field is locked.
				if (!TextUtils.isEmpty(email)) {
					mETUsername.setText(email);
					mETUsername.setEnabled(false);
					mETUsername.setFocusable(false);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mSetOFFAccountTask != null) {
			mSetOFFAccountTask.cancelTask();
		}
	}

	public void onClick(View v) {
		// Hides the keyboard on any click, before dispatching on the view id.
		UIUtil.hideSoftKeys(this);

		int id = v.getId();
		switch (id) {
		case R.id.btn_create_off_account:
			createOFFAccountClicked();
			break;
		default:
			break;
		}
	}

	private void createOFFAccountClicked() {
		// Ignores clicks while a task is running, so repeated taps cannot submit twice.
		if (mSetOFFAccountTask != null) {
			return;
		}

		final String username = Utils.getTextFromEditText(mETUsername);

		// Username, password and confirmation are checked in that order, and the first failure
		// alerts and stops.
		if (!Validator.validateOFFUsername(username)) {
			UIUtil.alert(this,
					getString(R.string.dialog_title_error_invalid_password),
					getString(R.string.dialog_message_error_invalid_username));

			return;
		}

		final String password = Utils.getTextFromEditText(mETPassword);

		if (!Validator.validatePassword(password)) {
			UIUtil.alert(this,
					getString(R.string.dialog_title_error_invalid_password),
					getString(R.string.dialog_message_error_invalid_password));

			return;
		}

		final String confirmPassword = Utils
				.getTextFromEditText(mETConfirmPassword);

		if (!password.equals(confirmPassword)) {
			UIUtil.alert(this,
					getString(R.string.dialog_title_error_passwords_dont_match),
					getString(R.string.dialog_message_error_passwords_dont_match));

			return;
		}

		// The same account object goes to the task and is returned to the caller, so the username
		// travels back in the result.
		mSelectedUserOFFAccount.mUserId = username;

		final SetOFFAccountTask task = new SetOFFAccountTask(password,
				mSelectedUserOFFAccount);
		task.execute();
	}

	private class SetOFFAccountTask extends AbstractSetOFFAccountTask {

		private UserOFFAccount mUserOFFAccount;

		public SetOFFAccountTask(String password,
				UserOFFAccount userOFFAccount) {
			super(ECCSetOFFPlanActivity.this, mSelectedUserOFFAccount, password);

			// Set in the constructor, before execute, so the guard in createOFFAccountClicked sees
			// it at once.
			mSetOFFAccountTask = this;

			mUserOFFAccount = userOFFAccount;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Cleared before the cancel check so a later click can start a new task even after a
			// cancelled run.
			mSetOFFAccountTask = null;

			if (isCancelled() || mActivity.isFinishing()) {
				return;
			}

			// On success the account, now carrying the entered username, is returned under the key
			// it arrived with.
			if (result == true) {
				Intent data = new Intent();
				data.putExtra("extra_selected_plan",
						mUserOFFAccount);
				setResult(1, data);
				finish();
			} else {
				UIUtil.alert(ECCSetOFFPlanActivity.this,
						getString(R.string.dialog_title_error_generic),
						getString(R.string.dialog_message_error_set_off_account_failed));
			}
		}
	}
}
