/*
 * Keeps the process-wide mail state: the saved accounts keyed by email, the current account, its
 * folder map, the directory entries and the OFF user number and home folder. getInstance creates
 * the single instance and loads the accounts persisted under "_sma"; saveAccounts writes back only
 * the accounts whose login is to be stored. The first default account loaded becomes current, and
 * the folder and directory data are filled in from outside through the setters and
 * updateFolderMap. logout, logoutAndClear and deleteAccount call each other, and all of them clear
 * the current account's session fields and the cached folder and directory data.
 */
package com.landeto.mobile.android.mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.core.FolderMap;
import com.landeto.mobile.android.mail.core.MailDirectory;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.android.mail.tasks.GetOffUserNumDataTask;
import com.landeto.mobile.android.persist.Persist;
import com.landeto.mobile.android.persist.PersistenceException;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AccountManager {
    
    /**
     * Keyed by account email; addAccount skips accounts with an empty email, so every key is
     * non-empty.
     */
    private Map<String, GDMailAccount> mAccountMap = new HashMap<String, GDMailAccount>();
    
    /**
     * Singleton set once by initializeInstance; it is assigned before loadAccounts runs, so the
     * getInstance call inside loadAccounts returns it instead of recursing.
     */
    private static AccountManager instance;
    
    private GDMailAccount mCurrentAccount;
    
    /**
     * Folders looked up by their path; logout and logoutAndClear empty it but never set it to
     * null.
     */
    private FolderMap mFolderMap = new FolderMap();
    
    private ArrayList<MailDirectory> mDirectoryList;
    
    /**
     * Directory entries grouped under a single character key; getFilteredMailDirectoryEntriesMap
     * keeps the same grouping.
     */
    private HashMap<Character, List<MailDirectoryEntry>> mMailDirectoryEntriesMap;
    
    private int mAssociatedOFFUserNum;
    
    private String mOFFHomeFolder;

    private MailFolder mSearchMailFolder;
    
    /**
     * Each call reloads the saved accounts, even when the instance already exists, and putAll
     * overwrites in-memory accounts that share an email with a saved one.
     */
    public static void initializeInstance(){
        synchronized(AccountManager.class) {
            if(instance==null) {
                instance = new AccountManager();
            }
        }
        getInstance().loadAccounts();
    }
    
    /**
     * The null check is repeated inside the lock so that only one thread goes on to
     * initializeInstance.
     */
    public static AccountManager getInstance(){
        if(instance == null) {
            synchronized(GDMailConstants.EMAIL_WS_URL) {
                if(instance == null) {
                    initializeInstance();
                }
            }
        }
        return instance;
    }

    /**
     * Accounts whose getStoreLogin is false are left out of the written map, so they live only in
     * memory and are gone after a restart.
     */
    public void saveAccounts() {
        if(mAccountMap != null) {
            synchronized(AccountManager.class) {
                HashMap<String, GDMailAccount> accountsToStore = new HashMap<String, GDMailAccount>();
                
                for(Map.Entry<String, GDMailAccount> entry : mAccountMap.entrySet()) {
                    GDMailAccount potentialAccountToStore = entry.getValue();
                    
                    if(potentialAccountToStore != null && potentialAccountToStore.getStoreLogin()) {
                        accountsToStore.put(entry.getKey(), potentialAccountToStore);
                    }
                }

                try {
                    Persist.write(GDAndroidApp.getInstance(),
                                  accountsToStore,
                                  "_sma");
                } catch (PersistenceException e) {
                    // A failed write is only printed, so the caller cannot tell whether the
                    // accounts were saved.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The current account's email is shown after a blank line only when it is logged in; the
     * Cancel button gets a null listener, so it just closes the dialog.
     */
    public static void logoutConfirmDialog(Activity owningActivity,
                                           DialogInterface.OnClickListener positiveActionListener) {
        final AccountManager accountMgr = AccountManager.getInstance();
        final GDMailAccount currentAccount = accountMgr.getCurrentAccount();
        
        String currentUserStr = "";
        if(currentAccount != null && currentAccount.isLoggedIn()) {
            currentUserStr = "\n\n" + currentAccount.getEmail();
        }
        
        UIUtil.alert(owningActivity,
                     owningActivity.getString(R.string.logout),
                     owningActivity.getString(R.string.logout_confirm) + currentUserStr,
                     Arrays.asList(    positiveActionListener, null),
                     Arrays.asList(      owningActivity.getString(R.string.logout),
                                     owningActivity.getString(R.string.btn_cancel)));
    }
    
    @SuppressWarnings("unchecked")
    public void loadAccounts() {
        HashMap<String, GDMailAccount> savedAccounts = null;
        synchronized(AccountManager.class) {
            try {
                // Reads the map written by saveAccounts under the same "_sma" key; any failure,
                // including no saved file, leaves savedAccounts null and nothing is loaded.
                savedAccounts = (HashMap<String, GDMailAccount>)Persist.read(GDAndroidApp.getInstance(), "_sma");
            } catch (Exception e) {
                Log.w("gd", "No saved mail accounts");
            }
        }
        if(savedAccounts != null) {
            // Copy the saved accounts into the account map
            mAccountMap.putAll(savedAccounts);
            
            // The first default account becomes the current account
            for(GDMailAccount tempMailAcct : mAccountMap.values()) {
                // The map is a HashMap, so when several accounts are marked default, which one
                // wins depends on iteration order; the break stops at the first.
                if(tempMailAcct.isDefault()) {
                    AccountManager.getInstance().setCurrentAccount(tempMailAcct);
                    
                    // Look up the associated OFF user number
                    try {
                        // Current execution not on the main thread? Don't execute.
                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            // The task's result is not read here; it is expected to fill in the
                            // OFF user number through the setter.
                            GetOffUserNumDataTask offUserNumTask = new GetOffUserNumDataTask();
                            offUserNumTask.execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    break;
                }
            }
        }
    }
    
    public void addAccount(GDMailAccount account) {
        // Accounts are keyed by email, so adding a second account with the same email replaces the
        // first.
        if(mAccountMap != null && account != null) {
        	String email = account.getEmail();
        	if(!TextUtils.isEmpty(email)){
        		mAccountMap.put(email, account);
        	}
        }
    }
    
    public GDMailAccount getAccountByEmail(String email) {
        return mAccountMap != null ? mAccountMap.get(email) : null;
    }
    
    public void setCurrentAccount(GDMailAccount mailAcct){
        mCurrentAccount = mailAcct;
    }
    
    public GDMailAccount getCurrentAccount(){
        return mCurrentAccount;
    }
    
    public MailFolder folderWithPath(String folderFullName) {
        return mFolderMap.get(folderFullName);
    }
    
    public MailFolder getFolderByNum(int folderNum){
        MailFolder retval = null;
        if(hasFolderMap()){
            retval = mFolderMap.getFolderByNum(folderNum);
        }
        return retval;
    }
    
    /**
     * Existing folders matched by name take the new data in place through update, so MailFolder
     * objects already held elsewhere stay current. Matched names are removed from updatedFolderMap
     * as they are seen, so what is left afterwards are the new folders, and those are added. The
     * argument is emptied of matched entries by this call.
     */
    public void updateFolderMap(FolderMap updatedFolderMap) {
        if (mFolderMap == null) {
            mFolderMap = updatedFolderMap;
        } else {
            Set<String> existingFolderMapKeySet = mFolderMap.keySet();
            Iterator<String> folderMapIter = existingFolderMapKeySet.iterator();
            String orgFolderName;
            while (folderMapIter.hasNext()) {
                orgFolderName = folderMapIter.next();
                MailFolder orgFolder = mFolderMap.get(orgFolderName);
                String folderName = orgFolder.getFolderName();
                MailFolder clonedFolder = updatedFolderMap.get(folderName);
                if (clonedFolder != null) {
                    orgFolder.update(clonedFolder);
                } else {
                    mFolderMap.remove(folderName);
                }
                updatedFolderMap.remove(folderName);
            }
            if (updatedFolderMap.size() > 0) {
                Set<String> clonedFolderMapKeySet = updatedFolderMap.keySet();
                Iterator<String> clonedFolderMapIter = clonedFolderMapKeySet.iterator();
                String folderName;
                while (clonedFolderMapIter.hasNext()) {
                    folderName = clonedFolderMapIter.next();
                    MailFolder folderMailFolder = updatedFolderMap.get(folderName);
                    mFolderMap.add(folderMailFolder);
                }
            }
        }
    }
    
    public boolean hasFolderMap(){
        return mFolderMap != null;
    }
    
    public MailFolder getDefaultFolder() {
        MailFolder defaultFolder = null;
        
        // If the stored default folder is missing from the map, this falls back to "INBOX" and
        // saves the account with that name. If "INBOX" is missing too, the result is null.
        if(mCurrentAccount != null && mFolderMap.size() > 0){
            String defaultFolderName = mCurrentAccount.getDefaultFolderName();
            
            if(!mFolderMap.containsKey(defaultFolderName)){
                defaultFolderName = "INBOX";
                mCurrentAccount.setDefaultFolderName(defaultFolderName);
                saveAccounts();
            }
            defaultFolder = mFolderMap.get(defaultFolderName);
        }
        
        return defaultFolder;
    }
    
    public boolean isFolderMapEmpty() {
        return mFolderMap == null || mFolderMap.size() == 0;
    }
    
    public MailFolder[] getFolderArray(){
        MailFolder[] retval = null;
        
        if(mFolderMap != null){
            Collection<MailFolder> mailFolders = mFolderMap.getFolders();
            retval = mailFolders.toArray(new MailFolder[mFolderMap.size()]);
        }
        
        return retval;
    }
    
    public void setDirectoryList(ArrayList<MailDirectory> directoryList) {
        mDirectoryList = directoryList;
    }
    
    public ArrayList<MailDirectory> getDirectoryList() {
        return mDirectoryList;
    }
    
    public void setMailDirectoryEntriesMap(HashMap<Character, List<MailDirectoryEntry>> mailDirectoryEntriesMap) {
        mMailDirectoryEntriesMap = mailDirectoryEntriesMap;
    }
    
    public HashMap<Character, List<MailDirectoryEntry>> getMailDirectoryEntriesMap() {
        return mMailDirectoryEntriesMap;
    }
    
    /**
     * filterString must not be null. Each field is matched by a case-insensitive prefix: "jo"
     * keeps "John", "Jones" or "jo@…". The display name is tested only when the filter contains a
     * space, so "john s" matches "John Smith". Groups with no match are dropped, and the result is
     * null when no entries were set.
     */
    public HashMap<Character, List<MailDirectoryEntry>> getFilteredMailDirectoryEntriesMap(String filterString) {
        HashMap<Character, List<MailDirectoryEntry>> filteredMap = null;
        
        if (mMailDirectoryEntriesMap != null) {
            String searchStrLower = filterString.trim().toLowerCase();

            filteredMap = new HashMap<Character, List<MailDirectoryEntry>>();
            for (Character c : mMailDirectoryEntriesMap.keySet()) {
                List<MailDirectoryEntry> searchForContact = new ArrayList<MailDirectoryEntry>();
                List<MailDirectoryEntry> currentGroup = mMailDirectoryEntriesMap.get(c); 
                for(MailDirectoryEntry mailDirEntry : currentGroup) {
                    // With an empty filter, startsWith("") is true, so every entry with a
                    // non-empty first name, last name or email is kept.
                    if(   (!TextUtils.isEmpty(mailDirEntry.mFirstName) && mailDirEntry.mFirstName.toLowerCase().startsWith(searchStrLower))
                       || (!TextUtils.isEmpty(mailDirEntry.mLastName) && mailDirEntry.mLastName.toLowerCase().startsWith(searchStrLower))
                       || (!TextUtils.isEmpty(mailDirEntry.mEmail) && mailDirEntry.mEmail.toLowerCase().startsWith(searchStrLower))
                       || (searchStrLower.contains(" ") && !TextUtils.isEmpty(mailDirEntry.mDisplayName) 
                                                        && mailDirEntry.mDisplayName.toLowerCase().startsWith(searchStrLower)))  {
                        searchForContact.add(mailDirEntry);
                    }
                }
                if (searchForContact.size() > 0) {
                    filteredMap.put(c, searchForContact);
                }
            } 
        }
        
        return filteredMap;
    }
    
    public void setAssociatedOFFUserNum(int associatedUserNum) {
        mAssociatedOFFUserNum = associatedUserNum;
    }
    
    public int getAssociatedOFFUserNum() {
        return mAssociatedOFFUserNum;
    }
    
    public void setOFFHomeFolder(String familyInboxPath) {
        mOFFHomeFolder = familyInboxPath;
    }
    
    public String getOFFHomeFolder() {
        return mOFFHomeFolder;
    }
    
    public void setSearchMailFolder(MailFolder mailSearchFolder) {
        mSearchMailFolder = mailSearchFolder;
    }
    
    public MailFolder getSearchMailFolder() {
        return mSearchMailFolder;
    }
    
    public void clearCachedBodies(String folderFullName) {
        MailFolder mailFolder = folderWithPath(folderFullName);
        if(mailFolder != null) {
            MessageHeader[] msgHeaders = mailFolder.getMessageHeaders();
            if (msgHeaders != null) {
                for(MessageHeader m : msgHeaders) {
                    // Only the cached bodies are dropped; the headers stay in the folder, so the
                    // list can still be shown and the bodies fetched again.
                    m.body = null;
                    m.textBody = null;
                }
            }
        }
    }
    
    // Check time stamp of current user account. If account has been updated in the past ten days
    // then the session is still valid. 
    public boolean isSessionStillValid() {
        if (mCurrentAccount != null) {
            // 10 days × 86,400,000 ms per day = 864,000,000 ms.
            long tenDaysInMilliseconds = 864000000;
            long currentTimeMilliseconds = System.currentTimeMillis();
            // getLastUsed is dereferenced without a check, so the current account must have a
            // last-used date here.
            long accountLastUsedMilliseconds = mCurrentAccount.getLastUsed().getTime();
            if((currentTimeMilliseconds - accountLastUsedMilliseconds) < tenDaysInMilliseconds) {
                return true;
            }
        }
        return false;
    }

    public Map<String, GDMailAccount> getAccountMap() {
        return mAccountMap;
    }

    /** 
     * Delete all info on disk or in memory related to the logged-in user 
     * and clear current account from memory
     */
    public void logoutAndClear() {
        // Captured first because logout sets mCurrentAccount to null, and the account is needed
        // afterwards to decide whether to delete it.
        final GDMailAccount accountBeingLoggedOut = mCurrentAccount;
        
        mFolderMap.clear();
        clearMailDirectories();
        
        logout();
        
        AttachmentManager.clearInstance();
        
        if(accountBeingLoggedOut != null && !accountBeingLoggedOut.getStoreLogin()) {
            // After logout the account is no longer current, so deleteAccount only removes it from
            // the map and does not call back into logoutAndClear.
            deleteAccount(accountBeingLoggedOut);
        }
    }

    /** 
     * Logout and clear session info (baseUrl, sessionHash, clientUrl), and while this method does not necessarily cause the
     * removal of all state related to the current user ... references to the current account will be removed and it will only
     * be accessible via the map of all accounts
     * 
     * This method will conditionally clear the persisted credentials for the user
     * 
     */
    public void logout() {
        if(mCurrentAccount != null) {
            if(mCurrentAccount.isLoggedIn()) {
                // Created before the session fields below are blanked, so its field initializer
                // still captures the live session header.
                LogoutTask logoutTask = new LogoutTask();
                logoutTask.execute();
                
                // Clear mirage registration upon logout
                GDAndroidApp.getInstance().getMirageController().clear();
                
            }
            mCurrentAccount.setSessionHash("");
            mCurrentAccount.setBaseUrl("");
            mCurrentAccount.setClientUrl("");
            mCurrentAccount.setLoggedIn(false);
            // Clearing the default flag keeps loadAccounts from choosing this account as current
            // on the next start.
            mCurrentAccount.setIsDefault(false);
            
            if(mCurrentAccount.getDefaultFolderName().equals("INBOX.Drafts")) {
                mCurrentAccount.setDefaultFolderName("INBOX");
            }
            
            // The saved map includes this account only if its login is stored, and then without
            // its session values.
            saveAccounts();
        }
        // Runs even when there is no current account, so the OFF data and cached folders are
        // always reset.
        mAssociatedOFFUserNum = GDMailConstants.OFF_USER_NUM_ID_NONE;
        mOFFHomeFolder = null;
        mFolderMap.clear();
        clearMailDirectories();
    
        mCurrentAccount = null;
    }

    public void deleteTransitoryMailAccounts() {
        // The keys are copied because deleteAccount removes entries from the map, and doing that
        // while iterating the live key set would throw ConcurrentModificationException.
        Set<String> emailsContainedInAccountMap = new HashSet<String>(getAccountMap().keySet());
        
        for(String existingEmail : emailsContainedInAccountMap) {
            GDMailAccount possibleTransientAccount = getAccountByEmail(existingEmail);
            if(possibleTransientAccount != null && !possibleTransientAccount.getStoreLogin()) { 
                deleteAccount(possibleTransientAccount);
            }
        }
    }
    
    public void deleteAccount(GDMailAccount accountBeingLoggedOut) {
        if(accountBeingLoggedOut != null) {
            // For the current account this runs the full logoutAndClear first. Inside it,
            // deleteAccount is called again for a non-stored account, but by then no account is
            // current, so that inner call only removes the map entry.
            if (mCurrentAccount == accountBeingLoggedOut) {
                logoutAndClear();
                
                mCurrentAccount = null;
            }
            getAccountMap().remove(accountBeingLoggedOut.getEmail());
        }
    }
    
    private void clearMailDirectories() {
        if(mDirectoryList != null) {
            mDirectoryList.clear();
            mDirectoryList = null;
        }
        
        if(mMailDirectoryEntriesMap != null) {
            mMailDirectoryEntriesMap.clear();
            mMailDirectoryEntriesMap = null;
        }
    }
    
    /**
     * Goes through getDefaultFolder, so it can also reset the default folder to "INBOX" and save
     * the accounts.
     */
    public void decrementUnseenCountForDefaultFolder() {
        MailFolder defaultFolder = getDefaultFolder();
        if(defaultFolder != null) {
            defaultFolder.setUnseenCount(defaultFolder.getUnseenCount() - 1);
        }
    }
    
    public void incrementUnseenCountForDefaultFolder() {
        MailFolder defaultFolder = getDefaultFolder();
        if(defaultFolder != null) {
            defaultFolder.setUnseenCount(defaultFolder.getUnseenCount() + 1);
        }
    }

    public GDMailAccount getLastUsedAccount() {
        GDMailAccount retval = null;
        
        if(mAccountMap == null) {
            loadAccounts();
        }
        
        if(mAccountMap != null && !mAccountMap.isEmpty()) {
            // Accounts that the comparator ranks equal, such as two with no last-used date, count
            // as one in the TreeSet, so only one of them can be returned.
            TreeSet<GDMailAccount> sortedAccounts = new TreeSet<GDMailAccount>(new LastUsedEmailComparator());
            sortedAccounts.addAll(mAccountMap.values());
            retval = sortedAccounts.first();
        }
        
        return retval;
    }
    
    // Accounts without a last-used date sort after those with one
    private class LastUsedEmailComparator implements Comparator<GDMailAccount> {
        @Override
        public int compare(GDMailAccount accountA, GDMailAccount accountB) {
            int retval = 0;
            
            if(accountA.getLastUsed() == null && accountB.getLastUsed() != null) {
                retval = 1;
            } else if(accountA.getLastUsed() != null && accountB.getLastUsed() == null) {
                retval = -1;
            } else if(accountA.getLastUsed() == null && accountB.getLastUsed() == null) {
                retval = 0;
            } else {
                retval = accountB.getLastUsed().compareTo(accountA.getLastUsed()); 
            }
            
            return retval;
        }
    }
    
    private class LogoutTask extends AsyncTask<Void, Void, Void> {
        // the header naming the session of the account logging out, taken before the account is cleared
        private final String sessionHeaderXML = GDMSAClient.instance().getSoapHeaderXML();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread; a failed logout call is only printed, and the account
                // is already cleared locally whatever the result.
                GDMSAClient.instance().logout(sessionHeaderXML);
            } catch (WebServicesException e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }
}
