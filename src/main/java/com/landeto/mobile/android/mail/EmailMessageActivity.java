/*
 * Shows one mail message from the default folder, or from the search folder when opened from
 * search, in a WebView, and lets the user move to newer or older messages, reply or forward, mark,
 * move or delete it, and view or save its attachments. onCreate reads the intent extras, picks the
 * folder and calls updateViewBasedOnIndex. That method either renders a header that already has a
 * body through updateView, or starts FetchMessageTask, whose completion calls updateView. Network
 * work runs in inner GDMailTask subclasses. Most of them register in mTasksList so onDestroy can
 * cancel them, and per-kind task fields stop a second copy from starting. mMessageIndex,
 * mMessageHeader and mHeaderNum are the shared state that the navigation, mark, delete, reply and
 * attachment paths all read and update.
 */
package com.landeto.mobile.android.mail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.MobileCalendarActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.Accounts;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.mail.adapters.IncomingAttachmentListAdapter;
import com.landeto.mobile.android.mail.core.FileAttachment;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.core.MessageAttachment;
import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.android.mail.core.MessageHeaderOption;
import com.landeto.mobile.android.mail.tasks.AbstractDeleteMessagesTask;
import com.landeto.mobile.android.mail.tasks.AbstractFetchTextMessageTask;
import com.landeto.mobile.android.mail.tasks.AbstractGetMessageListTask;
import com.landeto.mobile.android.mail.tasks.AbstractMarkMessagesTask;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.off.OFFTourActivity;
import com.landeto.mobile.android.off.tasks.AbstractGetOFFAccountsTask;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.UIUtil;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnClickListener itself, so the toolbar buttons and both attachment bar layouts all go
 * through the single onClick switch below.
 */
public class EmailMessageActivity extends GDActivity implements OnClickListener  {

	/**
	 * Intent extra keys read in onCreate. A missing index or header number defaults to -1, and a
	 * missing header parcel leaves mMessageHeader null until the first render.
	 */
	protected static final String EXTRA_MESSAGE_INDEX = "EXTRA_MESSAGE_INDEX"; 
	protected static final String EXTRA_TO_FIELD = "EXTRA_TO_FIELD"; 
	protected static final String EXTRA_FROM_FIELD = "EXTRA_FROM_FIELD"; 
	protected static final String EXTRA_SUBJECT = "EXTRA_SUBJECT";
    protected static final String EXTRA_MSG_TIME = "EXTRA_MSG_TIME"; 
    protected static final String EXTRA_HEADER_NUM = "EXTRA_HEADER_NUM"; 
    protected static final String EXTRA_MESSAGE_HEADER = "EXTRA_MESSAGE_HEADER";
 
    /**
     * Kept so setZoomEnabled can switch zoom support off while a message is being replaced and on
     * again once updateView has rendered it.
     */
    private WebSettings mWebSettings;
    
	private WebView mWebView;
	private String mFromString;
	private String mToString;
	private String mSubjectString;
    private String mMsgTimeString;
    /**
     * Full page built by formatHTMLBody for the current message; when it is empty, updateView
     * leaves the blank page from updateViewBasedOnIndex in place.
     */
    private String mHtmlString;
    private View mBtnNewer;
    private View mBtnOlder;
    private View mLayoutFilesAttached;
    private View mLayoutBackToMessage;
    private ListView mAttachmentList;
	private IncomingAttachmentListAdapter mAttachmentListAdapter;
    /**
     * Header currently shown. It is replaced by updateViewBasedOnIndex, FetchMessageTask and the
     * move result handler, and read by the reply, mark, delete and attachment paths.
     */
    private MessageHeader mMessageHeader; 
    private MailFolder mMailFolder;
    /**
     * Position of the shown message in the folder's loaded header list. Index 0 is the newest, so
     * newerMessage decrements it and olderMessage increments it.
     */
    private int mMessageIndex;
	/**
	 * Server number of the shown header. deleteMessageFinished removes the local header by this
	 * number, and the attachment download and save tasks send it to the server.
	 */
	private long mHeaderNum;
    /**
     * Built by composeViewWithSubject and possibly completed later by FetchTextMessageTask or
     * GetAttachmentKeysTask, so it has to be a field that outlives those asynchronous steps.
     */
    private Intent mComposeIntent;
    
    /**
     * True when opened from search. It makes the search folder, not the default folder, the source
     * of headers here and in the move result handler.
     */
    private boolean mIsSearch;
    
    /** delete message prevents the user from doing up/down at the same time */
	private boolean mUpDownOK;
    
    /**
     * Each task class here except GetOFFAccountsTask adds itself in its constructor and removes
     * itself in onPostExecute; onDestroy cancels whatever is still listed.
     */
    private ArrayList<GDMailTask> mTasksList;
    /**
     * Each of these is non-null only while its task runs. The start sites check for null, so a
     * repeated tap does not launch a duplicate, and onPostExecute clears the field again.
     */
    private FetchMessageTask mFetchMessageTask;
    private GetMessageListTask mGetMessageListTask;
    private FetchTextMessageTask mFetchTextMessageTask;
    private GetAttachmentKeysTask mGetAttachmentKeysTask;
    private DeleteMessageTask mDeleteMessageTask;
    

    /**
     * Wires the views, configures the WebView, reads the extras and picks the folder before the
     * first render, because updateViewBasedOnIndex needs mMailFolder and mMessageIndex already
     * set.
     */
    @SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_message_view);
        
        setGoBackNotUp(true);

		AccountManager accountManager = AccountManager.getInstance();
		
        mLayoutFilesAttached = findViewById(R.id.layout_files_attached);
        
		mWebView = (WebView) findViewById(R.id.webview);

		mLayoutBackToMessage = findViewById(R.id.layout_back_to_message);
		mAttachmentList = (ListView) findViewById(R.id.lv_attachments);

		mTasksList = new ArrayList<GDMailTask>();

		mWebView.setWebViewClient(new EmailMessageWebiewClient());

        mWebSettings = mWebView.getSettings();

        // The generated page relies on scripts for the details toggle and for the pinch zoom on
        // the message-body element, so JavaScript has to be on.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSupportZoom(true);
        
        GDMailAccount account = accountManager.getCurrentAccount();
        // A null current account counts as not wanting zoom controls.
        boolean showZoomControls = ((account != null) && account.getShowZoomControls());

        // Before Honeycomb there is no separate display switch, so the account setting turns
        // built-in zoom itself on or off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	mWebSettings.setBuiltInZoomControls(showZoomControls);
        } else {
        	// On Honeycomb+ built-in zoom stays enabled; the account setting only decides
        	// whether the on-screen zoom controls are displayed.
        	mWebSettings.setBuiltInZoomControls(true);
            mWebSettings.setDisplayZoomControls(showZoomControls);
		}
		
		Intent intent = getIntent();
		
		// Without an intent this stays a non-search view, and the string fields stay null until a
		// header is rendered.
		mIsSearch = false;
		if(intent != null) {
			mIsSearch = intent.getBooleanExtra("extra_mode_search", false);
			mToString = intent.getStringExtra(EXTRA_TO_FIELD);
			mFromString = intent.getStringExtra(EXTRA_FROM_FIELD);
			mSubjectString = intent.getStringExtra(EXTRA_SUBJECT);
			mMsgTimeString = intent.getStringExtra(EXTRA_MSG_TIME);
			mHeaderNum = intent.getLongExtra(EXTRA_HEADER_NUM, -1);
			
			mMessageIndex = intent.getIntExtra(EXTRA_MESSAGE_INDEX, -1);
			mMessageHeader = intent.getParcelableExtra(EXTRA_MESSAGE_HEADER);
		}
		
		if(!mIsSearch) {
			mMailFolder = accountManager.getDefaultFolder();
		} else {
			mMailFolder = accountManager.getSearchMailFolder();
		}	
		
		// Navigation starts enabled; deleteMessage turns it off until the delete task reports
		// back.
		mUpDownOK = true;
		
		mBtnOlder = findViewById(R.id.btn_message_older);
		mBtnNewer = findViewById(R.id.btn_message_newer);
		
		mBtnOlder.setOnClickListener(this);
		mBtnNewer.setOnClickListener(this);
		
		findViewById(R.id.btn_move).setOnClickListener(this);
		findViewById(R.id.btn_mark).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);

		// First render. If the manager returned no folder, this finishes the activity with the
		// lost-folder result.
		updateViewBasedOnIndex();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected AppMode getAppMode() {
		return AppMode.EMAIL_MODE;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Cancels every task still registered, so no late result acts on a destroyed screen; each
	 * task's onPostExecute also returns early when cancelled or when the activity is finishing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		for(GDMailTask task: mTasksList) {
			task.cancelTask();
		}
	}

	@Override 
	public void onLowMemory() {
		super.onLowMemory();
		
		Log.w("gd", "EMailMessageActivity onLowMemory");
	}
	
	/**
	 * The two attachment layout ids only arrive here after updateView has set this listener on
	 * them, which it does only for a message with at least one attachment.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		switch(id) {
		case R.id.btn_message_older:
			olderMessage();
			break;
		case R.id.btn_move:
			moveMessage();
			break;
		case R.id.btn_mark:
			showMarkAsPickerDialog();
			break;
		case R.id.btn_delete:
			deleteMessage();
			break;
		case R.id.btn_message_newer:
			newerMessage();
			break;
		case R.id.layout_files_attached:
			setAttachedFilesListVisibility(true);
			break;
		case R.id.layout_back_to_message:
			setAttachedFilesListVisibility(false);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Clearing first means that, after preparation, the menu holds only the items inflated
		// from email_message.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.email_message, menu);
		
		return true;
	}
	
	/**
	 * Ids not matched here go to the base activity, and its return value is passed back unchanged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		
		switch(item.getItemId()) {
		case R.id.menu_reply:
			showReplyForwardPickerDialog();
			break;
		case R.id.menu_inbox:
			finish();
			break;
		case R.id.menu_search_mail: {
			Intent intent = new Intent(this, MailSearchActivity.class);
			startActivityForResult(intent, GDMailConstants.REQUEST_CODE_SEARCH_MESSAGES);
			break;
		} case R.id.menu_account_screen: {
            Intent intent = new Intent(this, AccountScreenActivity.class);
            intent.putExtra("_accTyp", Accounts.AccountType.MOBILE_MAIL);
            // Opened for a result so that account changes made there close this screen in
            // onActivityResult.
            startActivityForResult(intent, Accounts.REQUEST_CODE_ACCOUNT_SCREEN);
			break;
		} case R.id.menu_calendar:
            startActivity(new Intent(this, MobileCalendarActivity.class));
			break;
		default:
			// go deeper
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		
		return isHandled;
	}
	
	/**
	 * Handles the four child screens started here. Account and logout results from search or the
	 * account screen are passed up with setResult and this screen finishes; other codes are
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case GDMailConstants.REQUEST_CODE_MOVE_TO_FOLDER: {
			// The folder is read again from the manager, using the same search or default choice
			// as onCreate, before its headers are counted.
			AccountManager accountManager = AccountManager.getInstance();

			if(!mIsSearch) {
				mMailFolder = accountManager.getDefaultFolder();
			} else {
				mMailFolder = accountManager.getSearchMailFolder();
			}	
			if(resultCode == GDMailConstants.RESULT_CODE_MOVE_MESSAGES_SUCCESS && mMailFolder != null) {
				int headerCount = mMailFolder.getMessageHeaderCount();
				if(headerCount > 0) {
					// Keeps the index in range once the moved header has left the list. For
					// example, with 3 headers left and an index of 3, the index becomes 2, the new
					// last entry.
					if(mMessageIndex >= headerCount) { // needed otherwise exception
						mMessageIndex = headerCount - 1;
					}

					mMessageHeader = mMailFolder.getMessageHeaderAtIndex(mMessageIndex);
					updateViewBasedOnIndex();
				} else {
					// No headers remain, so there is nothing left to show.
					finish();
				}
			} else if (resultCode == GDMailConstants.RESULT_CODE_MOVE_MESSAGES_ERROR || mMailFolder == null) {
				// Reached on a move error result, and also when the folder is null even if the
				// move itself reported success.
				UIUtil.alert(this, 
						getString(R.string.dialog_title_error_generic), 
						getString(R.string.dialog_message_error_move_message_failed));
			}
			break;
		} case GDMailConstants.REQUEST_CODE_COMPOSE: {
			if (resultCode == GDMailConstants.RESULT_CODE_COMPOSE_MESSAGE_SAVED) {
				UIUtil.alert(this, 
					getString(R.string.alert_title_message_saved),
					getString(R.string.alert_message_message_saved));
			} else if(resultCode == GDMailConstants.RESULT_CODE_COMPOSE_MESSAGE_SENT) {
				UIUtil.alert(this, 
					getString(R.string.alert_title_message_sent),
					getString(R.string.alert_message_message_sent));
			}
			break;
		} case GDMailConstants.REQUEST_CODE_SEARCH_MESSAGES: {
			if(resultCode == GDMailConstants.RESULT_CODE_LOGGED_OUT) {
				setResult(GDMailConstants.RESULT_CODE_LOGGED_OUT);
				finish();
			} 
			break;
		} case Accounts.REQUEST_CODE_ACCOUNT_SCREEN: {
			if(resultCode == GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_SELECTED) {
				setResult(GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_SELECTED);
				finish();
			} else if(resultCode == GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED) {
				setResult(GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED);
				finish();
			} else if(resultCode == GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_DELETED) {
				setResult(GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_DELETED);
				finish();
			} else if(resultCode == GDMailConstants.RESULT_CODE_LOGGED_OUT) {
				setResult(GDMailConstants.RESULT_CODE_LOGGED_OUT);
				finish();
			} else if(Accounts.isOffResultCode(resultCode)) {
			    // Any other result that Accounts recognises as its own is handed to it to handle.
			    Accounts.handleOffResultFromNonOffActivity(resultCode, this);
			}
			break;
		}
		}
	}
	
	/**
	 * Resets the screen for the message at mMessageIndex by dropping the attachment list, hiding
	 * the attachment bar, blanking the page and disabling zoom. A header that already has a body
	 * renders at once; otherwise FetchMessageTask loads it and renders on completion.
	 */
	private void updateViewBasedOnIndex() {
		if(mMailFolder != null) {
			// Dropping the adapter makes setAttachedFilesListVisibility build a new one from the
			// next header's attachments instead of showing the previous message's list.
			mAttachmentListAdapter = null;
            setAttachedFilesListVisibility(false);
            
            findViewById(R.id.layout_attachment_bar).setVisibility(View.GONE);
            
			// Loading an empty page under the same base URL clears the previous message while the
			// next one loads. That base string is also what the WebViewClient uses to keep such
			// loads inside the view.
			mWebView.loadDataWithBaseURL("gdmail.android", "", "text/html", "UTF-8", null);
			mWebView.clearView();
			
			// Zoom stays off until updateView renders a non-nil message and turns it back on.
			setZoomEnabled(false);
		
			MessageHeader header = mMailFolder.getMessageHeaderAtIndex(mMessageIndex);
			
			if(header != null) {
				// a header without a body still has to be fetched
				if(!TextUtils.isEmpty(header.body)) {
					mMessageHeader = header;
					mHeaderNum = mMessageHeader.headerNum;
					
					updateView();
				} else {
					// Only one fetch runs at a time. The running task reads mMessageIndex when its
					// background work starts, so it fetches whatever index is current by then.
					if(mFetchMessageTask == null) {
						mFetchMessageTask = new FetchMessageTask();
						mFetchMessageTask.execute();
					}
				}
			} else {
				Log.e("gdmail", "Mail header null while updating view");
			}
		} else {
			setResult(GDMailConstants.EMAIL_MESSAGE_LOST_FOLDER);
			finish();
		}
	}

	/**
	 * Renders mMessageHeader. It sets the navigation buttons, copies the header fields into the
	 * string fields the HTML builders read, loads the page, marks an unread message read and shows
	 * the attachment bar. It needs non-null mMessageHeader and mMailFolder.
	 */
	private void updateView() {
		// Newer is disabled at index 0. Older uses the server's exists count, not the loaded
		// count, so it stays enabled while more headers can still be fetched. For example, with 10
		// existing and index 9, the check 10 < 10 fails and Older is disabled.
		mBtnNewer.setEnabled((mMessageIndex != 0));
		mBtnOlder.setEnabled((mMessageIndex + 1 < mMailFolder.getExistsCount()));

		// For a header flagged mIsNil the page is hidden; the strings, read flag and attachment
		// bar are left untouched.
		if (!mMessageHeader.mIsNil) {
			mWebView.setVisibility(View.VISIBLE);
			
			// These fields must be filled before formatHTMLBody runs, because
			// createSimpleHTMLHeader reads mFromString, mSubjectString and mMsgTimeString. A null
			// field becomes an empty string.
			if(mMessageHeader.fromField == null) {
				mFromString = "";
			} else {
				mFromString = mMessageHeader.fromField;
			}
			
			if(mMessageHeader.subject == null){
			    mSubjectString = "";
			} else {
			    mSubjectString = mMessageHeader.subject;
			}
			
			String msgTime = getSentDate(mMessageHeader.msgDate);
			
			if(msgTime == null) {
			    mMsgTimeString = "";
			} else {
				mMsgTimeString = msgTime;
			}
			
			if(mMessageHeader.body == null) {
				mHtmlString = "";
			} else {
				mHtmlString = formatHTMLBody(mMessageHeader.body);
			}
			
    		if(!TextUtils.isEmpty(mHtmlString)) {
    			mWebView.loadDataWithBaseURL("gdmail.android", mHtmlString, "text/html", "UTF-8", null);
    		}
    		
    		// Opening an unread message sends a read mark. markMessageFinished then sets the local
    		// flag and adjusts the counters once the server answers.
    		if(!mMessageHeader.isRead) {
    			markMessage(GDMailConstants.MARK_ACTION_READ);
    		}
    		
    		if(mMessageHeader.mAttachments != null) {
    			int attachmentCount = mMessageHeader.mAttachments.size();
        		
    			if(attachmentCount > 0) {
                    findViewById(R.id.layout_attachment_bar).setVisibility(View.VISIBLE);
        			
        			String attachmentCountString;
        			// The plural label is formatted with the count; for example, 3 attachments
        			// give the files-attached text built with 3. Exactly one attachment uses the
        			// singular label.
        			if(attachmentCount > 1) {
        				attachmentCountString = getString(R.string.label_files_attached, attachmentCount);
        			} else {
        				attachmentCountString = getString(R.string.label_file_attached);
        			}
        			( (TextView)findViewById(R.id.tv_attachment_count) ).setText(attachmentCountString);
        			
                    // The bar's listeners are attached only here, so a message without attachments
                    // never reacts to taps on those layouts.
                    mLayoutFilesAttached.setOnClickListener(this);
                    mLayoutBackToMessage.setOnClickListener(this);
                }
    		}
    		
    		setZoomEnabled(true);
		} else {
			mWebView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Formats a millisecond timestamp with the short date and short time styles from LocaleUtils,
	 * so the exact text depends on that helper's locale choice.
	 */
	public static String getSentDate(long time) {
	    DateFormat df = LocaleUtils.getDateTimeFormat(DateFormat.SHORT, DateFormat.SHORT);
	    Date aDate = new Date(time);
	    String date = df.format(aDate);
	    return date;
	}
	
	/**
	 * Moves one message older, and only while navigation is enabled. If the next header is already
	 * loaded, the index just advances. At the end of the loaded list, when the exists count shows
	 * more messages, GetMessageListTask fetches more. For example, with 20 loaded, 50 existing and
	 * index 19, the task is created with 20, and on success the index becomes 20.
	 */
	private void olderMessage() {
		if(mMessageIndex != mMailFolder.getMessageHeaderCount() - 1 && mUpDownOK) {
			mMessageIndex ++;
			updateViewBasedOnIndex();
		} else if (mUpDownOK && mMessageIndex + 1 < mMailFolder.getExistsCount() && mGetMessageListTask == null){
			mGetMessageListTask = new GetMessageListTask(true, mMailFolder.getMessageHeaderCount());
			mGetMessageListTask.execute();
		}  
	}

	/**
	 * Does nothing at the newest message (index 0) or while a delete is pending.
	 */
	private void newerMessage() {
		if(mMessageIndex != 0 && mUpDownOK) {
			mMessageIndex --;
			updateViewBasedOnIndex();
		}  
	}

	/**
	 * Wraps the message body in a complete page. The page holds a head with the viewport, styles
	 * and a touch-move blocker, a header table from createSimpleHTMLHeader, the cleaned body in a
	 * second table, and a closing script that sets up pinch zoom on the message-body element.
	 */
	private String formatHTMLBody(String msgBody) {
		StringBuilder strBuilder = new StringBuilder();
		String theMsg = msgBody;
		
		// the body is embedded in our own page, so drop its <html> and <body> tags
		if(!TextUtils.isEmpty(msgBody)) {
			// Only these exact lowercase forms are stripped here, so <body> goes but <BODY> or
			// <body class=x> is left for the Jsoup pass that follows.
			theMsg = msgBody.replace("<html>", "")
							.replace("<body>", "")
							.replace("</body>", "")
							.replace("</html>", "");
			// the page runs our own scripts, so the message's scripts and event handlers are cleaned out;
			// ids stay, as the zoom script looks up the message-body element
			theMsg = Jsoup.clean(theMsg, Safelist.relaxed().addAttributes(":all", "style", "id"));
		}

		// The order of the pieces matters. The header brings its ToggleDetails script before the
		// buttons that call it, and the zoom script comes after the body so the element it looks
		// up has already been parsed. BlockMove cancels page scrolling while isDivTouched is set,
		// and HandleDiv turns the gesture scale into a CSS zoom; for example, a scale of 1.5 gives
		// 150%.
		strBuilder.append("<html>")
					.append("<head>")
					.append("<meta name = \"viewport\" content = \"user-scalable=yes, width=device-width\" />")
					.append("<style>")
					.append("a { word-wrap: break-word; } ")
					.append("table { width 320px !important; } ")
					.append("td,tr { word-wrap: break-word; }")
					.append("body { font-family:helvetica !important; margin: 5px; margin-bottom: 50px; ")
					.append("background-color: #FFF; font-size:13pt; }")
					.append(" .btn-grey { background: -webkit-gradient(linear, 0% 0%, 0% 100%, from(#EDEDED), to(#BEBEBE));")
					.append("border: 1px solid #B0B0B0; color: #616261; cursor: pointer; font-size: 16px; ")
					.append("text-shadow: white 0px 1px 1px;")
					.append("cursor: pointer; font-weight: bold; height: 25px; margin: 0px auto; padding: 0px 10px; text-align: center; ")
					.append(" text-decoration: none;border-radius:5px 5px;} ")
					.append("</style>")
					.append("<script>")
					.append("var isDivTouched = false;")
					.append("function BlockMove(event) {")
					.append("if (isDivTouched)") 
					  .append("    event.preventDefault() ;")
					.append(" }")
					.append("</script>")
					.append("</head>")
					.append(" <body ontouchmove=\"BlockMove(event);\">")
					.append("<table><tr><td style=\" max-width:480px; min-width: 305px; max-width overflow:hidden; \">")
					.append(createSimpleHTMLHeader())
					.append("</td></tr></table>")
					.append("<table><tr><td style=\" word-wrap: break-word; max-width: 480px !important; min-width: 305px; max-width overflow:hidden; border-top: 1px #DBDBDB solid; padding-top: 5px;\">")
					.append(theMsg)
					.append("</td></tr></table>")
					.append("<script>")
					.append("function HandleDiv(e){")
					.append("isDivTouched = true;")
					.append("var obj = document.getElementById(\"message-body\");")
					.append("var zoom = (100 * e.scale) + \"%\";")
					.append("obj.style.zoom = zoom;")
					.append("isDivTouched = false; ")
					.append("}")
					.append("function SetDivTouched(e) { isDivTouched = true; }")
					.append("var div = document.getElementById(\"message-body\");")
					.append("div.ontouchmove = HandleDiv;")
					.append("div.ontouchstart = SetDivTouched;")
					.append("div.onclick = SetDivTouched; ")
					.append("</script>")
					.append("</body>")
					.append("</html>");
		
		// The result is handed to loadDataWithBaseURL by updateView as UTF-8 text/html.
		return strBuilder.toString();
	}

	/**
	 * Builds two header blocks that ToggleDetails switches between. The simple block shows
	 * subject, sender, time and a Details button and is visible at first. The complex block adds
	 * the To, Cc and Bcc lines and starts hidden.
	 */
	private String createSimpleHTMLHeader() {
		// Angle brackets are escaped, so a sender such as Name <a@b> shows as text instead of
		// being read as a tag. The field is escaped in place and keeps the escaped form; the reply
		// code reads the sender from mMessageHeader instead.
		mFromString = mFromString.replace("<", "&lt;");
		mFromString = mFromString.replace(">", "&gt;");
		String subject = mSubjectString.replace("<", "&lt;").replace(">", "&gt;");

		StringBuilder strBuilder = new StringBuilder();
		
		// The toggle script is emitted ahead of both blocks so that ToggleDetails is defined
		// before its buttons can be clicked.
		strBuilder.append(createJavaScript());
		// Html header
		strBuilder.append("<div id=\"simple-Header\" style=\"overflow:hidden; display:block; \">")
						.append(String.format(Locale.getDefault(), "<div style=\"word-wrap: break-word;font-weight:bold;font-size:16pt;color:#31383F;\">%s</div>",
						subject)) // subject
						.append(String.format(Locale.getDefault(), "<div style=\"color:#436C01\">%s</div>", 
						mFromString)) // from
						.append(String.format(Locale.getDefault(), "<div><div style=\"float:left; color:#878787\">%s</div>",
						mMsgTimeString )) // time-stamp
						.append("<div style=\"float:right;\"><button type=\"button\" class=\"btn-grey\" " +
						"style=\"padding:0 10px;\" onclick=\"ToggleDetails()\">"
						+ getString(R.string.details) + "</button></div></div>")  // details
						.append("</div>")
						.append("<div id=\"complex-Header\" style=\"overflow:hidden; display:none; \">")
						.append(String.format(Locale.getDefault(), "<div style=\"word-wrap: break-word;font-weight:bold;font-size:16pt;color:#31383F;\">%s</div>",
						subject)) // subject
						.append(String.format(Locale.getDefault(), "<div style=\"color:#436C01\">From: %s</div>", 
						mFromString)); // from
		// Each address line is added only when that header field is non-empty, with the same
		// bracket escaping as the sender.
		if(!TextUtils.isEmpty(mMessageHeader.to)) {
			String to = mMessageHeader.to;
			to = to.replace("<", "&lt;");
			to = to.replace(">", "&gt;");
			strBuilder.append(String.format(Locale.getDefault(), "<div style=\"color:#3673B9\">To: %s</div>", to));
		}
		if(!TextUtils.isEmpty(mMessageHeader.cc)) {
			String cc = mMessageHeader.cc;
			cc = cc.replace("<", "&lt;");
			cc = cc.replace(">", "&gt;");
			strBuilder.append(String.format(Locale.getDefault(), "<div style=\"color:#31383F\">Cc:%s</div>", cc));
		}
		if(!TextUtils.isEmpty(mMessageHeader.bcc)) {
			String bcc = mMessageHeader.bcc;
			bcc = bcc.replace("<", "&lt;");
			bcc = bcc.replace(">", "&gt;");
			strBuilder.append(String.format(Locale.getDefault(), "<div style=\"color:#31383F\">Bcc:%s</div>", bcc));
		}
		// The complex block ends with the same timestamp and a Hide details button that calls the
		// same toggle.
		strBuilder.append(String.format(Locale.getDefault(), "<div><div style=\"float:left; color:#AAA\">%s</div>",
						mMsgTimeString )) // time-stamp
						.append("<div style=\"float:right;\"><button type=\"button\" class=\"btn-grey\" " +
						"style=\"padding:0 10px;\" onclick=\"ToggleDetails()\">"
						+ getString(R.string.hide_details) + "</button></div></div>")  // hide details
						.append("</div>");
		return strBuilder.toString();
	}

	private String createJavaScript() {
		StringBuilder strBuilder = new StringBuilder();

		// The test reads the inline display value. The simple block starts with display:block, so
		// the first click shows the complex block and the next click swaps them back.
		strBuilder.append("<script>")
			.append("function ToggleDetails()")
			.append("{")
			.append("var simple = document.getElementById(\"simple-Header\");")
			.append("var complex = document.getElementById(\"complex-Header\");")
			.append("if(simple.style.display == \"block\") {")
			.append("   simple.style.display = \"none\";")
			.append("   complex.style.display = \"block\";")
			.append(" }else {")
			.append("   simple.style.display = \"block\";")
			.append("   complex.style.display = \"none\";")
			.append(" }")
			.append(" }")
			.append("</script>");
		return strBuilder.toString();
	}
	
	/**
	 * Shows reply, reply-all, forward and cancel, all routed to onReplyButtonClick. Cancel's id
	 * matches no branch there, so that method only dismisses the dialog.
	 */
	private void showReplyForwardPickerDialog() {
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.reply_forward_dialog);
		dialog.setCancelable(true);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				
				onReplyButtonClick(id, dialog);
			}
		};
		
		dialog.findViewById(R.id.btn_reply).setOnClickListener(onClickListener);
		dialog.findViewById(R.id.btn_reply_all).setOnClickListener(onClickListener);
		dialog.findViewById(R.id.btn_forward).setOnClickListener(onClickListener);
		
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
		dialog.show();
	}
	
	/**
	 * Fills mComposeIntent and starts compose, possibly after asynchronous steps. If the header
	 * has no plain text body, FetchTextMessageTask fetches it and then carries on. If attachments
	 * have to go along, GetAttachmentKeysTask fetches their keys first. A null header starts
	 * compose at once without quoted text.
	 */
	private void composeViewWithSubject(String subject, String to, String cc, 
			MessageHeader header, boolean includeAttachments) {
		mComposeIntent = new Intent(this, ComposeActivity.class);
		
		// An empty subject leaves out the header-to-mark and action extras, so compose gets only
		// the addresses and subject.
		if(subject.length() != 0) {
			String actionOnSend = "reply";
			mComposeIntent.putExtra("extra_header_to_mark", header.headerNum);
			
			// A forward is recognised by the prefix onReplyButtonClick adds: "[FWD: Hello]"
			// lowercases to "[fwd: hello]" and matches. Any other subject counts as a reply.
			if(subject.toLowerCase().startsWith("[fwd")) {
				actionOnSend = "forward";
			}
			mComposeIntent.putExtra("extra_action_on_send", actionOnSend);
		}

		mComposeIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		mComposeIntent.putExtra(android.content.Intent.EXTRA_CC, cc);
		mComposeIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		
		if(header != null) {
			// Without a plain text body the quoted text cannot be built yet, so the fetch task
			// finishes the intent. A fetch already running swallows this request.
			if(TextUtils.isEmpty(header.textBody)) {
				if(mFetchTextMessageTask == null) {
					mFetchTextMessageTask  = new FetchTextMessageTask(mMessageHeader);
					mFetchTextMessageTask.execute();
				}
			} else {
				mComposeIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildReplyString(header));

				boolean hasAttachment = false;

				// Attachments are only carried when the caller asks for them, which
				// onReplyButtonClick does for forward only.
				if(includeAttachments) {
					ArrayList<MessageAttachment>attachments = mMessageHeader.mAttachments;
					
					if(attachments != null && attachments.size() > 0) {
						hasAttachment = true;
					}
				}
				
				if(hasAttachment) {
					if(mGetAttachmentKeysTask == null) {
						mGetAttachmentKeysTask = new GetAttachmentKeysTask(mMessageHeader);
						mGetAttachmentKeysTask.execute();
					}
				} else {
					startActivityForResult(mComposeIntent, GDMailConstants.REQUEST_CODE_COMPOSE);
				}
			}
		} else {
			startActivityForResult(mComposeIntent, GDMailConstants.REQUEST_CODE_COMPOSE);
		}
	}
	
	/**
	 * Offers only the options that would change something: unread or read depending on isRead,
	 * unflag or flag depending on flagged, plus spam and cancel. Hidden buttons get no listener.
	 */
	private void showMarkAsPickerDialog() {
		final Dialog dialog = new Dialog(this);	
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.mark_as_dialog);
		dialog.setCancelable(true);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int markAction = GDMailConstants.MARK_ACTION_INVALID;
				
				switch(view.getId()) {
				case R.id.btn_mark_spam:
					markAction = GDMailConstants.MARK_ACTION_SPAM;
					break;
				case R.id.btn_mark_read:
					markAction = GDMailConstants.MARK_ACTION_READ;
					break;
				case R.id.btn_mark_unread:
					markAction = GDMailConstants.MARK_ACTION_UNREAD;
					break;
				case R.id.btn_mark_flagged:
					markAction = GDMailConstants.MARK_ACTION_FLAGGED;
					break;
				case R.id.btn_mark_unflagged:
					markAction = GDMailConstants.MARK_ACTION_UNFLAGGED;
					break;
				default:
					break;
				}
				
				// An id outside the five mark buttons leaves the action invalid, so nothing is
				// sent, but the dialog still closes.
				if(markAction != GDMailConstants.MARK_ACTION_INVALID) {
					markMessage(markAction);
				}
				dialog.cancel();
			}
		};
		
		dialog.findViewById(R.id.btn_mark_spam).setOnClickListener(onClickListener);
		
		View btnMarkRead = dialog.findViewById(R.id.btn_mark_read);
		View btnMarkUnread = dialog.findViewById(R.id.btn_mark_unread);
		
		// only show available options
		if(mMessageHeader.isRead) {
			btnMarkRead.setVisibility(View.GONE);
			btnMarkUnread.setOnClickListener(onClickListener);
		} else {
			btnMarkUnread.setVisibility(View.GONE);
			btnMarkRead.setOnClickListener(onClickListener);
		}
			
		View btnMarkFlagged = dialog.findViewById(R.id.btn_mark_flagged);
		View btnMarkUnflagged = dialog.findViewById(R.id.btn_mark_unflagged);
		
		if(mMessageHeader.flagged) {
			btnMarkFlagged.setVisibility(View.GONE);
			btnMarkUnflagged.setOnClickListener(onClickListener);
		} else {
			btnMarkUnflagged.setVisibility(View.GONE);
			btnMarkFlagged.setOnClickListener(onClickListener);
		}

		dialog.findViewById(R.id.btn_mark_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Turns the action constant into the verb string that MarkMessageTask sends and that
	 * markMessageFinished compares against. The mark targets the shown header's number.
	 */
	private void markMessage(int markAction) {
		String action = null;
		
		switch(markAction) {
		case GDMailConstants.MARK_ACTION_READ:
			action = "read";
			break;
		case GDMailConstants.MARK_ACTION_UNREAD:
			action = "unread";
			break;
		case GDMailConstants.MARK_ACTION_SPAM:
			action = "spam";
			break;
		case GDMailConstants.MARK_ACTION_FLAGGED:
			action = "flag";
			break;
		case GDMailConstants.MARK_ACTION_UNFLAGGED:
			action = "unflag";
			break;
		default:
			break;
		}
		
		MarkMessageTask task = new MarkMessageTask(action, mMessageHeader.headerNum);
		task.execute();
	}
	
	/**
	 * Applies a finished mark to the local copy. It looks up the header at the current index, not
	 * by number, and adjusts the folder's seen count. For example, with a seen count of 4, a read
	 * mark stores 5 and lowers the default folder's unseen count through the account manager.
	 */
	private void markMessageFinished(String mAction) {
		MessageHeader messageHeader = mMailFolder.getMessageHeaderAtIndex(mMessageIndex);
		
		if(messageHeader != null) {
			int existsCount = mMailFolder.getExistsCount();
			int appTabIndex = mMailFolder.getSeenCount();

			if(mAction.equals("read")) {
				messageHeader.isRead = true;
				appTabIndex++;
				
		    	AccountManager mail = AccountManager.getInstance();
				mail.decrementUnseenCountForDefaultFolder();
			} else if(mAction.equals("unread")) {
				messageHeader.isRead = false;
				appTabIndex--;
			} else if(mAction.equals("spam")) {
				// Spam removes the header from the local folder. If the message had been read, the
				// seen count drops as well, and the screen moves on to the next message.
				mMailFolder.removeMessageHeader(messageHeader.headerNum);
				if(messageHeader.isRead) {
					appTabIndex--;
				}
				
				// After the removal, an index equal to the new count is past the end; for example,
				// with 5 left, index 5 becomes 4.
				if(mMessageIndex == mMailFolder.getMessageHeaderCount()) {
					mMessageIndex--;
				}
				
				updateViewBasedOnIndex();
			} else if(mAction.equals("flag")) {
				messageHeader.flagged = true;
			} else if(mAction.equals("unflag")) {
				messageHeader.flagged = false;	
			} 

			// Both counters are written back after the branch; the exists count is stored with the
			// value it had before the mark.
			mMailFolder.setExistsCount(existsCount);
			mMailFolder.setSeenCount(appTabIndex);
		}
	}

	/**
	 * Starts at most one delete. Navigation stays blocked until the task reports back, and a null
	 * folder shows the failure alert instead.
	 */
	private void deleteMessage() {
		if(mDeleteMessageTask == null) {
			if(mMailFolder != null) {
				mUpDownOK = false;
				
				mDeleteMessageTask = new DeleteMessageTask(mMailFolder, mMessageHeader);
				mDeleteMessageTask.execute();
			} else {
				UIUtil.alert(this, 
						getString(R.string.dialog_title_error_generic), 
						getString(R.string.dialog_message_error_delete_message_failed));
			}
		}
	}

	/**
	 * Brings the local folder in line with a successful delete. It removes the header by
	 * mHeaderNum, lowers the exists count by one and lowers the seen count if the message was
	 * read. Deleting the last message closes the screen; otherwise the next message renders and
	 * navigation is enabled again.
	 */
	private void deleteMessageFinished() {
		mMailFolder.removeMessageHeader(mHeaderNum);
		mMailFolder.setExistsCount(mMailFolder.getExistsCount() -1);
		
		if(mMessageHeader.isRead) {
			mMailFolder.setSeenCount(mMailFolder.getSeenCount() -1);
		}
		
		int currFolderMessageHeaderCount = mMailFolder.getMessageHeaderCount();
		
		if(currFolderMessageHeaderCount == 0) {
			finish();
		} else {
			// With 5 headers left, index 5 becomes 4, the new last entry. A lower index now points
			// at the message that followed the deleted one, so no change is needed.
			if(mMessageIndex == currFolderMessageHeaderCount) {
				mMessageIndex--;
			} 
			updateViewBasedOnIndex();
			mUpDownOK = true;
		}
	}

	/**
	 * Gives the folder list a one-element option array in move mode. The outcome comes back to
	 * onActivityResult under the move request code.
	 */
	private void moveMessage() {
		MessageHeaderOption messageOption = new MessageHeaderOption();
		messageOption.setMessageHeader(mMessageHeader);
		
		MessageHeaderOption[] messageOptions = new MessageHeaderOption[1];
		messageOptions[0] = messageOption;

		Intent intent = new Intent(this, FolderListActivity.class);
		intent.putExtra("extra_mail_move_messages", true);
		intent.putExtra("extra_mail_move_message_header_options", messageOptions);
		startActivityForResult(intent, GDMailConstants.REQUEST_CODE_MOVE_TO_FOLDER);
	}

	/**
	 * Builds the subject for the chosen action. Reply and reply-all add a prefix unless the
	 * lowercased subject starts with r:, re: or aw; for example, "Meeting" becomes "Re: Meeting"
	 * or "RE: Meeting", while "re: Meeting" is kept as it is. The reply address is taken from the
	 * header's sender field through GDMail.getEmailAddress.
	 */
	private void onReplyButtonClick(int id, Dialog dialog) {
		// check if it is already a reply
		boolean hasStarOrForwardInSubject = false;
		String subjectStart = mSubjectString == null ? "" : mSubjectString.toLowerCase();
		if(subjectStart.startsWith("r:") || subjectStart.startsWith("re:") || subjectStart.startsWith("aw")) {
			hasStarOrForwardInSubject = true;
		}

		String email = GDMail.getEmailAddress(mMessageHeader.fromField);
		String subject = mSubjectString;
		
		switch(id) {
		case R.id.btn_forward: {
			// Forward adds a prefix unless the subject already starts with fwd:, so "Hello"
			// becomes "[FWD: Hello]".
			if(!mSubjectString.toLowerCase().startsWith("fwd:")) {
				subject = String.format("[FWD: %s]", mSubjectString);
			} 
			
			// Forward leaves To and Cc empty and asks for the attachments to be carried along.
			composeViewWithSubject(subject, "", "", mMessageHeader, true);
			break;
		} case R.id.btn_reply: {
			if(!hasStarOrForwardInSubject) {
				subject = String.format("Re: %s", mSubjectString);
			} 

			composeViewWithSubject(subject, email, "", mMessageHeader, false);
			break;
		} case R.id.btn_reply_all: {
			if(!hasStarOrForwardInSubject) {
				subject = String.format("RE: %s", mSubjectString);
			} 
			// Reply-all adds the Cc list that the header builds for a reply to all.
			composeViewWithSubject(subject, email, mMessageHeader.getReplyToAllCC(), mMessageHeader, false);
			break;
		}
		}
		
		if(dialog != null) {			
			dialog.dismiss();
		}
	}

	/**
	 * Switches between the message page with its attachment bar and the attachment list with its
	 * back bar. The adapter is built on first display and reused until updateViewBasedOnIndex
	 * clears it for another message.
	 */
	private void setAttachedFilesListVisibility(boolean showAttachments) {
		int visibilityMessageViews;
		int visibilityAttachmentsViews;

		if(showAttachments) {
			visibilityMessageViews = View.GONE;
			visibilityAttachmentsViews = View.VISIBLE;
			
			if(mAttachmentListAdapter == null) {
				mAttachmentListAdapter = new IncomingAttachmentListAdapter(this);
				mAttachmentListAdapter.setAttachments(mMessageHeader.mAttachments);					
				mAttachmentListAdapter.setOnClickViewListener(mOnClickViewListener);
				mAttachmentListAdapter.setOnClickSaveListener(mOnClickSaveListener);
				mAttachmentList.setAdapter(mAttachmentListAdapter);
			} 
		} else {
			visibilityMessageViews = View.VISIBLE;
			visibilityAttachmentsViews = View.GONE;
		}
		
		mWebView.setVisibility(visibilityMessageViews);
		mLayoutFilesAttached.setVisibility(visibilityMessageViews);
		
		mAttachmentList.setVisibility(visibilityAttachmentsViews);
		mLayoutBackToMessage.setVisibility(visibilityAttachmentsViews);
	}
	
    private OnClickListener mOnClickViewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            // Row buttons carry their list position as an Integer tag. The view path checks for a
            // viewer app by MIME type before downloading, so an unsupported type alerts without
            // any network call.
            int listIndex = (Integer) v.getTag();
            MessageAttachment attachment = mAttachmentListAdapter.getItem(listIndex);
            String filename = attachment.mFilename;
            
            if(attachmentSupported(getMimeType(filename))) {
                DownloadAttachmentTask downloadTask = 
                	new DownloadAttachmentTask(AttachmentManager.DownloadMode.VIEW, attachment);
                downloadTask.execute();
            } else {
            	UIUtil.alert(EmailMessageActivity.this, 
            			getString(R.string.dialog_title_error_generic), 
            			getString(R.string.dialog_message_error_attachment_not_supported));
            	Log.w("gdmail",  "No Activity found to open " + filename);
            }
        }
    };

	// Check if there is an Activity available to view a file of this type
	private boolean attachmentSupported(String mimeType) {
		boolean isSupported = false;

		if(!TextUtils.isEmpty(mimeType)) {
			if(mimeType.contains("text/")) {
				mimeType = "text/*";
			}

			final Intent mimeTypeIntent = new Intent(Intent.ACTION_VIEW);
			mimeTypeIntent.setType(mimeType);
			// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones
			// an implicit startActivity could reach.
			List<ResolveInfo> viewables = getPackageManager().queryIntentActivities(mimeTypeIntent, PackageManager.MATCH_DEFAULT_ONLY);

			if(viewables.size() > 0) {
				isSupported = true;
			}
		}


		return isSupported;
	}
	
	private void viewAttachment(FileAttachment fileAttachment) {
		String filename = fileAttachment.mFile.getName();
		String mimeType = getMimeType(filename);
		
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// The type is derived from the file name again, so a viewer receives the same MIME type
		// that attachmentSupported checked.
		intent.setDataAndType(Uri.fromFile(fileAttachment.mFile), mimeType);
		// The viewer is kept out of recents and removed when the task is reset, so it does not
		// stay behind as a separate entry.
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			UIUtil.alert(this, 
					getString(R.string.dialog_title_error_generic), 
					getString(R.string.dialog_message_error_attachment_not_supported));
			Log.w("gdmail", "No Activity found to open " + filename);
		} 
	}
	
	private String getMimeType(String filename) {
		MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
		// Takes the text after the last dot and lowercases it, so "Report.PDF" gives "pdf". A name
		// without a dot gives lastIndexOf -1, so the whole lowercased name is looked up. Unknown
		// extensions yield null.
		String extension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
		String mimeType = mimeMap.getMimeTypeFromExtension(extension);
		
		return mimeType;
	}
	
	private void setZoomEnabled(boolean enabled) {
		if (mWebSettings != null) {
		    mWebSettings.setSupportZoom(enabled);
		}
	}
	
	/**
	 * Keeps the generated page inside the WebView and hands every other navigation to an outside
	 * app through ACTION_VIEW.
	 */
	private class EmailMessageWebiewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// if it's the initial page, or if we were re-loading the page from an update to the 
			// content, then don't do anything, just continue.
			if (shouldStopLoadingAndPassUrlToActivity(url)) {
				// Stopping first keeps the link target from loading into the message view; the URL
				// is then passed on as a view intent.
				view.stopLoading();

				// When the URL matches the calendar host checked here and carries an accept,
				// tentative or decline answer, the message is deleted and this screen closes. The
				// link is still opened below.
				if(url.contains("calendar.webmail.example")) {
					if(url.contains("accept=Accept") || url.contains("tentative=Tentative") || url.contains("decline=Decline")) {
						deleteMessage();
						finish();
					}
				}

				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e("gdmail", "Failed loading " + url);
					e.printStackTrace();
				} 
			}
		}
		
		private boolean shouldStopLoadingAndPassUrlToActivity(String url) {
			// Internal loads carry the base URL "gdmail.android" or are data: URLs. Anything
			// containing neither is treated as a link the user followed.
			return 	!url.contains("gdmail.android") &&
					!url.contains("data:");
		}
	}
	
	private class FetchMessageTask extends GDMailTask<Void, Void, Boolean> {

		private static final int PROGRESS_STEPS = 3;

		public FetchMessageTask() {
			super(EmailMessageActivity.this);

			// Setting the field in the constructor means the single-fetch check sees a task as
			// running from the moment it is created.
			mFetchMessageTask = this;
			mTasksList.add(this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		    mMailProgressBar.setText(getString(R.string.progress_msg_loading_message));
		    mMailProgressBar.setSteps(7);
		    mMailProgressBar.show(true);
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			if(isCancelled()) {
				return null;
			}

			// Progress is reported at start, before the server call and at the end.
			onProgressUpdate();
			
			boolean success = false;

			// Get MessageHeader from Folder
			mMessageHeader = mMailFolder.getMessageHeaderAtIndex(mMessageIndex);

			// The header and string fields are set on the background thread. mMessageHeader is
			// then handed to fetchMessage and rendered by onPostExecute.
			if(mMessageHeader != null) {
				if(mMessageHeader.fromField == null) {
					mFromString = "";
				} else {
					mFromString = mMessageHeader.fromField;
				}

				if(mMessageHeader.subject == null){
					mSubjectString = "";
				} else {
					mSubjectString = mMessageHeader.subject;
				}

				String msgTime = getSentDate(mMessageHeader.msgDate);

				if(msgTime == null) {
					mMsgTimeString = "";
				} else {
					mMsgTimeString = msgTime;
				}

				mHeaderNum = mMessageHeader.headerNum;

				if(isCancelled()) {
					return null;
				}
				onProgressUpdate();

				try {
					GDMSAClient gdmsaClient = GDMSAClient.instance();
					// Asks for the html form of the message. A WebServicesException leaves success
					// false, which onPostExecute reports with the fetch-failed alert.
					success =  gdmsaClient.fetchMessage(this, mMessageHeader, "html", false);
				} catch (WebServicesException e) {
					e.printStackTrace();
				}
			}

			onProgressUpdate();

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// The field and list entry are cleared before the early return, so a later tap can
			// start a new fetch even after a cancel.
			mFetchMessageTask = null;
			mTasksList.remove(this);
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}
			
			if(!success) {
				UIUtil.alert(EmailMessageActivity.this, 
						getString(R.string.dialog_title_error_generic), 
						getString(R.string.dialog_message_error_fetch_message_failed));
			} else {
				if(mMessageHeader.mIsNil) {
					UIUtil.alert(EmailMessageActivity.this, 
							getString(R.string.dialog_title_error_generic), 
							getString(R.string.dialog_message_error_fetch_message_nil));
				}
			}
			
			// updateView runs after both outcomes, following any alert.
			updateView();
		}
	}

	/**
	 * Fetches more headers for the current folder, passing isFetchMore and the number already
	 * loaded. On success it moves the index one step older onto the header olderMessage could not
	 * reach before.
	 */
	private class GetMessageListTask extends AbstractGetMessageListTask {

		public GetMessageListTask(boolean isFetchMore, int messageHeaderCount) {

			super(EmailMessageActivity.this,
					mMailFolder.getFolderNum(),
					isFetchMore,
					messageHeaderCount);
			// The field is set here as well as at the start site, so the null check in
			// olderMessage holds from construction on.
			mGetMessageListTask = this;
			mTasksList.add(this);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			mGetMessageListTask = null;
			mTasksList.remove(this);
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}

			if(success) {
				mMessageIndex++;
				updateViewBasedOnIndex();
			} else {
				UIUtil.alert(mActivity, 
						getString(R.string.dialog_title_error_generic), 
						getString(R.string.dialog_message_error_fetch_message_list_failed));
			}
		}
	}
	
	/**
	 * Second step of a reply or forward when the header had no plain text body. On success it puts
	 * the quoted reply text into mComposeIntent, then continues as composeViewWithSubject would.
	 */
	private class FetchTextMessageTask extends AbstractFetchTextMessageTask {

		public FetchTextMessageTask(MessageHeader messageHeader) {
			super(EmailMessageActivity.this, messageHeader);

			mFetchTextMessageTask = this;
			mTasksList.add(this);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			mFetchTextMessageTask = null;
			mTasksList.remove(this);
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}
			
			if(success) {
				mComposeIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildReplyString(mMessageHeader));

				// if forwarding, the attachment keys are fetched before composing
				String actionOnSend = mComposeIntent.getStringExtra("extra_action_on_send");

				boolean hasAttachment = false;

				// The forward decision is read back from the intent extra because
				// includeAttachments is not passed into this task; only a forward with attachments
				// fetches keys.
				if(!TextUtils.isEmpty(actionOnSend) && actionOnSend.equals("forward")) {
					ArrayList<MessageAttachment>attachments = mMessageHeader.mAttachments;

					if(attachments != null && attachments.size() > 0) {
						hasAttachment = true;
					}
				}
				
				if(hasAttachment) {
					if(mGetAttachmentKeysTask == null) {
						mGetAttachmentKeysTask = new GetAttachmentKeysTask(mMessageHeader);
						mGetAttachmentKeysTask.execute();
					}
				} else {
					startActivityForResult(mComposeIntent, GDMailConstants.REQUEST_CODE_COMPOSE);
				}
			} else {
				UIUtil.alert(EmailMessageActivity.this, 
						getString(R.string.dialog_title_error_generic), 
						getString(R.string.dialog_message_error_fetch_message_failed));
			}
		}
	}
	
	/**
	 * Exchanges the message's attachment part ids for attachment keys so compose can attach them
	 * to the draft.
	 */
	private class GetAttachmentKeysTask extends GDMailTask<Void, Void, ArrayList<MessageAttachment>> {

		private static final int PROGRESS_STEPS = 2;
		
		/**
		 * This field hides the activity's mMessageHeader inside the task, so the header captured
		 * at creation is used even if the user navigates meanwhile.
		 */
		private MessageHeader mMessageHeader;

		public GetAttachmentKeysTask(MessageHeader messageHeader) {
			super(EmailMessageActivity.this);

			mGetAttachmentKeysTask = this;
			mTasksList.add(this);
			
			mMessageHeader = messageHeader;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mMailProgressBar.setText(getString(R.string.progress_msg_loading_message_attachments));
			mMailProgressBar.setSteps(5);
			mMailProgressBar.show(true);
		}

		@Override
		protected ArrayList<MessageAttachment> doInBackground(Void... unused) {
			if(isCancelled()) {
				return null;
			}

			onProgressUpdate();

			ArrayList<MessageAttachment> attachmentKeys = null;
			
			ArrayList<MessageAttachment> messageAttachments = mMessageHeader.mAttachments;
			
			if(messageAttachments != null && messageAttachments.size() > 0) {
				List<String> parts = new ArrayList<String>(messageAttachments.size());
				
				for(MessageAttachment attachment : messageAttachments) {
					parts.add(attachment.mPart);
				}
				
				// Parts go to the server as one comma-joined string; for example, parts 2 and 3
				// become "2,3".
				String mailparts = TextUtils.join(",", parts);
				
				try {
					GDMSAClient gdmsaClient = GDMSAClient.instance();
					attachmentKeys = gdmsaClient.getAttachmentKeysFromMailParts(this, mMessageHeader.headerNum, mailparts);
				} catch (WebServicesException e) {
					Log.e("gdmail", "Failed to get attachment keys from mail parts");
					e.printStackTrace();
				}
			}
			
			onProgressUpdate();

			return attachmentKeys;
		}
		
		@Override
		protected void onPostExecute(ArrayList<MessageAttachment> attachments) {
			super.onPostExecute(attachments);

			mGetAttachmentKeysTask = null;
			mTasksList.remove(this);
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}

			// Compose starts even when no keys came back; the draft then simply has no attachment
			// extra.
			if(attachments != null && attachments.size() > 0) {
				mComposeIntent.putParcelableArrayListExtra("extra_draft_attachments", attachments);
			}
			
			startActivityForResult(mComposeIntent, GDMailConstants.REQUEST_CODE_COMPOSE);
		}
	}
	
	
	/**
	 * Sends one mark action for one header number. It has no per-kind field, so several marks can
	 * be in flight at once, and each success calls markMessageFinished with its own action.
	 */
	private class MarkMessageTask extends AbstractMarkMessagesTask {

		public MarkMessageTask(String action, long headerNum) {
			// Double-brace initialisation builds a one-element list holding just this header
			// number.
			super(EmailMessageActivity.this, action, new ArrayList<Long>() {{
				add(headerNum);
			}}, true);
	
			mTasksList.add(this);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);

			mTasksList.remove(this);
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}

			// mAction is the verb the task was built with, so the local update matches what was
			// sent.
			markMessageFinished(mAction);
		}
	}
	
	/**
	 * Deletes the single given header on the server. Success updates the local folder through
	 * deleteMessageFinished; failure enables navigation again and alerts.
	 */
	private class DeleteMessageTask extends AbstractDeleteMessagesTask {

		public DeleteMessageTask(MailFolder mailFolder, final MessageHeader messageHeader) {
			super(EmailMessageActivity.this, mailFolder, new ArrayList<MessageHeaderOption>() {{
					MessageHeaderOption messageHeaderOption = new MessageHeaderOption();
					messageHeaderOption.setMessageHeader(messageHeader);
					add(messageHeaderOption);
				}});

			mDeleteMessageTask = this;
			mTasksList.add(this);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(null);

			mDeleteMessageTask = null;
			mTasksList.remove(this);
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}

			if(success) {
				deleteMessageFinished();
			} else {
				// deleteMessage blocked navigation, so this outcome has to enable it again or the
				// newer and older buttons would stay dead.
				mUpDownOK = true;
				UIUtil.alert(EmailMessageActivity.this, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_delete_message_failed));
			}
		}
	}

	private OnClickListener mOnClickSaveListener = new OnClickListener() {

		@Override 
		public void onClick(View view) {		
            // Uses the same position tag as the view listener; saving asks for a destination
            // before any download starts.
            int listIndex = (Integer) view.getTag();
            MessageAttachment attachment = mAttachmentListAdapter.getItem(listIndex);
            
            showAttachmentSaveToDialog(attachment);
		} 
	};	
	
	/**
	 * Offers saving to the online file folder or to the device. The online path needs both an OFF
	 * home folder and an associated OFF user.
	 */
	private void showAttachmentSaveToDialog(MessageAttachment attachment) {
		final Dialog dialog = new Dialog(this);	
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.email_message_save_file_to_dialog);
		dialog.setCancelable(true);
		
		View.OnClickListener saveToDialogListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				int id = view.getId();
				
				switch(id) {
				case R.id.btn_save_to_online_file_folder: {
					AccountManager accountManager = AccountManager.getInstance();
					String offHomeFolder = accountManager.getOFFHomeFolder();
					int associatedOffUserNum = accountManager.getAssociatedOFFUserNum();
					
					if(offHomeFolder != null && associatedOffUserNum != GDMailConstants.OFF_USER_NUM_ID_NONE) {
						// Sends the attachment's part id as the attachment key, together with the
						// current header number.
						SaveAttachmentToOffTask task = new SaveAttachmentToOffTask(mHeaderNum, attachment.mPart);
						task.execute();
					} else {
			            List<ShopperAccount> shoppers = ShopperMgr.getShopperList();
			            
			            // Without those settings, a current shopper with a token leads to loading
			            // the OFF accounts; otherwise the OFF tour opens directly.
			            if(shoppers != null && ShopperMgr.getCurrentShopper() != null && ShopperMgr.getCurrentShopper().getShopperToken() != null) {
							GetOFFAccountsTask offGetTask = new GetOFFAccountsTask(EmailMessageActivity.this);
							offGetTask.execute();
			            } else {
							Intent intent = new Intent(EmailMessageActivity.this, OFFTourActivity.class);
					        startActivity(intent);
			            }
					}
					
					break;
				} case R.id.btn_save_to_device: {
				    DownloadAttachmentTask downloadTask = new DownloadAttachmentTask(AttachmentManager.DownloadMode.SAVE,
				    		attachment);
				    downloadTask.execute();
				    break;
				}
				}
				
				// Both choices close the dialog once their work has started.
				dialog.cancel();
			}
		};
		
		dialog.findViewById(R.id.btn_save_to_online_file_folder).setOnClickListener(saveToDialogListener);
		dialog.findViewById(R.id.btn_save_to_device).setOnClickListener(saveToDialogListener);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		
		dialog.show();
	} 
	
	/**
	 * Gets a download URL for the attachment part of the current header, using the activity's
	 * mHeaderNum, and downloads the file through AttachmentManager in VIEW or SAVE mode. It then
	 * opens the file or announces it as saved. Cancelling the progress dialog cancels the task.
	 */
	private class DownloadAttachmentTask extends GDMailTask<Void, Void, FileAttachment> {
		private AttachmentManager.DownloadMode mDownloadMode;
		private MessageAttachment mMessageAttachment;
		private AlertDialog mProgressDialog;

		public DownloadAttachmentTask(AttachmentManager.DownloadMode mode, MessageAttachment attachment) {
			super(EmailMessageActivity.this);

			mDownloadMode = mode;
			mMessageAttachment = attachment;
			
			mTasksList.add(this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//show progress indicator
			int messageId;
			// Only VIEW shows the opening text; every other mode shows the saving text.
			switch (mDownloadMode) {
			case VIEW:
				messageId = R.string.dialog_message_opening_file;
				break;
			default:
				messageId = R.string.dialog_message_saving_file;
			}

			String message = getString(messageId);
			mProgressDialog = UIUtil.createProgressDialog(
				EmailMessageActivity.this, 
				getString(R.string.dialog_title_downloading_attachment),
				message
			);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTask();
				}
			});

			mProgressDialog.show();
		}

		@Override
		protected FileAttachment doInBackground(Void... unused) {
			// Get download URL
			String downloadUrl = null;
			try {
				GDMSAClient gdmsaClient = GDMSAClient.instance();
				downloadUrl = gdmsaClient.getDownloadURL(this, mHeaderNum, mMessageAttachment.mPart);
			} catch (WebServicesException e) {
				e.printStackTrace();
			}

			FileAttachment fileAttachment = null;

			// Download attachment file
			if (downloadUrl != null) {
				AttachmentManager attachmentMgr = AttachmentManager.getInstance();
				fileAttachment = attachmentMgr.downloadAttachment(this, mDownloadMode, downloadUrl, mMessageAttachment.mFilename);
			}

			return fileAttachment;
		}

		@Override
		protected void onPostExecute(FileAttachment result) {
			super.onPostExecute(null);

			// The dialog is closed before the cancel check, so it never outlives the task.
			mProgressDialog.cancel();
			mTasksList.remove(this);
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}

			if(result != null) {
				switch(result.mDownloadState) {
				case COMPLETE:
					File file = result.mFile;
					// A download reported complete whose file no longer exists ends without any
					// message.
					if(file.exists()) {
						switch(mDownloadMode) {
						case VIEW:
							viewAttachment(result);
							break;
						case SAVE:
							// The media scanner broadcast adds the saved file to the media store
							// so other apps can find it.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
							String message = getString(R.string.toast_saved_attachment);
							Toast.makeText(EmailMessageActivity.this, message, Toast.LENGTH_LONG).show();
							break;
						}
					}
					break;
				// These download failures share one generic alert; only unmounted external storage
				// gets its own message.
				case ERROR_MISSING_SESSION_COOKIE:
				case ERROR_BAD_URL:
				case ERROR_FILE_CREATE_FAILED:
				case ERROR_IO:
					UIUtil.alert(EmailMessageActivity.this, 
						getString(R.string.dialog_title_error_generic), 
						getString(R.string.dialog_message_error_downloading_file));
					break;
				case ERROR_EXTERNAL_MEDIA_UNMOUNTED:
					UIUtil.alert(EmailMessageActivity.this, 
							getString(R.string.dialog_title_error_generic), 
							getString(R.string.dialog_message_error_external_storage_unavailable));
					break;
				}
			} else {
				UIUtil.alert(EmailMessageActivity.this, 
					getString(R.string.dialog_title_error_generic), 
					getString(R.string.dialog_message_error_downloading_file));
			}
		}
	}
	
	public class GetOFFAccountsTask extends AbstractGetOFFAccountsTask {

		/**
		 * Unlike the other tasks, this one is public, takes its activity from the caller and is
		 * not registered in mTasksList, so onDestroy does not cancel it.
		 */
		protected AlertDialog mProgressDialog;

		public GetOFFAccountsTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			//show progress indicator
			mProgressDialog = UIUtil.createProgressDialog(
				mActivity,
				mActivity.getString(R.string.progress_msg_getting_off_accounts)
			);

			mProgressDialog.setMessage(mActivity.getString(R.string.progress_msg_getting_off_accounts));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});

			mProgressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.cancel();
			
			if(!isCancelled() || mActivity.isFinishing()) {
				Intent intent = new Intent(mActivity, OFFTourActivity.class);
		        startActivityForResult(intent, GDMailConstants.REQUEST_CODE_OFF_TOUR);
			}
		}
	}
		
	private static String buildReplyString(MessageHeader messageHeader) {
        // Quotes the original for compose. The text is two blank lines, a separator, Subject,
        // From, Date, To and CC lines, a blank line and the plain text body. The date comes from
        // internalDate, not msgDate.
        Date date = new Date(messageHeader.internalDate);
        DateFormat dateFormat = LocaleUtils.getDateFormat(DateFormat.MEDIUM);
        String dateStr = dateFormat.format(date);
        
        // The time uses the platform's default short format, while the date uses LocaleUtils'
        // medium format. A null header field prints as the word null through String.format.
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        String timeStr = timeFormat.format(date);

        String headers = "-------- Original Message --------\n";
        headers += String.format("Subject: %s\n", messageHeader.subject);
        headers += String.format("From: %s\n", messageHeader.fromField);
        headers += String.format("Date: %s %s\n", dateStr, timeStr);
        headers += String.format("To: %s\n", messageHeader.to);
        headers += String.format("CC: %s\n", messageHeader.cc);
        return String.format("\n\n%s\n%s", headers, messageHeader.textBody);
    }
	
	/**
	 * Asks the server to move one attachment of a message into the OFF account behind a
	 * cancellable progress dialog. A toast reports success and an alert reports failure.
	 */
	private class SaveAttachmentToOffTask extends GDMailTask<Void, Void, Boolean> {
		private long mHeaderNum;
		private String mAttachmentKey;
		private AlertDialog mProgressDialog;
		
		public SaveAttachmentToOffTask(long headerNum, String attachmentKey){
			super(EmailMessageActivity.this);
			
			mTasksList.add(this);
			
			mHeaderNum = headerNum;
			mAttachmentKey = attachmentKey;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//show progress indicator
			mProgressDialog = UIUtil.createProgressDialog(
				EmailMessageActivity.this,
				getString(R.string.dialog_title_downloading_attachment),
				getString(R.string.dialog_message_saving_file)
			);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTask();
				}
			});

			mProgressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... unused) {
			
			// Stays null only when the task is cancelled before it starts. Otherwise it holds the
			// call's result, which is false after a WebServicesException.
			Boolean moveResult = null;
			if(!isCancelled()) {
				onProgressUpdate();
				
				boolean moveToOffSuccessful = false;

				try {
		    		GDMSAClient gdmsaClient = GDMSAClient.instance();
		    		moveToOffSuccessful = gdmsaClient.moveAttachmentToOff(this, mHeaderNum, mAttachmentKey);
				} catch (WebServicesException e) {
					Log.e("gdmail", "Failed to save attachment to off: (" + mHeaderNum + ", " + mAttachmentKey);
					e.printStackTrace();
				}
				onProgressUpdate();
				
				moveResult = moveToOffSuccessful;
			}
			
			return moveResult;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			mProgressDialog.cancel();
			mTasksList.remove(this);
			
			if(isCancelled() || mActivity.isFinishing()) {
				return;
			}
			
			// Success shows the saved-to-account toast; a false result shows the save-failed
			// alert.
			if(result) {
				String message = getString(R.string.toast_file_saved_to_os_account);
				Toast.makeText(EmailMessageActivity.this, message, Toast.LENGTH_LONG).show();
			} else {
				UIUtil.alert(EmailMessageActivity.this, 
					getString(R.string.dialog_title_error_generic), 
					getString(R.string.dialog_message_error_file_save_to_os_account_failed));
			}
		}
	}
}
