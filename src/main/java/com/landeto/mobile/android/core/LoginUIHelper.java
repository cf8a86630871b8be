/*
 * Chooses how a login request is shown. With no saved shopper accounts it goes straight to
 * ShopperLoginActivity; otherwise it shows a chooser dialog anchored to the bottom of the screen.
 * The dialog offers logging in again, labelled with the current shopper's ID when one is present,
 * or picking a saved account in AccountsPager. Each path starts its activity for result under
 * GDAndroidConstants.LOGIN_REQUEST_CODE, so the launching activity gets the outcome in
 * onActivityResult.
 */
package com.landeto.mobile.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.AccountsPager;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ShopperLoginActivity;

import java.util.ArrayList;

public class LoginUIHelper {
	public Thread loginThread;
	/**
	 * The dialog that dismissUI closes.
	 */
	public AlertDialog loginProgressDlg;
	Activity activity;

	public LoginUIHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Uses the same request code as the other login paths so results are handled in one place.
	 */
	private void launchLogin() {
		Intent myIntent = new Intent(activity, ShopperLoginActivity.class);
		activity.startActivityForResult(myIntent, GDAndroidConstants.LOGIN_REQUEST_CODE);
	}

	/**
	 * Returns the dialog without showing it. The no-title feature must be requested here, before
	 * onCreate sets the content view.
	 */
	public LoginDialog loginChooser() {
		LoginDialog dialog = new LoginDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void doLoginUI() {
		ArrayList<ShopperAccount> shoppers = ShopperMgr.getSavedShopperList();
		// A null list is treated the same as an empty one.
		if (shoppers == null || shoppers.size() < 1) {
			// no shoppers, straight to login
			Intent myIntent = new Intent(activity, ShopperLoginActivity.class);
			activity.startActivityForResult(myIntent, GDAndroidConstants.LOGIN_REQUEST_CODE);
		} else {
			Dialog loginDlg = loginChooser();
			loginDlg.show();
		}
	}

	/**
	 * Any exception from dismissing, including a null dialog, is ignored.
	 */
	public void dismissUI() {
		try {
			loginProgressDlg.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * An inner, non-static class, so its buttons launch from the enclosing helper's activity.
	 */
	public class LoginDialog extends Dialog {
		public LoginDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.login_dlg);
			// use the full width and stick at the bottom
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// Bottom gravity with full width makes the dialog span the screen's lower edge.
			params.gravity = Gravity.BOTTOM;
			params.width = WindowManager.LayoutParams.FILL_PARENT;
			getWindow().setAttributes(params);

			Button loginBtn = (Button) findViewById (android.R.id.button1);
			Button chooseBtn = (Button) findViewById (android.R.id.button2);
			
			ShopperAccount currentShopper = ShopperMgr.getCurrentShopper();
			// The button shows the current shopper's ID only when ShopperMgr reports a shopper
			// present.
			if (ShopperMgr.isShopperPresent()) {
				loginBtn.setText(activity.getString(R.string.login) + ": " + currentShopper.getShopperID());
			} else {
				loginBtn.setText(activity.getString(R.string.login));
			}
			
			loginBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Called from a click handler already on the UI thread, so the runnable runs
					// immediately and the login activity starts before dismiss().
					activity.runOnUiThread (new Runnable() {
						@Override
						public void run() {
							Intent myIntent = new Intent(activity, ShopperLoginActivity.class);
							activity.startActivityForResult(myIntent, GDAndroidConstants.LOGIN_REQUEST_CODE);
						}
					});
					dismiss();
				}
			});
			
			chooseBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					activity.runOnUiThread(new Runnable() {
						
						@Override
            public void run() {
							Intent in = new Intent(activity, AccountsPager.class);
							// Tab index 0 opens AccountsPager on its first tab.
							in.putExtra("account_tab", 0);
							activity.startActivityForResult(in, GDAndroidConstants.LOGIN_REQUEST_CODE);
							dismiss();
	            
            }
					});
				}
			});
			
			
		}
	}

}
