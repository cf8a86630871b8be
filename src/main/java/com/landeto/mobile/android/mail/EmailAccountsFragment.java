/*
 * Fragment that lists the stored mail accounts and lets the user switch to one, add one, delete
 * one or log out. Tapping an account that isn't logged in logs out the current one and runs
 * LoginTask, which, if no folder map is known, runs FetchFoldersTask. After either one succeeds,
 * the fragment launches MailLaunchActivity or returns a result, depending on whether the hosting
 * activity's intent carries a non-zero "extra_request_code". Each running task sits in mTasksList
 * so onDestroy can cancel it, and deletions go through a confirmation dialog before the accounts
 * are saved and the list is rebuilt.
 */
package com.landeto.mobile.android.mail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.adapters.AccountListAdapter;
import com.landeto.mobile.android.mail.core.LoginResult;
import com.landeto.mobile.android.mail.tasks.AbstractFetchFoldersTask;
import com.landeto.mobile.android.mail.tasks.AbstractLoginTask;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class EmailAccountsFragment extends SherlockListFragment implements
        AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Group id for the context menu item added here, so onContextItemSelected can leave items from
     * other groups to super.
     */
    private final int EMAIL_FRAG_ID = 151517;

    private AccountListAdapter mAccountListAdapter;
    /**
     * Tasks started by this fragment that haven't finished; each task adds itself in its
     * constructor and removes itself in onPostExecute.
     */
    private ArrayList<GDMailTask> mTasksList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.account_list_view, null);

        // Created with the view, so tasks started from it can register and onDestroy has a list to
        // walk.
        this.mTasksList = new ArrayList<GDMailTask>();

        ((TextView) v.findViewById(R.id.header_text)).setText(getResources().getString(R.string.email_accounts));

        final Button addAcct = ((Button) v.findViewById(R.id.add_account_btn));
        addAcct.setText(R.string.email_new_account);
        addAcct.setVisibility(View.VISIBLE);

        AccountManager accountManager = AccountManager.getInstance();

        GDMailAccount currentAccount = accountManager.getCurrentAccount();
        // With no current account, the map is cleared before reloading so stored accounts aren't
        // merged with stale entries.
        if(currentAccount == null) {
            accountManager.getAccountMap().clear();
            accountManager.loadAccounts();
        }

        v.findViewById(R.id.add_account_btn).setOnClickListener(this);

        // The adapter is only filled and attached in onResume, so the list is rebuilt each time
        // the fragment comes back.
        mAccountListAdapter = new AccountListAdapter(getActivity());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountManager accountManager = AccountManager.getInstance();
        this.setListAdapter(this.mAccountListAdapter);
        mAccountListAdapter.setOnClickRemoveListener(mOnClickRemoveListener);
        mAccountListAdapter.rebuild(accountManager.getAccountMap());
        mAccountListAdapter.notifyDataSetChanged();
        getListView().setOnItemClickListener(this);
        // Registers this fragment so a long press on a row calls onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancelling lets each task's onPostExecute see isCancelled() and skip its UI work on a
        // destroyed activity.
        for (GDMailTask task: mTasksList){
            task.cancelTask();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        // Clicking on an account that isn't logged in will log out the current account
        // and log in as the clicked account.
        GDMailAccount account = mAccountListAdapter.getItem(position);
        // A null item also takes the else branch and relaunches the app.
        if(account != null && !account.isLoggedIn()) {
            AccountManager accountManager = AccountManager.getInstance();
            // The current session is ended before logging in as the tapped account.
            accountManager.logoutAndClear();
            accountManager.deleteTransitoryMailAccounts();
            LoginTask task = new LoginTask(account.getEmail(), account.getPassword(), account.getStoreLogin());
            task.execute();
        }
        else {
            // we're already logged in as the selected account!
            // so just launch into the app (to relaunch as the selected account)
            Intent intent = new Intent(getActivity(), MailLaunchActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MailLaunchActivity instance and removes
            // the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch(id) {
            case R.id.add_account_btn:
                addNewAccount();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(EMAIL_FRAG_ID, R.id.menu_delete_account, 1,
                getString(R.string.menu_option_delete_account));

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // info.position is the long-pressed row's adapter position, so the header shows that
        // account's email.
        menu.setHeaderTitle(mAccountListAdapter.getItem(info.position).getEmail());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getGroupId() == EMAIL_FRAG_ID){
            AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            switch (item.getItemId()){
                case R.id.menu_delete_account:
                    deleteAccount(info.position);
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Removing these items before inflating keeps repeated prepare calls from adding
        // duplicates.
        menu.removeItem(R.id.menu_add_account);
        menu.removeItem(R.id.menu_delete_account);
        menu.removeItem(R.id.menu_logout);
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.account_list, menu);

        // Logout is hidden when nobody is logged in.
        if(AccountManager.getInstance().getCurrentAccount() == null) {
            menu.removeItem(R.id.menu_logout);
        }

        // The delete item's title shows that delete mode is on, so the next tap turns it off.
        if(mAccountListAdapter.getDeleteMode()) {
            menu.findItem(R.id.menu_delete_account).setTitle(R.string.menu_title_delete_account_done);
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Only items that super doesn't handle are handled here.
        boolean handled = super.onOptionsItemSelected(item);
        if(!handled) {
            final int id = item.getItemId();
            switch(id) {
                case R.id.menu_add_account:
                    addNewAccount();
                    handled = true;
                    break;

                case R.id.menu_delete_account:
                    mAccountListAdapter.toggleDeleteMode();
                    ListView listView = getListView();
                    // The list background shows whether delete mode is on.
                    if(mAccountListAdapter.getDeleteMode()) {
                        listView.setBackgroundResource(R.drawable.bg_left_panel);
                    } else {
                        listView.setBackgroundDrawable(null);
                    }
                    handled = true;
                    break;

                case R.id.menu_logout:
                    final AccountManager accountManager = AccountManager.getInstance();
                    accountManager.logoutAndClear();
                    accountManager.deleteTransitoryMailAccounts();
                    // The logged-out result is set before finishing, so the caller can react to
                    // it.
                    setResultHereAndParent(GDMailConstants.RESULT_CODE_LOGGED_OUT);
                    getActivity().finish();
                    handled = true;
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    /**
     * Also sets the result on the parent activity when there is one, so whichever activity was
     * started for a result reports the code.
     */
    protected void setResultHereAndParent(int resultCode) {
        getActivity().setResult(resultCode);
        if(getActivity().getParent() != null) {
            getActivity().getParent().setResult(resultCode);
        }
    }

    /**
     * Click handler for the remove buttons in adapter rows; each button's tag holds its row
     * position as an Integer.
     */
    private View.OnClickListener mOnClickRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Integer index = (Integer) view.getTag();

            GDMailAccount account = mAccountListAdapter.getItem(index);
            if(account != null) {
                DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteAccount(index.intValue());
                    }
                };

                // Confirming here calls deleteAccount, which asks again in its own dialog, so
                // removal through this button takes two confirmations.
                UIUtil.alert(getActivity(),
                        account.getEmail(),
                        getActivity().getString(R.string.dialog_confirm_remove_account),
                        Arrays.asList(posList, null),
                        Arrays.asList(getActivity().getString(R.string.btn_yes), getActivity().getString(R.string.btn_cancel)));
            }
        }
    };

    private class LoginTask extends AbstractLoginTask {
        public LoginTask(String email, String password, boolean storeLogin) {
            super(getActivity(), email, password, true, storeLogin);
            mTasksList.add(this);
        }

        @Override
        protected void onPostExecute(LoginResult loginResult) {
            super.onPostExecute(loginResult);
            // Removed first, so the list holds only tasks that are still running.
            mTasksList.remove(this);
            // No navigation once the task is cancelled or the activity is finishing.
            if(!isCancelled() && !mActivity.isFinishing()) {

                if(LoginHelper.checkLoginSuccessful(loginResult)) {
                    GDAndroidApp.getInstance().getMirageController().clear();

                    final AccountManager accountManager = AccountManager.getInstance();
                    // Folders are fetched only when none are known; FetchFoldersTask then does the
                    // launch-or-return step below.
                    if(accountManager.isFolderMapEmpty()) {
                        AbstractFetchFoldersTask task = new FetchFoldersTask();
                        task.execute();
                    } else {
                        // Folders are already known, skip fetching them
                        int requestCode = getActivity().getIntent().getIntExtra(
                                "extra_request_code", 0);
                        // A code of 0 means the extra is absent, so the activity was opened
                        // normally and the app is launched; any other value means it was opened
                        // for a result, which is reported before finishing.
                        if(requestCode == 0) {
                            // Launch into the app.
                            Intent intent = new Intent(getActivity(), MailLaunchActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            getActivity().startActivity(intent);
                            getActivity().finish();
                        } else {
                            setResultHereAndParent(GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED);
                            getActivity().finish();
                        }
                    }
                }
                else {
                    // Login failed, display the login activity
                    final Intent intent = new Intent(mActivity, LoginActivity.class);
                    // Prefills the failed address, and the request code routes LoginActivity's
                    // result to onActivityResult.
                    intent.putExtra("extra_login_email", mUserEmail);

                    startActivityForResult(intent, GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT);
                }
            }
        }
    }

    private class FetchFoldersTask extends AbstractFetchFoldersTask {
        public FetchFoldersTask() {
            super(getActivity());
            mTasksList.add(this);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mTasksList.remove(this);
            if(!isCancelled() && !mActivity.isFinishing()) {
                AccountManager accountManager = AccountManager.getInstance();
                // A folder map still missing after the fetch means it failed, so an error is shown
                // and the activity stays open.
                final boolean hasFolderMap = accountManager.hasFolderMap();
                if(hasFolderMap) {
                    int requestCode = getActivity().getIntent().getIntExtra(
                            "extra_request_code", 0);
                    if(requestCode == 0) {
                        // Launch into the app.
                        Intent intent = new Intent(getActivity(), MailLaunchActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        getActivity().startActivity(intent);
                        getActivity().finish();
                    } else {
                        // Report the added account and finish
                        setResultHereAndParent(GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED);
                        getActivity().finish();
                    }
                } else {
                    // show error
                    UIUtil.alert(mActivity,
                            getString(R.string.dialog_title_error_generic),
                            getString(R.string.dialog_message_error_fetch_folder_list_failed));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful add from LoginActivity launches the app; any other result leaves the
        // account list showing.
        if(requestCode == GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT) {
            switch(resultCode) {
                case GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SUCCESS:
                    // Launch into the app.
                    Intent intent = new Intent(getActivity(), MailLaunchActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    getActivity().startActivity(intent);
                    getActivity().finish();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The current and selected accounts are captured when the dialog is built, so a confirmation
     * acts on those objects even if the list changes in between.
     */
    private void deleteAccount(final int index) {
        final AccountManager accountManager = AccountManager.getInstance();
        final GDMailAccount currentAccount = accountManager.getCurrentAccount();
        final GDMailAccount selectedAccount = mAccountListAdapter.getItem(index);
        DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                // Reference comparison: when the logged-in account itself is deleted, the caller
                // is told through the result code.
                if(currentAccount != null && currentAccount == selectedAccount) {
                    setResultHereAndParent(GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_DELETED);
                }
                accountManager.deleteAccount(selectedAccount);
                // Saved before the list is rebuilt from the account map, so the display matches
                // what is stored.
                accountManager.saveAccounts();
                mAccountListAdapter.rebuild(accountManager.getAccountMap());
                mAccountListAdapter.notifyDataSetChanged();
            }
        };

        UIUtil.alert(getActivity(),
                getActivity().getString(R.string.delete_account),
                getActivity().getString(R.string.delete_account_message) + "\n\n" + selectedAccount.getEmail(),
                Arrays.asList(pos, null),
                Arrays.asList(getActivity().getString(R.string.delete), getActivity().getString(R.string.btn_cancel)));
    }

    /**
     * The same request code is put in the extra and used for startActivityForResult, so
     * LoginActivity sees it is adding an account and onActivityResult handles its answer.
     */
    private void addNewAccount() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("extra_request_code", GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT);
        startActivityForResult(intent, GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT);
    }
}
