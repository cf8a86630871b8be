/*
 * Screen listing stored mail accounts, from which the user switches to one, adds one through
 * LoginActivity, deletes one or logs out. Outcomes are reported as a result code set on this
 * activity and on its parent. Switching to an account that is not logged in first ends the active
 * session, then runs a login task and, when no folders are cached, a folder fetch. Both tasks join
 * mTasksList when created and leave it when done, so onDestroy can cancel any still running.
 * Account data lives in the AccountManager singleton, and the adapter is rebuilt from its map
 * after a deletion.
 */
package com.landeto.mobile.android.mail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.adapters.AccountListAdapter;
import com.landeto.mobile.android.mail.core.LoginResult;
import com.landeto.mobile.android.mail.tasks.AbstractFetchFoldersTask;
import com.landeto.mobile.android.mail.tasks.AbstractLoginTask;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class AccountListActivity extends GDSlidingListActivity
                                 implements AdapterView.OnItemClickListener,
                                            View.OnClickListener {
	
	private AccountListAdapter mAccountListAdapter;
	/**
	 * Tasks started here that have not yet posted a result; each is cancelled in onDestroy.
	 */
	private ArrayList<GDMailTask> mTasksList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_list_view);
		mTasksList = new ArrayList<GDMailTask>();
		
		// Set the title
		TextView header = (TextView) findViewById(R.id.header_text);
		header.setText(getResources().getString(R.string.email_accounts));
		
		// Show the Add Account button in the header
		Button addAccountButton = (Button) findViewById(R.id.add_account_btn);
		addAccountButton.setVisibility(View.VISIBLE);
		
		AccountManager accountManager = AccountManager.getInstance();
		GDMailAccount currentAccount = accountManager.getCurrentAccount();
		// With no current account the in-memory map is emptied before reloading, so the list shows
		// only what loadAccounts restores.
		if (currentAccount == null) {
			// No current account, ensure the account list is clear
			accountManager.getAccountMap().clear();
			// Reload the stored accounts
			accountManager.loadAccounts();
		}
		
		findViewById(R.id.add_account_btn).setOnClickListener(this);
	    
		mAccountListAdapter = new AccountListAdapter(AccountListActivity.this);
		mAccountListAdapter.setOnClickRemoveListener(mOnClickRemoveListener);
		setListAdapter(mAccountListAdapter);
		
		// Filled once here; deleteAccount rebuilds it after each removal.
		mAccountListAdapter.rebuild(accountManager.getAccountMap());
		mAccountListAdapter.notifyDataSetChanged();		
		
		getListView().setOnItemClickListener(this);
		getListView().setOnCreateContextMenuListener(this);		
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.EMAIL_MODE;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (GDMailTask task : mTasksList) {
			task.cancelTask();
		}
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GDMailAccount account = mAccountListAdapter.getItem(position);
        // A null row or an already logged-in account needs no login, so the caller is told to keep
        // the current account.
        if ( account == null || account.isLoggedIn() ) {
            setResultHereAndParent(GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_SELECTED);
            finish();
        } else {            	
        	// Account is not logged in: log out the active account before logging in with this one
        	AccountManager accountManager = AccountManager.getInstance();        	
        	// The active session is ended and transitory accounts removed before the new login
        	// starts.
        	accountManager.logoutAndClear();
        	accountManager.deleteTransitoryMailAccounts();

        	LoginTask task = new LoginTask(account.getEmail(), account.getPassword(), account.getStoreLogin());
        	task.execute();
        }    
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    		case R.id.add_account_btn:
    			addNewAccount();
    			break;
    	}    	
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		getMenuInflater().inflate(R.menu.account_list_context, menu);
		
		// The list supplies AdapterContextMenuInfo; its position is the long-pressed row, and
		// onContextItemSelected reads the same position to delete that account.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		GDMailAccount account = mAccountListAdapter.getItem(info.position);
		menu.setHeaderTitle(account.getEmail());    	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_delete_account:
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
    	super.onPrepareOptionsMenu(menu);
    	
		getSupportMenuInflater().inflate(R.menu.account_list, menu);
		
		AccountManager accountManager = AccountManager.getInstance();
		GDMailAccount currentAccount = accountManager.getCurrentAccount();
		// Logout is offered only while an account is current.
		if (currentAccount == null) {
			menu.removeItem(R.id.menu_logout);
		}
		
		// In delete mode the delete item shows its done title, so choosing it again leaves the
		// mode.
		if (mAccountListAdapter.getDeleteMode()) {
            com.actionbarsherlock.view.MenuItem itemDeleteAccount = menu.findItem(R.id.menu_delete_account);
            itemDeleteAccount.setTitle(R.string.menu_title_delete_account_done);
		}
		
		return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	// The base class gets the first chance; the switch runs only for items it left unhandled.
    	boolean handled = super.onOptionsItemSelected(item);
    	
    	if (!handled) {
	    	switch (item.getItemId()){
	    		case R.id.menu_add_account:
	    	    	addNewAccount();
	    			handled = true;
	    			break;
	    			
	    		case R.id.menu_delete_account:
	    			mAccountListAdapter.toggleDeleteMode();
	    			ListView listView = getListView();
	    			// toggleDeleteMode has already flipped the flag, so true here means delete
	    			// mode was just entered.
	    			if (mAccountListAdapter.getDeleteMode()) {
	    				// Set the delete mode background color
	    				listView.setBackgroundResource(R.drawable.bg_left_panel);
	    			} else {
	    				listView.setBackgroundDrawable(null);
	    			}
	    			handled = true;
	    			break;
	    			
	    		case R.id.menu_logout:
	            	AccountManager accountManager = AccountManager.getInstance();
	            	accountManager.logoutAndClear();
	            	accountManager.deleteTransitoryMailAccounts();
	            	
	    			setResultHereAndParent(GDMailConstants.RESULT_CODE_LOGGED_OUT);
	    			finish();    			
	    			handled = true;
	    			break;
	    			
	    		default:
	    			handled = super.onOptionsItemSelected(item);
	    	}
    	}
    	
    	return handled;
    }
    
    /**
     * When the activity is embedded in a parent activity, the parent gets the same code, so the
     * caller receives it whichever activity returns the result.
     */
    protected void setResultHereAndParent(int resultCode) {
    	setResult(resultCode);
    	if (getParent() != null) {
    		getParent().setResult(resultCode);
    	}    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Only a successful add-account request is acted on; any other request or result code
    	// leaves this screen open.
    	switch (requestCode) {
    		case GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT:
    			switch (resultCode) {
	    			case GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SUCCESS:
	    				// The new account was added; switch to it
	    				AccountListActivity.this.setResultHereAndParent(GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED);
	    				finish();
	    				break;
    			}
    			break;
    	}
    }
    
    private class LoginTask extends AbstractLoginTask {

		public LoginTask(String userEmail, String password, boolean storeLogin) {
			super(AccountListActivity.this, userEmail, password, true, storeLogin);
			// Registering in the constructor lets onDestroy cancel the task even if it never
			// reaches onPostExecute.
			mTasksList.add(this);
		}
		
		@Override
		protected void onPostExecute(LoginResult result) {
			super.onPostExecute(result);			
			mTasksList.remove(this);
			
			// Results arriving after cancellation or while the screen is finishing are ignored, so
			// nothing is started from a closing screen.
			if (!this.isCancelled() && !mActivity.isFinishing()) {
				if (LoginHelper.checkLoginSuccessful(result)) {
					// Make sure the Mirage Controller is clear
					GDAndroidApp app = GDAndroidApp.getInstance();
					app.getMirageController().clear();
					
					AccountManager accountManager = AccountManager.getInstance();
					// Folders are fetched only when none are cached; otherwise the switch
					// completes at once.
					if (accountManager.isFolderMapEmpty()) {
						FetchFoldersTask fetchFoldersTask = new FetchFoldersTask();
						fetchFoldersTask.execute();
					} else {
						setResultHereAndParent(GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED);
						finish();
					}
				} else {
					// A failed login opens the login screen pre-filled with the email under the
					// add-account request code, so a later success there reaches onActivityResult
					// and completes the switch.
					Intent intent = new Intent(mActivity, LoginActivity.class);
					intent.putExtra("extra_login_email", mUserEmail);
					startActivityForResult(intent, GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT);
				}
			}
		}
    	
    }
    
    private class FetchFoldersTask extends AbstractFetchFoldersTask {
    	
    	public FetchFoldersTask() {
    		super(AccountListActivity.this);
    		mTasksList.add(this);
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
			mTasksList.remove(this);			
			if (!this.isCancelled() && !mActivity.isFinishing()) {
				AccountManager accountManager = AccountManager.getInstance();
				// Success is judged by whether a folder map now exists; without one an error is
				// shown and the screen stays open.
				if (accountManager.hasFolderMap()) {
					AccountListActivity.this.setResultHereAndParent(GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED);
					AccountListActivity.this.finish();
				} else {
					String title = getString(R.string.dialog_title_error_generic);
					String msg = getString(R.string.dialog_message_error_fetch_folder_list_failed);
					UIUtil.alert(mActivity, title, msg);
				}
			}
    	}
    }

	private View.OnClickListener mOnClickRemoveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each remove button is expected to carry its row index as an Integer tag; the index
			// is captured for the confirmation callback.
			final int index = (Integer) v.getTag();

			GDMailAccount account = mAccountListAdapter
					.getItem(index);
			if (account != null) {
				DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteAccount(index);	
					}
				};
	
				// Listeners and labels pair by position: yes deletes the account, and cancel has
				// no listener.
				UIUtil.alert(
						AccountListActivity.this,
						account.getEmail(),
						getString(R.string.dialog_confirm_remove_account),
						Arrays.asList(new DialogInterface.OnClickListener[] { posList, null }),
						Arrays.asList(
								getString(R.string.btn_yes), 
								getString(R.string.btn_cancel)
								)
						);
			}
		}
	};
    
    private void deleteAccount(int accountIndex) {
    	AccountManager accountManager = AccountManager.getInstance();
    	
    	GDMailAccount currentAccount = AccountManager.getInstance().getCurrentAccount();
    	GDMailAccount selectedAccount = mAccountListAdapter.getItem(accountIndex);
    	// Compared by identity; deleting the current account records the deleted result code but
    	// does not finish the screen.
    	if ((currentAccount != null) && (currentAccount == selectedAccount)) {
    		setResultHereAndParent(GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_DELETED);
    	}
    	accountManager.deleteAccount(selectedAccount);
    	// The change is saved at once, then the adapter is rebuilt from the updated map so row
    	// indices match it again.
    	accountManager.saveAccounts();
    	mAccountListAdapter.rebuild(accountManager.getAccountMap());
    	mAccountListAdapter.notifyDataSetChanged();
    }
    
	private void addNewAccount() {
		// Add new account/login
		Intent intent = new Intent(this, LoginActivity.class);
		// The request code goes in both as an extra and as the request code that onActivityResult
		// checks.
		intent.putExtra("extra_request_code", GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT);
		startActivityForResult(intent, GDMailConstants.REQUEST_CODE_ADD_NEW_ACCOUNT);
	}
    
}
