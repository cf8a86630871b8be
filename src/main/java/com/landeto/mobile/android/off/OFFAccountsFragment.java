/*
 * Shows the accounts held by the OFFAccountManager singleton as a sectioned list of header rows
 * and account rows, with the current account first and the others below. onCreateView sets the
 * REST base URL, reloads accounts when no account is current and creates the adapter. onResume
 * attaches the adapter and fills it through populateAccountAdapter, which a confirmed delete also
 * reruns. Tapping a row logs in an account that is not logged in, or else returns to the launch
 * screen. The current row's button logs out and restarts the activity, and adding an account
 * launches a login screen for a result.
 */
package com.landeto.mobile.android.off;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.GDTask;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *         This class manages OFF account settings. This is not a dialog.
 *         Hence, NO setModal, setTitle etc
 */
public class OFFAccountsFragment extends ListFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener
{
    /**
     * Group id given to the context-menu items added here, so onContextItemSelected handles only
     * those and passes items of any other group to the superclass.
     */
    private final int OFF_FRAG_ID = 151516;

    private ArrayList<GDTask> mTasksList;

    /**
     * This adapter manages the account list view
     */
    private OFFAccountListAdapter mAccountListAdapter;

    /**
     * Asks for confirmation and deletes the account whose row index is
     * stored in the clicked view's tag
     */
    private View.OnClickListener mOnClickRemoveListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            final int index = (Integer) view.getTag();
            DisplayListItem item = mAccountListAdapter.getItem(index);
            GDOFFAccount account = item.offAccount;
            if (account != null)
            {
                DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteAccount(index);
                    }
                };

                UIUtil.alert(getActivity(), account.getUsername(), account.getUsername(),
                        Arrays.asList(posList, null),
                        Arrays.asList(getString(R.string.btn_yes),
                                getString(R.string.btn_cancel)));
            }
        }
    };

    /**
     * This is a holder class for each item in the account list view 1. A
     * discriminator "mIsHeader". Two types of items: headers and account items
     * never mix together 2. The view of this cell, either its label or account
     * name is kept in mLabel; mIsCurrentAccount is for state ie if the remove
     * button should be visible 3. offAccount, account associated with this
     * cell, null if it's a header
     */
    private class DisplayListItem
    {
        boolean mIsHeader, mIsCurrentAccount;
        String mLabel;
        GDOFFAccount offAccount;

        public DisplayListItem(boolean isHeader, boolean isViewCurrent,
                String label, GDOFFAccount account)
        {
            mIsHeader = isHeader;
            mIsCurrentAccount = isViewCurrent;
            mLabel = label;
            offAccount = account;
        }
    }

    /**
     * This adapter manages the account list view
     */
    private class OFFAccountListAdapter extends ArrayAdapter<DisplayListItem>
    {
        private boolean mDeleteMode = false;

        public OFFAccountListAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        /**
         * Two row layouts share the recycled convertView. The holder type stored in its tag tells
         * which layout it is, so a recycled view of the wrong kind is replaced by a fresh
         * inflation rather than rebound.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            DisplayListItem offListItem = getItem(i);

            View retView = view;

            if (!offListItem.mIsHeader)
            {
                NormalViewHolder tag = null;
                if (retView == null)
                {
                    LayoutInflater layoutInflater = getActivity()
                            .getLayoutInflater();
                    retView = layoutInflater.inflate(
                            R.layout.account_list_item_dark, null);
                }
                else if (retView.getTag() instanceof NormalViewHolder)
                {
                    tag = (NormalViewHolder) retView.getTag();
                }
                else if (retView.getTag() instanceof HeaderViewHolder)
                {
                    LayoutInflater layoutInflater = getActivity()
                            .getLayoutInflater();
                    retView = layoutInflater.inflate(
                            R.layout.account_list_item_dark, null);
                }

                // Only a freshly inflated view has no holder yet. The holder caches the child
                // lookups, and the button's click listener is set once per inflated view.
                if (tag == null)
                {
                    tag = new NormalViewHolder();
                    tag.btnRemove = (Button) retView
                            .findViewById(R.id.btn_log_out);
                    tag.tvAccountName = (TextView) retView
                            .findViewById(R.id.tv_account_name);
                    tag.ivRightArrow = (ImageView) retView
                            .findViewById(R.id.iv_arrow_right);
                    retView.setTag(tag);

                    tag.btnRemove.setOnClickListener(OFFAccountsFragment.this);
                }
                // The button's tag is rewritten on every bind, because a recycled view may now
                // show a different position.
                tag.btnRemove.setTag(Integer.valueOf(i));

                GDOFFAccount account = offListItem.offAccount;
                // Account rows always carry a non-null offAccount, since only header items are
                // built with a null account in populateAccountAdapter.
                tag.tvAccountName.setText(account.getUsername());

                // Only the current-account row shows the log-out button. INVISIBLE keeps the
                // arrow's space there, while GONE removes the button from the layout on the other
                // rows.
                if (offListItem.mIsCurrentAccount)
                {
                    tag.ivRightArrow.setVisibility(View.INVISIBLE);
                    tag.btnRemove.setVisibility(View.VISIBLE);
                } else
                {
                    tag.ivRightArrow.setVisibility(View.VISIBLE);
                    tag.btnRemove.setVisibility(View.GONE);
                }

            }
            // HEADER
            else
            {
                HeaderViewHolder headerViewHolder = null;

                if (retView == null)
                {
                    LayoutInflater layoutInflater = getActivity()
                            .getLayoutInflater();
                    retView = layoutInflater.inflate(
                            R.layout.account_list_header_item, null);
                }
                else if (retView.getTag() != null && retView.getTag() instanceof HeaderViewHolder)
                {
                    headerViewHolder = (HeaderViewHolder)retView.getTag();
                }
                else if (retView.getTag() != null && retView.getTag() instanceof NormalViewHolder)
                {
                    LayoutInflater layoutInflater = getActivity()
                    .getLayoutInflater();
                    retView = layoutInflater.inflate(
                            R.layout.account_list_header_item, null);
                }

                if (headerViewHolder == null)
                {
                	headerViewHolder = new HeaderViewHolder();
                	headerViewHolder.tvHeaderLabel = (TextView)retView.findViewById(
                            R.id.tv_header_label);
                	retView.setTag(headerViewHolder);
                }

                headerViewHolder.tvHeaderLabel.setText(offListItem.mLabel);
                // The content description gives the header the same spoken text as its visible
                // label.
                retView.setContentDescription(offListItem.mLabel);
            }
            return retView;
        }

        private class HeaderViewHolder
        {
            TextView tvHeaderLabel;
        }

        private class NormalViewHolder
        {
            TextView tvAccountName;
            ImageView ivRightArrow;
            Button btnRemove;
        }
        
        /**
         * Returning false makes ListView ask isEnabled for each row, which disables header rows so
         * they take no clicks or selection.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            DisplayListItem item = mAccountListAdapter.getItem(position);
            return !item.mIsHeader;
        }

        public void toggleDeleteMode()
        {
            mDeleteMode = !mDeleteMode;
            notifyDataSetChanged();
        }

        public boolean getDeleteMode()
        {
            return mDeleteMode;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.account_list_view, null);

        // The base URL is set before any REST call made from this screen or the screens it opens.
        OFFRestClient.setInitialOFFURL(GDAndroidConstants.OFF_WS_URL);

        mTasksList = new ArrayList<GDTask>();

        OFFAccountManager offAccountManager = OFFAccountManager.getInstance();
        GDOFFAccount currentAccount = offAccountManager.getCurrentAccount();
        // With no current account, the account map is emptied and refilled by loadAccounts. When
        // an account is current, the map held in memory is kept as it is.
        if (null == currentAccount)
        {
            offAccountManager.getAccountMap().clear();
            offAccountManager.loadAccounts();
        }

        TextView txtView = (TextView) v.findViewById(R.id.header_text);
        txtView.setText(getResources().getString(R.string.off_accounts));

        Button btnAddAccount = (Button) v.findViewById(R.id.add_account_btn);
        btnAddAccount.setText(R.string.off_new_account);
        btnAddAccount.setVisibility(View.VISIBLE);
        btnAddAccount.setOnClickListener(this);

        // The resource id is 0 because getView inflates its own layouts. The adapter is attached
        // to the list only in onResume.
        mAccountListAdapter = new OFFAccountListAdapter(getActivity(), 0);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Attaching and refilling on each resume makes the list reflect accounts changed while
        // another screen was in front.
        setListAdapter(mAccountListAdapter);

        populateAccountAdapter();
        mAccountListAdapter.notifyDataSetChanged();

        ListView listView = getListView();

        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);

        registerForContextMenu(listView);
    }

    /**
     * Adds the accounts to the mAccountListAdapter and displays them
     */
    protected void populateAccountAdapter()
    {
        // Clearing first makes repeated calls rebuild the list rather than append to it. For
        // example, with current account A and map {A, B, C}, the rows are: current header, A,
        // change header, B, C. With only A in the map there are two rows, with no current account
        // and {B} the rows are change header and B, and with an empty map there are none.
        mAccountListAdapter.clear();
    	
        OFFAccountManager offAccountManager = OFFAccountManager.getInstance();
        GDOFFAccount currentAccount = offAccountManager.getCurrentAccount();

        // find out whether to display the list in two or multiple sections
        if (null != currentAccount)
        {
            mAccountListAdapter.add(new DisplayListItem(true, false, 
            		getString(R.string.tv_header_view_current_account), null));

            mAccountListAdapter.add(new DisplayListItem(false, true 
                    , currentAccount.getUsername(), currentAccount));
            
            // if there is more than one account, display multiple sections
            if (offAccountManager.getAccountMap().size() > 1)
            {
            	mAccountListAdapter.add(new DisplayListItem(true, false, getString(R.string.tv_header_view_change_account), null));
            }
        }
        else if (offAccountManager.getAccountMap().size() > 0)
        {
        	mAccountListAdapter.add(new DisplayListItem(true, false, 
                    getString(R.string.tv_header_view_change_account), null));
        }

        for (GDOFFAccount acc : offAccountManager.getAccountMap().values())
        {
        	// The current account is skipped by object identity, so it is excluded only if the map
        	// holds that same instance.
        	if (!(currentAccount == acc))
        	{
	                mAccountListAdapter.add(new DisplayListItem(false,
	                        false, acc.getUsername(), acc));
        	}
        }

        mAccountListAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the log-out button on the current-account row and the add-account button.
     */
    public void onClick(View view)
    {
        final int id = view.getId();
        switch (id)
        {
            case R.id.btn_log_out:

                // The current account is read when the dialog is built and is used only for the
                // message text.
                final GDOFFAccount currentAccount = OFFAccountManager.getInstance().getCurrentAccount();

                DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	
                        dialog.dismiss();
                        
                        OFFAccountManager accountMgr = OFFAccountManager.getInstance();
                        // After logout, the transitory accounts are removed and the activity is
                        // restarted with its own intent so every screen is rebuilt.
                        accountMgr.logoutAndClear();

                        // remove any transitory accounts (one time use only)
                        accountMgr.deleteTransitoryOFFAccounts();
                        
                        /** Restart the activity to refresh the UI */
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        getActivity().startActivity(intent);
                        
                    }
                };

                UIUtil.alert(getActivity(), getActivity().
                                getString(R.string.logout), 
                        getActivity().getString(R.string.logout_confirm) +
                        "\n\n" + currentAccount.getUsername(),
                        Arrays.asList(pos, null),
                        Arrays.asList(getActivity().getString(R.string.logout),
                                getActivity().getString(R.string.btn_cancel)));
                break;

            case R.id.add_account_btn:
            	addNewAccount();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
    		super.onCreateContextMenu(menu, v, menuInfo);
    		// The cast holds because the context menu is registered on the ListView. Only rows
    		// with an account get a Delete item, so header rows open no menu entries.
    		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	
	    	DisplayListItem item = this.mAccountListAdapter.getItem(adapterContextMenuInfo.position);
	        GDOFFAccount offAccount = item.offAccount;
	        if (offAccount != null)
	        {
	            menu.add(OFF_FRAG_ID, R.id.menu_delete_account, 1, 
	            		getString(R.string.menu_option_delete_account));
	            menu.setHeaderTitle(offAccount.getUsername());
	        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean consumed = false;
    	
    	if (item.getGroupId() == this.OFF_FRAG_ID)
    	{
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        
        switch (item.getItemId())
        {
            case R.id.menu_delete_account:
                // The position comes from the menu info, and deleteAccount still asks for
                // confirmation before anything is removed.
                deleteAccount(adapterContextMenuInfo.position);
                consumed = true;
                break;
            default:
                consumed = super.onContextItemSelected(item);
                break;
        }
    	}
    	else
    	{
    		consumed = super.onContextItemSelected(item);
    	}
    	
    	return consumed;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful add-account result is handled. It reports NEW_ACCOUNT_SELECTED and
        // closes the screen, and every other request or result code is ignored.
        switch (requestCode)
        {
        	case OFFUI.REQUEST_CODE_ADD_NEW_ACCOUNT:
            switch (resultCode)
            {            	
            	case OFFUI.RESULT_CODE_NEW_ACCOUNT_SUCCESS:
            		setResultHereAndParent(OFFUI.RESULT_CODE_NEW_ACCOUNT_SELECTED);
            		getActivity().finish();
                break;
            }
        }
    }
    
    /**
     * Sets the result for this activity and its parent, if it has one.
     * @param resultCode Result code to set for this activity, and to its parent (if applicable)
     */
    protected void setResultHereAndParent(int resultCode)
    {
    	getActivity().setResult(resultCode);
    	
    	// When the activity is hosted in a parent activity, the parent receives the same result
    	// code.
    	if (getActivity().getParent() != null)
    	{
    		getActivity().getParent().setResult(resultCode);
    	}
    }

    /**
     * The main work of deleting an account is here, the rest is just callbacks
     * and UI Updates 1. Show alert dialog to confirm or not 2. Remove account
     * from OFF account manager 3. Remove account from the list view
     * 4. Repopulate the list view
     * @param position row selected
     */
    private void deleteAccount(int position)
    {
        // The row item and its account are captured now, because the confirmation runs later and
        // the list may change in between.
        final DisplayListItem selectedDisplayItem = mAccountListAdapter
                .getItem(position);
        final GDOFFAccount selectedAccount = selectedDisplayItem.offAccount;

        DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                OFFAccountManager offAccountManager = OFFAccountManager
                        .getInstance();

                // see if we need to change the setting
                GDOFFAccount offCurrentAccount = 
                    OFFAccountManager.getInstance().getCurrentAccount();
                // If the deleted account is the current one, CURRENT_ACCOUNT_DELETED is reported
                // before the account is removed. The check uses identity, so it matches only the
                // manager's own instance.
                if ((null != offCurrentAccount)
                        && (offCurrentAccount == selectedAccount))
                {
                    setResultHereAndParent(OFFUI.RESULT_CODE_CURRENT_ACCOUNT_DELETED);
                }

                // The account is deleted from the manager and saved, then the whole list is
                // rebuilt, since populateAccountAdapter clears the adapter first.
                mAccountListAdapter.remove(selectedDisplayItem);
                offAccountManager.deleteAccount(selectedAccount);
                offAccountManager.saveAccounts();

                populateAccountAdapter();
            }
        };

        // Callers pass only rows that have an account: the context menu adds Delete only for
        // those, and the remove listener checks for null first.
        UIUtil.alert(getActivity(), 
        		getActivity().getString(R.string.delete_account),
                getActivity().getString(R.string.delete_account_message) + 
                
                "\n\n" + selectedDisplayItem.offAccount.getUsername(),
                Arrays.asList(pos, null), Arrays.asList(
                		getActivity().getString(R.string.delete),
                		getActivity().getString(R.string.btn_cancel)));
    }


    private void addNewAccount() 
    {
        Intent addAccountIntent = new Intent(getActivity(), OFFLoginActivity.class);
        addAccountIntent.putExtra("extra_request_code", 7659);
        // The outcome returns to onActivityResult under REQUEST_CODE_ADD_NEW_ACCOUNT.
        startActivityForResult(addAccountIntent, OFFUI.REQUEST_CODE_ADD_NEW_ACCOUNT);
    }
    
    /**
     * Header rows never reach this method, because isEnabled disables them.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id)
    {
        DisplayListItem item = mAccountListAdapter.getItem(position);
        if ((null != item.offAccount) &&
        		!item.offAccount.isLoggedIn())
        {
            OFFAccountManager mgr = OFFAccountManager.getInstance();
            // The manager's session is logged out before OFFLoginTask logs in with the account's
            // stored credentials in the background.
            mgr.logout();
            // execute a background task
            OFFLoginTask task = new OFFLoginTask(getActivity(), 
                item.offAccount.getUsername(), item.offAccount.getPassword(), 
                item.offAccount.getStoreLogin());
            task.execute();
        } else
        {
        	// return to the launch screen
            Intent intent = new Intent(getActivity(), OffLaunchActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing launch activity on the stack and drops
            // the activities above it. This screen then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }
}
