/*
 * Runs loginViaHttpConnection off the UI thread with the shopper and handler set through the
 * setters before execute; the returned result is dropped, so callers learn the outcome only from
 * handler messages.
 */
package com.landeto.mobile.android.core;

import android.os.AsyncTask;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.TwoFactorLogin;

public class ShopperLoginTask extends AsyncTask<Void, Void, Void> {
	
	private ShopperAccount shopper;
	private TwoFactorLogin.LoginHandler handler;
	
	@Override
	protected Void doInBackground(Void... params) {
		ShopperLoginMgr.loginViaHttpConnection(shopper, handler);
		
		return null;
	}
	
	public void setShopper(ShopperAccount shopper) {
		this.shopper = shopper;
	}
	
	public void setHandler(TwoFactorLogin.LoginHandler handler) {
		this.handler = handler;
	}
}
