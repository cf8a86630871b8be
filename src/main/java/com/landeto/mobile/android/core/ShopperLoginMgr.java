/*
 * Drives shopper sign-in, second-factor verification, auth-code resend and sign-out against a
 * login service whose base URL and key come from Config. Each network call appends a servicemethod
 * query parameter to that URL and posts a UTF-8 form with the key, using CookieMonster's cookie
 * store for the URL. It copies any Set-Cookie headers back into CookieMonster and maps the HTTP
 * status to a TwoFactorLogin.LoginStatus. Login also reports each phase to a LoginHandler as
 * Message codes. Every network call blocks, so callers run them on background threads such as the
 * AsyncTasks here and in ShopperLoginTask.
 */
package com.landeto.mobile.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.TwoFactorLogin;
import com.landeto.mobile.android.core.alerts.AlertData;
import com.landeto.mobile.android.core.notifications.GCMUtilities;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.android.fragments.HomeAuthFragment;
import com.landeto.mobile.android.sax.TwoFactorLoginHandler;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Exposes helper methods/constants to manage the shopper login and logout
 */
public class ShopperLoginMgr {
	
	// Query parameter and service methods of the login service
	private static final String URL_QUERY_PARAM_KEY_SERVICEMETHOD = "servicemethod";
	
	/**
	 * Values for the servicemethod query parameter, one per server operation.
	 */
	private static final String SERVICEMETHOD_LOGIN = "login", SERVICEMETHOD_LOGOUT = "logout",
			SERVICEMETHOD_TWO_FACTOR_LOGIN = "twofactorlogin",
			SERVICEMETHOD_RESEND_AUTH_TOKEN = "resendauthtoken";
	
	/**
	 * The methods handle different codes: only login acts on 206 and 419, only the two-factor and
	 * resend calls map 420, and login treats 421 the same as 403.
	 */
	private static final int HTTP_STATUS_AUTH_SUCCESS = 201,
			HTTP_STATUS_AUTH_FAILED = 403,
			HTTP_STATUS_AUTH_TWO_FACTOR = 206,
			HTTP_STATUS_AUTH_SESSION_EXPIRED = 420,
			HTTP_STATUS_AUTH_LOCKED = 419, HTTP_STATUS_CAPTCHA = 421;

	/**
	 * Charset used to encode every form body posted below.
	 */
	private static final String DEFAULT_HTTP_ENCODING = "UTF-8";

	/**
	 * Each prefix plus a shopper ID forms a shared-preferences key, and cleanupDeletedShopperPrefs
	 * removes all three for a deleted shopper.
	 */
	public static final String SHOPPER_USER_AGREEMENT_PFX = "ShopperUserAgreement.";
	public static final String SHOPPER_USER_PW_AGREEMENT_PFX = "ShopperUserPWAgreement.";
	public static final String SHOPPER_TRIED_DEFAULT_REMEMBER_ME_PFX = "TriedShopperRememberMe.";

	// Post parameters
	private static final String POST_PARAM_USERNAME = "username",
			POST_PARAM_PASSWORD = "password", POST_PARAM_SPKEY = "spkey",
			POST_PARAM_AUTH_TOKEN = "authToken", 
			POST_PARAM_FULL_LOGOUT = "fulllogout";

	/* phase of the communication with the server */
	public static final int LOGIN_REQ_STARTED = 111;
	/**
	 * Message what codes sent to the LoginHandler: STARTED first, then FINISHED, then one status
	 * code when a response arrived, then FINISHED again.
	 */
	public static final int LOGIN_REQ_FINISHED  = 112;
	/* post login status */
	public static final int LOGIN_SUCCESS   = 113; 
	public static final int LOGIN_FAILURE   = 114;
	public static final int LOGIN_REQ_ERROR = 115;
	public static final int LOGIN_REQ_DNS_ERROR = 116;		
	public static final int LOGIN_REQ_TWO_FACTOR=117;
	public static final int LOGIN_CAPTCHA_REQUIRED=118;
	public static final int LOGIN_REQ_LOCKED = 119;

	/**
	 * Handles needed operations to logout a shopper account
	 */
	public static void logout() {

		// Assumes a current shopper exists; a null here throws before any cleanup runs.
		ShopperAccount shopper = ShopperMgr.getCurrentShopper();
		
		// Update the timestamp and put shopper at top of list
		shopper.markUsedAsCurrent();
		shopper.logout();
		
		// Blocking POST, so this method must run off the UI thread, as ShopperLogoutTask does; a
		// remembered user sends fulllogout=0, others 1.
		logoutViaHttpConnection(shopper.isRememberUser());		

		// Clear all cookies associated with our domain
		CookieMonster.clearGDCookies();
		
		// No current shopper
		ShopperMgr.setCurrentShopper(null);

		// Persist the cookie changes
		CookieSyncManager.getInstance().sync();
		// Save
        ShopperMgr.saveShoppers();
        
		// Force refresh of pulse alerts
		GDAndroidApp.invalidateAlertData();
		
		// Drops cached basket and mirage state so the next shopper does not see this one's data.
		GDAndroidApp.getInstance().invalidateBasketSummary();
		GDAndroidApp.getInstance().getMirageController().clear();
	}
	
	/**
	 * Sends the login data via the http connection and sets the return value to handler
	 * 
	 * @param shopper, the shopper to login with
	 * @param handler, required and is the result handler 
	 * @return LoginResult of TwoFactorLogin class
	 */
	public static TwoFactorLogin.LoginResult loginViaHttpConnection(ShopperAccount shopper, 
		 TwoFactorLogin.LoginHandler handler) {		
		// Track the shopper for easy access
		handler.mShopperAccount = shopper;
		 
		// The handler must be non-null: it is dereferenced above before any of the null checks
		// below.
		TwoFactorLogin.LoginResult result = new TwoFactorLogin.LoginResult();

		// Ensure shopper is set to logged in
		shopper.setIntendedToBeLoggedIn(true);
		
		// Get the shopper creds
		shopper.setShopperPW(shopper.getShopperPW().trim());
		// Trimming throws if either credential is null, so both must be set before login.
		shopper.setShopperID(shopper.getShopperID().trim());
		
		// Clear cookies if already logged in, to prevent accidental auth with lingering
		// cookies from different user
		if(ShopperMgr.isCurrentShopperLoggedIn()) {
			CookieMonster.clearGDCookies();
		}
		
		// Get the service URL
		String serviceUrl = getLoginServiceUrl(SERVICEMETHOD_LOGIN);
		
		// The client posts with this store, so cookies the service sets during the exchange are
		// kept in it.
		final CookieStore cookieStore = CookieMonster.getCookieStore(serviceUrl);
		
		String spKey = getSpKey();
		
		// Fire initial start message to handler
		if (handler != null) {			
			// Sent before the request so the UI can show progress while the POST blocks.
			Message.obtain(handler, LOGIN_REQ_STARTED).sendToTarget();
		}
		
		HttpResponse resp = null;
		// On any I/O failure resp stays null, the status switch is skipped and the result is
		// returned as constructed.
		try {
			resp = doLoginPOST(shopper.getShopperID(), shopper.getShopperPW(), serviceUrl, spKey, cookieStore);
		}catch (UnsupportedEncodingException e){
			Log.e("gd", "login error: " + e.toString());
			if (handler != null) {
				Message.obtain(handler, LOGIN_REQ_DNS_ERROR).sendToTarget();
			}
		}
		catch (IOException e) {
			Log.e("gd", "login error: " + e.toString());
			if (handler != null) {
				Message.obtain(handler, LOGIN_REQ_ERROR).sendToTarget();
			}
		}
		
		// Sent whether or not the request succeeded, so the handler can always end its progress
		// state.
		if(handler!=null) {			
			Message.obtain(handler, LOGIN_REQ_FINISHED).sendToTarget();
		}

		if (resp != null) {
			resp.getAllHeaders();

			/* cookie management - GDWS */
			Header[] cookieHeaders = resp.getHeaders("set-cookie");
			if(cookieHeaders!=null) {
				// Copies the login session cookies into CookieMonster for later requests and web
				// views.
				CookieMonster.extractCookiesFromHeaders(cookieHeaders);
			}

			int status = resp.getStatusLine().getStatusCode();				

			switch (status) {
				
				case HTTP_STATUS_AUTH_SUCCESS:
					result.mLoginStatus = TwoFactorLogin.LoginStatus.SUCCESS;
					
					if(handler != null) {
						Message.obtain(handler, LOGIN_SUCCESS).sendToTarget();
					}
					
					break;
					
				// 206 means a second factor is needed; the body carries the details the code
				// screen needs.
				case HTTP_STATUS_AUTH_TWO_FACTOR:					
					TwoFactorLoginHandler defaultHandler = new TwoFactorLoginHandler();					
					
					try {
						// A parse failure is only logged, and whatever the handler holds is still
						// passed on.
						Utils.xml().parseViaSAX(resp.getEntity().getContent(), defaultHandler);					
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(handler!=null) {

						// Stored before the message is sent so the handler can read it when it
						// handles LOGIN_REQ_TWO_FACTOR.
						handler.mLoginResult = defaultHandler.mLoginResult;
						Message.obtain(handler, LOGIN_REQ_TWO_FACTOR).sendToTarget();
					}
					
					// The returned result becomes the parsed one, not the one created at the
					// start.
					result = defaultHandler.mLoginResult;			
					break;

				// The result keeps the status LoginResult starts with; only the handler learns of
				// the lock.
				case HTTP_STATUS_AUTH_LOCKED:
                    Message.obtain(handler, LOGIN_REQ_LOCKED).sendToTarget();
                    break;

				// For example, 421 reports LOGIN_FAILURE, not LOGIN_CAPTCHA_REQUIRED.
				case HTTP_STATUS_AUTH_FAILED:
				case HTTP_STATUS_CAPTCHA:
					
					result.mLoginStatus = TwoFactorLogin.LoginStatus.FAILURE;
					
					if(handler != null) {
						Message.obtain(handler, LOGIN_FAILURE).sendToTarget();
					}
					break;
					
				// Codes such as 420 or 500 send no status message, so the handler sees only the
				// FINISHED messages.
				default:
					break;
			}

			// send finished message to handler
			if (handler != null) {
				Message.obtain(handler, LOGIN_REQ_FINISHED).sendToTarget();
			}
		}
		
		return result;
	}

	/**
	 * Evaluates results of the two step verification
	 * 
	 * @param authCode
	 * @return LoginResult of enum type TwoFactorLogin.LoginStatus
	 */
	public static TwoFactorLogin.LoginResult twoFactorLoginViaHttpConnection(String authCode){
		// Checks the code the shopper typed, using the session cookies left by the first login
		// step.
		TwoFactorLogin.LoginResult loginResult = new TwoFactorLogin.LoginResult();
		
		// Get the service URL
		String serviceUrl = getLoginServiceUrl(SERVICEMETHOD_TWO_FACTOR_LOGIN);
		
		String spKey = getSpKey();
		
		HttpResponse resp = null;

		final CookieStore cookieStore = CookieMonster.getCookieStore(serviceUrl);
		
		try {
			resp = doTwoFactorLoginPOST(serviceUrl, spKey, authCode, cookieStore);
		} catch (IOException e) {
			e.printStackTrace();			
			loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SERVICE_ERROR;
		}
		
		if(resp != null) {
			Header[] cookieHeaders = resp.getHeaders("set-cookie");
			if(cookieHeaders != null) {
				CookieMonster.extractCookiesFromHeaders(cookieHeaders);	
			}						
			
			int status = resp.getStatusLine().getStatusCode();						
			
			switch(status) {
				case HTTP_STATUS_AUTH_SUCCESS:					
					loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SUCCESS;				
					break;
				case HTTP_STATUS_AUTH_SESSION_EXPIRED:
					loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SESSION_EXPIRED;									
					break;
				case HTTP_STATUS_AUTH_FAILED:
					loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.FAILURE;				
					break;
				// Any unexpected code, 206 included, is treated as a service error.
				default:
					loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SERVICE_ERROR;									
					break;					
			}
		}		
		
		return loginResult;
	}
	
	/**
	 * attempt to resend the auth code to the shopper
	 * 
	 * @return active authtoken and LoginResult of enum type TwoFactorLogin.LoginStatus
	 */
	public static TwoFactorLogin.LoginResult resendAuthCodeViaHttpConnection() {
		// Asks the service to send a new auth code within the current two-factor session.
		TwoFactorLogin.LoginResult loginResult = new TwoFactorLogin.LoginResult();
		
		// Get the service URL
		String serviceUrl = getLoginServiceUrl(SERVICEMETHOD_RESEND_AUTH_TOKEN);		
		
		String spKey = getSpKey();
		
		final CookieStore cookieStore = CookieMonster.getCookieStore(serviceUrl);
		
		HttpResponse resp = null;				
		
		try {
			resp = doResendAuthCodePOST(serviceUrl, spKey, cookieStore);
		} catch (IOException e) {
			e.printStackTrace();
			
			loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SERVICE_ERROR;
		}
		
		if(resp != null) {
			Header[] cookieHeaders = resp.getHeaders("set-cookie");

			if(cookieHeaders != null) {
				CookieMonster.extractCookiesFromHeaders(cookieHeaders);	
			}						
			
			int status = resp.getStatusLine().getStatusCode();						
			
			switch(status) {
				case HTTP_STATUS_AUTH_SUCCESS:
					TwoFactorLoginHandler defaultHandler = new TwoFactorLoginHandler();
					
					try {
						// The parsed result replaces the new one only if parsing finishes; its
						// status is then forced to SUCCESS whatever the body set.
						Utils.xml().parseViaSAX(resp.getEntity().getContent(), defaultHandler);
						loginResult = defaultHandler.mLoginResult;
						loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SUCCESS;
						
					} catch (Exception e) {
						// Parsing threw before the assignment above, so this sets the status on
						// the original result.
						loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SERVICE_ERROR;
						
						e.printStackTrace();
					}
					
					break;
					
				case HTTP_STATUS_AUTH_SESSION_EXPIRED:
					loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SESSION_EXPIRED;		
					
					break;
					
				case HTTP_STATUS_AUTH_FAILED:
					loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.FAILURE;
					
					break;
					
				default:
					loginResult.mLoginStatus = TwoFactorLogin.LoginStatus.SERVICE_ERROR;									
					
					break;					
			}
		}
		
		return loginResult;
	}
	
	/**
	 * Ends shoppers session
	 * 
	 * @param saveUser true to keep the shopper remembered, false for a full logout
	 */
	public static void logoutViaHttpConnection(boolean saveUser) {
		// Get the service URL
		String serviceUrl = getLoginServiceUrl(SERVICEMETHOD_LOGOUT);

		String spKey = getSpKey();
		
		// For example, saveUser true posts fulllogout=0 and false posts fulllogout=1.
		String fullLogoutFlag  = saveUser ? "0" : "1";
		
		final CookieStore cookieStore = CookieMonster.getCookieStore(serviceUrl);		
		
		HttpResponse resp = null;
		
		// Errors are only logged, so the local logout steps in logout() still run when the server
		// is unreachable.
		try {
			resp = doLogoutPOST(serviceUrl, spKey, fullLogoutFlag, cookieStore);
		} catch (IOException e) {
			e.printStackTrace();		
		}
		
		if(resp != null) {
			Header[] cookieHeaders = resp.getHeaders("set-cookie");			
			
			if(cookieHeaders != null) {
				CookieMonster.extractCookiesFromHeaders(cookieHeaders);			
			}
			
			resp.getStatusLine().getStatusCode();
		}
	}

	/**
	 * Creates, shows and sets up dialog to show progress/cancel logging in.
	 */
	public static void startLoginProgressDialog(final LoginUIHelper loginUI) {
		// Stored in loginUI so stopLoginProgressDialog can dismiss it; loginUI.activity must be
		// set first.
		loginUI.loginProgressDlg = UIUtil.createProgressDialog(loginUI.activity, loginUI.activity.getString(R.string.login), loginUI.activity.getString(
				R.string.progress_message_logging_in));
		loginUI.loginProgressDlg.setCancelable(true);
		loginUI.loginProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Stop the login thread
				Toast.makeText(loginUI.activity, R.string.login_canceled, Toast.LENGTH_SHORT).show();
				
				try {
					// Stopping needs loginUI.loginThread set; any error is logged and the logout
					// still runs.
					loginUI.loginThread.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Runs logout() in the background, resetting the current shopper, cookies and
				// cached data the interrupted login may have set.
				new ShopperLogoutTask().execute();
			}
		});
		loginUI.loginProgressDlg.show();
	}
	
	/**
	 * Ends the progress overlay
	 * 
	 * @param loginUI
	 */
	public static void stopLoginProgressDialog(final LoginUIHelper loginUI) {
		// Skips a helper whose dialog was never created; dismiss errors are only logged.
		if (loginUI.loginProgressDlg != null) {
			try {
				loginUI.loginProgressDlg.dismiss();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts username, password and spkey; each call builds a new client but shares the given
	 * cookie store.
	 */
	private static HttpResponse doLoginPOST(String loginID, String loginPW, String servURL, String spKey, CookieStore cs) throws IOException {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(POST_PARAM_USERNAME, loginID));
		nameValuePairs.add(new BasicNameValuePair(POST_PARAM_PASSWORD, loginPW));
		nameValuePairs.add(new BasicNameValuePair(POST_PARAM_SPKEY, spKey));

		HttpPost post = new HttpPost(servURL.trim());
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs,DEFAULT_HTTP_ENCODING));

		DefaultHttpClient client = new DefaultHttpClient();
		client.setCookieStore(cs);
		HttpResponse resp = client.execute(post);
		
		return resp;
	}
	
	/**
	 * Posts only the auth code and spkey; the service ties them to the session through the cookies
	 * in cs.
	 */
	private static HttpResponse doTwoFactorLoginPOST(String servURL, String spKey, String authCode, CookieStore cs) throws IOException {
		HttpResponse resp;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(POST_PARAM_AUTH_TOKEN, authCode));
		nameValuePairs.add(new BasicNameValuePair(POST_PARAM_SPKEY, spKey));
		
		HttpPost post = new HttpPost(servURL);
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, DEFAULT_HTTP_ENCODING));

		DefaultHttpClient client = new DefaultHttpClient();
		client.setCookieStore(cs);
		
		resp = client.execute(post);
		resp.getStatusLine().getStatusCode();
		
		return resp;
	}

	/**
	 * Posts only spkey, relying on the session cookies in cs.
	 */
	private static HttpResponse doResendAuthCodePOST(String servURL, String spKey, CookieStore cs) throws IOException {
		HttpResponse resp;		
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(POST_PARAM_SPKEY, spKey));
		
		HttpPost post = new HttpPost(servURL);
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, DEFAULT_HTTP_ENCODING));

		DefaultHttpClient client = new DefaultHttpClient();
		client.setCookieStore(cs);
		
		resp = client.execute(post);
		
		return resp;
	}	

	/**
	 * Posts spkey and the full-logout flag, with cs carrying the session being ended.
	 */
	private static HttpResponse doLogoutPOST(String servURL, String spKey, String fullLogoutFlag, CookieStore cs) throws IOException {
		HttpResponse resp;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(POST_PARAM_SPKEY, spKey));
		nameValuePairs.add(new BasicNameValuePair(POST_PARAM_FULL_LOGOUT, fullLogoutFlag));
		
		HttpPost post = new HttpPost(servURL);
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, DEFAULT_HTTP_ENCODING));

		DefaultHttpClient client = new DefaultHttpClient();
		client.setCookieStore(cs);
		
		resp = client.execute(post);		
		
		return resp;
	}
	
	/**
	 * Shows a two-button confirm; listeners and titles pair by position, and Cancel gets no
	 * listener.
	 */
	public static void logoutConfirmDialog(Activity owningActivity, DialogInterface.OnClickListener positiveActionListener) {
		// Get the current shopper ID
		ShopperAccount shopper = ShopperMgr.getCurrentShopper();
		String shopperIdMsg = "";
		
		if(shopper != null) {
			if(StringUtil.isNotBlank(shopper.getShopperID())) {
				// For example, the confirm text becomes the message, a blank line, then the
				// shopper ID; a blank or missing ID adds nothing.
				shopperIdMsg = shopperIdMsg + "\n" + "\n" + shopper.getShopperID();
			}
		}
		
		// Display alert dialog with action to confirm logout
		List<DialogInterface.OnClickListener> buttonListeners = Arrays.asList(positiveActionListener, null);
		
		List<String> buttonTitles = Arrays.asList(owningActivity.getString(R.string.logout), owningActivity.getString(R.string.btn_cancel));
		
		UIUtil.alert(owningActivity, owningActivity.getString(R.string.logout), owningActivity.getString(R.string.logout_confirm) + shopperIdMsg, 
				buttonListeners, buttonTitles);
	}
	
	/**
	 * Same layout as logoutConfirmDialog, with delete titles and message.
	 */
	public static void deleteAccountConfirmDialog(Activity owningActivity, DialogInterface.OnClickListener positiveActionListener) {
		// Get the current shopper ID
		ShopperAccount shopper = ShopperMgr.getCurrentShopper();
		String shopperIdMsg = "";
		
		if(shopper != null) {
			if(StringUtil.isNotBlank(shopper.getShopperID())) {
				shopperIdMsg = shopperIdMsg + "\n" + "\n" + shopper.getShopperID();
			}
		}
		
		// Display alert dialog with action to confirm account deletion
		List<DialogInterface.OnClickListener> buttonListeners = Arrays.asList(positiveActionListener, null);
		
		List<String> buttonTitles = Arrays.asList(owningActivity.getString(R.string.delete), owningActivity.getString(R.string.btn_cancel));
		
		UIUtil.alert(owningActivity, owningActivity.getString(R.string.delete_account), owningActivity.getString(R.string.delete_account_message) + shopperIdMsg, 
				buttonListeners, buttonTitles);
	}
	
	/**
	 * Initiates a background thread to update push notifications with any shopper info, if available.
	 */
	public static void asyncPushNotificationUpdateAfterLogin() {		
		final String regID = GCMUtilities.getStoredGCMRegistrationID();
		
		// If we don't have a registration, no need to attempt the update
		if(!StringUtil.isNotBlank(regID)) {
			return;
		}
				
		// A plain thread, so it runs on after the calling AsyncTask or activity finishes.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// If this throws, the preference update below is skipped and the error is only
					// logged.
					GDCSAClient.instance().pushNotificationUpdate(regID);
					
					// Update the app preferences since we just updated our stored info with a notification service provider
					PushPreferencesHelper.updateShopperNotificationOptIn();
				} catch (WebServicesException e) {
					e.printStackTrace();
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * Fetches the service url for a given service method
	 * 
	 * @param method
	 * @return String
	 */
	private static String getLoginServiceUrl(String method) {
		String loginURL;
		
		try {
			// A fetch failure falls back to the default carried by the exception.
			loginURL = Config.getConfigValue("2FactorURL");
		} catch (ConfigNotFetchedException e) {
			loginURL = e.defaultValue;
		}
		
		// Build config add query parms for the service method
		Uri.Builder loginUrlBuilder = Uri.parse(loginURL.trim()).buildUpon();
		loginUrlBuilder.appendQueryParameter(URL_QUERY_PARAM_KEY_SERVICEMETHOD, method);
		
		return loginUrlBuilder.toString();
	}
	
	private static String getSpKey() {
		String spKey;
		
		try {
			// Sent as spkey with every login-service request.
			spKey = Config.getConfigValue("SPKEYAuth");			
		}catch(ConfigNotFetchedException e) {
			spKey = e.defaultValue;
		}
		
		return spKey;
	}
	
	/**
	 * Used for cases such as resetting password, login to GoDaddy
	 */
	public static void goToWebViewLogin(Activity fromActivity) {
		String loginURL;
		
		try {
			// Same config key handleLocked opens.
			loginURL = Config.getConfigValue("pwResetURL");
		}catch(ConfigNotFetchedException e) {			
			loginURL = e.defaultValue;
		}
		
		GDWebViews.loadWebView(fromActivity, loginURL);
	}
	
	/**
	 * Opens the password reset page with the locked-out alert shown
	 */
	
	public static final String SHOW_LOCKED_ALERT = "showLockedAlert";
	/**
	 * Opens the password reset page with the SHOW_LOCKED_ALERT extra set to true in the web view
	 * extras.
	 */
	public static void handleLocked(Activity activity) {
		String resetPWURL;

        try {
            resetPWURL = Config.getConfigValue("pwResetURL");
        } catch(ConfigNotFetchedException e) {
            resetPWURL = e.defaultValue;
        }

        Bundle extras = new Bundle();
        extras.putBoolean(SHOW_LOCKED_ALERT, true);
		
		GDWebViews.loadWebView(activity, resetPWURL, extras);
	}
	
	/**
	 * Runs post-login refresh work; each background step catches its own errors so a failure does
	 * not stop the later ones.
	 */
	public static class LoginSuccessTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts.
			GDAndroidApp.getInstance().getMirageController().clear();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			AlertData alertData = GDAndroidApp.getAlertData();
			// Fetches alert data only when none is cached, as after logout() invalidates it.
			if(alertData == null) { // If this is our first login, fetch alert data for pulse.
				try {
					GDAndroidApp.fetchAlertDataFromWS();
				} catch (Exception e) {
					e.printStackTrace();					
				}
			}
			
			try {
				// Any exception, including none from a missing current shopper, is logged so the
				// basket count and push update still run.
				GDCSAClient.instance().subscriptionPost(ShopperMgr.getCurrentShopper().getMemAuthToken());
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			GDAndroidApp.getInstance().checkBasketCount();
			
			// Starts a separate thread, so this task may finish before the push update does.
			asyncPushNotificationUpdateAfterLogin();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after all background steps have returned.
			HomeAuthFragment.updateActionBar();
		}
	}
	
	/**
	 * Runs logout() off the UI thread, since it makes a blocking POST.
	 */
	public static class ShopperLogoutTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			logout();
			
			return null;
		}
		
	}

	/**
	 * delete any saved preferences for this shopper
	 */
	public static void cleanupDeletedShopperPrefs(ShopperAccount shopper) {
        // Keys are prefix plus shopper ID, such as "ShopperUserAgreement." followed by the ID;
        // commit writes them synchronously.
        GDAndroidApp.getSharedPreferences().edit()
            .remove(SHOPPER_TRIED_DEFAULT_REMEMBER_ME_PFX + shopper.getShopperID())
            .remove(SHOPPER_USER_AGREEMENT_PFX + shopper.getShopperID())
            .remove(SHOPPER_USER_PW_AGREEMENT_PFX + shopper.getShopperID())
            .commit();
	}
}
