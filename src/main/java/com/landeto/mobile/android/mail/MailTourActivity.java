/*
 * Sets the mail tour layout as its content, then hands itself to the app's initialisation wait,
 * and reports email mode as its application mode.
 */
package com.landeto.mobile.android.mail;

import android.os.Bundle;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;

/**
 * Simple activity class showing the Mail tour in mail mode.
 */
public class MailTourActivity extends GDActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_tour_view);
		GDAndroidApp.waitOnAppInit(this);
	}
	
	@Override
	protected AppMode getAppMode() {
		return AppMode.EMAIL_MODE;
	}

}
