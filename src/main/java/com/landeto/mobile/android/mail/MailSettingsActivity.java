/*
 * Shows the current mail account's settings as a preference screen: three checkboxes for
 * vibration, zoom controls and signature insertion, plus an entry that opens a signature editor
 * dialog. Checkbox states are loaded from the account, and each accepted change is written back
 * and the accounts are saved. Turning on signature insertion opens the signature editor at once.
 * Without a current account, no preferences are added.
 */
package com.landeto.mobile.android.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.utils.Utils;

public class MailSettingsActivity extends SherlockPreferenceActivity
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String PREFERENCE_KEY_VIBRATE_ON_NEW_MESSAGE = "prefVibrateOnNewMessage";
	private static final String PREFERENCE_KEY_SHOW_ZOOM_CONTROLS = "prefShowZoomControls";
	private static final String PREFERENCE_KEY_AUTO_INSERT_SIGNATURE = "prefAutoInsertSignature";
	private static final String PREFERENCE_KEY_EDIT_SIGNATURE = "prefEditSignature";

	/**
	 * Static and assigned in onCreate, so the listener methods depend on onCreate having run
	 * first.
	 */
	private static AccountManager mAccountManager;

	private CheckBoxPreference mCBPrefVibrate;
	private CheckBoxPreference mCBPrefShowZoomControls;
	private CheckBoxPreference mCBPrefInsertSignature;
	private Preference mPrefEditSignature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);

		mAccountManager = AccountManager.getInstance();
		GDMailAccount account = mAccountManager.getCurrentAccount();
		if (account != null) {
			addPreferencesFromResource(R.xml.mail_settings);

			mCBPrefVibrate = (CheckBoxPreference) this
					.findPreference(PREFERENCE_KEY_VIBRATE_ON_NEW_MESSAGE);
			mCBPrefShowZoomControls = (CheckBoxPreference) this
					.findPreference(PREFERENCE_KEY_SHOW_ZOOM_CONTROLS);
			mCBPrefInsertSignature = (CheckBoxPreference) this
					.findPreference(PREFERENCE_KEY_AUTO_INSERT_SIGNATURE);
			mPrefEditSignature = this
					.findPreference(PREFERENCE_KEY_EDIT_SIGNATURE);

			// The account's values replace whatever checked state the preference resource loaded.
			mCBPrefVibrate.setChecked(account.getVibrateOnNewMessage());
			mCBPrefShowZoomControls.setChecked(account.getShowZoomControls());
			mCBPrefInsertSignature.setChecked(account.getAutoInsertSignature());

			mCBPrefVibrate.setOnPreferenceChangeListener(this);
			mCBPrefShowZoomControls.setOnPreferenceChangeListener(this);
			mCBPrefInsertSignature.setOnPreferenceChangeListener(this);

			mPrefEditSignature.setOnPreferenceClickListener(this);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(
			com.actionbarsherlock.view.Menu actionBarMenu) {
		// Makes this activity the current one for the shared action-bar helper each time the menu
		// is prepared.
		GDAndroidApp.getInstance().getActionBarHelper()
				.setAsCurrent(MailSettingsActivity.this);
		return super.onPrepareOptionsMenu(actionBarMenu);
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

		boolean result = super.onOptionsItemSelected(item);
		if (!result) {
			result = GDAndroidApp.getInstance().getActionBarHelper()
					.onMenuItemClick(item);
		}
		return result;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		boolean result = false;

		GDMailAccount account = mAccountManager.getCurrentAccount();
		if (account == null) {
			return result;
		}

		if (preference == mCBPrefVibrate) {
			account.setVibrateOnNewMessage((Boolean) newValue);
			result = true;
		} else if (preference == mCBPrefShowZoomControls) {
			account.setShowZoomControls((Boolean) newValue);
			result = true;
		} else if (preference == mCBPrefInsertSignature) {
			boolean enabled = (Boolean) newValue;
			account.setAutoInsertSignature(enabled);
			if (enabled) {
				// auto open the edit signature window if it is enabled
				onPreferenceClick(mPrefEditSignature);
			}
			result = true;
		}

		if (result) {
			mAccountManager.saveAccounts();
		}
		return result;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		boolean result = false;

		final GDMailAccount account = mAccountManager.getCurrentAccount();
		if (account == null) {
			return result;
		}

		if (preference == mPrefEditSignature) {

			LayoutInflater inflater = LayoutInflater.from(this);
			View contentView = inflater.inflate(R.layout.mail_signature_dialog,
					null);

			final EditText etSignatureField = (EditText) contentView
					.findViewById(R.id.et_signature);
			etSignatureField.setText(account.getSignature());

			new AlertDialog.Builder(this)
					.setTitle(R.string.preference_title_edit_signature)
					.setView(contentView)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String sigTxt = Utils
											.getTextFromEditText(etSignatureField);
									account.setSignature(sigTxt);
									mAccountManager.saveAccounts();
								}
							})
					.setNegativeButton(R.string.btn_cancel, null).show();

			result = true;
		}

		return result;
	}

}
