/*
 * Shows the user's saved shopper accounts and lets them log in with one, delete or edit it, or log
 * out the account that is currently signed in. onResume rebuilds the list from ShopperMgr each
 * time the screen returns. A tap or the Login context item starts SelectedShopperLoginTask, which
 * logs in off the UI thread and reports through LoginHandler. Those callbacks finish this screen
 * on success, show a retry dialog on failure, or launch the two-factor screen, whose result comes
 * back through onActivityResult. Adding a new user, editing, and failed logins all route to
 * ShopperLoginActivity with LOGIN_REQUEST_CODE, and a successful result there finishes this screen
 * too.
 */
package com.landeto.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.LoginUIHelper;
import com.landeto.mobile.android.core.ShopperIDAccountComparator;
import com.landeto.mobile.android.core.ShopperLoginMgr;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SavedUserLoginActivity extends GDSlidingListActivity {

	/**
	 * Holds header rows and account rows in display order; refilled by addShoppersToAdapter.
	 */
	private ArrayAdapter<AdapterShopper> shopperListAdapter;
	private LoginUIHelper loginUI;
	private LoginHandler mLoginHandler;

	/**
	 * Kind of list row: an account, or one of the two section headers.
	 */
	enum AdapterShopperType {
		SHOPPER,
		CURRENT_ACCOUNT_HEADER,
		CHANGE_ACCOUNT_HEADER
	}
	
	/**
	 * One row of the list. Header rows leave mShopper null, and handlers check for that null to
	 * ignore clicks and context actions on headers.
	 */
	private class AdapterShopper {
		private AdapterShopperType itemType = AdapterShopperType.SHOPPER;
		private ShopperAccount mShopper;
		
		public AdapterShopper(ShopperAccount shopper) {
			mShopper = shopper;
			itemType = AdapterShopperType.SHOPPER;
		}
		
		public AdapterShopper(AdapterShopperType adapterShopperType) {
			itemType = adapterShopperType;
		}
		
		/**
		 * Account rows show the shopper ID; header rows fall back to the enum constant name.
		 */
		public String toString() {
			return mShopper != null ? mShopper.getShopperID() : itemType.toString();
		}
		
		/**
		 * Only account rows can be equal, by their ShopperAccount, so two headers never match.
		 * shopperListAdapter.remove relies on this to drop an account's row.
		 */
		public boolean equals(Object shopper) {
			return mShopper != null && shopper != null && shopper instanceof AdapterShopper &&
					mShopper.equals(((AdapterShopper)shopper).mShopper);
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saved_logins_list_view);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // Resource id 0 is passed because ShopperAccountAdapter inflates its own row layouts in
        // getView.
        shopperListAdapter = new ShopperAccountAdapter(this, 0);
        setListAdapter(shopperListAdapter);
        getListView().setOnItemClickListener(this);

        loginUI = new LoginUIHelper(this);
        mLoginHandler = new LoginHandler(loginUI);

        // Long-pressing a row opens the Login/Delete/Edit menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        
        Button addNewUserBtn = (Button) findViewById(android.R.id.button1);
        addNewUserBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Bundle bundle = new Bundle();
        		// clrForm asks the login screen to start with an empty form for a new user.
        		bundle.putBoolean("clrForm", true);
        		startShopperLoginActivityForLoginResult(bundle);
        	}
        });
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {
    	// Header rows have no shopper, so tapping one does nothing.
    	ShopperAccount shopper = shopperListAdapter.getItem(position).mShopper; 
       
        if (shopper != null) {
        	shopperSelectedForLogin(shopper);
        }
    }

    /**
     * Rebuilds the list from scratch: an optional current-account section, then an optional
     * change-account header, then the other remembered accounts sorted by shopper ID.
     */
    private void addShoppersToAdapter() {
    	shopperListAdapter.clear();
    	ArrayList<ShopperAccount> shoppers = ShopperMgr.getSavedShopperList();
    	// sort the shoppers here by ShopperID!
    	Collections.sort(shoppers, new ShopperIDAccountComparator());
    	ShopperAccount currentShopper = null;
    		
    	// The current shopper is listed in its own section only while logged in. Otherwise
    	// currentShopper stays null, so the loop below does not skip anyone.
    	if(ShopperMgr.isCurrentShopperLoggedIn()) {
    		currentShopper = ShopperMgr.getCurrentShopper();
    		shopperListAdapter.add(new AdapterShopper(AdapterShopperType.CURRENT_ACCOUNT_HEADER));
    		shopperListAdapter.add(new AdapterShopper(currentShopper));
    	}
    	// The saved list still contains the logged-in shopper, so more than one entry is needed
    	// before others exist. Example: logged in as A with saved [A, B] gives size 2 > 1, so the
    	// header is added. With only [A] saved, no header is added.
    	if((currentShopper == null && shoppers.size() > 0) || (currentShopper != null && shoppers.size() > 1))
    		shopperListAdapter.add(new AdapterShopper(AdapterShopperType.CHANGE_ACCOUNT_HEADER));
    	for(ShopperAccount shopper : shoppers) {
        	// Accounts without the remember-user flag are not listed, and the logged-in shopper is
        	// not shown twice.
        	if(shopper.isRememberUser() && !shopper.equals(currentShopper))
        		shopperListAdapter.add(new AdapterShopper(shopper));
        }
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up logins, logouts and edits made on other screens.
		addShoppersToAdapter();
	}    
    
	@Override
	protected AppMode getAppMode() {
		return AppMode.SHOPPER_MODE;
	}
	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    	// Two-factor results are handled here. Any other request code is treated as a login-screen
    	// result.
    	if(requestCode == TwoFactorLogin.REQUEST_CODE_TWO_FACTOR_LOGIN)
    	{
    		switch(resultCode)
    		{
	    		case TwoFactorLogin.RESULT_CODE_TWO_FACTOR_LOGIN_SUCCESS:
	    			//login success - finish activity
	    			finish();
	    			break;
	    		case TwoFactorLogin.RESULT_CODE_TWO_FACTOR_LOGIN_SESSION_EXPIRED:
	    			//login failed - return to Login screen with an alert
	    			Bundle bundle = new Bundle();
	    			// Tells the login screen to alert that the login failed.
	    			bundle.putBoolean("extra_alert_login_failed", true);
	    			startShopperLoginActivityForLoginResult(bundle);
	    			break;
	    		default:
	    			//login cancel - return to Login screen
	    			startShopperLoginActivityForLoginResult();
	    			break;
    		}
    		
    		// Persists shopper state after any two-factor outcome, including the remember flags
    		// changed before that screen was launched.
    		ShopperMgr.saveShoppers();
    	}
    	else if(GDAndroidApp.loginOK(requestCode, resultCode))
		{
    		// Passes the login screen's result code on to whoever started this activity.
    		setResult(resultCode);
			finish();
		}
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// The third argument is the menu order, so the items appear as Delete (1), Login (2), Edit
    	// (3).
    	menu.add(0, GDAndroidConstants.CTX_MENU_LOGIN_ID, 2, this.getString(R.string.login));
    	menu.add(0, GDAndroidConstants.CTX_MENU_DELETE_ID, 1, this.getString(R.string.context_menu_item_delete));
    	menu.add(0, GDAndroidConstants.CTX_MENU_EDIT_ID, 3, this.getString(R.string.context_menu_item_edit));
    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    	AdapterShopper sh = shopperListAdapter.getItem(info.position);
    	// Only account rows get a header title. Header rows still get the menu, but
    	// onContextItemSelected ignores it for them.
    	if(sh != null && AdapterShopperType.SHOPPER.equals(sh.itemType))
    		menu.setHeaderTitle(sh.mShopper.getShopperID());
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean ret = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	final AdapterShopper sh = shopperListAdapter.getItem(info.position);
    	// Header rows return false, so no action is taken.
    	if(sh.mShopper != null)
    	{
	    	switch(item.getItemId())
	    	{
	    		case GDAndroidConstants.CTX_MENU_DELETE_ID:
	    		{
	    			// Runs only after the user confirms the delete dialog.
	    			DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton)
	    				{
	    					dialog.dismiss();
				    		ShopperAccount shopper = sh.mShopper;
				    		// Computed before the flags are cleared, so the delete also knows
				    		// whether a logout is needed.
				    		boolean wasLoggedInShopper = shopper.equals(ShopperMgr.getCurrentShopper()) && ShopperMgr.isCurrentShopperLoggedIn();
				    		shopper.setRememberPw(false);
				    		shopper.setRememberUser(false);
				    		ShopperMgr.saveShoppers();
				    		// Removing the row updates the list at once, without waiting for the
				    		// next onResume rebuild.
				    		shopperListAdapter.remove(sh);
	    					ShopperLoginMgr.cleanupDeletedShopperPrefs(shopper);
	    					// Deleting the signed-in account also logs it out, and the logout task
	    					// closes this screen.
	    					if(wasLoggedInShopper)
	    						new ShopperLogoutTask().execute();
	    				}
	    			};
	    	
				    ShopperLoginMgr.deleteAccountConfirmDialog(this, pos);	    		
					break;
	    		}
	    		case GDAndroidConstants.CTX_MENU_LOGIN_ID:
	    		{
	    			shopperSelectedForLogin(sh.mShopper);
	    			break;
	    		}
	    		case GDAndroidConstants.CTX_MENU_EDIT_ID:
	    			// Makes the chosen account current so the login screen opens on it for
	    			// editing.
	    			ShopperMgr.setCurrentShopper(sh.mShopper);
	    			startShopperLoginActivityForLoginResult();
	    			break;
	    		default:
	    			ret = super.onContextItemSelected(item);	
	    			break;
	    	}
    	}
    	else
    		ret = false;
		return ret;
    }

    private class ShopperAccountAdapter extends ArrayAdapter<AdapterShopper> implements View.OnClickListener
    {
		public ShopperAccountAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// The list row is looked up through the outer field, which refers to this same adapter
			// instance.
			final AdapterShopper adapterShopper = shopperListAdapter.getItem(position);
			View ret = getOrReuseConvertView(convertView, adapterShopper);

			ret.setVisibility(View.VISIBLE);
			
	        // Header rows need only their label. Account rows also decide between the arrow and
	        // the logout button.
	        if (adapterShopper.itemType.equals(AdapterShopperType.SHOPPER)) {
	        	((TextView)ret.findViewById(R.id.tv_account_name)).setText(adapterShopper.mShopper.getShopperID());
	        	
	        	// Only the row for the logged-in current shopper shows a logout button. The
	        	// adapter itself is the click listener.
	        	if(adapterShopper.mShopper.equals(ShopperMgr.getCurrentShopper()) && ShopperMgr.isCurrentShopperLoggedIn()){
	        		ret.findViewById(R.id.iv_arrow_right).setVisibility(View.GONE);
	        		ret.findViewById(R.id.btn_log_out).setVisibility(View.VISIBLE);
	        		ret.findViewById(R.id.btn_log_out).setOnClickListener(this);
	        	} else {
	        		// Reused views may still show the logout button from an earlier row, so both
	        		// views are reset here.
	        		ret.findViewById(R.id.btn_log_out).setVisibility(View.GONE);
	        		ret.findViewById(R.id.iv_arrow_right).setVisibility(View.VISIBLE);
	        	}
	        	
	        	// hide accounts with a blank/null shopper ID
	        	ret.setVisibility(StringUtil.isNotBlank(adapterShopper.mShopper.getShopperID()) ? View.VISIBLE : View.GONE);
	        } else if(adapterShopper.itemType.equals(AdapterShopperType.CURRENT_ACCOUNT_HEADER)){
	        	((TextView)ret.findViewById(R.id.tv_header_label)).setText(R.string.off_current_account);
	        } else if(adapterShopper.itemType.equals(AdapterShopperType.CHANGE_ACCOUNT_HEADER)){
	        	((TextView)ret.findViewById(R.id.tv_header_label)).setText(R.string.tv_header_view_change_account);
	        }
			return ret;
		}
		
		/**
		 * Row and header layouts differ. A reused view is kept only if it matches the row type,
		 * and the tv_account_name view tells them apart.
		 */
		private View getOrReuseConvertView(View convertView, AdapterShopper adapterShopper) {
			View ret = convertView;
			if (ret == null) {
				if (adapterShopper.itemType.equals(AdapterShopperType.SHOPPER))
					ret = getLayoutInflater().inflate(R.layout.account_list_item_dark, null);
				else
					ret = getLayoutInflater().inflate(R.layout.account_list_header_item_dark, null);
			} else {
				
				if(adapterShopper.itemType.equals(AdapterShopperType.SHOPPER))
				{
					if(ret.findViewById(R.id.tv_account_name) == null) // reused view is a header, need to inflate an account item
						ret = getLayoutInflater().inflate(R.layout.account_list_item_dark, null);
				}
				else
				{
					if(ret.findViewById(R.id.tv_account_name) != null) // need to inflate a GD header item
						ret = getLayoutInflater().inflate(R.layout.account_list_header_item, null);
				}
			}
			return ret;
		}

		/**
		 * Logout asks for confirmation first. The logout task then finishes this activity.
		 */
		public void onClick(View view) {
			if(view.getId() == R.id.btn_log_out) {
	    		DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    				dialog.dismiss();
	    		    	new ShopperLogoutTask().execute(); 
	    			}
	    		};
	
				ShopperLoginMgr.logoutConfirmDialog(SavedUserLoginActivity.this, pos);
			}
		} 	
		
     }

    
	/**
	 * Receives callbacks from the login request and turns them into UI: progress text, success
	 * exit, retry dialogs, captcha web login, or the two-factor screen.
	 */
	private class LoginHandler extends TwoFactorLogin.LoginHandler
	{
		private LoginUIHelper mLoginUIHelper;
		LoginHandler(LoginUIHelper loginUIHelper)
		{
			mLoginUIHelper = loginUIHelper;
		}

		@Override
		protected void onLoginRequestStarted()
		{
			mLoginUIHelper.loginProgressDlg.setMessage(getString(R.string.posting_request));
		}
		
		@Override
		protected void onLoginRequestFinished()
		{
    		ShopperLoginMgr.stopLoginProgressDialog(mLoginUIHelper);
		}
		
		@Override
		protected void onLoginSuccess()
		{
			indicateLoginSuccess();
			// Clears the mirage controller's state after a new shopper logs in.
			GDAndroidApp.getInstance().getMirageController().clear();
		}
		
		@Override
		protected void onLoginCaptchaRequired()
		{
			ShopperLoginMgr.goToWebViewLogin(SavedUserLoginActivity.this);
		}
		
		@Override
		protected void onLoginFailure()
		{
			// Exceptions from building the alert are caught and logged.
			try
			{
				loginFailDialog(getString(R.string.dialog_title_error_login_failed), getString(R.string.saved_shopper_login_fail_msg));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onLoginReqError()
		{
			loginFailDialog(getString(R.string.dialog_title_error_login_failed), getString(R.string.saved_shopper_login_fail_msg));
		}
		
		@Override
		protected void onLoginReqDnsError()
		{
			loginFailDialog(getString(R.string.dialog_title_error_login_failed), getString(R.string.saved_shopper_login_fail_msg));
		}
		
		@Override
		protected void onLoginReqTwoFactor()
		{
			// Two-factor login goes ahead only when both the masked SMS phone and the support
			// phone are present. Otherwise this callback does nothing.
			if (mLoginResult != null &&
					!TextUtils.isEmpty(mLoginResult.mMaskedSmsPhone) &&
					!TextUtils.isEmpty(mLoginResult.mSupportPhone))
			{
				// The two-factor screen answers with REQUEST_CODE_TWO_FACTOR_LOGIN, which
				// onActivityResult handles.
				Intent intent = new Intent(SavedUserLoginActivity.this, ShopperTwoFactorLoginActivity.class);
				// disable remembered password and show alert that autologin has been disabled
				if( mShopperAccount != null && mShopperAccount.isRememberPw() && mShopperAccount.isRememberUser() )
				{
					// Auto-login is turned off by dropping the remembered password while keeping
					// the user remembered. The extra lets the next screen tell the user why.
					mShopperAccount.setRememberPw( false );
					mShopperAccount.setRememberUser( true );
					intent.putExtra( "extra_alert_remember_user_pw_disabled", true );
				}
				
				intent.putExtra("extra_login_result", mLoginResult);
				startActivityForResult(intent, TwoFactorLogin.REQUEST_CODE_TWO_FACTOR_LOGIN);
			}
		}
	}

	/**
	 * Runs one login attempt for the account passed as the first parameter. Progress is shown
	 * before it starts, and outcomes are reported through mLoginHandler rather than through the
	 * returned result.
	 */
	class SelectedShopperLoginTask extends AsyncTask<ShopperAccount, Void, TwoFactorLogin.LoginResult>
	{
		@Override
		protected void onPreExecute()
		{
    		ShopperLoginMgr.startLoginProgressDialog(loginUI);			
		}
		@Override
		protected void onPostExecute(TwoFactorLogin.LoginResult loginResult)
		{
			if( loginResult.mLoginStatus.equals(TwoFactorLogin.LoginStatus.SUCCESS) )
			{
				// onLoginSuccess handled directly in login handler
			}
		}
		@Override
		protected TwoFactorLogin.LoginResult doInBackground(ShopperAccount... params)
		{
			ShopperAccount  shopper = params[0];
			// Any logged-in shopper is logged out before the chosen one becomes current, so the
			// two sessions never overlap.
			boolean currentShopperLoggedIn = ShopperMgr.isCurrentShopperLoggedIn();
			if(currentShopperLoggedIn)
				ShopperLoginMgr.logout();
			ShopperMgr.setCurrentShopper(shopper);
			// The handler receives the callbacks that drive the UI for this attempt.
			TwoFactorLogin.LoginResult result = ShopperLoginMgr.loginViaHttpConnection(shopper, mLoginHandler);
			return result;
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Closes any login UI still showing when the screen leaves the foreground.
		loginUI.dismissUI();
	}
	
	private void shopperSelectedForLogin(ShopperAccount shopper) {
		new SelectedShopperLoginTask().execute(shopper);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The login may still be running in the background, so its handler is told to cancel
		// messages once this activity is gone.
		mLoginHandler.setCancelMessages(true);
	}

	/**
	 * The OK button reopens the login screen so the user can re-enter credentials. Cancel has no
	 * listener.
	 */
	private void loginFailDialog(String title, String msg) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				startShopperLoginActivityForLoginResult();
			}
		};
		
		// Skips the alert when the activity is already closing, for example after a late callback.
		if(!isFinishing())
		{
			// Listeners and button labels are paired by position in the two lists.
			UIUtil.alert(SavedUserLoginActivity.this,
					title, 
					msg,
					Arrays.asList(listener, null),
					Arrays.asList(getString(R.string.saved_shopper_login_fail_ok), getString(R.string.btn_cancel)));
		}
	}
	
	private void indicateLoginSuccess() {
		Toast.makeText(this, R.string.toast_logged_in, Toast.LENGTH_SHORT).show();
		// Hands the launching intent back with RESULT_OK so the caller sees the login succeeded.
		setResult(Activity.RESULT_OK, getIntent());
		finish();		
	}

	private void startShopperLoginActivityForLoginResult() {
		startShopperLoginActivityForLoginResult(null);
	};
	
	/**
	 * Every path to the login screen uses LOGIN_REQUEST_CODE, so its result reaches the loginOK
	 * branch of onActivityResult.
	 */
	private void startShopperLoginActivityForLoginResult(Bundle extras) {
	    Intent intent = new Intent(this, ShopperLoginActivity.class);
		if(extras != null)
			intent.putExtras(extras);
		startActivityForResult(intent, GDAndroidConstants.LOGIN_REQUEST_CODE);
	}
	
	/**
	 * Logs out off the UI thread, then closes this screen on the UI thread.
	 */
	class ShopperLogoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void aVoid) {
			SavedUserLoginActivity.this.finish();
		}

		@Override
		protected Void doInBackground(Void... aVoid) {
			ShopperLoginMgr.logout();
			return null;
		}

	}	
}
