/*
 * Runs an online-storage login off the UI thread and routes the outcome into the UI. onPreExecute
 * logs out any current account and shows a cancelable progress dialog, doInBackground calls the
 * REST login, and onPostExecute dismisses that dialog before either alerting or completing the
 * login. On success the account is recorded and saved, the pod domain is set and the home folder
 * list is opened. The progressDialog field is created in onPreExecute and read in onPostExecute,
 * so that call order is required.
 */
package com.landeto.mobile.android.off;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.off.response.OFFLoginResult;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.UIUtil;

import java.util.Date;

/**
 * Handles login logic and UI flow.
 */
public class OFFLoginTask extends AsyncTask<Void, Void, OFFLoginResult> {

    /**
     * Set by the caller; when true, the launching activity is finished only after the folder list
     * has been started on a successful login.
     */
    public boolean finishIt;

    private final Activity activity;
    private AlertDialog progressDialog;
    private String username;
    private String password;
    /**
     * Copied onto the account's store-login flag only when login succeeds.
     */
    private boolean storeLogin;

    public OFFLoginTask(Activity activi, String user, String pw, boolean shouldStoreLogin) {
        this.activity = activi;
        this.username = user;
        this.password = pw;
        this.storeLogin = shouldStoreLogin;
    }

    @Override
    protected OFFLoginResult doInBackground(Void... argz) {
        // Stays null when login throws OFFClientException, which onPostExecute reports as a
        // generic failure.
        OFFLoginResult loginResult = null;
        try {
            loginResult = OFFRestClient.login(username, password);
        } catch (OFFClientException e) {
            e.printStackTrace(); // TODO: handle more OFFClientException cases
        }
        return loginResult;
    }

    @Override
    protected void onPostExecute(OFFLoginResult res) {
        progressDialog.dismiss();
        // Null means the request threw; a returned result carrying an error is handled separately
        // below.
        if (res == null) {
            UIUtil.alert(activity, GDAndroidApp.getInstance().getString(R.string.dialog_title_error_login_failed), GDAndroidApp.getInstance()
                            .getString(R.string.login_fail, OFF.TRY_AGAIN_LATER)
            );
        } else {
            // The login call returned an error
            if (res.getError() != null) {
                OFFUI.offErrorAlert(activity, res.getError());
            } else {
                QAModeUtil.toasty("Logged in.. " + res.authToken);

                // The account is recorded and saved before the pod domain is set and the folder
                // list is launched.
                updateUserAccountAfterLogin(res);

                OFFRestClient.setPodDomainURL(res.podDomain);

                // The returned folder ID is the root ID
                Intent intent = new Intent(activity, FoldersListActivity.class);
                // The home folder is built from homeFolderId and passed under FOLDER_KEY, so the
                // list opens at the root.
                FolderObject home = new FolderObject();
                home.id = res.homeFolderId;
                home.name = activity.getString(R.string.home);
                intent.putExtra(OFF.FOLDER_KEY, home);
                activity.startActivity(intent);

                if (finishIt) {
                    QAModeUtil.log("finishIt is true so finish activity " + activity);
                    activity.finish();
                }
            }

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Logging in first logs out and clears existing account details
        OFFAccountManager.getInstance().logout();

        progressDialog = UIUtil.createProgressDialog(activity, GDAndroidApp.getInstance().getString(R.string.online_storage),
                activity.getString(R.string.progress_msg_logging_in));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(false) does not interrupt the running request, but AsyncTask then skips
                // onPostExecute, so no account is saved and no navigation happens.
                OFFLoginTask.this.cancel(false);
            }
        });
    }

    /**
     * Stores the logged-in account and saves the account list
     */
    void updateUserAccountAfterLogin(OFFLoginResult loginResult) {
        // An existing account with this username is reused; otherwise a new one is created, and
        // either way its password is overwritten.
        GDOFFAccount currentAccount = OFFAccountManager.getInstance().getAccountByUsername(username);
        if (currentAccount == null) {
            currentAccount = new GDOFFAccount();
            currentAccount.setUsername(username);
        }
        currentAccount.setPassword(password);

        // Add in the stuff
        OFFAccountManager.getInstance().setCurrentAccount(currentAccount);
        currentAccount.loginResult = loginResult;
        currentAccount.setLoggedIn(true);
        currentAccount.setLastUsed(new Date());
        // The account just logged in becomes the default.
        currentAccount.setIsDefault(true);

        currentAccount.setStoreLogin(storeLogin);

        // Then add this into the account list
        OFFAccountManager.getInstance().addAccount(currentAccount);

        // Finally... save the account
        OFFAccountManager.getInstance().saveAccounts();
    }
}
