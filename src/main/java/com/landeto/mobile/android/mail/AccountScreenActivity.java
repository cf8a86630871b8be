/*
 * Builds the mail module's top-level account screen: rows for mail, phone contacts, workspace
 * contacts, calendar, online file folder and settings, plus a log-out button. onCreate fills each
 * row's icon, label and optional usage sub-label and sends every click to onClick, which starts
 * the matching activity or finishes this one. The "_accTyp" intent extra is read again in
 * onResume, onClick and the log-out path, and a missing value is handled like mobile mail wherever
 * it is checked. Outcomes go back to the caller as result codes set just before finish, both on
 * log-out and when the account picker started from the menu returns.
 */
package com.landeto.mobile.android.mail;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.landeto.mobile.android.AccountsPager;
import com.landeto.mobile.android.MobileCalendarActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.Accounts;
import com.landeto.mobile.android.core.Accounts.AccountType;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.off.GDOFFAccount;
import com.landeto.mobile.android.off.OFFAccountManager;
import com.landeto.mobile.android.off.OFFUI;
import com.landeto.mobile.android.off.OffLaunchActivity;
import com.landeto.mobile.utils.StringUtil;

import java.util.List;

/**
 * 
 * Mail module top level account activity.
 * 
 */
public class AccountScreenActivity extends GDActivity implements
		View.OnClickListener {

	/**
	 * Resolved once in onCreate by getPhoneContactsIntent; null means no contacts activity was
	 * found, so the phone row is only made visible when this is set, and onClick checks it again
	 * before starting it.
	 */
	private Intent mPhoneContactsIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_screen_view);

		setGoBackNotUp(true);

		AccountType type = (AccountType) getIntent().getSerializableExtra(
				"_accTyp");
		// A missing extra is treated as mobile mail, matching the null checks in onClick and the
		// log-out branch.
		if (type == null) {
			type = AccountType.MOBILE_MAIL;
		}
		if (type == AccountType.MOBILE_MAIL) {
			GDMailAccount account = AccountManager.getInstance()
					.getCurrentAccount();
			if (account != null) {
				account.getEmail();
			}
		} else if (type == AccountType.OFF) {
			GDOFFAccount account = OFFAccountManager.getInstance()
					.getCurrentAccount();
			if (account != null) {
				account.getUsername();
			}
		}

		// Converts 20dp to whole pixels for the current screen; at a density of 2.0 this gives 40,
		// which is later added to the icon-area left margin of both address-book rows to indent
		// them under the mail row.
		int extraLeftPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
						.getDisplayMetrics());

		// mobile mail
		View liMobileMail = findViewById(R.id.li_mobile_mail);
		liMobileMail.findViewById(R.id.iv_icon).setBackgroundResource(
				R.drawable.icon_mobile_mail);
		((TextView) liMobileMail.findViewById(R.id.tv_label)).setText(getString(R.string.tv_label_account_mobile_mail));
		// The folder summary is HTML and is parsed by Html.fromHtml; the sub-label is only shown
		// when there is a folder and its summary is non-empty.
		MailFolder defaultFolder = AccountManager.getInstance().getDefaultFolder();
		if (defaultFolder != null) {
			String mailUsageSummary = defaultFolder.getUsageSummary(this);
			if (!TextUtils.isEmpty(mailUsageSummary)) {
				TextView subLabel = (TextView) liMobileMail.findViewById(R.id.tv_sublabel);
				subLabel.setVisibility(View.VISIBLE);
				subLabel.setText(Html.fromHtml(mailUsageSummary));
			}
		}

		// phone address book
		View liPhoneAddrBook = findViewById(R.id.li_phone_address_book);
		// Looked up before the row is configured because the result both decides the row's
		// visibility and is reused on click.
		mPhoneContactsIntent = getPhoneContactsIntent();
		if (mPhoneContactsIntent != null) {
			liPhoneAddrBook.setVisibility(View.VISIBLE);
			liPhoneAddrBook.findViewById(R.id.iv_icon).setBackgroundResource(
					R.drawable.icon_phone_address_book);
			TextView tvPhoneAddrBook = ((TextView) liPhoneAddrBook
					.findViewById(R.id.tv_label));
			tvPhoneAddrBook.setTypeface(Typeface.DEFAULT);
			tvPhoneAddrBook.setText(getString(R.string.tv_label_account_phone_address_book));
			RelativeLayout.LayoutParams paramsPhoneAddrBook = (RelativeLayout.LayoutParams) liPhoneAddrBook
					.findViewById(R.id.ll_icon_area).getLayoutParams();
			// The existing LayoutParams object is changed in place, so the extra indent is added
			// to whatever margin the layout already defines.
			paramsPhoneAddrBook.leftMargin += extraLeftPadding;
		}

		// workspace address book
		View liWorkspaceAddrBook = findViewById(R.id.li_workspace_address_book);
		liWorkspaceAddrBook.findViewById(R.id.iv_icon)
				.setBackgroundResource(R.drawable.icon_workspace_address_book);
		TextView tvWorkspaceAddrBook = ((TextView) liWorkspaceAddrBook
				.findViewById(R.id.tv_label));
		tvWorkspaceAddrBook.setTypeface(Typeface.DEFAULT);
		tvWorkspaceAddrBook.setText(getString(R.string.tv_label_account_workspace_address_book));
		RelativeLayout.LayoutParams paramsWorkspaceAddrBook = (RelativeLayout.LayoutParams) liWorkspaceAddrBook
				.findViewById(R.id.ll_icon_area).getLayoutParams();
		paramsWorkspaceAddrBook.leftMargin += extraLeftPadding;

		// calendar
		View liCalendar = findViewById(R.id.li_calendar);
		liCalendar.findViewById(R.id.iv_icon).setBackgroundResource(
				R.drawable.product_calendar);
		((TextView) liCalendar.findViewById(R.id.tv_label)).setText(getString(R.string.tv_label_account_calendar));

		// OFF
		View liOFF = findViewById(R.id.li_online_file_folder);
		liOFF.findViewById(R.id.iv_icon).setBackgroundResource(
				R.drawable.icon_online_file_folder);
		((TextView) liOFF.findViewById(R.id.tv_label)).setText(getString(R.string.tv_label_account_online_storage));
		// Unlike the mail summary this text is set as plain text, and only when it is not blank.
		String offUsageStr = OFFUI.getOffCurrentAccountUsageSummary(this);
		if (StringUtil.isNotBlank(offUsageStr)) {
			TextView subLabel = (TextView) liOFF.findViewById(R.id.tv_sublabel);
			subLabel.setVisibility(View.VISIBLE);
			subLabel.setText(offUsageStr);
		}

		// settings
		View liSettings = findViewById(R.id.li_settings);
		liSettings.findViewById(R.id.iv_icon).setBackgroundResource(
				R.drawable.icon_settings);
		((TextView) liSettings.findViewById(R.id.tv_label)).setText(getString(R.string.tv_label_account_settings));

		liMobileMail.setOnClickListener(this);
		// The phone row gets a listener even when no contacts intent was found; onClick ignores it
		// in that case.
		liPhoneAddrBook.setOnClickListener(this);
		liWorkspaceAddrBook.setOnClickListener(this);
		liCalendar.setOnClickListener(this);
		liOFF.setOnClickListener(this);
		liSettings.setOnClickListener(this);
		findViewById(R.id.btn_log_out).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		AccountType accountType = (AccountType) getIntent()
				.getSerializableExtra("_accTyp");
		// Only a screen for a known type without a current account is closed; with no "_accTyp"
		// extra neither test matches, so the screen stays open even when no account is signed in.
		if ((accountType == AccountType.MOBILE_MAIL && AccountManager
				.getInstance().getCurrentAccount() == null)
				|| (accountType == AccountType.OFF && OFFAccountManager
						.getInstance().getCurrentAccount() == null)) {
			// this activity should not be left active if it doesn't have
			// an account associated with it
			finish();
		}
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.EMAIL_MODE;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.li_mobile_mail:
			AccountType accT = (AccountType) getIntent().getSerializableExtra(
					"_accTyp");
			// For an OFF screen the mail row opens the mail launcher instead of returning to the
			// caller.
			if (accT == null || accT == AccountType.MOBILE_MAIL) {
				// if we're here and there's no account type then this is the
				// only account
				finish();
			} else {
				startActivity(new Intent(this, MailLaunchActivity.class));
			}
			break;
		case R.id.li_phone_address_book:
			if (mPhoneContactsIntent != null) {

				startActivity(mPhoneContactsIntent);
			}
			break;
		case R.id.li_workspace_address_book:
			startActivity(new Intent(this, WorkspaceContactsActivity.class));
			break;
		case R.id.li_calendar:
			startActivity(new Intent(this, MobileCalendarActivity.class));
			break;
		case R.id.li_online_file_folder:
			startActivity(new Intent(this, OffLaunchActivity.class));
			break;
		case R.id.li_settings:
			startActivity(new Intent(this, MailSettingsActivity.class));
			break;
		case R.id.btn_log_out:
			AccountType type = (AccountType) getIntent()
					.getSerializableExtra("_accTyp");
			// Only the mail path clears account state here; the OFF path just reports the OFF
			// log-out code and leaves the rest to whoever receives the result.
			if (type == null || type == AccountType.MOBILE_MAIL) {
				AccountManager accountManager = AccountManager.getInstance();
				accountManager.logoutAndClear();
				// Runs after logoutAndClear, so transitory accounts are removed once the current
				// session is gone.
				accountManager.deleteTransitoryMailAccounts();

				setResult(GDMailConstants.RESULT_CODE_LOGGED_OUT);
				finish();
			} else if (type == AccountType.OFF) {
				setResult(OFFUI.RESULT_CODE_LOGGED_OUT);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the account picker are handled; any other request code, or an
		// unrecognized result code, leaves this screen open.
		switch (requestCode) {
		case Accounts.REQUEST_CODE_CHANGE_ACCOUNT:
			// Each mail result code is forwarded unchanged so the activity that opened this screen
			// sees the same outcome as if it had started the picker itself.
			if (resultCode == GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_SELECTED) {
				setResult(GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_SELECTED);
				finish();
			} else if (resultCode == GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED) {
				setResult(GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED);
				finish();
			} else if (resultCode == GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_DELETED) {
				setResult(GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_DELETED);
				finish();
			} else if (resultCode == GDMailConstants.RESULT_CODE_LOGGED_OUT) {
				setResult(GDMailConstants.RESULT_CODE_LOGGED_OUT);
				finish();
			} else if (Accounts.isOffResultCode(resultCode)) {
				setResult(resultCode);
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first keeps repeated prepare calls from stacking duplicate items from the
		// inflated menu.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.account_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		if (!handled) {
			int id = item.getItemId();
			switch (id) {
			case R.id.menu_logout:
				// The button view only supplies its id, so the menu item runs exactly the same
				// log-out branch as the on-screen button.
				onClick(findViewById(R.id.btn_log_out)); // as the screen's log out button
				handled = true;
				break;
			case R.id.menu_change_account:
				// Opens the account picker on tab index 1; its answer comes back through
				// onActivityResult under REQUEST_CODE_CHANGE_ACCOUNT.
				startActivityForResult(new Intent(this, AccountsPager.class)
						.putExtra("account_tab", 1),
						Accounts.REQUEST_CODE_CHANGE_ACCOUNT);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	private Intent getPhoneContactsIntent() {

		PackageManager packageManager = this.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW,
				ContactsContract.Contacts.CONTENT_URI);
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which an implicit
		// intent needs in order to start them.
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				testIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.isEmpty()) {
			// check for galaxy device
			Intent intent = new Intent();

			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName comp = new ComponentName("com.android.contacts",
					"com.sec.android.app.contacts.PhoneBookTopMenuActivity");

			intent.setComponent(comp);
			list = packageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);

			// The explicit intent is kept only if that component exists; otherwise null is
			// returned and the phone row is never shown.
			if (!list.isEmpty()) {
				testIntent = intent;
			} else {
				testIntent = null;
			}
		}

		return testIntent;
	}
}
