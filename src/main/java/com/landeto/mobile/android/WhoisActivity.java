/*
 * Looks up WHOIS data for a domain or IP address and shows the result as HTML in a web view. The
 * search term comes from the text field or from the whoisSearch intent extra. asyncRunWHOIS starts
 * a WhoisFetchThread, which calls the web service through runTheWHOIS and posts start, done,
 * service-error or display-error messages to the activity's Handler. That Handler runs on the main
 * thread and owns the progress dialog and the web view updates. The thread is kept across
 * configuration changes through onRetainCustomNonConfigurationInstance, and onCreate reattaches to
 * it or redisplays its finished content.
 */
package com.landeto.mobile.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

public class WhoisActivity extends GDSlidingActivity
{
	@Override
	protected AppMode getAppMode() {
		return AppMode.SHOPPER_MODE;
	}

	private EditText whoisEdit;

	private ImageButton whoisBtn;
	private TextView whoisexplained;
	private TextView privateRegPlug;
	private WebView webview;

	// piece of status messaging
	private static final String WHOIS_CONTENT 	= "wc";
	private static final String WHOIS_SEARCH 	= "ws";
	
	/**
	 * Holds the running or last finished lookup; it is set to null once a result is shown.
	 */
	private WhoisFetchThread whoisFetcher;
	protected String whoisContent;
	private AlertDialog whoisProgressDlg;
	private String whoisSearchTerm;
	/**
	 * Codes 1 to 4 form one message set handled in createMsgHandler; WHOIS_DISPLAY_ERROR carries a
	 * DisplayError in msg.obj.
	 */
	public static final int WHOIS_DISPLAY_ERROR = 4;
	// Handler constants
	private static final int WHOIS_START 	= 1;
	protected static final int WHOIS_DONE 	= 2;
	
	private Handler handler;
	
	private static final int WHOIS_WEBSERVICE_ERROR = 3;
	
	private TextView whoisTitle;
	/**
	 * True when the search came from the intent extra; in that case a back press does not clear
	 * the shown result.
	 */
	private boolean outsideWhoisRequest = false;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.whois);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// initialize the UI
		
		this.whoisTitle = (TextView) findViewById(R.id.whois_title);
		this.whoisexplained = (TextView) findViewById(R.id.whois_explained);
		this.privateRegPlug = (TextView) findViewById(R.id.private_reg_plug);
		
		whoisTitle.setText(Html.fromHtml(getString(R.string.whois_database)));
		privateRegPlug.setText(Html.fromHtml(getString(R.string.private_registration_plug)));
		
		this.webview = (WebView) findViewById(R.id.webView);
		webview.setVisibility(View.GONE);
		// The handler must exist before the retained thread is reattached below, since that thread
		// is pointed at it.
		handler = createMsgHandler();
		
		this.whoisEdit = (EditText) findViewById(R.id.whoisEdit);
		whoisEdit.setOnKeyListener(new View.OnKeyListener(){

			public boolean onKey(View arg0, int keyCode,
					KeyEvent event) {
				// Only Enter on release is consumed; other keys return false so the field still
				// receives normal typing.
				boolean handled = true;
				if (keyCode == KeyEvent.KEYCODE_ENTER &&
						event.getAction() == KeyEvent.ACTION_UP)
				{
					// A blank entry starts no lookup and gives no feedback.
					whoisSearchTerm = getWhoisEntry();
					if (StringUtil.isNotBlank(whoisSearchTerm))
					{
						asyncRunWHOIS();
					}
				}
				else {
					handled = false;
				}
				
				return handled;
			}});
		
		// Non-null only when a thread was retained across a configuration change.
		whoisFetcher = (WhoisFetchThread) getLastCustomNonConfigurationInstance();
		if (whoisFetcher != null) {
			// A live thread is pointed at the new handler so its remaining messages reach this
			// instance. The term is taken back from the thread so the progress dialog can show it.
			if (whoisFetcher.isAlive()) {
				// We went to an orientation change while the
				// reply thread was running. Wait for it to finish.
				whoisFetcher.handler = handler;
				whoisSearchTerm = whoisFetcher.whoisEntry;
				createWhoisProgressDlg(); 
			} else if (whoisFetcher.getWhoisContent() != null) {
				this.whoisContent = whoisFetcher.whoisContent;
				showWhoisContent(whoisFetcher.getWhoisContent());
			}
		}
		
		String urlExtra = getIntent().getStringExtra("whoisSearch");
		// Removing the extra after reading it keeps a later read of this intent from starting the
		// same search again.
		if(urlExtra != null){
			getIntent().removeExtra("whoisSearch");
			outsideWhoisRequest = true;
			whoisSearchTerm = urlExtra;
			whoisEdit.setText(urlExtra.trim());
			asyncRunWHOIS();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu(this, menu, R.menu.webview_actionbar, getSupportMenuInflater());	
	}
	
	private Handler createMsgHandler()
	{
		Handler msgHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == WHOIS_START)
				{
					createWhoisProgressDlg();
				}
				else if (msg.what == WHOIS_DONE)
				{
					whoisContent = (String) msg.obj;
					// The heading uses the field's current text, not the term the thread searched.
					webview.loadData(formatWhoisContent(getWhoisEntry(), whoisContent),"text/html", "UTF-8");
					webview.setVisibility(View.VISIBLE);
					UIUtil.hideSoftKeys(WhoisActivity.this, whoisEdit.getWindowToken());
					
					if (whoisProgressDlg != null)
					{
						try
						{
							whoisProgressDlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					// Clearing the reference means onRetainCustomNonConfigurationInstance no
					// longer hands back a finished thread.
					whoisFetcher = null;
				}
				else if (msg.what == WHOIS_WEBSERVICE_ERROR)
				{
					if (whoisProgressDlg != null)
					{
						try
						{
							whoisProgressDlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					// The isFinishing check keeps an alert from being shown for an activity that
					// is closing.
					if (!isFinishing())
					{
						UIUtil.alert(WhoisActivity.this, getString(R.string.whois_error), getString(R.string.whois_error));
					}
				}
				else if (msg.what == WHOIS_DISPLAY_ERROR)
				{
					if (whoisProgressDlg != null)
					{
						try
						{
							whoisProgressDlg.dismiss();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					// WhoisFetchThread puts the DisplayError in msg.obj for this code.
					DisplayError error = (DisplayError)msg.obj;
					if (!isFinishing())
					{
						UIUtil.alert(WhoisActivity.this, error.errorTitle, error.errorMsg);
					}
				}
			}
		};
		
		return msgHandler;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		// key code = back allows for keeping track of back presses
		if (keyCode == KeyEvent.KEYCODE_BACK &&
				webview.getVisibility() == View.VISIBLE && !outsideWhoisRequest)
		{
			whoisEdit.setText("");
			webview.setVisibility(View.GONE);
			whoisEdit.requestFocus();
			handled = false;
		}
		else
		{
			// only call super if we're done using the back button.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled;
		if (item.getItemId() == android.R.id.home)
		{
			this.finish();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
			
		return handled;
	}
	
	private String formatWhoisContent(String whoisEntry, String sUnEscapedDisplay)
	{
		// Builds a small HTML page with a bold domain label and the entry in one paragraph and the
		// result in the next; both strings are inserted as given.
		StringBuilder builder = new StringBuilder("<body><font size=\"2\" face=\"BBMillbank\">");
		builder.append("<p><b>").append(getResources().getString(R.string.domain)).append(":</b>");
		builder.append(whoisEntry);
		builder.append("</p><p>");
		builder.append(sUnEscapedDisplay);
		builder.append("</p></font></body>");
		
		return builder.toString();
	}
	
	private void asyncRunWHOIS()
	{
		// reset the display variables
		this.whoisContent = null;
		webview.setVisibility(View.GONE);
		
		// The thread copies whoisSearchTerm in its constructor, so the term must be set before
		// this call.
		whoisFetcher = new WhoisFetchThread(handler);
		whoisFetcher.setName("WHOIS");
		whoisFetcher.start();
	}
	
	private void createWhoisProgressDlg()
	{
		// Any earlier dialog is dismissed first, so reattaching after rotation does not stack two
		// dialogs.
		if (whoisProgressDlg != null)
		{
			try
			{
				whoisProgressDlg.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		String searchingMessage = getString(R.string.whois_searching);
		String whoisSearchTerm = this.whoisSearchTerm;
		
		whoisProgressDlg = UIUtil.createProgressDialog(this, 
				getString(R.string.whois), searchingMessage + "\n\n" + whoisSearchTerm);
		// Cancelling the dialog shows a toast and tries to stop the fetch thread.
		whoisProgressDlg.setCancelable(true);
		whoisProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface arg0) {
				Toast toast = Toast.makeText(WhoisActivity.this, getString(R.string.whois_canceled), Toast.LENGTH_SHORT);
				toast.show();
				
				try
				{
					whoisFetcher.stop();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns the fetcher, which is null if no lookup was started or its result has been
		// shown, for onCreate to pick up after a configuration change.
		return whoisFetcher;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving the activity's window.
		if (whoisProgressDlg != null)
		{
			try
			{
				whoisProgressDlg.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Displays a whois result
	 * 
	 * @param whois_content The whois result
	 */
	private void showWhoisContent(String whois_content)
	{
		webview.loadData(formatWhoisContent(
								getWhoisEntry(),
								whois_content),
						"text/html",
						"UTF-8");
		webview.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the whois result, formatted by the caller
	 * 
	 * @return the whois result
	 * @throws DisplayErrorException if the whois result contains errors
	 */
	private String runTheWHOIS() throws WebServicesException, DisplayErrorException
	{
		// Runs on the fetch thread and reads the activity's whoisSearchTerm field rather than the
		// thread's own copy.
		String sResult = GDCSAClient.instance().whoIsWS(whoisSearchTerm);
		DisplayError[] errors = GDCSAClient.instance().checkForErrors(sResult);
		
		String rawWhoisContent;
		
		// Only the first reported error is raised; any others are dropped.
		if (errors.length != 0){
			throw new DisplayErrorException(errors[0]);
		}
		// The content is taken from between the escaped TYPE1TEXT tags, &amp; is turned into &,
		// and the result is then passed through StringUtil.unescapeHTML.
		rawWhoisContent = StringUtil.unescapeHTML(Utils.xml().getElementValue(sResult, "&lt;TYPE1TEXT&gt;", "&lt;/TYPE1TEXT&gt;").replaceAll("&amp;", "&"));
		
		return rawWhoisContent;
	}
	
	/**
	 * Returns the current domain name or IP address in the edit text field
	 * 
	 * @return	the current domain name or IP address
	 */
	private String getWhoisEntry()
	{
		String whoisEntry = whoisEdit.getText().toString().trim();
		return whoisEntry;
	}
	
	/**
	 * Runs one lookup in the background and keeps the entry it was created with and the fetched
	 * content, so a recreated activity can reuse them.
	 */
	class WhoisFetchThread extends Thread
	{
		/**
		 * Marked volatile so the main thread sees the content this thread wrote when it
		 * reattaches.
		 */
		private volatile String whoisContent;
		
		public String getWhoisContent(){
			return whoisContent;
		}
		
		/**
		 * Marked volatile because onCreate swaps in a new handler from the main thread while this
		 * thread may be posting.
		 */
		public volatile Handler handler;
		String whoisEntry;
		
		public WhoisFetchThread(Handler handler){
			this.handler = handler;
			whoisEntry = whoisSearchTerm;
		}
		
		@Override
		public void run()
		{
			// The start message makes the main thread open the progress dialog.
			Message.obtain(handler, WHOIS_START).sendToTarget();
			
			try
			{	
				whoisContent = runTheWHOIS();
				// The content is stored in the field before sending, so a recreated activity can
				// still read it from the thread.
				Message.obtain(handler, WHOIS_DONE, whoisContent).sendToTarget();
			}
			catch (WebServicesException wse)
			{
				Message msg = new Message();
				msg.what = WHOIS_WEBSERVICE_ERROR;
				handler.sendMessage(msg);
			}
			catch (DisplayErrorException dee){
				DisplayError error = dee.getDisplayError();
				
				Message msg = new Message();
				msg.what = WHOIS_DISPLAY_ERROR;
				msg.obj = error;
				handler.sendMessage(msg);
			}
		}
	}
}
