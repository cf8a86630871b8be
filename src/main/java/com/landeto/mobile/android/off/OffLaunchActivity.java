/*
 * Decides where to send the user at launch, without showing its own screen. It sets the service
 * URL and waits for app init, then looks up the current account, loading saved accounts if none is
 * current. With no current account, it opens the login screen when no accounts exist, or the OFF
 * tab of the accounts pager otherwise, and then finishes. With a current account, it either runs a
 * login task or, if already logged in, opens the home folder list.
 */
package com.landeto.mobile.android.off;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.landeto.mobile.android.AccountsPager;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.Accounts;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.Utils;

import java.util.Map;

/**
 *
 * OffLaunchActivity
 * Invisible launch activity. Its goal is to do just what the name implies; attempt to
 * launch the home folder so the user can be logged in and view their files.
 *
 */
public class OffLaunchActivity extends Activity {

  @Override
  protected void onResume() {
    super.onResume();
    Utils.log("onResume");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The URL must be set before any account lookup or login task uses the REST client.
    OFFRestClient.setInitialOFFURL(GDAndroidConstants.OFF_WS_URL);
    GDAndroidApp.waitOnAppInit(this);

    GDOFFAccount currentAccount;
    Map<String, GDOFFAccount> accountMap = null;
    OFFAccountManager accountManager = OFFAccountManager.getInstance();
    currentAccount = accountManager.getCurrentAccount();
    // Accounts are loaded from storage only when none is current yet, so an existing session is
    // reused as it is.
    if (currentAccount == null) {
      accountManager.loadAccounts();
      currentAccount = accountManager.getCurrentAccount();
      accountMap = accountManager.getAccountMap();
    }

    if (currentAccount == null)
    {
      Utils.log("currentAccount is null");
      if (accountManager.getAccountMap().isEmpty()) {
    	  Intent intent = new Intent(this, OFFLoginActivity.class);
    	  startActivity(intent);
      }
      else
      {
    	  Utils.log("accountManager is not empty");
    	  Intent intent = new Intent(this, AccountsPager.class);
          intent.putExtra("_accTyp", Accounts.AccountType.OFF);
          intent.putExtra("account_tab", 1);
          startActivityForResult(intent, 4445);
      }
      finish();
    }
    else if (currentAccount != null) {
      Utils.log("currentAccount: " + currentAccount);
      // A null loginResult means the account is known but not yet logged in this session, so a
      // login runs with its stored credentials.
      if (currentAccount.loginResult == null) {
        OFFLoginTask loginTask = new OFFLoginTask(this, currentAccount.getUsername(), currentAccount.getPassword(), currentAccount.getStoreLogin());
        loginTask.finishIt = true;
        loginTask.execute();
      }
      else {
        loadCurrentLoggedInAccount(currentAccount);
      }
    }
    else if (accountMap.size() == 1 && currentAccount.getStoreLogin()) {
      OFFLoginTask loginTask = new OFFLoginTask(this, currentAccount.getUsername(), currentAccount.getPassword(), currentAccount.getStoreLogin());
      loginTask.finishIt = true;
      loginTask.execute();
    }
  }

  protected void loadCurrentLoggedInAccount(GDOFFAccount currentAccount) {
    QAModeUtil.log("loadCurrentLoggedInAccount");
    Intent intent = new Intent(this, FoldersListActivity.class);
    FolderObject homeFolder = new FolderObject();
    // The home folder id comes from the login result, so this method needs an account whose
    // loginResult is not null.
    homeFolder.id = currentAccount.loginResult.homeFolderId;
    homeFolder.name = getString(R.string.home);
    intent.putExtra(OFF.FOLDER_KEY, homeFolder);
    startActivity(intent);
    finish();
  }

}
