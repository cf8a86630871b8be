/*
 * First setup screen, listing the email plans and email credits the server returns for the
 * shopper. onResume clears the list and starts GetEmailCreditsTask each time, so the list is
 * reloaded whenever the screen comes back into view. Tapping an entry stores it in ECCManager as
 * the selected plan or credit and opens ECCEmailDomainActivity. When the later screens finish with
 * RESULT_FIRST_USER, this screen opens ECCEmailSetupConfirmationActivity and closes. Tasks
 * register in mTasksList and are cancelled in onDestroy.
 */
package com.landeto.mobile.android.ecc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ecc.adapters.ECCEmailPlansAdapter;
import com.landeto.mobile.android.ecc.core.ECCEmailCreditInfo;
import com.landeto.mobile.android.ecc.core.ECCEmailPlan;
import com.landeto.mobile.android.ecc.sax.ECCEmailPlanHandler;
import com.landeto.mobile.android.mail.GDMailConstants;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ECCEmailPlansActivity extends GDSlidingListActivity implements AdapterView.OnItemClickListener
{
	private ECCEmailPlansAdapter mPlansAdapter;
	private ArrayList<GDMailTask> mTasksList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ecc_email_plans_view);

		mPlansAdapter = new ECCEmailPlansAdapter(this);
		setListAdapter(mPlansAdapter);

		getListView().setOnItemClickListener(this);

		mTasksList = new ArrayList<GDMailTask>();

		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Clearing before the fetch keeps entries from the previous load from being shown twice.
		mPlansAdapter.clear();
		mPlansAdapter.notifyDataSetChanged();
		
		GetEmailCreditsTask gecTask = new GetEmailCreditsTask();
		gecTask.execute();

		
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
		ECCEmailPlansAdapter.OnConfigureECCPlanViewHolderListener plan = mPlansAdapter.getItem(position);
		ECCManager eccManager = ECCManager.getInstance();

		// The adapter holds both kinds of entry behind one interface, so the runtime type decides
		// which ECCManager field is set.
		if(plan instanceof ECCEmailPlan)
			eccManager.setSelectedEmailPlan((ECCEmailPlan) plan);
		else if(plan instanceof ECCEmailCreditInfo)
			eccManager.setSelectedEmailCreditInfo((ECCEmailCreditInfo) plan);

		startActivityForResult(new Intent(this, ECCEmailDomainActivity.class),
				GDMailConstants.REQUEST_CODE_ECC_SETUP);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == GDMailConstants.REQUEST_CODE_ECC_SETUP)
		{
			switch (resultCode)
			{
			case RESULT_FIRST_USER:
				// The confirmation screen replaces this one, so going back from it does not return
				// to the plan list.
				Intent intent = new Intent(this, ECCEmailSetupConfirmationActivity.class);
				startActivity(intent);
				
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
	 * Lets the user acknowledge that nothing can be set up, and OK closes this screen.
	 */
	private void showNoPlansOrCreditsDialog()
	{
		DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		};

		UIUtil.alert(ECCEmailPlansActivity.this, "", 
				getString(R.string.dialog_message_error_no_plans_credits_available),
				Arrays.asList(posList), 
				Arrays.asList(getString(R.string.btn_ok)));
	}

	private class GetEmailCreditsTask extends GDMailTask<Void, Void, ECCEmailPlanHandler>
	{
		private static final int PROGRESS_STEPS = 1;

		public GetEmailCreditsTask()
		{
			super(ECCEmailPlansActivity.this);
			mTasksList.add(this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			mMailProgressBar.setText(getString(R.string.dialog_message_fetching_email_plan_info));
			mMailProgressBar.setSteps(5);
			mMailProgressBar.show(true);
		}

		@Override
		protected ECCEmailPlanHandler doInBackground(Void... params)
		{
			// Null is returned when the task was cancelled or the request threw a
			// WebServicesException, and onPostExecute treats null as a failed fetch.
			ECCEmailPlanHandler handler = null;

			if(isCancelled() == false)
			{
				handler = null;
				
				try 
				{
					handler = GDCSAClient.instance().getEmailInfoForShopper(this);
				}
				catch (WebServicesException e) 
				{
					e.printStackTrace();
				}

				onProgressUpdate();
			}

			return handler;
		}

		@Override
		protected void onPostExecute(ECCEmailPlanHandler handler)
		{
			super.onPostExecute(handler);

			mTasksList.remove(this);

			// Nothing is shown if the task was cancelled or the activity is finishing.
			if(isCancelled() == false && mActivity.isFinishing() == false)
			{
				if(handler != null)
				{
					ECCEmailPlan plan;
					for(Iterator<ECCEmailPlan> i = handler.mEmailPlanList.iterator(); i.hasNext(); )
					{
						plan = i.next();

						mPlansAdapter.addEmailPlan(plan);
					}
					
					ECCEmailCreditInfo credit;
					for(Iterator<ECCEmailCreditInfo> i = handler.mEmailCreditInfoList.iterator(); i.hasNext(); )
					{
						credit = i.next();

						mPlansAdapter.addEmailPlan(credit);
					}
					
					// The header with the step 1 of 4 label is made visible only once at least one
					// plan or credit has arrived; an empty result instead shows the no-plans
					// dialog, which closes the screen.
					if(mPlansAdapter.getCount() > 0)
					{
						View header = findViewById(R.id.header);
							header.setVisibility(View.VISIBLE);
							((TextView)header.findViewById(R.id.tv_step)).setText(getString(R.string.tv_label_activation_step_x_of_x, 1, 4));
							((TextView)header.findViewById(R.id.tv_description)).setText(R.string.tv_label_ecc_email_plans_choose_plan);
						
						mPlansAdapter.notifyDataSetChanged();
					}
					else
						showNoPlansOrCreditsDialog();
				}
				else
				{
					// A null handler means the fetch failed, so the screen stays open with an
					// empty list behind the alert.
					UIUtil.alert(mActivity, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_unable_retrieve_email_plan_info));
				}
			}
		}
	}
}
