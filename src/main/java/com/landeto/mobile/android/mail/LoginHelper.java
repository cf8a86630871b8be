package com.landeto.mobile.android.mail;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.android.mail.core.LoginResult;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.tasks.GetOffUserNumDataTask;
import com.landeto.mobile.android.mail.tasks.PopulateWorkspaceContactsTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 *
 * Helper methods to perform common actions after a successful login.
 *
 */
public class LoginHelper {

    public static final String EXTRA_LOGIN_EMAIL = "extra_login_email";

    /**
     * Helper method to encapsulate the login behavior.
     *
     * @param activity the activity that we call from.
     * @param result the result from login
     * @param email the login email
     * @param password the login password
     * @param newLogin true if this is a new account
     * @param storeLogin true if the account should store the login details.
     */
    public static void loginFinished(Activity activity,
            LoginResult result, String email, String password, boolean newLogin, Boolean storeLogin) {
        AccountManager am = AccountManager.getInstance();

        final boolean loginSuccessful = checkLoginSuccessful(result);

        if (newLogin && loginSuccessful) {
            // A new login reuses a saved account with the same email; only a newly created account
            // takes the password, and only when it is non-null.
            GDMailAccount loginAccount = AccountManager.getInstance().getAccountByEmail(email);
            if (loginAccount == null) {
                loginAccount = new GDMailAccount();
                loginAccount.setEmail(email);
                if (password != null) {
                    loginAccount.setPassword(password);
                }
                am.addAccount(loginAccount);
            }

            am.setCurrentAccount(loginAccount);

            // Clears the default folder's headers so messages loaded before this login are not
            // shown.
            MailFolder folder = am.getDefaultFolder();
            if (folder != null) {
                folder.removeAllMessageHeaders();
            }
        }
        // These session updates apply to the current account on any successful login, new or not.
        if (loginSuccessful) {
            GDMailAccount account = am.getCurrentAccount();
            if (account != null) {
                account.setBaseUrl(result.mBaseUrl);
                account.setSessionHash(result.mHash);
                account.setClientUrl(result.mClientUrl);
                account.setLoggedIn(true);
                account.setLastUsed(new Date());
                account.setIsDefault(true);

                // A null storeLogin leaves the account's stored choice unchanged.
                if (storeLogin != null) {
                    account.setStoreLogin(storeLogin);
                }
            }

            // Populate workspace contacts, but don't wait for it
            PopulateWorkspaceContactsTask wsPopTask = new PopulateWorkspaceContactsTask(activity);
            wsPopTask.execute();

            GetOffUserNumDataTask gofftask = new GetOffUserNumDataTask();
            gofftask.execute();

            // Fetch the session cookies from the client url, trying up to three times
            for (int i = 0; i < 3; i++) {
                // Each try opens and disconnects its own connection; a null header map, a bad url
                // or an IO error moves on to the next try.
                HttpURLConnection con = null;
                try {
                    final URL clientUrl = new URL(result.mClientUrl);
                    con = (HttpURLConnection) clientUrl.openConnection();
                    con.connect();
                    final Map<String, List<String>> headerFields = con.getHeaderFields();
                    if (headerFields == null) {
                        Log.e("gdmail", "No header fields opening connection to client url");
                        continue;
                    }
                    // header names are case-insensitive; not every platform's map is
                    List<String> cookies = null;
                    // If more than one entry matches, the last one wins; an entry with a null key
                    // does not match.
                    for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                        if ("set-cookie".equalsIgnoreCase(header.getKey())) {
                            cookies = header.getValue();
                        }
                    }
                    if (cookies != null) {
                        // The sync manager is created before the cookie manager is used.
                        CookieSyncManager.createInstance(activity);
                        final CookieManager cookieManager = CookieManager.getInstance();
                        for (String cookie : cookies) {
                            cookieManager.setCookie(clientUrl.getHost(), cookie);
                        }
                        // Stops retrying after the first response that carries cookies.
                        break;
                    }
                    else {
                        Log.e("gdmail", "No cookie \"set-cookie\"? found at client url");
                    }
                } catch (MalformedURLException e) {
                    Log.e("gdmail", "Bad client url");
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("gdmail", "IO exception fetching session cookie");
                    e.printStackTrace();
                }
                finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }

            // Save out the accounts
            am.saveAccounts();

            updateEmailNotificationAfterLogin(account);
        }
    }

    /**
     * The opt-in update runs on the app executor; any failure is only printed and does not reach
     * the caller.
     */
    public static void updateEmailNotificationAfterLogin(final GDMailAccount currentAccount) {
        // if active account option is enabled, update the notification opt-in
        // with the current account's email
        if (PushPreferencesHelper.getEmailNotificationSetting().useActiveAccount) {
            GDAndroidApp.exec.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        PushPreferencesHelper.updateEmailNotificationOptIn(currentAccount.getEmail());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Helper to encapsulate the check to see if a login attempt was successful.
     * @param result the login result object to check.
     * @return true if login was successful.
     */
    public static boolean checkLoginSuccessful(LoginResult result) {
        // The client url is not checked here, so the cookie fetch can still meet a bad url.
        return result != null && !TextUtils.isEmpty(result.mHash) && !TextUtils.isEmpty(result.mBaseUrl);
    }
}
