/*
 * Fetches a calendar link for the current mail account in a background task and shows it in an
 * embedded WebView with back and forward buttons. onCreate starts GetCalendarDataTask only when
 * there is a current account with a non-empty email. The task gets the link from GDMSAClient off
 * the main thread, then onPostExecute either sets up the WebView, its clients, the buttons and a
 * page-load progress bar, or shows an error alert when no link came back. The task records itself
 * in mGetCalendarDataTask so onDestroy can cancel it, and clears that field when it finishes.
 */
package com.landeto.mobile.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.GDMailAccount;
import com.landeto.mobile.android.mail.MailProgressBar;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.UIUtil;

public class MobileCalendarActivity extends GDSlidingActivity implements View.OnClickListener {

	public static final String LAUNCH_CALENDAR = "launchCal";
	
	/**
	 * Set by the task's constructor; cleared in onPostExecute or after cancelling in onDestroy.
	 */
	private GetCalendarDataTask mGetCalendarDataTask;

	/**
	 * Tracks page loading in the WebView, separate from the task's own progress bar; it is created
	 * only after a link arrives.
	 */
	protected MailProgressBar mWebviewProgressBar;

	/**
	 * Stays null until a link is loaded, which is why onClick checks for null.
	 */
	private WebView mWebview;
	private Button mBtnBack;
	private Button mBtnForward;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_calendar_view);

		final GDMailAccount acct = AccountManager.getInstance().getCurrentAccount();
		// Without an account or email no task starts and the layout is shown with nothing loaded.
		if(acct != null) {
			final String email = acct.getEmail();
			if(!TextUtils.isEmpty(email)) {
				GetCalendarDataTask getCalendarDataTask = new GetCalendarDataTask(email);
				getCalendarDataTask.execute();
			}
		}
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.EMAIL_MODE;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here, together with the isCancelled/isFinishing check in onPostExecute, keeps
		// a late result from touching views after the activity is gone.
		if(mGetCalendarDataTask != null) {
			mGetCalendarDataTask.cancelTask();
			mGetCalendarDataTask = null;
		}
	}	
	
	public void onClick(View v) {
		final int id = v.getId();
		switch(id) {
		case R.id.btn_back:
			if(mWebview != null) {
				mWebview.goBack();
			}
			break;
		case R.id.btn_forward:
			if(mWebview != null) {
				mWebview.goForward();
			}
			break;
		}		
	}

	private class GetCalendarDataTask extends GDMailTask<Void, Void, String> {

		private String mEmail;
		
		private static final int PROGRESS_STEPS = 2;
		
		public GetCalendarDataTask(String email) {
			super(MobileCalendarActivity.this);
			
			// Registering in the constructor means the task is cancellable from the moment it is
			// created.
			mGetCalendarDataTask = this;
			mEmail = email;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            mMailProgressBar.setText(getString(R.string.progress_msg_loading_calendar_text));
            mMailProgressBar.setSteps(5);
            mMailProgressBar.show(true);			
		}
		
		@Override
		protected String doInBackground(Void... params) {

			// A task cancelled before it starts returns null without calling the service.
			if(isCancelled()) {
				return null;
			}
			
			String mobileCalUrl = null;
			
			onProgressUpdate();
			
			if(!TextUtils.isEmpty(mEmail)) {
				try {
					mobileCalUrl = GDMSAClient.instance().getDefaultCalendarLink(this);
				} catch (WebServicesException e) {
					Log.e("gdmail", "Exception occurred getting calendar data: " + Log.getStackTraceString(e));
				}
			}
			
			onProgressUpdate();
			
			return mobileCalUrl;
		}
		
		@Override
		protected void onPostExecute(String mobileCalUrl) {
			super.onPostExecute(mobileCalUrl);
			
			// Cleared before the early return, so onDestroy never cancels a task that has already
			// finished.
			mGetCalendarDataTask = null;
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}
			
			if(!TextUtils.isEmpty(mobileCalUrl)) {
				
				// Views are looked up only once a link exists; on failure they stay null.
				mWebview = (WebView) findViewById(R.id.webview);
				mBtnBack = (Button) findViewById(R.id.btn_back);
				mBtnForward = (Button) findViewById(R.id.btn_forward);
				
				WebSettings settings = mWebview.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setSupportZoom(true);
				settings.setBuiltInZoomControls(true);
				settings.setUserAgentString("Mozilla/5.0 (iPhone Simulator; U; CPU iPhone OS 4_2 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Mobile/8C134 Safari/6533.18.5");
				// Both clients are attached before loadUrl, so the first page already reports
				// progress and updates the buttons.
				mWebview.setWebViewClient(new CalendarWebViewClient());
				mWebview.setWebChromeClient(new CalendarWebChromeClient());
				
				mWebview.loadUrl(mobileCalUrl);
				
				mBtnBack.setOnClickListener(MobileCalendarActivity.this);
				mBtnForward.setOnClickListener(MobileCalendarActivity.this);
				
				mWebviewProgressBar = new MailProgressBar(MobileCalendarActivity.this);
				// The progress bar is attached to the activity's root content view.
				mWebviewProgressBar.setParent((ViewGroup) findViewById(android.R.id.content));
				mWebviewProgressBar.setText(getString(R.string.progress_msg_loading_calendar_text));
			} else {
				UIUtil.alert(MobileCalendarActivity.this, 
						getString(R.string.dialog_title_error_generic),
						getString(R.string.dialog_message_error_fetch_calendar_failed));				
			}
		}
	}

	private class CalendarWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Below 100 the bar is updated and shown, for example 40 sets 40 and shows it; at 100
			// it is hidden.
			if (progress < 100) {
				mWebviewProgressBar.setProgress(progress);
				if (!mWebviewProgressBar.isVisible()) {
					mWebviewProgressBar.show(true);
				}
			}
			else {
				if (mWebviewProgressBar.isVisible()) {
					mWebviewProgressBar.hide(true);
				}
			}
		}
	}	
	
	private class CalendarWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// This prevents us from jumping out of the webview
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Button states are refreshed when a page starts, finishes or fails; after the first
			// page, for example, canGoBack is false, so back stays disabled.
			setNavButtonsEnabled(view);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setNavButtonsEnabled(view);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			setNavButtonsEnabled(view);
		}
		
		private void setNavButtonsEnabled(WebView webview) {
			mBtnBack.setEnabled(webview.canGoBack());
			mBtnForward.setEnabled(webview.canGoForward());
		}
	}	
}
