/*
 * Shows the mail message list for the current folder, or the results of a search when started with
 * the "extra_mode_search" flag, and lets the user open, flag, mark, move and delete messages. In
 * list mode onCreate checks the stored session and cookie, and data then flows LoginTask →
 * FetchFoldersTask → loadMessages → GetMessageListTask → buildListAndUpdateViews. Search mode
 * instead builds a folder numbered -1 and fills it through SearchMessagesTask. Each background
 * task registers itself in mTasksList, and the folder, list, search and text tasks also hold a
 * single field that blocks or replaces duplicates until cancelPendingTasks clears them. Mark and
 * delete tasks change the cached headers and folder counts before the server call, and
 * onActivityResult reloads the list when a child screen returns.
 */
package com.landeto.mobile.android.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.AccountsPager;
import com.landeto.mobile.android.MobileCalendarActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.Accounts;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.notifications.PushConfigObserver;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.android.mail.adapters.MessageListAdapter;
import com.landeto.mobile.android.mail.core.LoginResult;
import com.landeto.mobile.android.mail.core.MailDirectory;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.android.mail.core.MessageHeaderMap;
import com.landeto.mobile.android.mail.core.MessageHeaderOption;
import com.landeto.mobile.android.mail.tasks.AbstractDeleteMessagesTask;
import com.landeto.mobile.android.mail.tasks.AbstractFetchFoldersTask;
import com.landeto.mobile.android.mail.tasks.AbstractFetchTextMessageTask;
import com.landeto.mobile.android.mail.tasks.AbstractGetMessageListTask;
import com.landeto.mobile.android.mail.tasks.AbstractLoginTask;
import com.landeto.mobile.android.mail.tasks.AbstractMarkMessagesTask;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.mail.tasks.PopulateWorkspaceContactsTask;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the list screen and is its own listener for row clicks, footer buttons, the select-all
 * checkbox, the search field's editor action, the footer slide animations and the row context
 * menu.
 */
public class MessageListActivity extends GDSlidingListActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener,
		Animation.AnimationListener, View.OnCreateContextMenuListener {

	/**
	 * Intent extra keys for the five search criteria; SearchParameters writes and reads them key
	 * for key, and onEditorAction also returns the edited term under EXTRA_SEARCH_TERM.
	 */
	protected static final String EXTRA_FOLDER_NUMS = "extra_folder_nums";
	protected static final String EXTRA_SEARCH_FIELD = "extra_search_field";
	protected static final String EXTRA_SEARCH_TERM = "extra_search_term";
	protected static final String EXTRA_READ_FILTER = "extra_read_filter";
	protected static final String EXTRA_FLAGGED_FILTER = "extra_flagged_filter";

	/**
	 * Every task built in this class adds itself here in its constructor and removes itself in
	 * onPostExecute, so cancelPendingTasks can reach whatever is still running.
	 */
	private ArrayList<GDMailTask> mTasksList;

	private CheckBox mSelectAll;
	private View mHeaderView;
	private View mMailFooterView;
	private EditText mETSearch;
	private TextView mTVFolderName;
	private TextView mUnseenCount;
	private TextView mSelectedCount;

	private MessageListAdapter mMessagesAdapter;

	/**
	 * Each slot is non-null while a task of that kind is pending: it is set in the task's
	 * constructor and cleared in its onPostExecute and by cancelPendingTasks. The folder and list
	 * slots stop a second task from starting, the search slot is cancelled before a new search
	 * starts, and the text slot is compared by header number.
	 */
	private FetchFoldersTask mFetchFoldersTask;
	private GetMessageListTask mGetMessageListTask;
	private SearchMessagesTask mSearchMessagesTask;
	private FetchTextMessageTask mFetchTextMessageTask;

	/**
	 * Only built in search mode, where onCreate fills it from the launching intent; mIsSearch
	 * comes from "extra_mode_search" and does not change afterwards.
	 */
	private SearchParameters mSearchParameters;
	private boolean mIsSearch;

	/**
	 * Starts a fresh session after the server reports expired auth or an empty message list. With
	 * no current account nothing happens; with a missing email or password the user is sent to
	 * LoginActivity and this screen closes.
	 */
	protected void reLogin() {
		AccountManager accountMgr = AccountManager.getInstance();

		GDMailAccount acctInfo = accountMgr.getCurrentAccount();
		if (acctInfo != null) {
			String userEmail = acctInfo.getEmail();
			String password = acctInfo.getPassword();
			if (TextUtils.isEmpty(userEmail) || TextUtils.isEmpty(password)) {
				Intent goLogin = new Intent(this, LoginActivity.class);
				startActivity(goLogin);
				this.finish();
			} else {
				// Email, password and the store-login choice are read before logoutAndClear so the
				// new LoginTask can reuse them.
				boolean storeLogin = acctInfo.getStoreLogin();

				accountMgr.logoutAndClear();
				accountMgr.deleteTransitoryMailAccounts();
				// relogin=true is passed on to the FetchFoldersTask that follows a successful
				// login, which then shows an error instead of calling reLogin again, so an expired
				// session cannot loop.
				LoginTask lt = new LoginTask(userEmail, password, storeLogin, true);
				lt.execute();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_list_view);

		// Search instances are started with this flag; every later choice between list and search
		// behaviour tests mIsSearch.
		mIsSearch = getIntent().getBooleanExtra("extra_mode_search", false);

		mHeaderView = findViewById(R.id.header_view);
		mMailFooterView = findViewById(R.id.ll_footer);
		mTVFolderName = (TextView) findViewById(R.id.tv_folder_name);
		mUnseenCount = (TextView) findViewById(R.id.tv_unseen_count);
		mSelectedCount = (TextView) findViewById(R.id.tv_selected_count);
		mSelectAll = (CheckBox) findViewById(R.id.cb_select_all_message_list_items);

		mTasksList = new ArrayList<GDMailTask>();

		AccountManager accountMgr = AccountManager.getInstance();

		if (!mIsSearch) {

			GDMailAccount acctInfo = accountMgr.getCurrentAccount();
			// The session counts as usable only if the account is logged in, the manager reports
			// it still valid and the WebView cookie store holds a cookie for the account's client
			// URL; a missing URL leaves cookieVal null and forces the login path.
			String cookieVal = null;
			if (acctInfo != null) {
				String url = acctInfo.getClientUrl();
				if (!TextUtils.isEmpty(url)) {
					cookieVal = CookieManager.getInstance().getCookie(url);
				}
			}

			if (acctInfo != null && acctInfo.isLoggedIn() && accountMgr.isSessionStillValid()
					&& !TextUtils.isEmpty(cookieVal)) {
				// check if the mail workspace contacts are set and if not so then populate that
				ArrayList<MailDirectory> directories = accountMgr.getDirectoryList();
				// Directory contacts are loaded only when the manager's directory list is null or
				// empty.
				if (directories == null || directories.size() == 0) {
					PopulateWorkspaceContactsTask populateWrkspaceContactsTask = new PopulateWorkspaceContactsTask(this);
					mTasksList.add(populateWrkspaceContactsTask);
					populateWrkspaceContactsTask.execute();
				}

				// Null here means the folder map is still empty, so folders are fetched first and
				// FetchFoldersTask.onPostExecute then calls loadMessages.
				MailFolder currentFolder = getCurrentOrNotificationFolder(accountMgr);
				if (currentFolder == null) {
					if (mFetchFoldersTask == null) {
						FetchFoldersTask fft = new FetchFoldersTask(false);
						fft.execute();
					}
				} else {
					loadMessages(currentFolder.getFolderNum());
				}
			} else {
				String userEmail = null;
				String password = null;
				boolean storeLogin = false;
				if (acctInfo != null) {
					userEmail = acctInfo.getEmail();
					password = acctInfo.getPassword();
					storeLogin = acctInfo.getStoreLogin();
				}
				// Without stored credentials the screen cannot log in by itself; the early return
				// also skips the adapter and listener setup below, since finish() has already been
				// called.
				if (TextUtils.isEmpty(userEmail) || TextUtils.isEmpty(password)) {
					Intent goLogin = new Intent(this, LoginActivity.class);
					startActivity(goLogin);
					this.finish();
					return;
				} else {
					// relogin=false marks a first login attempt, so a later folder fetch may still
					// call reLogin once.
					LoginTask loginTask = new LoginTask(userEmail, password, storeLogin, false);
					loginTask.execute();
				}
			}
		} else {
			// In search mode the unread and selected counters are hidden, and the search field
			// starts a new search through onEditorAction.
			mETSearch = (EditText) findViewById(R.id.et_search);
			if (mETSearch != null) {
				mETSearch.setOnEditorActionListener(MessageListActivity.this);
			}

			mUnseenCount.setVisibility(View.GONE);
			mSelectedCount.setVisibility(View.GONE);

			Intent i = getIntent();
			mSearchParameters = new SearchParameters();
			mSearchParameters.getParametersFromIntent(i);
			if ((mSearchParameters.mSearchTerm != null) && mETSearch != null) {
				mETSearch.setText(mSearchParameters.mSearchTerm);
			}

			// A synthetic folder numbered -1 holds the search results; it has to be registered
			// with the manager before the task starts, because SearchMessagesTask writes its
			// results into getSearchMailFolder() and getCurrentFolder() reads them from there.
			MailFolder mailFolder = new MailFolder();
			mailFolder.setDisplayName(getString(R.string.search_folder_display));

			mailFolder.setFolderName(getResources().getString(R.string.search_folder_name));
			mailFolder.setFolderNum(-1);

			accountMgr.setSearchMailFolder(mailFolder);
			startSearchMessagesTask(mSearchParameters);
		}

		// The adapter is created after the first tasks are started; adjustHeaderView checks for a
		// null adapter, which covers loadMessages running from the branch above.
		mMessagesAdapter = new MessageListAdapter(this);
		ListView listView = getListView();
		listView.setAdapter(mMessagesAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		mSelectAll.setOnCheckedChangeListener(this);

		findViewById(R.id.btn_flag).setOnClickListener(this);
		findViewById(R.id.btn_move).setOnClickListener(this);
		findViewById(R.id.btn_mark).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);

		// Runs on every onCreate, in list and search mode alike; the helper decides asynchronously
		// whether the push dialog is shown.
		checkToShowPushDlg();
	}


	/**
	 * <p/>
	 * Pull the current or notification folder from the Bundle.
	 * </p>
	 * 
	 * @param accountMgr
	 * @return the current or notification folder
	 */
	private MailFolder getCurrentOrNotificationFolder(AccountManager accountMgr) {
		// Returns null only when the folder map is empty. Otherwise an "fn" extra holding a folder
		// number picks that folder, and anything else falls back to the default folder: "12" with
		// folder 12 present returns folder 12 and removes the extra, while "abc", a blank value or
		// an unknown number returns the default folder.
		MailFolder mailFolder = null;
		if (!accountMgr.isFolderMapEmpty()) {
			if (getIntent().hasExtra("fn")) {
				String folderNumStr = getIntent().getStringExtra("fn");
				if (StringUtil.isNotBlank(folderNumStr)) {
					try {
						int folderNum = Integer.parseInt(folderNumStr);
						mailFolder = accountMgr.getFolderByNum(folderNum);
					} catch (NumberFormatException nfe) {
						Log.e("gd", "Unable to parse folderNum from '" + folderNumStr + "'");
					}
				}
			}
			if (null == mailFolder) {
				mailFolder = accountMgr.getDefaultFolder();
			} else {
				// consume the extra so the notification folder is only applied once
				getIntent().removeExtra("fn");
			}
		}
		return mailFolder;
	}

	public void checkToShowPushDlg() {
		// The observer's callback moves to the UI thread with runOnUiThread before showing the
		// dialog; the disabled case only shows a QA-mode toast.
		PushConfigObserver pushConfigObserver = new PushConfigObserver(){
			@Override
			public void pushConfigEnabled(boolean pushEnabled){
				if(pushEnabled){
					runOnUiThread(new Runnable() {
						public void run() {
							PushPreferencesHelper.showEmailPushNamespaceDlg(MessageListActivity.this);
						}
					});
				} else {
					QAModeUtil.toasty("PUSH disabled, or push dlg already seen, so not showing..");
				}
			}
		};

		PushPreferencesHelper.shouldShowEmailPushNamespaceDlgAsync(pushConfigObserver);
	}

	@Override
	public void onResume() {
		// Losing the current account while paused sends the user to MailLaunchActivity; nothing
		// else in this method follows the finish() call.
		super.onResume();
		AccountManager accountMgr = AccountManager.getInstance();

		GDMailAccount acctInfo = accountMgr.getCurrentAccount();
		if (acctInfo == null) {
			startActivity(new Intent(this, MailLaunchActivity.class));
			this.finish();
		}
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.EMAIL_MODE;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("ret2mail", true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only a list instance that is really finishing logs out, and only when the user did not
		// choose to store the login; closing a search instance leaves the session as it is.
		if (isFinishing() && !mIsSearch) {
			AccountManager accountMgr = AccountManager.getInstance();
			GDMailAccount acctInfo = accountMgr.getCurrentAccount();
			if (acctInfo != null && !acctInfo.getStoreLogin()) {
				accountMgr.logout();
				accountMgr.deleteTransitoryMailAccounts();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here lets each task's onPostExecute see isCancelled() and skip its UI work.
		cancelPendingTasks();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions below getOptionsCount() are message rows; the position equal to it is the
		// extra row after the last message, which asks for an expanded list starting at that
		// offset. With 25 messages, positions 0 to 24 open a message and position 25 starts
		// GetMessageListTask(folder, true, 25).
		if (position != mMessagesAdapter.getOptionsCount()) {
			MessageHeaderOption mho = mMessagesAdapter.getItem(position);
			loadEmailMessageView(mho);
		} else {
			if (mMessagesAdapter != null && AccountManager.getInstance().getDefaultFolder() != null) {
				startGetMessageListTask(AccountManager.getInstance().getDefaultFolder().getFolderNum(), true,
						mMessagesAdapter.getOptionsCount());
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Footer buttons act on the current selection; the single-row versions of these actions go
		// through the context menu instead.
		switch (view.getId()) {
		case R.id.btn_move:
			moveSelectedMessages();
			break;
		case R.id.btn_mark:
			showMarkAsPickerDialog();
			break;
		case R.id.btn_delete:
			deleteSelectedMessages();
			break;
		case R.id.btn_flag:
			flagSelectedMessages();
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.title_cmenu_message_options);
		menu.setHeaderIcon(R.drawable.ic_menu_more);
		getMenuInflater().inflate(R.menu.cm_message_list, menu);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		// The menu is only attached to the list view, so the info is an AdapterContextMenuInfo
		// whose position indexes the adapter; each item calls the single-message variant of the
		// footer action.
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		MessageHeaderOption mho = mMessagesAdapter.getItem(aInfo.position);
		switch (item.getItemId()) {
		case R.id.mi_mark_spam:
			markMessage(GDMailConstants.MARK_ACTION_SPAM, mho);
			break;
		case R.id.mi_mark_read:
			markMessage(GDMailConstants.MARK_ACTION_READ, mho);
			break;
		case R.id.mi_mark_unread:
			markMessage(GDMailConstants.MARK_ACTION_UNREAD, mho);
			break;
		case R.id.mi_flag:
			flagMessage(mho);
			break;
		case R.id.mi_move:
			moveMessage(mho);
			break;
		case R.id.mi_delete:
			deleteMessage(mho);
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// result code 79 keeps the pending tasks running
		if (resultCode != GDMailConstants.EMAIL_MESSAGE_LOST_FOLDER) {
			// cancelPendingTasks also nulls the single-task fields, which lets the loadMessages
			// and FetchFoldersTask calls below start new tasks even if an older fetch was still
			// running.
			cancelPendingTasks();
		}

		AccountManager accountMgr = AccountManager.getInstance();
		switch (requestCode) {
		// The adapter always receives the new default folder, even when it is null. Choosing a
		// different folder rebuilds from cached headers at once and a fresh fetch follows; a null
		// folder clears the list and reports the failed folder fetch.
		case GDMailConstants.REQUEST_CODE_CHANGE_FOLDER:
			MailFolder mailFolder = accountMgr.getDefaultFolder();
			mMessagesAdapter.updateMailFolderInfo(mailFolder);
			if (mailFolder != null) {
				if (resultCode == GDMailConstants.RESULT_CODE_NEW_FOLDER_SELECTED) {
					buildListAndUpdateViews();
				}
				loadMessages(mailFolder.getFolderNum());
			} else {
				buildListAndUpdateViews();
				UIUtil.alert(this, getString(R.string.dialog_title_error_generic),
						getString(R.string.dialog_message_error_fetch_folder_list_failed_refresh));
			}
			break;
		case GDMailConstants.REQUEST_CODE_MOVE_TO_FOLDER:
			// After a successful move the list instance refetches its folder, reloading accounts
			// once if the default folder is gone and closing when there is still none, while a
			// search instance repeats the same search.
			if (resultCode == GDMailConstants.RESULT_CODE_MOVE_MESSAGES_SUCCESS) {
				// Load the messages for the current folder
				if (!mIsSearch) {
					buildListAndUpdateViews();
					mailFolder = accountMgr.getDefaultFolder();
					if (mailFolder == null) {
						accountMgr.loadAccounts();
						mailFolder = accountMgr.getDefaultFolder();
					}
					if (mailFolder != null) {
						loadMessages(mailFolder.getFolderNum());
					} else {
						// no folder left to show, close the list
						finish();
					}
				} else {
					startSearchMessagesTask(mSearchParameters);
				}
			} else if (resultCode == GDMailConstants.RESULT_CODE_MOVE_MESSAGES_ERROR) {
				mailFolder = getCurrentFolder();
				int numMessages = 0;
				if (mailFolder != null) {
					MessageHeader[] messageHeaders = mailFolder.getMessageHeaders();
					numMessages = messageHeaders.length;
				}
				// The singular text is chosen when the current folder holds exactly one header: 1
				// gives move_message_failed, while 0 or 3 give the plural text.
				int messageResourceId = (numMessages != 1) ? R.string.dialog_message_error_move_messages_failed
						: R.string.dialog_message_error_move_message_failed;
				UIUtil.alert(this, getString(R.string.dialog_title_error_generic), getString(messageResourceId));
			}
			break;
		case GDMailConstants.REQUEST_CODE_FETCH_EMAIL:
			// Results from the message screen: the same account reloads its folder, a new account
			// also rebuilds the list first, a deleted account closes this screen, a logout
			// restarts at MailLaunchActivity, and any other code only rebuilds from the cache.
			if (resultCode == GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_SELECTED) {
                mailFolder = accountMgr.getDefaultFolder();
                if (mailFolder != null) {
                  loadMessages(mailFolder.getFolderNum());
                }
			} else if (resultCode == GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED && accountMgr.getCurrentAccount() != null) {
				// jump to the message list
				buildListAndUpdateViews();
				mailFolder = accountMgr.getDefaultFolder();
				if (mailFolder != null) {
				  loadMessages(mailFolder.getFolderNum());
				}
			} else if (resultCode == GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_DELETED) {
				finish();
			} else if (resultCode == GDMailConstants.RESULT_CODE_LOGGED_OUT) {
				startActivity(new Intent(this, MailLaunchActivity.class));
				this.finish();
			} else {
				buildListAndUpdateViews();
			}
			break;
		case GDMailConstants.REQUEST_CODE_COMPOSE:
			// The list is rebuilt for every compose result; only the saved and sent results add an
			// alert.
			buildListAndUpdateViews();
			if (resultCode == GDMailConstants.RESULT_CODE_COMPOSE_MESSAGE_SAVED) {
				UIUtil.alert(this, getString(R.string.alert_title_message_saved),
						getString(R.string.alert_message_message_saved));
			} else if (resultCode == GDMailConstants.RESULT_CODE_COMPOSE_MESSAGE_SENT) {
				UIUtil.alert(this, getString(R.string.alert_title_message_sent),
						getString(R.string.alert_message_message_sent));
			}
			break;
		case GDMailConstants.REQUEST_CODE_SEARCH_MESSAGES:
			// Returning from the search screen reloads the default folder unless the user logged
			// out there.
			if (resultCode == GDMailConstants.RESULT_CODE_LOGGED_OUT) {
				startActivity(new Intent(this, MailLaunchActivity.class));
				this.finish();
			} else {
				buildListAndUpdateViews();
				mailFolder = accountMgr.getDefaultFolder();
				if (mailFolder != null) {
				  loadMessages(mailFolder.getFolderNum());
				}
			}
			break;
		case Accounts.REQUEST_CODE_CHANGE_ACCOUNT:
		case Accounts.REQUEST_CODE_ACCOUNT_SCREEN:
			// For the account screens, the same account without a default folder yet fetches
			// folders first, and only if no fetch is pending; off result codes are handed to
			// Accounts.
			if (resultCode == GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_SELECTED) {
				mailFolder = accountMgr.getDefaultFolder();
				if (mailFolder != null) {
					loadMessages(mailFolder.getFolderNum());
				} else {
					if (mFetchFoldersTask == null) {
						FetchFoldersTask fft = new FetchFoldersTask(false);
						fft.execute();
					}
				}
			} else if (resultCode == GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SELECTED && accountMgr.getCurrentAccount() != null) {
				buildListAndUpdateViews();
				mailFolder = accountMgr.getDefaultFolder();
				if (mailFolder != null) {
					loadMessages(mailFolder.getFolderNum());
				}
			} else if (resultCode == GDMailConstants.RESULT_CODE_CURRENT_ACCOUNT_DELETED) {
				finish();
			} else if (resultCode == GDMailConstants.RESULT_CODE_LOGGED_OUT) {
				Intent intent = new Intent(this, MailLaunchActivity.class);
				startActivity(intent);
				this.finish();
			} else if (Accounts.isOffResultCode(resultCode)) {
				Accounts.handleOffResultFromNonOffActivity(resultCode, this);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Only the select-all checkbox is wired here; the new checked state is not passed on, the
		// adapter's selectAll decides the selection and adjustHeaderView then sets the box to
		// match.
		switch (compoundButton.getId()) {
		case R.id.cb_select_all_message_list_items:
			selectAllClicked();
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Reloads accounts when none is current. The menu is only inflated for a logged-in
		// account, so otherwise it stays empty, and true is returned either way so the menu is
		// still shown.
		AccountManager accountMgr = AccountManager.getInstance();
		GDMailAccount acctInfo = accountMgr.getCurrentAccount();
		if (acctInfo == null) {
			accountMgr.loadAccounts();
			acctInfo = accountMgr.getCurrentAccount();
		}
		MailFolder mailFolder = accountMgr.getDefaultFolder();
		if (acctInfo != null && acctInfo.isLoggedIn()) {
			MenuInflater mi = getSupportMenuInflater();
			if (!mIsSearch) {
				mi.inflate(R.menu.message_list, menu);
			} else {
				mi.inflate(R.menu.message_list_search, menu);
			}
			if (mailFolder == null) {
				// without a folder there is nothing to search
				menu.removeItem(R.id.menu_search_mail);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Screens opened for a result use the request codes handled in onActivityResult; the
		// calendar is the only screen here started without a result.
		case R.id.menu_account_screen:
			Intent msaIntent = new Intent(this, AccountScreenActivity.class);
			msaIntent.putExtra("_accTyp", Accounts.AccountType.MOBILE_MAIL);
			startActivityForResult(msaIntent, Accounts.REQUEST_CODE_ACCOUNT_SCREEN);
			break;
		case R.id.menu_change_account:
			Intent i = new Intent(this, AccountsPager.class).putExtra("account_tab", 1);
			startActivityForResult(i, Accounts.REQUEST_CODE_CHANGE_ACCOUNT);
			break;
		case R.id.menu_calendar:
			startActivity(new Intent(this, MobileCalendarActivity.class));
			break;
		case R.id.menu_compose:
			Intent composeIntent = new Intent(this, ComposeActivity.class);
			startActivityForResult(composeIntent, GDMailConstants.REQUEST_CODE_COMPOSE);
			break;
		case R.id.menu_refresh:
			refreshMessages();
			break;
		case R.id.menu_folders:
			Intent folderIntent = new Intent(this, FolderListActivity.class);
			startActivityForResult(folderIntent, GDMailConstants.REQUEST_CODE_CHANGE_FOLDER);
			break;
		case R.id.menu_signature:
			// The dialog edits the current account's signature in place and saves all accounts on
			// OK; cancel discards the edit, and with no current account nothing opens.
			final AccountManager mAccountManager = AccountManager.getInstance();
			final GDMailAccount account = mAccountManager.getCurrentAccount();

			if (account != null) {
				// set up view
				View editView = LayoutInflater.from(this).inflate(R.layout.mail_signature_dialog, null);
				final EditText etSignatureField = (EditText) editView.findViewById(R.id.et_signature);
				etSignatureField.setText(account.getSignature());

				// set up dialog
				new AlertDialog.Builder(this).setTitle(R.string.preference_title_edit_signature).setView(editView)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String text = Utils.getTextFromEditText(etSignatureField);
								account.setSignature(text);
								mAccountManager.saveAccounts();
							}
						}).setNegativeButton(R.string.btn_cancel, null).show();
			}
			break;
		case R.id.menu_search_mail:
			Intent searchIntent = new Intent(this, MailSearchActivity.class);
			startActivityForResult(searchIntent, GDMailConstants.REQUEST_CODE_SEARCH_MESSAGES);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Wired only in search mode, where mSearchParameters exists. Any editor action reruns the
	 * search with the field's text and sets RESULT_CODE_SEARCH_MODIFY with EXTRA_SEARCH_TERM so
	 * the launching screen gets the new term; returning true consumes the action.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		UIUtil.hideSoftKeys(this);
		mSearchParameters.mSearchTerm = Utils.getTextFromEditText(mETSearch);
		startSearchMessagesTask(mSearchParameters);
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_SEARCH_TERM, Utils.getTextFromEditText(mETSearch));
		setResult(GDMailConstants.RESULT_CODE_SEARCH_MODIFY, resultIntent);
		return true;
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * A view animation only moves the drawing, so the footer's real visibility is set here once a
	 * slide finishes: visible while anything is selected, gone otherwise.
	 */
	public void onAnimationEnd(Animation animation) {
		int visibility = (mMessagesAdapter.getSelectedSetCount() > 0) ? View.VISIBLE : View.GONE;
		mMailFooterView.setVisibility(visibility);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void adjustHeaderView() {
		// The null check covers calls made from onCreate before the adapter exists.
		int selectCount = mMessagesAdapter != null ? mMessagesAdapter.getSelectedSetCount() : 0;
		if (!mIsSearch) {
			setUnreadCountLabel();
			setSelectedCountLabel(selectCount);
		}
		// Select-all is checked only when every row is selected: 10 of 10 checks it, 3 of 10
		// clears it, and 0 selected clears it even for an empty list, where 0 would otherwise
		// equal 0.
		boolean checked = (selectCount == 0) ? false : (mMessagesAdapter.getOptionsCount() == selectCount);
		setSelectAllCheckboxChecked(checked);
		mHeaderView.setVisibility(View.VISIBLE);
	}

	/**
	 * mayAnimate only picks the flag button label (unflag when true), and every call in this class
	 * passes false. The footer slides up when it is gone and something is selected, slides down
	 * when it is visible and nothing is selected, and otherwise stays as it is.
	 */
	public void adjustFooterView(boolean mayAnimate) {
		Button flagButton = (Button) mMailFooterView.findViewById(R.id.btn_flag);
		if (mayAnimate) {
			flagButton.setText(R.string.btn_unflag);
		} else {
			flagButton.setText(R.string.btn_flag);
		}

		Animation animation = null;
		int visibility = mMailFooterView.getVisibility();
		int selectedCount = mMessagesAdapter.getSelectedSetCount();
		if (visibility == View.GONE && selectedCount > 0) {
			animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
		} else if (visibility == View.VISIBLE && selectedCount == 0) {
			animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		}
		if (animation != null) {
			// onAnimationEnd sets the final visibility; without this listener the footer would
			// slide but keep its old state.
			animation.setAnimationListener(this);
			animation.setInterpolator(new LinearInterpolator());
			mMailFooterView.startAnimation(animation);
		}
	}

	/**
	 * Updates the label and header from cached data, then fetches the folder's first page (not
	 * expanded, offset 0); the fetch is dropped if one is already pending.
	 */
	private void loadMessages(int currentFolderNum) {
		setFolderNameLabel();
		adjustHeaderView();
		startGetMessageListTask(currentFolderNum, false, 0);
	}

	private void setFolderNameLabel() {
		if (mTVFolderName != null) {
			// List mode shows the folder's display name plus a colon, e.g. "Inbox:". Search mode
			// shows the result count: exactly 1 uses the single string, exactly 50 the max string,
			// and any other count, 0 included, the multiple string. With no folder the label
			// becomes "".
			String labelStr = "";
			MailFolder mailFolder = getCurrentFolder();
			if (mailFolder != null) {
				if (!mIsSearch) {
					StringBuilder labelStrBuilder = new StringBuilder(mailFolder.getDisplayName());
					labelStrBuilder.append(':');
					labelStr = labelStrBuilder.toString();
				} else {
					int messageCount = mailFolder.getMessageHeaderCount();
					if (messageCount == 1) {
						labelStr = getString(R.string.label_search_results_single, messageCount);
					} else {
						if (messageCount == 50) {
							labelStr = getString(R.string.label_search_results_max, messageCount);
						} else {
							labelStr = getString(R.string.label_search_results_multiple, messageCount);
						}
					}
				}
			}
			mTVFolderName.setText(labelStr);
		}
	}

	private void setUnreadCountLabel() {
		if (mUnseenCount != null) {
			MailFolder mailFolder = AccountManager.getInstance().getDefaultFolder();
			if (mailFolder != null) {
				int unreadCount = mailFolder.getUnseenCount();
				// A negative unseen count falls back to the unread count: unseen -1 with unread 4
				// shows 4.
				if (unreadCount < 0) {
					unreadCount = mailFolder.getUnreadCount();
				}
				String unseenLabel = getString(R.string.tv_header_view_unseen, unreadCount);
				mUnseenCount.setText(unseenLabel);
			}
		}
	}

	private void setSelectedCountLabel(int selectCount) {
		mSelectedCount.setText(getString(R.string.tv_header_view_selected, selectCount));
	}

	private void setSelectAllCheckboxChecked(boolean isChecked) {
		mSelectAll.setOnCheckedChangeListener(null); // disable listener to avoid infinite loop
		mSelectAll.setChecked(isChecked);
		// Reattached so later taps by the user still reach onCheckedChanged.
		mSelectAll.setOnCheckedChangeListener(this);
	}

	private void selectAllClicked() {
		// The adapter's selection changes first so the header and footer read the new count, and
		// notifyDataSetChanged redraws the rows last.
		mMessagesAdapter.selectAll();
		adjustHeaderView();
		adjustFooterView(false);
		mMessagesAdapter.notifyDataSetChanged();
	}

	private void loadEmailMessageView(MessageHeaderOption messageHeaderOption) {
		MailFolder mailFolder = AccountManager.getInstance().getDefaultFolder();
		if (mailFolder == null) {
			UIUtil.alert(MessageListActivity.this, getString(R.string.dialog_title_error_generic),
					getString(R.string.dialog_message_error_fetch_message_failed));
		} else {

			String folderName = mailFolder.getFolderName();
			MessageHeader messageHeader = messageHeaderOption.getMessageHeader();
			// Drafts and templates are reopened for editing in ComposeActivity, with the header's
			// msgUid as the revision number; every other folder opens EmailMessageActivity for
			// REQUEST_CODE_FETCH_EMAIL.
			if (folderName.equals("INBOX.Drafts")
					|| folderName.equals("INBOX.Email_Templates")) {
				Intent intent = new Intent(MessageListActivity.this, ComposeActivity.class);
				intent.putExtra(Intent.EXTRA_EMAIL, messageHeader.to);
				intent.putExtra(Intent.EXTRA_CC, messageHeader.cc);
				intent.putExtra(Intent.EXTRA_BCC, messageHeader.bcc);
				intent.putExtra(Intent.EXTRA_SUBJECT, messageHeader.subject);
				intent.putExtra("extra_revision_num", messageHeader.msgUid);
				// A cached text body lets compose open at once; otherwise FetchTextMessageTask
				// loads the text and opens compose from its onPostExecute.
				if (messageHeader.textBody != null) {
					intent.putExtra(Intent.EXTRA_TEXT, messageHeader.textBody);
					startActivityForResult(intent, GDMailConstants.REQUEST_CODE_COMPOSE);
				} else {
					// A pending fetch for a different header is cancelled, while one for the same
					// header is left running, so a repeated tap does not start a second fetch.
					if (mFetchTextMessageTask != null
							&& (mFetchTextMessageTask.mMessageHeader.headerNum
									!= messageHeaderOption.getMessageHeader().headerNum)) {
						mFetchTextMessageTask.cancelTask();
					}
					if (mFetchTextMessageTask == null || mFetchTextMessageTask.isCancelled()) {
						FetchTextMessageTask messageTask = new FetchTextMessageTask(messageHeader, intent);
						messageTask.execute();
					}
				}
			} else {
				Intent intent = new Intent(MessageListActivity.this, EmailMessageActivity.class);
				if (mIsSearch) {
					intent.putExtra("extra_mode_search", true);
				}
				intent.putExtra("EXTRA_TO_FIELD", messageHeader.to);
				intent.putExtra("EXTRA_FROM_FIELD", messageHeader.fromField);
				intent.putExtra("EXTRA_SUBJECT", messageHeader.subject);
				intent.putExtra("EXTRA_MSG_TIME",
						EmailMessageActivity.getSentDate(messageHeader.msgDate));
				intent.putExtra("EXTRA_HEADER_NUM", messageHeader.headerNum);
				intent.putExtra("EXTRA_MESSAGE_INDEX", messageHeaderOption.getIndex());
				intent.putExtra("EXTRA_MESSAGE_HEADER",
						messageHeader);
				startActivityForResult(intent, GDMailConstants.REQUEST_CODE_FETCH_EMAIL);
			}
		}
	}

	private void refreshMessages() {
		AccountManager accountMgr = AccountManager.getInstance();
		// Without folders or a default folder a refresh fetches the folder list instead, and only
		// when no fetch is pending; otherwise it refetches the first page of the default folder.
		if (accountMgr.isFolderMapEmpty() || accountMgr.getDefaultFolder() == null) {
			if (mFetchFoldersTask == null) {
				FetchFoldersTask fft = new FetchFoldersTask(false);
				fft.execute();
			}
		} else {
			startGetMessageListTask(accountMgr.getDefaultFolder().getFolderNum(), false, 0);
		}
	}
	
	private void deleteMessage(MessageHeaderOption mho) {
		List<MessageHeaderOption> lsitOfOption = new ArrayList<MessageHeaderOption>(1);
		lsitOfOption.add(mho);
		deleteMessages(lsitOfOption);
	}
	
	/**
	 * The selected set is copied into a new list so the task holds its own list while the
	 * adapter's selection changes.
	 */
	private void deleteSelectedMessages() {
		deleteMessages(new ArrayList<MessageHeaderOption>(mMessagesAdapter.getSelectedMessages()));
	}

	/**
	 * The task is built with the default folder; with none, the user only sees the delete-failed
	 * alert and nothing is removed.
	 */
	private void deleteMessages(List<MessageHeaderOption> listOfHeaderOptions) {
		MailFolder mailFolder = AccountManager.getInstance().getDefaultFolder();
		if (mailFolder != null) {
			DeleteMessagesTask task = new DeleteMessagesTask(mailFolder, listOfHeaderOptions);
			task.execute();
		} else {
			UIUtil.alert(MessageListActivity.this, getString(R.string.dialog_title_error_generic),
					getString(R.string.dialog_message_error_delete_messages_failed));
		}
	}

	private void moveMessage(MessageHeaderOption mho) {
		MessageHeaderOption[] mhos = {mho};
		moveMessages(mhos);
	}

	private void moveSelectedMessages() {
		// The array is sized to the selected count so toArray fills it in place rather than
		// allocating another.
		MessageHeaderOption[] mhos = new MessageHeaderOption[mMessagesAdapter.getSelectedSetCount()];
		mMessagesAdapter.getSelectedMessages().toArray(mhos);
		moveMessages(mhos);
	}
	
	/**
	 * FolderListActivity is opened in move mode with the chosen options; its answer comes back as
	 * REQUEST_CODE_MOVE_TO_FOLDER in onActivityResult.
	 */
	private void moveMessages(MessageHeaderOption[] mhos) {
		Intent intent = new Intent(this, FolderListActivity.class);
		intent.putExtra("extra_mail_move_messages", true);
		intent.putExtra("extra_mail_move_message_header_options", mhos);
		startActivityForResult(intent, GDMailConstants.REQUEST_CODE_MOVE_TO_FOLDER);
	}

	private void showMarkAsPickerDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.mark_as_dialog);
		dialog.setCancelable(true);
		View.OnClickListener markBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Any button other than spam, read or unread keeps MARK_ACTION_INVALID, so nothing
				// is marked, but the dialog is cancelled either way.
				int action = GDMailConstants.MARK_ACTION_INVALID;
				switch (v.getId()) {
				case R.id.btn_mark_spam:
					action = GDMailConstants.MARK_ACTION_SPAM;
					break;
				case R.id.btn_mark_read:
					action = GDMailConstants.MARK_ACTION_READ;
					break;
				case R.id.btn_mark_unread:
					action = GDMailConstants.MARK_ACTION_UNREAD;
					break;
				}
				if (action != GDMailConstants.MARK_ACTION_INVALID) {
					markSelectedMessages(action);
				}
				dialog.cancel();
			}
		};
		dialog.findViewById(R.id.btn_mark_spam).setOnClickListener(markBtnListener);
		dialog.findViewById(R.id.btn_mark_read).setOnClickListener(markBtnListener);
		dialog.findViewById(R.id.btn_mark_unread).setOnClickListener(markBtnListener);
		// hide flag and unflag options from the dialog
		dialog.findViewById(R.id.btn_mark_flagged).setVisibility(View.GONE);
		dialog.findViewById(R.id.btn_mark_unflagged).setVisibility(View.GONE);
		dialog.findViewById(R.id.btn_mark_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	private void markMessage(int action, MessageHeaderOption mho) {
		List<MessageHeaderOption> lsitOfOption = new ArrayList<MessageHeaderOption>(1);
		lsitOfOption.add(mho);
		markMessages(action, lsitOfOption);
	}
	
	private void markSelectedMessages(int action) {
		markMessages(action, new ArrayList<MessageHeaderOption>(mMessagesAdapter.getSelectedMessages()));
	}

	private void markMessages(int action, List<MessageHeaderOption> listOfHeaderOptions) {
		// A null or empty list does nothing. The int action becomes the string MarkMessagesTask
		// compares against, e.g. MARK_ACTION_READ gives "read" and MARK_ACTION_FLAGGED gives
		// "flag".
		if (listOfHeaderOptions != null && listOfHeaderOptions.size() > 0) {
			String markAction = null;
			switch (action) {
			case GDMailConstants.MARK_ACTION_READ:
				markAction = "read";
				break;
			case GDMailConstants.MARK_ACTION_UNREAD:
				markAction = "unread";
				break;
			case GDMailConstants.MARK_ACTION_SPAM:
				markAction = "spam";
				break;
			case GDMailConstants.MARK_ACTION_FLAGGED:
				markAction = "flag";
				break;
			case GDMailConstants.MARK_ACTION_UNFLAGGED:
				markAction = "unflag";
				break;
			}
			MarkMessagesTask task = new MarkMessagesTask(markAction, listOfHeaderOptions);
			task.execute();
		}
	}

	private void flagMessage(MessageHeaderOption mho) {
		// Toggles one message: a flagged message is unflagged and an unflagged one is flagged.
		int action = mho.getMessageHeader().flagged ? GDMailConstants.MARK_ACTION_UNFLAGGED : GDMailConstants.MARK_ACTION_FLAGGED;
		markMessage(action, mho);
	}
	
	private void flagSelectedMessages() {
		// Flags everything when the adapter reports any message not flagged, and unflags only
		// otherwise: with 3 selected of which 1 is unflagged, all 3 are flagged.
		int action = (mMessagesAdapter.getNotFlaggedCount() > 0) ? GDMailConstants.MARK_ACTION_FLAGGED : GDMailConstants.MARK_ACTION_UNFLAGGED;
		markSelectedMessages(action);
	}
	
	private void buildListAndUpdateViews() {
		// The label and adapter data are refreshed first so the header, footer and select-all
		// state read the new counts, and the rows redraw last. With no folder, null headers are
		// passed to the adapter.
		setFolderNameLabel();
		MessageHeader[] messageHeaders = null;
		MailFolder mailFolder = getCurrentFolder();
		if (mailFolder != null) {
			mMessagesAdapter.updateMailFolderInfo(mailFolder);
			messageHeaders = mailFolder.getMessageHeaders();
		}
		mMessagesAdapter.buildMessageList(messageHeaders);
		adjustHeaderView();
		adjustFooterView(false);
		mMessagesAdapter.notifyDataSetChanged();
	}
	
	private void startGetMessageListTask(int folderNum, boolean getExpandedList, int optionsOffset) {
		// At most one list fetch runs at a time; a request made while one is pending is dropped
		// rather than queued, e.g. a refresh during a pending expanded load.
		if (mGetMessageListTask == null) {
			GetMessageListTask messageTask = new GetMessageListTask(folderNum, getExpandedList, optionsOffset);
			messageTask.execute();
		}
	}

	private void startSearchMessagesTask(SearchParameters searchParams) {
		// A newer search replaces an older one: the older is cancelled so its onPostExecute skips
		// the rebuild, and the new task takes the slot in its constructor.
		if (mSearchMessagesTask != null) {
			mSearchMessagesTask.cancelTask();
		}
		SearchMessagesTask task = new SearchMessagesTask(searchParams);
		task.execute();
	}

	private void cancelPendingTasks() {
		// Cancels every registered task and clears the four single-task fields; the tasks leave
		// mTasksList themselves in onPostExecute.
		for (GDMailTask task : mTasksList) {
			task.cancelTask();
		}
		mFetchFoldersTask = null;
		mGetMessageListTask = null;
		mSearchMessagesTask = null;
		mFetchTextMessageTask = null;
	}

	private MailFolder getCurrentFolder() {
		// Search instances read the synthetic search folder, list instances the manager's default
		// folder.
		return (!mIsSearch) ? AccountManager.getInstance().getDefaultFolder()
							: AccountManager.getInstance().getSearchMailFolder();
	}

	/**
	 * Logs in with the given credentials and registers itself in mTasksList. On success it fetches
	 * folders when the folder map is empty, passing the relogin flag on, or else loads the default
	 * folder and calls invalidateOptionsMenu so onPrepareOptionsMenu can inflate the logged-in
	 * menu. On failure it opens LoginActivity with the email filled in and closes this screen.
	 */
	public class LoginTask extends AbstractLoginTask {

		private boolean mRelogin;

		public LoginTask(String userEmail, String password, boolean storeLogin, boolean relogin) {
			super(MessageListActivity.this, userEmail, password, true, storeLogin);
			mTasksList.add(this);
			mRelogin = relogin;
		}

		@Override
		protected void onPostExecute(LoginResult loginResult) {
			super.onPostExecute(loginResult);
			mTasksList.remove(this);
			// Results of a cancelled task or of a finishing activity are dropped; the task has
			// already left mTasksList in either case.
			if (!isCancelled() && !mActivity.isFinishing()) {
				AccountManager accountMgr = AccountManager.getInstance();
				if (LoginHelper.checkLoginSuccessful(loginResult)) {
					if (accountMgr.isFolderMapEmpty()) {

						if (mFetchFoldersTask == null) {
							FetchFoldersTask fft = new FetchFoldersTask(mRelogin);
							fft.execute();
						}
					} else {
						if (accountMgr.getDefaultFolder() != null) {
							loadMessages(accountMgr.getDefaultFolder().getFolderNum());
						}
						invalidateOptionsMenu();
					}
				} else {
					Intent goLogin = new Intent(mActivity, LoginActivity.class);
					goLogin.putExtra("extra_login_email", mUserEmail);
					startActivity(goLogin);
					MessageListActivity.this.finish();
				}
			}
		}
	}

	/**
	 * Fetches the folder information from the webservice
	 */
	private class FetchFoldersTask extends AbstractFetchFoldersTask {

		/**
		 * True when this fetch follows reLogin, so expired auth ends in an error alert instead of
		 * another reLogin.
		 */
		private boolean mRelogin;

		public FetchFoldersTask(boolean relogin) {
			super(MessageListActivity.this);
			// Setting the slot in the constructor is what the mFetchFoldersTask == null checks
			// before each new FetchFoldersTask rely on.
			mFetchFoldersTask = this;
			mTasksList.add(this);
			mRelogin = relogin;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The slot is cleared before any follow-up so loadMessages or a later refresh can
			// start new tasks.
			mFetchFoldersTask = null;
			mTasksList.remove(this);

			if (!this.isCancelled() && !mActivity.isFinishing()) {
				// Picks the folder the same way onCreate does. A folder found loads its messages;
				// no folder with expired auth on a first attempt calls reLogin; anything else
				// alerts. Example: the first fetch finds expired auth → reLogin →
				// LoginTask(relogin=true) → FetchFoldersTask(true), which alerts if there is still
				// no folder.
				MailFolder mailFolder = getCurrentOrNotificationFolder(AccountManager.getInstance());
				if (mailFolder != null) {
					loadMessages(mailFolder.getFolderNum());
					invalidateOptionsMenu();
				} else if (!mRelogin && mailAuthExpired) {
					reLogin();
				} else {
					UIUtil.alert(mActivity,
							MessageListActivity.this.getString(R.string.dialog_title_error_generic),
							MessageListActivity.this.getString(R.string.dialog_message_error_fetch_folder_list_failed_refresh));
				}
			}
		}
	}

	/**
	 * Fetches one folder's headers; the constructor takes the single list slot, so
	 * startGetMessageListTask drops requests until onPostExecute clears it.
	 */
	private class GetMessageListTask extends AbstractGetMessageListTask {

		public GetMessageListTask(int _selectedFolderNum, boolean _getExpandedList, int _optionsOffset) {
			super(MessageListActivity.this, _selectedFolderNum, _getExpandedList, _optionsOffset);
			mGetMessageListTask = this;
			mTasksList.add(this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mGetMessageListTask = null;
			mTasksList.remove(this);

			if (!this.isCancelled() && !mActivity.isFinishing()) {
				if (result) {
					// A successful call that returned a nil list triggers reLogin; otherwise the
					// list is rebuilt from the fetched headers.
					if (mMessageListIsNil) {
						reLogin();
					} else {
						buildListAndUpdateViews();
						// An "hn" extra names a message to open once the list is built: the number
						// is parsed, the header is looked up in the current folder's map, and the
						// adapter rows are scanned for an equal header, which is opened and the
						// extra removed so it only applies once. With "hn"="42", the row whose
						// header equals map entry 42 opens.
						if (getIntent().hasExtra("hn")) {
							String headerNumStr = getIntent()
									.getStringExtra("hn");
							if (StringUtil.isNotBlank(headerNumStr)) {
								try {
									long headerNum = Long.parseLong(headerNumStr);
									MessageHeader messageHeader = MessageListActivity.this.getCurrentFolder()
											.getMessageHeaderMap().get(headerNum);
									int count = mMessagesAdapter.getCount();
									for (int i = 0; i < count; ++i) {
      									try {
      										MessageHeaderOption mho = mMessagesAdapter.getItem(i);
      									    if (mho.getMessageHeader().equals(messageHeader)) {
      											loadEmailMessageView(mho);
      											MessageListActivity.this.getIntent().removeExtra(
      													"hn");
      											return; // stop once the message is opened
                                            }
      									} catch (Exception ex) {
      									    // A failing row is logged and the scan moves on to the
      									    // next index.
      									    Log.e("gd", "Exception fetching messageHeaderOption for index: " + i + " count=" + mMessagesAdapter.getCount());   
      									}
									}
								} catch (NumberFormatException nfe) {
									Log.e("gd", "Unable to parse headerNum from '" + headerNumStr + "'");
								} catch (Exception ex) {
									// Any other failure, such as a missing current folder, is
									// logged and leaves the list as built.
									Log.e("gd", "Unable to pull MessageHeader from msg map by " + headerNumStr);
								}
							}
						} else if (mNewMessages) {
							// vibrate if the user wants us to
							GDMailAccount acctInfo = AccountManager.getInstance().getCurrentAccount();
							if (acctInfo != null && acctInfo.getVibrateOnNewMessage()) {
								Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								// Vibrator.vibrate takes milliseconds, so this is one second; this
								// branch only runs when no "hn" extra was present.
								v.vibrate(1000);
							}
						}
					}
				} else {
					// there was an error, inform the user
					UIUtil.alert(mActivity,
							MessageListActivity.this.getString(R.string.dialog_title_error_generic),
							MessageListActivity.this.getString(R.string.dialog_message_error_fetch_message_list_failed));
				}
			}
		}
	}

	/**
	 * Deletes the given options on the server after removing them from the cached current folder,
	 * so the list shrinks before the server answers.
	 */
	private class DeleteMessagesTask extends AbstractDeleteMessagesTask {

		public DeleteMessagesTask(MailFolder mailFolder, List<MessageHeaderOption> listOfHeaderOptions) {
			super(MessageListActivity.this, mailFolder, listOfHeaderOptions);
			mTasksList.add(this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// make sure we remove all the messages we're wiping out from view from the message map
			MailFolder mailFolder = getCurrentFolder();
			// Exists drops by one per message and the seen count by one per read message: exists
			// 20 and seen 12, deleting 3 of which 2 are read, gives 17 and 10.
			int existsCount = mailFolder.getExistsCount();
			int unseenCount = mailFolder.getSeenCount();
			for (MessageHeaderOption mho : mMessageHeaderOptions) {
				mailFolder.removeMessageHeader(mho.getMessageHeader().headerNum);
				--existsCount;
				if (mho.getMessageHeader().isRead) {
					--unseenCount;
				}
			}
			mailFolder.setExistsCount(existsCount);
			mailFolder.setSeenCount(unseenCount);

			buildListAndUpdateViews();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			mTasksList.remove(this);

			if (!this.isCancelled() && !mActivity.isFinishing()) {
				// Only a failure needs work here: the alert is singular for exactly one message
				// and plural otherwise.
				if (!success) {
					int messageResourceId = (mMessageHeaderOptions.size() != 1) ? R.string.dialog_message_error_delete_messages_failed
							: R.string.dialog_message_error_delete_message_failed;
					UIUtil.alert(mActivity,
							MessageListActivity.this.getString(R.string.dialog_title_error_generic),
							MessageListActivity.this.getString(messageResourceId));
					// we reloaded the messages before, so we need to get the messages from the server again to get our
					// record up to date
					if (AccountManager.getInstance().getDefaultFolder() != null) {
						startGetMessageListTask(AccountManager.getInstance().getDefaultFolder().getFolderNum(), false,
								0);
					}
				}
			}
		}
	}

	/**
	 * Loads the full text of a draft or template and then opens ComposeActivity with the intent
	 * built in loadEmailMessageView.
	 */
	private class FetchTextMessageTask extends AbstractFetchTextMessageTask {

		private Intent mIntent;

		public FetchTextMessageTask(MessageHeader mh, Intent intent) {
			super(MessageListActivity.this, mh);
			mIntent = intent;
			mFetchTextMessageTask = this;
			mTasksList.add(this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mFetchTextMessageTask = null;
			mTasksList.remove(this);
			if (!this.isCancelled() && !mActivity.isFinishing()) {
				if (result) {
					// Extras are written again from the fetched header, which now carries the text
					// body; attachments are added only when the header has one and the fetch
					// returned a list.
					mIntent.putExtra(Intent.EXTRA_EMAIL, mMessageHeader.to);
					mIntent.putExtra(Intent.EXTRA_CC, mMessageHeader.cc);
					mIntent.putExtra(Intent.EXTRA_BCC, mMessageHeader.bcc);
					mIntent.putExtra(Intent.EXTRA_SUBJECT, mMessageHeader.subject);
					mIntent.putExtra(Intent.EXTRA_TEXT, mMessageHeader.textBody);
					mIntent.putExtra("extra_revision_num", mMessageHeader.msgUid);

					if (mMessageHeader.hasAttachment && fetchedAttachments != null) {
						mIntent.putParcelableArrayListExtra("extra_draft_attachments", fetchedAttachments);

					}

					startActivityForResult(mIntent, GDMailConstants.REQUEST_CODE_COMPOSE);
				} else {
					UIUtil.alert(MessageListActivity.this,
							MessageListActivity.this.getString(R.string.dialog_title_error_generic),
							MessageListActivity.this.getString(R.string.dialog_message_error_fetch_message_failed));
				}
			}
		}
	}

	/**
	 * Marks messages on the server by header number. The constructor already applies the change to
	 * the cached headers and counts, so the list rebuilt in onPreExecute shows the result before
	 * the server answers.
	 */
	private class MarkMessagesTask extends AbstractMarkMessagesTask {

		public MarkMessagesTask(String action, List<MessageHeaderOption> listOfHeaderOptions) {
			super(MessageListActivity.this, action, GDMail.getHeaderNums(listOfHeaderOptions), true);
			mTasksList.add(this);
			MailFolder mailFolder = getCurrentFolder();
			int existsCount = mailFolder.getExistsCount();
			int seenCount = mailFolder.getSeenCount();
			for (MessageHeaderOption mho : listOfHeaderOptions) {
				MessageHeader messageHeader = mho.getMessageHeader();
				// Only a real state change moves the counters: marking 3 messages read when 1 is
				// already read adds 2 to the seen count and decrements the default folder's unseen
				// count twice.
				if (mAction.equals("read")) {
					// if it was unread, mark it as read
					// make sure we inc the seen count
					if (!messageHeader.isRead) {
						messageHeader.isRead = true;
						++seenCount;
						AccountManager.getInstance().decrementUnseenCountForDefaultFolder();
					}
				} else if (mAction.equals("unread")) {
					if (messageHeader.isRead) {
						messageHeader.isRead = false;
						--seenCount;
						AccountManager.getInstance().incrementUnseenCountForDefaultFolder();
					}
				} else if (mAction.equals("spam")) {
					// let's wipe the messageheader from the view so we can update the list
					mailFolder.removeMessageHeader(messageHeader.headerNum);
					// Spam is also removed from the cached folder, dropping exists by one; a read
					// spam message lowers seen and raises the default folder's unseen count.
					--existsCount;
					if (messageHeader.isRead) {
						--seenCount;
						AccountManager.getInstance().incrementUnseenCountForDefaultFolder();
					}
				} else if (mAction.equals("flag")) {
					messageHeader.flagged = true;
				} else if (mAction.equals("unflag")) {
					messageHeader.flagged = false;
				}
			}
			mailFolder.setExistsCount(existsCount);
			mailFolder.setSeenCount(seenCount);
		}

		/**
		 * Replaces the inherited onPreExecute without calling super; it only rebuilds the list.
		 */
		@Override
		public void onPreExecute() {
			// update the UI
			buildListAndUpdateViews();
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The result is not used; the task only leaves mTasksList.
			mTasksList.remove(this);

			if (!this.isCancelled() && mActivity.isFinishing()) {
				// NO-OP
			}
		}
	}

	/**
	 * Runs an advanced search on the server and stores the matching headers in the synthetic
	 * search folder. The parameters object is shared with the activity, and onEditorAction changes
	 * its term before starting the next task.
	 */
	private class SearchMessagesTask extends GDMailTask<Integer, Void, Void> {
		private static final int PROGRESS_STEPS = 2;

		private SearchParameters mSearchParameters;

		public SearchMessagesTask(SearchParameters searchParameters) {
			super(MessageListActivity.this);
			mSearchParameters = searchParameters;
			mSearchMessagesTask = this;
			mTasksList.add(this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mMailProgressBar.setText(getString(R.string.progress_msg_searching));
			// Progress is set to PROGRESS_STEPS + 3 = 5 steps; doInBackground advances it once
			// before and once after the server call.
			mMailProgressBar.setSteps(PROGRESS_STEPS + 3);
			mMailProgressBar.show(true);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			if (!this.isCancelled()) {
				onProgressUpdate();
				MessageHeaderMap messageHeaderMap = null;
				try {
					// A WebServicesException is printed and leaves the map null, so the search
					// folder keeps its previous headers and the rebuilt list shows them.
					messageHeaderMap = GDMSAClient.instance().advancedMessageSearch(this, mSearchParameters.mFolderNums,
							mSearchParameters.mSearchTerm, mSearchParameters.mSearchField,
							mSearchParameters.mReadFilter, mSearchParameters.mFlaggedFilter);
				} catch (WebServicesException e) {
					e.printStackTrace();
				}
				// Results of a search cancelled during the call are discarded, so an older search
				// cannot overwrite a newer one.
				if (!isCancelled()) {
					if (messageHeaderMap != null) {
						AccountManager.getInstance().getSearchMailFolder().setMessageHeaderMap(messageHeaderMap);
					}
					onProgressUpdate();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			super.onPostExecute(results);
			mSearchMessagesTask = null;
			mTasksList.remove(this);
			if (!isCancelled() && !mActivity.isFinishing()) {
				buildListAndUpdateViews();
			}
		}
	}

	/**
	 * Holds the five search criteria as strings; getParametersFromIntent reads back exactly what
	 * loadParametersIntoIntent writes, key for key, a missing extra becomes null, and both ignore
	 * a null intent.
	 */
	static class SearchParameters {
		String mFolderNums;
		String mSearchTerm;
		String mSearchField;
		String mReadFilter;
		String mFlaggedFilter;

		public void loadParametersIntoIntent(Intent intent) {
			if (intent != null) {
				intent.putExtra(EXTRA_FOLDER_NUMS, mFolderNums);
				intent.putExtra(EXTRA_SEARCH_TERM, mSearchTerm);
				intent.putExtra(EXTRA_SEARCH_FIELD, mSearchField);
				intent.putExtra(EXTRA_READ_FILTER, mReadFilter);
				intent.putExtra(EXTRA_FLAGGED_FILTER, mFlaggedFilter);
			}
		}

		public void getParametersFromIntent(Intent intent) {
			if (intent != null) {
				mFolderNums = intent.getStringExtra(EXTRA_FOLDER_NUMS);
				mSearchTerm = intent.getStringExtra(EXTRA_SEARCH_TERM);
				mSearchField = intent.getStringExtra(EXTRA_SEARCH_FIELD);
				mReadFilter = intent.getStringExtra(EXTRA_READ_FILTER);
				mFlaggedFilter = intent.getStringExtra(EXTRA_FLAGGED_FILTER);
			}
		}
	}
}
