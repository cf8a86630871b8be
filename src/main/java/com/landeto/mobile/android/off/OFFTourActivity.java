/*
 * Lets the current mail user link one of their unlinked accounts with a password, view
 * already-linked accounts, or go to the product page to get one. Unless the launch intent is
 * missing or carries EXTRA_IS_TOUR, onCreate counts unassociated accounts, then associated ones,
 * from OFFAccountManager and shows one of three sections. Picking from the dropdown opens
 * ECCOffPlansActivity, and onActivityResult stores the choice in mSelectedAccount.
 * sendAssociateOFFAccountRequest checks the passwords, copies the mail address into that account
 * and runs SetOFFAccountTask. On success the screen sets RESULT_OFF_ACCOUNT and finishes; on
 * failure it shows an alert.
 */
package com.landeto.mobile.android.off;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.mobile.Validator;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ecc.ECCOffPlansActivity;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.GDMailAccount;
import com.landeto.mobile.android.off.tasks.AbstractSetOFFAccountTask;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.List;

public class OFFTourActivity extends GDActivity implements View.OnClickListener {
	/**
	 * Only the key's presence is checked, not its value; it skips the account lookup and leaves
	 * the laid-out tour view.
	 */
	public static final String EXTRA_IS_TOUR = "extra_show_get_account_button";
	/**
	 * Passed to ECCOffPlansActivity and matched in onActivityResult; other request codes are
	 * ignored.
	 */
	private static final int REQUEST_GET_OFF_ACCOUNT = 7662;
	/**
	 * Result handed back to the caller only when linking succeeds.
	 */
	private static final int RESULT_OFF_ACCOUNT = 7664;
	
	/**
	 * Starts false, so the first press of the expander shows the list.
	 */
	private boolean mAssociatedAccountsExpanded;
	private Button mBtnAssociatedAcountsExpander;
	private EditText mETPassword;
	private EditText mETConfirmPassword;
	private List<UserOFFAccount> mUnassociatedAccountList;
	private List<UserOFFAccount> mAssociatedAccountList;
	/**
	 * The account the link button will associate. It is set by displayDefaultAccount or the plan
	 * picker and read when SetOFFAccountTask is built; the link area is made visible only once it
	 * is non-null.
	 */
	private UserOFFAccount mSelectedAccount;
	private TextView mTVAssociatedAccountsList;
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.off_tour_view);
        
        //wait for app init
        GDAndroidApp.waitOnAppInit(this);
        
        mBtnAssociatedAcountsExpander = (Button) findViewById(R.id.btn_expand_list);
        mETPassword = (EditText) findViewById(R.id.et_off_password);
        mETConfirmPassword = (EditText) findViewById(R.id.et_off_password_confirm);
        mTVAssociatedAccountsList = (TextView)findViewById(R.id.tv_off_accounts_list);
        
        // Retrieve activity's launch intent
        final Intent intent = getIntent();
        
        // if intent exists and we are not showing the onboard screen
        if (intent != null && !intent.hasExtra(EXTRA_IS_TOUR)) {
	        mUnassociatedAccountList = OFFAccountManager.getInstance().getUnassociatedUserOffAccounts();
	        mAssociatedAccountList = OFFAccountManager.getInstance().getAssociatedUserOffAccounts();
	        
	        // A null list counts as zero, so the branches below need no null check.
	        final int unassociatedCount = mUnassociatedAccountList != null ? mUnassociatedAccountList.size() : 0;
	        
	        // if there is exactly one unassociated account
	        if (unassociatedCount == 1) {
	        	// With exactly one account it is preselected, and displayUnassociatedAccounts then
	        	// runs too and shows its name with the link area. With two or more only the prompt
	        	// text shows until the user picks one.
	        	displayDefaultAccount();
	        }
	        
	        if (unassociatedCount > 0) {
	        	displayUnassociatedAccounts();
	        }
	        else if (mAssociatedAccountList != null && mAssociatedAccountList.size() > 0) {
	        	displayAssociatedAccounts();
	        }
	        else {
	        	// With neither kind of account, only the buy/get bar is shown.
	        	displayBuyAccount();
	        }
        }        
        
        // All four views are dereferenced without a null check, so each must exist in
        // off_tour_view; listeners are attached in tour mode too.
        final int[] btnIds = new int[] { 	R.id.btn_spinner_default_account,
        									R.id.btn_off_link_account,
        									R.id.btn_off_buy_account,
        									R.id.btn_off_get_account };
        
        for (final int btnId : btnIds) {
        	final View btn = findViewById(btnId);
        	btn.setOnClickListener(this);
        }
        
        mBtnAssociatedAcountsExpander.setOnClickListener(this);
    }
    
    @Override
	protected AppMode getAppMode() {
		return AppMode.OFF_MODE;
	}
    
    @Override
    public void onClick(final View v) {    	
    	//Hide the soft keyboard
    	UIUtil.hideSoftKeys(this);
    	
    	switch(v.getId()) {
    		case R.id.btn_spinner_default_account: {
    			final Intent intent = new Intent(this, ECCOffPlansActivity.class);
    			// Flags the plans screen to return a pick, which comes back under
    			// "extra_selected_plan".
    			intent.putExtra("extra_get_result", true);
    			startActivityForResult(intent, REQUEST_GET_OFF_ACCOUNT);
    			break;
    		}
    		case R.id.btn_off_link_account:
    			sendAssociateOFFAccountRequest();
    			break;
    		case R.id.btn_off_buy_account:
    		case R.id.btn_off_get_account:
    			// Both buttons lead to the same product page and close this screen.
    			OFFLoginActivity.loadOFFProductPage(this);
    			// Finish if going to a webpage
    			finish();
    			break;    		
    		case R.id.btn_expand_list:
    			toggleAssociatedAccountListVisibility();
    			break;
    	}
    }
    

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)  {
		switch (requestCode) {
			// A cancelled pick with no data leaves the previous selection unchanged.
			case REQUEST_GET_OFF_ACCOUNT: {
				//If we have data with a selected plan
	    		if (data != null && data.hasExtra("extra_selected_plan")) {
	    			mSelectedAccount = (UserOFFAccount) data.getParcelableExtra("extra_selected_plan");
	    			// Redraws so the dropdown shows the picked product name and the link area
	    			// appears.
	    			displayUnassociatedAccounts();
	    		}
	    		break;
			}
		}
	}
    
    private void displayDefaultAccount() {
    	// Only called when the count is exactly one; the guard still keeps get(0) from throwing on
    	// an empty list.
    	if (mUnassociatedAccountList.size() > 0) {
    		final UserOFFAccount account = mUnassociatedAccountList.get(0);
    		mSelectedAccount = account;
    		
    		final Button spinnerDefaultAccount = (Button) findViewById(R.id.btn_spinner_default_account);
    		if (spinnerDefaultAccount != null) {    			
    			spinnerDefaultAccount.setText(account.mProductName);
    		}
    	}
    	
    	// Fills only the email field; the user id field is filled in displayUnassociatedAccounts.
    	final GDMailAccount currentAccount = AccountManager.getInstance().getCurrentAccount();    	
    	if (currentAccount != null) {
	    	final TextView tv = (TextView) findViewById(R.id.tv_off_email_address);    		
	    	if (tv != null) tv.setText(currentAccount.getEmail());
    	}
		
		hideTopSection();
		findViewById(R.id.ll_unassociated_accounts_area).setVisibility(View.VISIBLE);
    }
	
	private void displayUnassociatedAccounts() {
		// Populate account info
		final GDMailAccount currentAccount = AccountManager.getInstance().getCurrentAccount();
		if (currentAccount != null) {
			// The same address fills both the email and the user id fields.
			final String sEmail = currentAccount.getEmail();
			
			final TextView tvEmail = (TextView) findViewById(R.id.tv_off_email_address);
			if (tvEmail != null) tvEmail.setText(sEmail);
			
			final TextView tvUserId = (TextView) findViewById(R.id.tv_off_user_id);
			if (tvUserId != null) tvUserId.setText(sEmail);
		}
		
		hideTopSection();
		findViewById(R.id.ll_unassociated_accounts_area).setVisibility(View.VISIBLE);
		
		//Set default text for the dropdown
		final Button spinnerDefaultAccount = (Button) findViewById(R.id.btn_spinner_default_account);
		
		
		// Without a selection the prompt stays and the link area stays hidden, so linking cannot
		// start with no account.
		String dropdownText = getString(R.string.spinner_entry_off_choose_account);		
		
		//If we have a selected account
		if (mSelectedAccount != null) {
			dropdownText = mSelectedAccount.mProductName;
			// Show the link button
			findViewById(R.id.ll_link_account_area).setVisibility(View.VISIBLE);
		}
		
		spinnerDefaultAccount.setText(dropdownText);
	}
    
    private void displayAssociatedAccounts() {
    	hideTopSection();
    	findViewById(R.id.associated_accounts_divider).setVisibility(View.VISIBLE);
    	findViewById(R.id.ll_associated_accounts_area).setVisibility(View.VISIBLE);
    	findViewById(R.id.ll_associated_accounts_list_area).setVisibility(View.VISIBLE);
    	
    	// Builds one text block, each entry being the product name, a newline and "- " plus email,
    	// with a blank line between entries but none after the last. For two accounts A/e1 and
    	// B/e2 this gives "A\n- e1\n\nB\n- e2".
    	final StringBuilder sb = new StringBuilder();
    	
    	final int associatedCount = mAssociatedAccountList != null ? 
    			mAssociatedAccountList.size() : 0;
    	
    	for (int i = 0; i < associatedCount; i++) {
    		final UserOFFAccount account = mAssociatedAccountList.get(i);
    		sb.append(account.mProductName);
    		sb.append("\n");
    		sb.append("- ");
    		sb.append(account.mEmail);
    		
    		if (i < associatedCount - 1) {
    			sb.append("\n\n");
    		}
    	}
    	
    	// The list view keeps its laid-out visibility until the expander toggles it.
    	mTVAssociatedAccountsList.setText(sb.toString());
    }
    
    private void displayBuyAccount() {
    	// Show buy or get account bar
		findViewById(R.id.splash_divider).setVisibility(View.GONE);
		findViewById(R.id.rl_get_account_area).setVisibility(View.VISIBLE);
    }
    
    private void sendAssociateOFFAccountRequest() {
    	final String password = Utils.getTextFromEditText(mETPassword);
    	final String retypePassword = Utils.getTextFromEditText(mETConfirmPassword);
		
		// The mismatch check runs first, so that error wins over an invalid password.
		if (!password.equals(retypePassword)){
			UIUtil.alert(this, getString(R.string.dialog_title_error_generic), 
					getString(R.string.dialog_title_error_passwords_dont_match));
		}
		else if (!Validator.validateOFFPassword(password)){
			UIUtil.alert(this, getString(R.string.dialog_title_error_generic), 
					getString(R.string.dialog_message_error_invalid_off_password));    	
		}
		else {
			// With no current mail account, the selected account keeps its existing email and user
			// id.
			final GDMailAccount currentAccount = AccountManager.getInstance().getCurrentAccount();
			
			if (currentAccount != null) {
				mSelectedAccount.mEmail = currentAccount.getEmail();
				mSelectedAccount.mUserId = currentAccount.getEmail();
			}
			
			// Runs in the background; the outcome is handled in SetOFFAccountTask.onPostExecute.
			final SetOFFAccountTask setOFFAccountTask = new SetOFFAccountTask(password);
			setOFFAccountTask.execute();
		}		
    }
    
    
    private void toggleAssociatedAccountListVisibility() {
    	final int drawableId;
    	final int listVisibility;
    	
    	// The arrow and visibility come from the state before the flip: collapsed becomes
    	// down-arrow and visible.
    	if (!mAssociatedAccountsExpanded) {
    		drawableId = R.drawable.btn_blue_arrow_down;
    		listVisibility = View.VISIBLE;
    	}
    	else {
    		drawableId = R.drawable.btn_blue_arrow_side;
    		listVisibility = View.GONE;
    	}
    	
    	mAssociatedAccountsExpanded = !mAssociatedAccountsExpanded;
    	mBtnAssociatedAcountsExpander.setBackgroundResource(drawableId);
    	mTVAssociatedAccountsList.setVisibility(listVisibility);
    }
    
    /**
     * Used by the three account sections but not by the buy bar.
     */
    private void hideTopSection() {
		findViewById(R.id.iv_tourpage_phone1).setVisibility(View.GONE);
    	findViewById(R.id.ll_top_section_text).setVisibility(View.GONE);
    }
    
    /**
     * Links the selected account using the given password.
     */
    private class SetOFFAccountTask extends AbstractSetOFFAccountTask {
	
    	public SetOFFAccountTask(final String password) {
			// Takes the mSelectedAccount object current at construction.
			super(OFFTourActivity.this, mSelectedAccount, password);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			// Skips finishing or alerting when the task was cancelled or the screen is already
			// closing.
			if (!isCancelled() && !mActivity.isFinishing()) {
				if (success) {
					setResult(RESULT_OFF_ACCOUNT);
					finish();
				}
				else {
					UIUtil.alert(OFFTourActivity.this, getString(R.string.dialog_title_error_generic), 
							getString(R.string.dialog_message_error_set_off_account_failed));
				}
			}
		}
	}
}
