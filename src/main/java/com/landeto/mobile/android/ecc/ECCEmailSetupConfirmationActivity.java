/*
 * Final screen of the email setup, showing the address stored in ECCManager and offering two
 * exits: start over at ECCEmailPlansActivity for another address, or close this screen.
 */
package com.landeto.mobile.android.ecc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;

public class ECCEmailSetupConfirmationActivity extends GDActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ecc_email_setup_confirmation_view);
			
		GDAndroidApp.waitOnAppInit(this);
		
		findViewById(R.id.btn_setup_another_email_address).setOnClickListener(this);
		findViewById(R.id.btn_return_mail_login).setOnClickListener(this);
		
		TextView tvEmailAddress = (TextView) findViewById(R.id.tv_email_address);
		// Reads the address set on the choose-address screen, so ECCManager must still hold it
		// when this screen opens.
		tvEmailAddress.setText(ECCManager.getInstance().getSelectedEmailAddress());
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		switch (id)
		{
		case R.id.btn_setup_another_email_address:
			Intent plansIntent = new Intent(this, ECCEmailPlansActivity.class);
			startActivity(plansIntent);
			// Finishing after starting the plans screen keeps only one setup chain on the back
			// stack.
			finish();
			break;
			
		case R.id.btn_return_mail_login:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected AppMode getAppMode()
	{
		return AppMode.EMAIL_MODE;
	}

}
