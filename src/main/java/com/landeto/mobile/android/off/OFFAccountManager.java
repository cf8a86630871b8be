/*
 * Keeps the app-wide OFF account state in one shared instance. That state is an in-memory map of
 * accounts keyed by username, the current account, the user OFF accounts from a web service split
 * by whether they have an email address, and a list of available email addresses. saveAccounts
 * writes only the accounts marked for storing under the "off.accounts" key, and loadAccounts
 * merges them back and makes the stored default the current account. logout marks the current
 * account logged out and not default, saves, and ends the server session on a background task.
 * logoutAndClear and deleteAccount build on logout to drop accounts that are not stored. Only the
 * persistence reads and writes are locked.
 */
package com.landeto.mobile.android.off;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.persist.Persist;
import com.landeto.mobile.android.persist.PersistenceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OFFAccountManager {

    /**
     * Created eagerly, so getInstance's null check matters only if this field is ever cleared.
     */
    private static OFFAccountManager instance = new OFFAccountManager();

    private Map<String, GDOFFAccount> mAccountMap = new HashMap<String, GDOFFAccount>();
    /**
     * Null until setUserOffAccounts runs; the two list getters then return null.
     */
    private Map<String, List<UserOFFAccount>> mUserOFFAccountMap;
    private GDOFFAccount mCurrentAccount;
    private List<String> mAvailableEmailAddresses;

    /**
     * @return single instance of the OFFAccountManager for use throughout the app
     */
    public static OFFAccountManager getInstance() {
        if (instance == null) {
            instance = new OFFAccountManager();
        }

        return instance;
    }

    public void saveAccounts() {

        if (mAccountMap != null) {

            synchronized (OFFAccountManager.class) {

                // Save accounts that are flagged to be saved to local storage
                HashMap<String, GDOFFAccount> accountsToSave = new HashMap<String, GDOFFAccount>();

                for (Iterator<Map.Entry<String, GDOFFAccount>> iterator = mAccountMap.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, GDOFFAccount> entry = iterator.next();
                    GDOFFAccount account = entry.getValue();

                    // Accounts whose store-login flag is off are left out, so the write replaces
                    // the stored set with only the kept accounts. For example, a map {a: stored,
                    // b: not stored} writes just {a}.
                    if (account != null && account.getStoreLogin()) {
                        accountsToSave.put(entry.getKey(), account);
                    }
                }

                try {
                    Persist.write(GDAndroidApp.getInstance(), accountsToSave, "off.accounts");
                } catch (PersistenceException e) {
                    // A write failure is printed and not rethrown, so callers cannot tell it
                    // failed.
                    e.printStackTrace();
                }
            }
        }

    }

    @SuppressWarnings("unchecked")
    public void loadAccounts() {

        HashMap<String, GDOFFAccount> accounts = null;
        
        synchronized (OFFAccountManager.class) {

            try {
                accounts = (HashMap<String, GDOFFAccount>) Persist.read(GDAndroidApp.getInstance(), "off.accounts");
            } catch (Exception e) {
                // Any read failure, including nothing stored yet, leaves accounts null and the map
                // unchanged.
                Log.w("gd", "No stored off accounts could be loaded");
            }
        }
        
        if (accounts != null) {
            
            // Merges into the existing map, replacing entries that have the same username.
            mAccountMap.putAll(accounts);
            
            Iterator<GDOFFAccount> accountIt = mAccountMap.values().iterator();
            while (accountIt.hasNext()) {
                GDOFFAccount current = accountIt.next();
                // The first account flagged default, in the map's iteration order, becomes
                // current. If none is flagged, the current account stays as it was.
                if (current.isDefault()) {
                    getInstance().setCurrentAccount(current);
                    break;
                }
            }
        }
    }

    public void addAccount(GDOFFAccount acct) {

        if (mAccountMap != null && acct != null) {

            String user = acct.getUsername();

            // An account with an empty username is ignored; a second account with the same
            // username replaces the first.
            if (!TextUtils.isEmpty(user)) {
                mAccountMap.put(user, acct);
            }
        }
    }

    public GDOFFAccount getAccountByUsername(String username) {

        return mAccountMap != null ? mAccountMap.get(username) : null;
    }

    public void setCurrentAccount(GDOFFAccount account) {
        mCurrentAccount = account;
    }

    public GDOFFAccount getCurrentAccount() {
        return mCurrentAccount;
    }

    public boolean isSessionStillValid() {

        if (mCurrentAccount != null) {
            // Example: last used 19 minutes ago gives 1,140,000 ms, under 1,200,000, so the
            // session is valid. At exactly 20 minutes it is not. With no current account the
            // result is false.
            Date now = new Date();
            Date lastUsed = mCurrentAccount.getLastUsed();

            // Session expires after 20 minutes
            return ((now.getTime() - lastUsed.getTime()) < 1200000L);
        }

        return false;
    }

    public Map<String, GDOFFAccount> getAccountMap() {
        return mAccountMap;
    }

    public void logoutAndClear() {

        // Captured first because logout sets mCurrentAccount to null.
        GDOFFAccount currentAccount = mCurrentAccount;

        logout();

        // Remove the current account because we aren't storing it
        if (currentAccount != null && !currentAccount.getStoreLogin()) {
            // By now logout has cleared the current account, so deleteAccount only removes the map
            // entry and does not call back here.
            deleteAccount(currentAccount);
        }
    }

    public void logout() {

        if (mCurrentAccount != null) {
            // The server logout runs only for a logged-in account. The task is built while
            // mCurrentAccount is still set, so its token comes from this account.
            if (mCurrentAccount.isLoggedIn()) {
                LogoutTask task = new LogoutTask();
                task.execute();
            }

            mCurrentAccount.setLoggedIn(false);

            // Clearing the default flag before saving keeps loadAccounts from picking this account
            // as current next time.
            mCurrentAccount.setIsDefault(false);

            saveAccounts();
        }

        mCurrentAccount = null;
    }

    public void deleteTransitoryOFFAccounts() {

        Iterator<Map.Entry<String, GDOFFAccount>> it = getAccountMap().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, GDOFFAccount> entry = it.next();
            GDOFFAccount account = entry.getValue();

            if (!account.getStoreLogin()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                it.remove();
            }
        }
    }

    public void deleteAccount(GDOFFAccount account) {

        if (account != null) {
            // For the current account, logoutAndClear runs first and saves. The map entry is
            // removed after that save, so a caller must save again to drop the account from
            // storage.
            if (mCurrentAccount == account) {
                logoutAndClear();
                mCurrentAccount = null;
            }

            getAccountMap().remove(account.getUsername());
        }
    }

    /**
     * Splits the user OFF accounts into associated and unassociated lists.
     *
     * @param userOffAccounts - the list of user OFF accounts from web service request.
     */
    public void setUserOffAccounts(List<UserOFFAccount> userOffAccounts) {

        // Each call replaces both lists. Example: three accounts where only the second has an
        // email give an unassociated list of the first and third, and an associated list of the
        // second.
        mUserOFFAccountMap = new HashMap<String, List<UserOFFAccount>>();

        List<UserOFFAccount> associatedAccounts = new ArrayList<UserOFFAccount>();
        List<UserOFFAccount> unassociatedAccounts = new ArrayList<UserOFFAccount>();

        // Accounts linked to an email address are associated, all others unassociated
        Iterator<UserOFFAccount> it = userOffAccounts.iterator();

        while (it.hasNext()) {
            UserOFFAccount account = it.next();

            if (TextUtils.isEmpty(account.mEmail)) {
                unassociatedAccounts.add(account);
            } else {
                associatedAccounts.add(account);
            }
        }

        // Add accounts
        mUserOFFAccountMap.put("UnassociatedUserAccountKey", unassociatedAccounts);
        mUserOFFAccountMap.put("AssociatedUserAccountKey", associatedAccounts);
    }

    /**
     * @return the user OFF accounts not linked to an email address, null if not fetched yet
     */
    public List<UserOFFAccount> getUnassociatedUserOffAccounts() {

        return mUserOFFAccountMap != null ? mUserOFFAccountMap.get("UnassociatedUserAccountKey") : null;
    }

    /**
     * @return the user OFF accounts linked to an email address, null if not fetched yet
     */
    public List<UserOFFAccount> getAssociatedUserOffAccounts() {

        return mUserOFFAccountMap != null ? mUserOFFAccountMap.get("AssociatedUserAccountKey") : null;
    }

    /**
     * Replaces the unassociated account having the same account UID with the given one;
     * once linked to an email address the account moves to the associated list.
     *
     * @param userOffAccount - the account that was set up.
     */
    public void updateUnassociatedUserOffAccount(UserOFFAccount userOffAccount) {

        List<UserOFFAccount> unassociatedAccounts = getUnassociatedUserOffAccounts();

        if (unassociatedAccounts != null && userOffAccount != null) {

            // Starts at the list size, so an account that is not found is appended. A found one is
            // reinserted at its old index, keeping the list order.
            int index = unassociatedAccounts.size();

            for (int i = 0; i < unassociatedAccounts.size(); i++) {
                if (TextUtils.equals(unassociatedAccounts.get(i).mAccountUid, userOffAccount.mAccountUid)) {
                    unassociatedAccounts.remove(i);
                    index = i;
                    break;
                }
            }

            if (TextUtils.isEmpty(userOffAccount.mEmail)) {
                unassociatedAccounts.add(index, userOffAccount);
            } else {
                // An account that now has an email moves to the end of the associated list. That
                // list exists whenever the unassociated one does, since both are set together.
                getAssociatedUserOffAccounts().add(userOffAccount);
            }
        }
    }

    public List<String> getAvailableEmailAddresses() {
        return mAvailableEmailAddresses;
    }

    public void setAvailableEmailAddresses(List<String> availableEmailAddresses) {
        mAvailableEmailAddresses = availableEmailAddresses;
    }

    private class LogoutTask extends AsyncTask<Void, Void, Void> {

        // the session of the account logging out, taken before the account is cleared
        private final String authToken = mCurrentAccount.loginResult != null ? mCurrentAccount.loginResult.authToken : null;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Exceptions from the server call are only printed; the local state was already
                // cleared by logout either way.
                OFFRestClient.logout(authToken);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
