/*
 * Third of four setup screens: the user types a user name, which is joined to the domain already
 * held by ECCManager, checked, and stored back in ECCManager before the details screen opens. The
 * domain comes from the domain screen, so ECCManager must already hold a selected domain when this
 * starts. When the details screen replies with RESULT_FIRST_USER, this screen passes that result
 * up and closes, so the earlier screens can close the same way.
 */
package com.landeto.mobile.android.ecc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landeto.mobile.Validator;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.GDMailConstants;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

public class ECCChooseEmailAddressActivity extends GDActivity implements View.OnClickListener
{
	protected static final String EXTRA_SHOW_FOREIGN_DOMAIN_MESSAGE = "EXTRA_SHOW_FOREIGN_DOMAIN_MESSAGE";
	
	private EditText mETEmailAddress;
	private String mDomainText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ecc_choose_email_address_view);
		
		GDAndroidApp.waitOnAppInit(this);
		
			View header = findViewById(R.id.header);
			((TextView)header.findViewById(R.id.tv_step)).setText(getString(R.string.tv_label_activation_step_x_of_x, 3, 4));
			((TextView)header.findViewById(R.id.tv_description)).setText(R.string.tv_label_ecc_email_plans_choose_email);
		
		ECCManager eccManager = ECCManager.getInstance();
		
		mDomainText = "@" + eccManager.getSelectedDomain().mDomainName;

		TextView tv = (TextView) findViewById(R.id.tv_domain);
		tv.setText(mDomainText);

		// if this flag is present, it will display the granting info message,
		// because the user did not choose the address from listed domains
		if(getIntent().hasExtra(EXTRA_SHOW_FOREIGN_DOMAIN_MESSAGE))
			findViewById(R.id.ll_foreign_domain_info).setVisibility(View.VISIBLE);
		
		mETEmailAddress = (EditText) findViewById(R.id.et_email_user_name);
		
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}
	
	@Override
	protected AppMode getAppMode()
	{
		return AppMode.EMAIL_MODE;
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		switch (id)
		{
		case R.id.btn_ok:
			String emailAddress = Utils.getTextFromEditText(mETEmailAddress) + mDomainText;
			
			// An invalid address keeps the user here with an alert, and only a valid address
			// reaches ECCManager.
			if(Validator.validateEmail(emailAddress))
			{
				ECCManager eccManager = ECCManager.getInstance();
				eccManager.setSelectedEmailAddress(emailAddress);
				startActivityForResult(new Intent(this, ECCSetEmailDetailsActivity.class), GDMailConstants.REQUEST_CODE_ECC_SETUP);
			}
			else
			{
				UIUtil.alert(this, getString(R.string.dialog_title_error_invalid_email), getString(R.string.dialog_title_message_repopulate_email));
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
				// Other result codes are ignored, so backing out of the details screen leaves this
				// one open for another try.
				case RESULT_FIRST_USER:
					setResult(RESULT_FIRST_USER);
					finish();
					
					break;
			}
		}
	}
}
