/*
 * Second setup screen, where the user picks the mail domain from a list or types one of their own.
 * The list holds the selected email credit's domains when a credit was chosen, otherwise
 * ECCManager's available domains when a plan was chosen. Picking a listed domain under a credit
 * first asks to consume the credit and runs ActivateEmailCreditTask before moving on, while a plan
 * or a typed domain goes straight to ECCChooseEmailAddressActivity. Running tasks are tracked in
 * mTasksList so onDestroy can cancel them, and a RESULT_FIRST_USER reply from later screens is
 * passed back up.
 */
package com.landeto.mobile.android.ecc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.mobile.Validator;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ecc.adapters.ECCEmailDomainAdapter;
import com.landeto.mobile.android.ecc.core.ECCAvailableEmailDomain;
import com.landeto.mobile.android.ecc.core.ECCEmailCreditInfo;
import com.landeto.mobile.android.mail.GDMailConstants;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ECCEmailDomainActivity extends GDSlidingListActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private ECCEmailDomainAdapter mDomainAdapter;
	
	private EditText mETDomain;

	/**
	 * Tasks add themselves in their constructor and remove themselves in onPostExecute, so this
	 * holds only unfinished tasks for onDestroy to cancel.
	 */
	private ArrayList<GDMailTask> mTasksList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ecc_email_domain_view);
		
		mDomainAdapter = new ECCEmailDomainAdapter(this);
		setListAdapter(mDomainAdapter);
		
		getListView().setOnItemClickListener(this);
		
		
			View header = findViewById(R.id.header);
			((TextView)header.findViewById(R.id.tv_step)).setText(getString(R.string.tv_label_activation_step_x_of_x, 2, 4));
			((TextView)header.findViewById(R.id.tv_description)).setText(R.string.tv_label_ecc_email_plans_choose_domain);
		
		ECCManager eccManager = ECCManager.getInstance();
		
		// When an email credit is selected, remove the help message and footer
		if(eccManager.getSelectedEmailCreditInfo() != null)
		{
			findViewById(R.id.ll_ecc_domain_help_text).setVisibility(View.GONE);
			findViewById(R.id.footer).setVisibility(View.GONE);
		}
		
		ECCEmailCreditInfo eccEmailCreditInfo = eccManager.getSelectedEmailCreditInfo();
		
		// Credit info is used ahead of a plan when both are set; with neither set, the list stays
		// empty.
		if(eccEmailCreditInfo != null)
		{
			mDomainAdapter.addListItems(eccEmailCreditInfo.mAvailableDomainList);
		}
		else if(eccManager.getSelectedEmailPlan() != null)
		{
			mDomainAdapter.addListItems(eccManager.getAvailableDomainList());
		}
		
		mDomainAdapter.notifyDataSetChanged();
		
		mTasksList = new ArrayList<GDMailTask>();
		
		findViewById(R.id.btn_ecc_domain_ok).setOnClickListener(this);
		
		mETDomain = (EditText) findViewById(R.id.et_ecc_domain);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		for(GDMailTask task : mTasksList)
		{
			task.cancelTask();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id)
	{
		ECCAvailableEmailDomain domain = mDomainAdapter.getItem(position);
		ECCManager eccManager = ECCManager.getInstance();
		
		// The domain is stored before the confirm dialog appears, so it stays set even if the user
		// cancels.
		eccManager.setSelectedDomain(domain);
		
		if(eccManager.getSelectedEmailCreditInfo() != null)
		{
			DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ActivateEmailCreditTask activateEmailCreditTask = new ActivateEmailCreditTask();
					activateEmailCreditTask.execute();
				}
			};
			
			DialogInterface.OnClickListener negListener = null;
			
			// Only the OK button gets a listener, so the credit is activated only after the user
			// confirms.
			UIUtil.alert(this, "", getString(R.string.dialog_message_consume_email_credit), Arrays.asList(posListener, negListener), Arrays.asList(getString(R.string.btn_ok), getString(R.string.btn_cancel)));
		}
		else
		{
			startActivityForResult(new Intent(this, ECCChooseEmailAddressActivity.class), GDMailConstants.REQUEST_CODE_ECC_SETUP);
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		switch (id)
		{
		case R.id.btn_ecc_domain_ok:
			
			// The text is checked for emptiness first, then for a valid domain with a top-level
			// domain; each failure shows its own alert and keeps the user here.
			String domainString = Utils.getTextFromEditText(mETDomain);
			
			if(TextUtils.isEmpty(domainString))
			{
				UIUtil.alert(this, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_choose_domain_null_empty));
			}
			else if(Validator.validateDomainWithTLD(domainString) == false)
			{
				UIUtil.alert(this, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_choose_domain_invalid));
			}
			else
			{
				// A typed domain is wrapped in a new ECCAvailableEmailDomain with only its name
				// set, and the extra tells the next screen to show the foreign-domain notice.
				ECCAvailableEmailDomain domain = new ECCAvailableEmailDomain();
				domain.mDomainName = domainString;
				
				ECCManager eccManager = ECCManager.getInstance();
				eccManager.setSelectedDomain(domain);
								
				Intent chooseIntent = new Intent(this, ECCChooseEmailAddressActivity.class);
				chooseIntent.putExtra(ECCChooseEmailAddressActivity.EXTRA_SHOW_FOREIGN_DOMAIN_MESSAGE, true);
				
				startActivityForResult(chooseIntent, GDMailConstants.REQUEST_CODE_ECC_SETUP);
			}
			
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == GDMailConstants.REQUEST_CODE_ECC_SETUP)
		{
			switch (resultCode)
			{
			// RESULT_FIRST_USER means setup finished further on, and it is passed to
			// ECCEmailPlansActivity; other codes leave this screen open.
			case RESULT_FIRST_USER:
				setResult(RESULT_FIRST_USER);
				finish();
				
				break;
			}
		}
	}
	
	@Override
	protected AppMode getAppMode()
	{
		return AppMode.EMAIL_MODE;
	}
	
	/**
	 * Redeems the selected email credit on the server off the UI thread, then opens the address
	 * screen on success or shows an error otherwise.
	 */
	private class ActivateEmailCreditTask extends GDMailTask<Void, Void, Boolean>
	{
		private static final int PROGRESS_STEPS = 1;
		
		public ActivateEmailCreditTask()
		{
			super(ECCEmailDomainActivity.this);
			mTasksList.add(this);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			mMailProgressBar.setText(getString(R.string.dialog_message_redeeming_email_credit));
			mMailProgressBar.setSteps(5);
			mMailProgressBar.show(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Stays null if the task was cancelled before starting, while a WebServicesException
			// leaves it false.
			Boolean success = null;
			
			if(isCancelled() == false)
			{
				success = false;
				
				try
				{
					success = GDCSAClient.instance().activateEmailCredit(this);
				}
				catch (WebServicesException e)
				{
					e.printStackTrace();
				}
				
				onProgressUpdate();
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			
			mTasksList.remove(this);
			
			// Skips all UI work when the task was cancelled or the activity is closing.
			if(isCancelled() == false && mActivity.isFinishing() == false)
			{
				if(success.booleanValue() == true)
				{
					startActivityForResult(new Intent(ECCEmailDomainActivity.this, ECCChooseEmailAddressActivity.class),
							GDMailConstants.REQUEST_CODE_ECC_SETUP);
				}
				else
				{
					UIUtil.alert(mActivity, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_unable_retrieve_email_plan_info));
				}
			}
		}
	}
}
