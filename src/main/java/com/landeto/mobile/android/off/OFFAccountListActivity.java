/*
 * Shows the OFF accounts held by the shared account manager as a sectioned list, and lets the user
 * switch, add, remove or log out of them. onCreate loads stored accounts when none is current,
 * then populateAccountAdapter turns the manager's current account and account map into header rows
 * and account rows. Tapping a row either starts a login task or returns with a result code.
 * Removals come from the per-row remove button, after a confirmation dialog, or from the context
 * menu. Both go through deleteAccount, which updates the manager, saves, and rebuilds the rows.
 * Each exit sets its result code on this activity and on its parent.
 */
package com.landeto.mobile.android.off;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.GDTask;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used to display and allow user to manage their off accounts
 */
public class OFFAccountListActivity extends GDSlidingListActivity implements View.OnClickListener {

    private OFFAccountListAdapter mAccountListAdapter;
    /**
     * Each task in this list is cancelled in onDestroy, so none outlives the activity.
     */
    private ArrayList<GDTask> mTasksList;

    /**
     * Caches the label view of a header row. It is stored as the row view's tag so getView can
     * tell recycled header views from account views.
     */
    private class HeaderViewHolder {

        TextView tvHeaderLabel;
    }

    /**
     * Caches the child views of an account row. They are looked up once per inflated view and kept
     * in the view's tag.
     */
    private class NormalViewHolder {

        LinearLayout llLeftPanel;
        Button btnRemove;
        TextView tvAccountName;
        ImageView ivRightArrow;
    }

    /**
     * One list row: either a section header with only a label and a null account, or an account
     * row carrying the account it shows.
     */
    private class DisplayListItem {

        boolean mIsHeader;
        boolean mIsCurrentAccount;
        String mLabel;
        GDOFFAccount offAccount;

        /**
         * Construct a DisplayListItem
         * @param isHeader Whether the item is a section header.
         * @param isCurrentAccount Whether the item is the current account.
         * @param label The item's name to display in list.
         * @param account The GDOFFAccount associated with the item.
         */
        public DisplayListItem(boolean isHeader, boolean isCurrentAccount, String label, GDOFFAccount account) {
            this.mIsHeader = isHeader;
            this.mIsCurrentAccount = isCurrentAccount;
            this.mLabel = label;
            this.offAccount = account;
        }
    }

    /**
     * Adapter to display content of AccountList
     */
    private class OFFAccountListAdapter extends ArrayAdapter<DisplayListItem> {

        /**
         * When true, each account row shows its left panel with the remove button. It changes only
         * through toggleDeleteMode.
         */
        private boolean mDeleteMode = false;

        /**
         * The resource id goes straight to ArrayAdapter, and onCreate passes 0. That works because
         * getView always inflates its own layouts and never uses ArrayAdapter's default view.
         */
        public OFFAccountListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Builds the row for position i. convertView is reused only when its tag shows it was
         * built for the same row kind. A view built for the other kind is replaced by a fresh
         * inflation, since the two layouts have different children.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            DisplayListItem item = getItem(i);

            if (!item.mIsHeader) { // Normal Account List item
                NormalViewHolder normalViewHolder = null;

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.account_list_item, null);
                } else {
                    // A recycled view of the right kind keeps its holder. A view whose tag is
                    // neither holder type is reused as is and gets a new holder below.
                    if (convertView.getTag() instanceof NormalViewHolder) {
                        normalViewHolder = (NormalViewHolder) convertView.getTag();
                    } else if (convertView.getTag() instanceof HeaderViewHolder) { // If convertView was
                                                                                   // previously a headerView
                        convertView = getLayoutInflater().inflate(R.layout.account_list_item, null);
                    }
                }

                // Reached for new inflations and untyped views. The remove listener is attached
                // only once per view, because the listener reads the row position from the button
                // tag rather than capturing it.
                if (normalViewHolder == null) { // The normal view holder was not yet initialized

                    normalViewHolder = new NormalViewHolder();
                    normalViewHolder.llLeftPanel = (LinearLayout) convertView.findViewById(R.id.ll_left_panel);
                    normalViewHolder.btnRemove = (Button) convertView.findViewById(R.id.btn_remove);
                    normalViewHolder.tvAccountName = (TextView) convertView.findViewById(R.id.tv_account_name);
                    normalViewHolder.ivRightArrow = (ImageView) convertView.findViewById(R.id.iv_arrow_right);

                    convertView.setTag(normalViewHolder);

                    if (mOnClickRemoveListener != null) {
                        normalViewHolder.btnRemove.setOnClickListener(mOnClickRemoveListener);
                    }
                }

                // The position is rewritten on every bind because recycled views move to new
                // positions. mOnClickRemoveListener reads it back to find the row to remove.
                normalViewHolder.btnRemove.setTag(Integer.valueOf(i));

                // Delete mode only changes visibility here, so toggling it needs nothing more than
                // a redraw.
                if (mDeleteMode) {
                    normalViewHolder.llLeftPanel.setVisibility(View.VISIBLE);
                } else {
                    normalViewHolder.llLeftPanel.setVisibility(View.GONE);
                }

                GDOFFAccount account = item.offAccount;

                normalViewHolder.tvAccountName.setText(account.getUsername());

                if (item.mIsCurrentAccount) { // Set the right arrow icon invisible

                    // The current account shows in bold with no arrow. Both branches set the
                    // typeface and the visibility because a recycled view may still carry the
                    // other state.
                    normalViewHolder.ivRightArrow.setVisibility(View.INVISIBLE);
                    normalViewHolder.tvAccountName.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    normalViewHolder.ivRightArrow.setVisibility(View.VISIBLE);
                    normalViewHolder.tvAccountName.setTypeface(Typeface.DEFAULT);
                }

            } else { // Account List header item

                HeaderViewHolder headerViewHolder = null;

                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.account_list_header_item, null);
                } else {

                    if (convertView.getTag() != null && convertView.getTag() instanceof HeaderViewHolder) {
                        headerViewHolder = (HeaderViewHolder) convertView.getTag();
                    } else if (convertView.getTag() != null && convertView.getTag() instanceof NormalViewHolder) {
                                                                                   // If convertView was previously
                                                                                   // a normalView
                        convertView = getLayoutInflater().inflate(R.layout.account_list_header_item, null);
                    }
                }

                if (headerViewHolder == null) { // The header view holder was not yet initialized

                    headerViewHolder = new HeaderViewHolder();
                    headerViewHolder.tvHeaderLabel = (TextView) convertView.findViewById(R.id.tv_header_label);

                    convertView.setTag(headerViewHolder);
                }

                headerViewHolder.tvHeaderLabel.setText(item.mLabel);
            }

            return convertView;
        }

        /**
         * Toggle delete mode for interaction with the adapter items
         */
        public void toggleDeleteMode() {

            mDeleteMode = !mDeleteMode;

            // Without this notify, visible rows would keep their old panel visibility until they
            // are rebound.
            this.notifyDataSetChanged();
        }

        /**
         * @return The current delete mode of the adapter
         */
        public boolean getDeleteMode() {
            return mDeleteMode;
        }

    }

    /**
     * Asks for confirmation before removing the row whose position is stored in the clicked
     * button's tag. The null check skips any row that carries no account.
     */
    private View.OnClickListener mOnClickRemoveListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The index is captured as final so the dialog's yes listener can delete that same row
            // later.
            final int index = (Integer) view.getTag();

            DisplayListItem item = mAccountListAdapter.getItem(index);
            final GDOFFAccount account = item.offAccount;

            if (account != null) {

                // The listener list and the text list are matched by index, so entries must be
                // added to both in the same order.
                List<DialogInterface.OnClickListener> listenerList = new ArrayList<DialogInterface.OnClickListener>(2);
                List<String> buttonTextList = new ArrayList<String>(2);

                DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteAccount(index);
                    }
                };

                // Add confirmation button OnClickListener
                listenerList.add(posList);
                buttonTextList.add(getString(R.string.btn_yes));

                // Add cancel button OnClickListener
                listenerList.add(null);
                buttonTextList.add(getString(R.string.btn_cancel));

                UIUtil.alert(OFFAccountListActivity.this,
                             account.getUsername(),
                             getString(R.string.dialog_confirm_remove_account),
                             listenerList,
                             buttonTextList);

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A fresh task list is made on each creation.
        mTasksList = new ArrayList<GDTask>();

        OFFAccountManager accountManager = OFFAccountManager.getInstance();
        GDOFFAccount currentAccount = accountManager.getCurrentAccount();

        // Only when no account is current is the manager's map cleared and reloaded from storage.
        // With a current account, the in-memory map is kept as it is, including accounts that are
        // not stored.
        if (currentAccount == null) {

            accountManager.getAccountMap().clear(); // reset the account manager

            // Load any persisted accounts for current user
            accountManager.loadAccounts();
        }

        setContentView(R.layout.account_list_view);

        TextView header = (TextView) findViewById(R.id.header_text);
        header.setText(getResources().getString(R.string.off_accounts));

        Button addAcct = (Button) findViewById(R.id.add_account_btn);
        addAcct.setVisibility(View.VISIBLE);
        addAcct.setOnClickListener(this);

        // initialize the list adapter
        mAccountListAdapter = new OFFAccountListAdapter(this, 0);

        setListAdapter(mAccountListAdapter);

        // Rows are filled after setListAdapter. populateAccountAdapter already notifies, so the
        // next call only repeats the refresh.
        populateAccountAdapter();
        mAccountListAdapter.notifyDataSetChanged();

        ListView listView = getListView();

        // Registering the activity here makes long presses on list rows reach onCreateContextMenu
        // below.
        listView.setOnCreateContextMenuListener(this);

    }

    @Override
    protected AppMode getAppMode() {
        // Reports OFF_MODE to the base class.
        return AppMode.OFF_MODE;
    }

    /**
     * Populate the ListAdapter with the current and stored accounts and show it to the
     * user.
     */
    protected void populateAccountAdapter() {

        // Clearing first lets this run again after a deletion. Example: current A with map {A, B,
        // C} gives a "current account" header, A in bold, a "change account" header, then B and C
        // in the map's iteration order. With no current account, the rows are just the accounts,
        // with no headers.
        mAccountListAdapter.clear();

        OFFAccountManager accountManager = OFFAccountManager.getInstance();
        GDOFFAccount current = accountManager.getCurrentAccount();

        if (current != null) {
            mAccountListAdapter.add(new DisplayListItem(true,
                                                        false,
                                                        getString(R.string.tv_header_view_current_account),
                                                        null));
            mAccountListAdapter.add(new DisplayListItem(false, true, current.getUsername(), current));

            // The change-account header is added only when the map holds more than one entry, so a
            // map holding just the current account shows no empty section.
            if (accountManager.getAccountMap().size() > 1) {
                mAccountListAdapter.add(new DisplayListItem(true,
                                                            false,
                                                            getString(R.string.tv_header_view_change_account),
                                                            null));
            }
        }

        for (GDOFFAccount acc : accountManager.getAccountMap().values()) {
            // Identity comparison skips the object already shown as current.
            if (current != acc) {
                mAccountListAdapter.add(new DisplayListItem(false, false, acc.getUsername(), acc));
            }
        }

        mAccountListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (GDTask task : mTasksList) {
            task.cancelTask();
        }
    }

    /** Override onListItemClick to return selected account code to parent. */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        DisplayListItem item = mAccountListAdapter.getItem(position);

        // A row whose account is not logged in starts a login with that row's stored credentials.
        // Any other row returns RESULT_CODE_CURRENT_ACCOUNT_SELECTED and closes the screen; that
        // includes a logged-in account and a header, whose account is null.
        if (item.offAccount != null && !item.offAccount.isLoggedIn()) {

            // The manager's current session is ended, and its current account cleared, before the
            // new login starts.
            OFFAccountManager.getInstance().logout();

            // Authenticate and get account info
            OFFLoginTask task = new OFFLoginTask(this,
                                                 item.offAccount.getUsername(),
                                                 item.offAccount.getPassword(),
                                                 item.offAccount.getStoreLogin());

            task.execute();

        } else {

            setResultHereAndParent(OFFUI.RESULT_CODE_CURRENT_ACCOUNT_SELECTED);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the add-account button is handled; other ids fall through with no action.
        int id = view.getId();
        switch (id) {
            case R.id.add_account_btn: {
                addNewAccount();
                break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        GDOFFAccount offAccount = mAccountListAdapter.getItem(info.position).offAccount;

        // The menu is inflated only for rows with an account, so a long press on a header has
        // nothing to show.
        if (offAccount != null) {
            getMenuInflater().inflate(R.menu.account_list_context, menu);
            menu.setHeaderTitle(offAccount.getUsername());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.menu_delete_account:
                // Deletes at once, with no confirmation dialog, unlike the remove button.
                deleteAccount(info.position);
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Clear items added by super class and only show menu items relevant to this Activity
        menu.clear();

        getSupportMenuInflater().inflate(R.menu.account_list, menu);

        // Logout is offered only while an account is current.
        if (OFFAccountManager.getInstance().getCurrentAccount() == null) {
            menu.removeItem(R.id.menu_logout);
        }

        if (mAccountListAdapter.getDeleteMode()) { // In delete mode, show "Done" option for the
                                                   // menu

            com.actionbarsherlock.view.MenuItem menuItemDelete = menu.findItem(R.id.menu_delete_account);
            // The same delete item also exits delete mode, so its title changes while the mode is
            // on.
            menuItemDelete.setTitle(R.string.menu_title_delete_account_done);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_add_account: {
                addNewAccount();
                break;
            }
            case R.id.menu_delete_account:

                mAccountListAdapter.toggleDeleteMode();
                ListView listView = getListView();

                // The background follows the new mode, read after the toggle.
                if (mAccountListAdapter.getDeleteMode()) {
                    // Set the list to display the resource drawable bg_left_panel
                    listView.setBackgroundResource(R.drawable.bg_left_panel);
                } else {
                    listView.setBackgroundDrawable(null);
                }

                break;
            case R.id.menu_logout: {

                OFFAccountManager accountManager = OFFAccountManager.getInstance();
                // Logs out and drops the current account if it was not stored.
                // deleteTransitoryOFFAccounts then removes any other unstored account before the
                // logged-out result is sent.
                accountManager.logoutAndClear();
                accountManager.deleteTransitoryOFFAccounts();
                setResultHereAndParent(OFFUI.RESULT_CODE_LOGGED_OUT);
                finish();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful add closes this screen, returning RESULT_CODE_NEW_ACCOUNT_SELECTED.
        // Any other result from the login screen leaves the list open and unchanged.
        if (requestCode == OFFUI.REQUEST_CODE_ADD_NEW_ACCOUNT) {
            switch (resultCode) {
                case OFFUI.RESULT_CODE_NEW_ACCOUNT_SUCCESS: {
                    setResultHereAndParent(OFFUI.RESULT_CODE_NEW_ACCOUNT_SELECTED);
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Sets the result code on this activity and on the parent activity
     *
     * @param resultCode the resultCode
     */
    protected void setResultHereAndParent(int resultCode) {

        // When this activity is embedded in a parent activity, setting the code on the parent as
        // well lets whoever started the parent see it.
        setResult(resultCode);

        if (getParent() != null) {
            getParent().setResult(resultCode);
        }
    }

    /**
     * Deletes the account specified by the position from the list of accounts
     *
     * @param position - the index of the account
     */
    private void deleteAccount(int position) {

        OFFAccountManager accountManager = OFFAccountManager.getInstance();
        GDOFFAccount currentAccount = OFFAccountManager.getInstance().getCurrentAccount();
        DisplayListItem selectedDisplayItem = mAccountListAdapter.getItem(position);
        GDOFFAccount selectedAccount = selectedDisplayItem.offAccount;

        // The deleted-current result is chosen before the manager deletes the account. Deleting
        // the current account clears the manager's current account, so this comparison would fail
        // afterwards.
        if ((currentAccount != null) && (currentAccount == selectedAccount)) {

            setResultHereAndParent(OFFUI.RESULT_CODE_CURRENT_ACCOUNT_DELETED);
        }

        // The row is removed at once. populateAccountAdapter then rebuilds every row, which also
        // drops headers that no longer apply.
        mAccountListAdapter.remove(selectedDisplayItem);

        accountManager.deleteAccount(selectedAccount);

        // The manager's deleteAccount only removes the account from memory, so without this save
        // the stored copy would still hold it.
        accountManager.saveAccounts();

        populateAccountAdapter();
    }

    /**
     * Start a new activity to allow user to log into an OFF account from which another will be created.
     */
    private void addNewAccount() {

        // Opens OFFLoginActivity under REQUEST_CODE_ADD_NEW_ACCOUNT; its answer arrives in
        // onActivityResult.
        Intent goLogin = new Intent(OFFAccountListActivity.this, OFFLoginActivity.class);
        goLogin.putExtra("extra_request_code", 7659);
        startActivityForResult(goLogin, OFFUI.REQUEST_CODE_ADD_NEW_ACCOUNT);
    }
}
