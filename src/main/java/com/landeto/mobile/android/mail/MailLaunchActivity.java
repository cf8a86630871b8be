/*
 * Decides where a mail launch goes. With an account already in memory, it opens the calendar or
 * the message list at once. Otherwise it loads saved accounts and waits on the account picker if
 * any exist, or on LoginActivity if none do. onActivityResult maps the picker and login results
 * onto the same calendar-or-mail choice, or finishes. A launch carrying EXTRA_COMPOSE_RELAUNCH
 * keeps its action, data and extras so the mail step can open ComposeActivity instead of the
 * message list.
 */
package com.landeto.mobile.android.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.landeto.mobile.android.AccountsPager;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.MobileCalendarActivity;
import com.landeto.mobile.android.core.Accounts;
import com.landeto.mobile.android.core.notifications.GDPush;
import com.landeto.mobile.android.off.OFFRestClient;

import java.util.Map;

/**
 * Handles routing to the proper activity (account picker, LoginActivity,
 * MessageListActivity, ComposeActivity or the calendar).
 * 
 */
public class MailLaunchActivity extends Activity {

    /**
     * Any value counts; only the presence of the extra is checked.
     */
    protected static final String EXTRA_COMPOSE_RELAUNCH = "EXTRA_COMPOSE_RELAUNCH";
    private boolean mIsComposeRelaunch;
    private String mComposeRelaunchAction;
    private Bundle mComposeRelaunchExtras;
    private Uri mComposeRelaunchData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the OFF REST client with the appropriate URL
        OFFRestClient.setInitialOFFURL(GDAndroidConstants.OFF_WS_URL);

        // Make sure we've had a chance to setup everything before launching
        // the rest of the UI
        GDAndroidApp.waitOnAppInit(this);

        // The action, data and extras are copied here because startMail builds its ComposeActivity
        // intent from these fields after a later activity result.
        final Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_COMPOSE_RELAUNCH)) {
            mIsComposeRelaunch = true;
            mComposeRelaunchAction = intent.getAction();
            mComposeRelaunchData = intent.getData();
            mComposeRelaunchExtras = intent.getExtras();
        }

        final AccountManager am = AccountManager.getInstance();

        GDMailAccount account = am.getCurrentAccount();
        // Saved accounts are loaded only when none is current. If any exist, the picker is shown
        // even when loading set a current account, and onCreate stops here.
        if (account == null) {
            am.loadAccounts();
            account = am.getCurrentAccount();
            Map<String, GDMailAccount> accountMap = am.getAccountMap();
            if (accountMap != null && accountMap.size() > 0) {
                Intent startAccountPickerIntent = new Intent(this, AccountsPager.class);
                startAccountPickerIntent.putExtra("account_tab", 1);
                startAccountPickerIntent.putExtra("_accTyp", Accounts.AccountType.MOBILE_MAIL);
                startAccountPickerIntent.putExtra("extra_request_code", Accounts.REQUEST_CODE_CHANGE_ACCOUNT);
                startActivityForResult(startAccountPickerIntent, Accounts.REQUEST_CODE_CHANGE_ACCOUNT);
                return;
            }
        }

        // Reached with an account only when the picker was not started. On this path the compose
        // relaunch fields are not used, and notification extras are passed to the message list
        // instead.
        if (account != null) {
            if (getIntent().getBooleanExtra("launchCal", false)) {
                startCalendar();
            }
            else {
                Intent messageListIntent = new Intent(this, MessageListActivity.class);
                // Pass notification extras on to the message list
                if (GDPush.hasNotificationExtras(intent)) {
                    messageListIntent.putExtras(intent.getExtras());
                }
                startActivity(messageListIntent);
            }
            // Finishing removes this routing screen from the back stack.
            finish();
        }
        else {
            // With no account at all, LoginActivity is expected to return
            // RESULT_CODE_NEW_ACCOUNT_SUCCESS once folders have loaded.
            final Intent launchLogin = new Intent(this, LoginActivity.class);
            launchLogin.putExtra("extra_request_code", GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT);
            startActivityForResult(launchLogin, GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than a success code, including a cancelled login or picker, finishes
        // without opening anything.
        if (requestCode == GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT) {
            switch (resultCode) {
                case GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SUCCESS:
                    startWorkspaceActivity();
                    break;
                default:
                    finish();
                    break;
            }
        }
        else if (requestCode == Accounts.REQUEST_CODE_CHANGE_ACCOUNT) {
            switch (resultCode) {
                // Picking the account that was already current ends the launch instead of opening
                // mail again.
                case GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_SELECTED:
                    Log.e("gdmail", "Email relaunched with current account reselected.  Finishing...");
                    finish();
                    break;
                case GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED:
                    startWorkspaceActivity();
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    /**
     * The "launchCal" extra of the launching intent chooses the calendar over mail, matching the
     * choice made in onCreate.
     */
    private void startWorkspaceActivity() {
        if (getIntent().getBooleanExtra("launchCal", false)) {
            startCalendar();
        }
        else {
            startMail();
        }
        
    }

    private void startCalendar() {
        startActivity(new Intent(this, MobileCalendarActivity.class));
        finish();
    }

    private void startMail() {
        // Extras are copied only when the saved bundle is non-empty.
        if (!mIsComposeRelaunch) {
            startActivity(new Intent(this, MessageListActivity.class));
        } else {
            final Intent intent = new Intent(this, ComposeActivity.class);
            intent.setAction(mComposeRelaunchAction);
            intent.setData(mComposeRelaunchData);
            if (mComposeRelaunchExtras != null && mComposeRelaunchExtras.size() > 0) {
                intent.putExtras(mComposeRelaunchExtras);
            }
            startActivity(intent);
        }

        finish();
    }
}
