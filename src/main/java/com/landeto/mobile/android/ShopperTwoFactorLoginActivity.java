/*
 * Shows the second login step, where the shopper types a code sent by SMS, and reports the outcome
 * to the launching activity through a result code. onCreate reads an optional LoginResult and an
 * alert flag from the launching intent, then wires up the code field and three buttons. The login
 * button and the Enter key both lead into login, which runs TwoFactorLoginTask off the main
 * thread. The resend button runs ResendAuthCodeTask, and the settings button opens a web view at a
 * configured URL. Only SUCCESS and SESSION_EXPIRED set a result and finish; other outcomes show an
 * alert and leave the screen open.
 */
package com.landeto.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.ShopperLoginMgr;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

public class ShopperTwoFactorLoginActivity extends GDSlidingActivity implements View.OnClickListener,
		View.OnKeyListener {

	/**
	 * Key for a TwoFactorLogin.LoginResult parcelable; onCreate reads its masked phone and expiry
	 * minutes.
	 */
	public static final String EXTRA_LOGIN_RESULT 				= "extra_login_result";
	/**
	 * Only the presence of this key is checked, so any value triggers the error alert on start.
	 */
	public static final String EXTRA_ALERT_REMEMBER_USER_PW_DISABLED 	= "extra_alert_remember_user_pw_disabled";

	private EditText mETAuthCode;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopper_two_factor_login_view);

		String smsPhoneNum = null;
		String timeToExpires = null;

		Intent intent = getIntent();
		// A missing intent or missing extras leave both values null, and they are passed on as
		// null.
		if(intent != null)
		{
			TwoFactorLogin.LoginResult loginResult =
					(TwoFactorLogin.LoginResult)intent.getParcelableExtra(EXTRA_LOGIN_RESULT);
			if(loginResult != null) {
				smsPhoneNum = loginResult.mMaskedSmsPhone;
				timeToExpires = loginResult.mMinutesUntilTokenExpiration;
			}

			if(intent.hasExtra(EXTRA_ALERT_REMEMBER_USER_PW_DISABLED))
			{
				UIUtil.alert(this,
						getString(R.string.dialog_title_error_generic),
						getString(R.string.dialog_message_error_two_factor_save_username_pw));
			}
		}

		updateAuthCodeInfo(smsPhoneNum, timeToExpires);

		// The key listener makes Enter on the code field submit the same way the login button
		// does.
		mETAuthCode = (EditText)findViewById(R.id.et_auth_code);
		mETAuthCode.setOnKeyListener(this);

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_resend_auth_code).setOnClickListener(this);
		findViewById(R.id.btn_change_settings_sms).setOnClickListener(this);
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.SHOPPER_MODE;
	}

	@Override
	public void onClick(View v)
	{
		// The keyboard is hidden before dispatch on every click, including the resend and settings
		// buttons.
		UIUtil.hideSoftKeys(this, v.getWindowToken());

		final int viewId = v.getId();
		switch(viewId)
		{
			case R.id.btn_login:
				login();
				break;

			case R.id.btn_resend_auth_code:
				sendNewAuthCode();
				break;

			case R.id.btn_change_settings_sms:
				changeSmsSettings();
				break;


		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Acting only on ACTION_UP means one key press submits once rather than once on down and
		// again on up.
		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			{
				UIUtil.hideSoftKeys(this, mETAuthCode.getWindowToken());
				login();
				break;
			}
			}
		}
		// Returning false even after submitting lets the EditText still receive the key event.
		return false;
	}

	private void login()
	{
		// Trimming first means a code of only spaces counts as empty and gets the alert instead of
		// a request.
		String authCode = Utils.getTextFromEditText(mETAuthCode).trim();

		if(!TextUtils.isEmpty(authCode))
		{
			TwoFactorLoginTask task = new TwoFactorLoginTask(this, authCode);
			task.execute();
		}
		else
		{
			UIUtil.alert(this,
					getString(R.string.dialog_title_error_login_failed),
					getString(R.string.dialog_message_error_two_factor_enter_auth_code));
		}
	}

	private void sendNewAuthCode()
	{
		ResendAuthCodeTask task = new ResendAuthCodeTask(this);
		task.execute();
	}

	private void changeSmsSettings()
	{
		String settingsUrl = null;
		try
		{
			// If the config has not been fetched, the exception carries a fallback value, which is
			// used as the URL instead.
			settingsUrl = Config.getConfigValue("mainMyaUrl");
		}
		catch(final ConfigNotFetchedException e)
		{
			settingsUrl = e.defaultValue;
		}

		GDWebViews.loadWebView(this, settingsUrl);
	}

	private void updateAuthCodeInfo(String smsPhoneNum, String timeoutMinutes)
	{
		if(TextUtils.isEmpty(smsPhoneNum))
			smsPhoneNum = TwoFactorLogin.DEFAULT_MASKED_SMS_PHONE;
		if(TextUtils.isEmpty(timeoutMinutes))
			timeoutMinutes = TwoFactorLogin.DEFAULT_TIME_UNTIL_TOKEN_EXPIRATION_MINUTES;
	}

	/**
	 * Checks the code on a background thread, then on the UI thread maps the returned status
	 * either to a result that finishes the activity or to an error alert.
	 */
	private class TwoFactorLoginTask extends AsyncTask<Void, Void, TwoFactorLogin.LoginResult>
	{
		private Activity mActivity;
		private AlertDialog mProgressDialog;
		private String mAuthCode;

		public TwoFactorLoginTask(Activity activity, String authCode)
		{
			mActivity = activity;
			// The dialog is built in the constructor, so the task has to be created on the UI
			// thread before execute is called.
			mProgressDialog = UIUtil.createProgressDialog(mActivity, getString(R.string.progress_message_logging_in));
			mAuthCode = authCode;
		}

		@Override
		protected void onPreExecute()
		{
			mProgressDialog.show();
		}

		@Override
		protected TwoFactorLogin.LoginResult doInBackground(Void... unused)
		{
			return ShopperLoginMgr.twoFactorLoginViaHttpConnection(mAuthCode);
		}

		@Override
		protected void onPostExecute(TwoFactorLogin.LoginResult result)
		{
			mProgressDialog.hide();
			mProgressDialog = null;

			// The title defaults to the generic login-failed title; only FAILURE replaces it.
			int resDialogTitle = R.string.dialog_title_error_login_failed;
			// -1 means no alert is needed, and it stays -1 only for SUCCESS and SESSION_EXPIRED,
			// which finish instead. For example, SERVICE_ERROR sets the connection message and
			// keeps the default title.
			int resDialogMessage = -1;

			if (result != null)
			{
				switch(result.mLoginStatus)
				{
					case FAILURE:
						resDialogTitle = R.string.dialog_title_error_login_auth_failed;
						resDialogMessage = R.string.dialog_message_error_login_auth_failed;
						break;
					case SERVICE_ERROR:
						resDialogMessage = R.string.dialog_message_error_cant_establish_connection;
						break;
					case SUCCESS:
					{
						setResult(TwoFactorLogin.RESULT_CODE_TWO_FACTOR_LOGIN_SUCCESS);
						finish();
						break;
					}
					case SESSION_EXPIRED:
					{
						setResult(TwoFactorLogin.RESULT_CODE_TWO_FACTOR_LOGIN_SESSION_EXPIRED);
						finish();
						break;
					}
					default:
						resDialogMessage = R.string.dialog_message_error_login_generic;
						break;
				}
			}
			else
				resDialogMessage = R.string.dialog_message_error_login_generic;

			if(resDialogMessage != -1)
				UIUtil.alert(mActivity, getString(resDialogTitle), getString(resDialogMessage));
		}
	}

	/**
	 * Asks the server to send a fresh code and tells the user whether it went out, naming the
	 * masked phone number on success.
	 */
	private class ResendAuthCodeTask extends AsyncTask<Void, Void, TwoFactorLogin.LoginResult>
	{
		private Activity mActivity;
		private AlertDialog mProgressDialog;

		public ResendAuthCodeTask(Activity activity)
		{
			mActivity = activity;
			mProgressDialog = UIUtil.createProgressDialog(mActivity, getString(R.string.progress_message_two_factor_auth_requesting_auth_code));
		}

		@Override
		protected void onPreExecute()
		{
			mProgressDialog.show();
		}

		@Override
		protected TwoFactorLogin.LoginResult doInBackground(Void... unused)
		{
			return ShopperLoginMgr.resendAuthCodeViaHttpConnection();
		}

		@Override
		protected void onPostExecute(TwoFactorLogin.LoginResult result)
		{
			mProgressDialog.hide();
			mProgressDialog = null;

			// Any status other than SUCCESS, and a null result, is reported as a failed request.
			if (result != null && result.mLoginStatus == TwoFactorLogin.LoginStatus.SUCCESS)
			{
				updateAuthCodeInfo(result.mMaskedSmsPhone, result.mMinutesUntilTokenExpiration);
				UIUtil.alert(mActivity,
						getString(R.string.dialog_title_two_factor_auth),
						getString(R.string.dialog_message_two_factor_auth_new_code_sent, result.mMaskedSmsPhone));
			}
			else
			{
				UIUtil.alert(mActivity,
						getString(R.string.dialog_title_two_factor_auth),
						getString(R.string.dialog_message_error_two_factor_auth_request_failed));
			}
		}
	}
}
