/*
 * Drives the email compose screen: it gets the user signed in with a valid session and a folder
 * list, then fills the form from the launching intent and sends or saves the message through
 * background tasks. onCreate picks one of three start paths, and every path that succeeds ends in
 * setupComposeForm, either directly or from a task's onPostExecute. The form state is turned into
 * an OutgoingMailMessage by buildOutgoingMailMessage for both sending and draft saving. Edits arm
 * a single delayed auto-save that the mCanAutoSave flag gates. Every task that registers itself in
 * mTasksList is cancelled in onDestroy.
 */
package com.landeto.mobile.android.mail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.adapters.ComposeAutoCompleteAdapter;
import com.landeto.mobile.android.mail.core.LoginResult;
import com.landeto.mobile.android.mail.core.MailAttachment;
import com.landeto.mobile.android.mail.core.MailDirectory;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.core.MessageAttachment;
import com.landeto.mobile.android.mail.core.OutgoingMailMessage;
import com.landeto.mobile.android.mail.tasks.AbstractFetchFoldersTask;
import com.landeto.mobile.android.mail.tasks.AbstractLoginTask;
import com.landeto.mobile.android.mail.tasks.AbstractMarkMessagesTask;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.mail.tasks.PopulateWorkspaceContactsTask;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own click and focus listener for the form widgets, and receives the addresses picked
 * through ContactsHelper, so contact selection ends in onEmailsSelected.
 */
public class ComposeActivity extends GDActivity implements View.OnClickListener, View.OnFocusChangeListener, ContactsHelper.OnEmailsSelectedListener
{
	/**
	 * Request codes double as the "mode" handed to ContactsHelper, so one value routes both the
	 * activity result and the picked emails back to the To, Cc or Bcc field.
	 */
	private static final int REQUEST_CODE_SELECT_CONTACT_TO = 0;
	private static final int REQUEST_CODE_SELECT_CONTACT_CC = 1;
	private static final int REQUEST_CODE_SELECT_CONTACT_BCC = 2;

	private View mComposeFormView;

	private MultiAutoCompleteTextView mToField;
	private MultiAutoCompleteTextView mCcField;
	private MultiAutoCompleteTextView mBccField;
	private EditText mSubjectField;
	private EditText mBodyField;

	private View mRowCc;
	private View mRowBcc;
	private ImageView mIVPaperclip;
	/**
	 * Id of a message to mark once sending starts; HEADER_TO_MARK_NONE (-1) means nothing is
	 * marked.
	 */
	private long mHeaderToMark;
	/**
	 * Action string passed to MarkMessagesTask together with mHeaderToMark; it is read only from
	 * the intent extras.
	 */
	private String mActionOnSend;
	/**
	 * Server revision of the saved draft; REVISION_NUMBER_NONE means no draft exists yet. A
	 * successful SaveDraftTask overwrites it, and each later build passes it back through
	 * setRevisionNum.
	 */
	private long mDraftRevision;
	/**
	 * Tasks add themselves in their constructors and most remove themselves in onPostExecute;
	 * whatever is still listed gets cancelled in onDestroy.
	 */
	private ArrayList<GDMailTask> mTasksList;
	private ComposeAutoCompleteAdapter mAutoCompleteAdapter;
	private RecipientTextWatcher mRecipientTextWatcher;
	private AutosaveTextWatcher mAutosaveTextWatcher;
	/**
	 * Baseline padding of the body field, captured in setupComposeForm before
	 * setPaperclipVisibility widens the right edge. These are static, so the values are shared by
	 * all instances of the activity.
	 */
	private static int mBodyFieldPaddingLeft;
	private static int mBodyFieldPaddingTop;
	private static int mBodyFieldPaddingRight;
	private static int mBodyFieldPaddingBottom;
	private ArrayList<MailAttachment> mAttachments;
	/**
	 * Gate for every automatic save (timer, focus loss, attachment change). It is cleared on send
	 * and while the draft dialog or a save is in progress.
	 */
	private boolean mCanAutoSave;
	/**
	 * Non-null only while an auto-save is scheduled, so at most one delayed save is pending at a
	 * time.
	 */
	private Handler mAutoSaveDraftHandler;

	protected static final String EXTRA_HEADER_TO_MARK = "extra_header_to_mark";
	protected static final String EXTRA_ACTION_ON_SEND = "extra_action_on_send";
	protected static final String EXTRA_REVISION_NUM = "extra_revision_num";
	protected static final String EXTRA_DRAFT_ATTACHMENTS = "extra_draft_attachments";

	private static final int HEADER_TO_MARK_NONE = -1;

	/**
	 * Runs once per scheduled auto-save. It clears the handler afterwards so the next edit in
	 * AutosaveTextWatcher can schedule a new one.
	 */
	private Runnable mAutoSaveDraftRunnable = new Runnable()
	{
		public synchronized void run()
		{
			if (mCanAutoSave)
			{
				// The save is rechecked against mCanAutoSave at fire time, because sending or the
				// draft dialog may have disabled saving during the 15 second delay.
				saveDraft(false, false);
			}
			mAutoSaveDraftHandler = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.compose_view);
		// Makes navigation act as back rather than up, so back handling in onKeyDown can offer the
		// draft dialog.
		setGoBackNotUp(true);

		// Retrieve widgets
		mComposeFormView = findViewById(R.id.ll_compose_form);
		mToField = (MultiAutoCompleteTextView) findViewById(R.id.mactv_to);
		mCcField = (MultiAutoCompleteTextView) findViewById(R.id.mactv_cc);
		mBccField = (MultiAutoCompleteTextView) findViewById(R.id.mactv_bcc);
		mSubjectField = (EditText) findViewById(R.id.et_subject);
		mBodyField = (EditText) findViewById(R.id.et_body);
		mIVPaperclip = (ImageView) findViewById(R.id.iv_paperclip_attach);
		mRowCc = findViewById(R.id.ll_row_cc);
		mRowBcc = findViewById(R.id.ll_row_bcc);

		// Created before any task, because every task constructor adds itself to this list.
		mTasksList = new ArrayList<GDMailTask>();

		AccountManager accountManager = AccountManager.getInstance();
		GDMailAccount currentAccount = accountManager.getCurrentAccount();
		// No account at all: control is handed to the launch activity with the original action,
		// data and extras, plus a relaunch flag, so that the compose request can be replayed after
		// setup.
		if(currentAccount == null)
		{
			Intent launchIntent = new Intent(this, MailLaunchActivity.class);
			launchIntent.putExtra("EXTRA_COMPOSE_RELAUNCH", true);
			Intent intent = getIntent();
			if(intent != null)
			{
				launchIntent.setAction(intent.getAction());
				launchIntent.setData(intent.getData());
				Bundle extras = intent.getExtras();
				// Extras are copied only when present and non-empty.
				if(extras != null && extras.size() > 0)
				{
					launchIntent.putExtras(intent.getExtras());
				}
			}
			startActivity(launchIntent);
			finish();
		}
		else if (currentAccount != null && currentAccount.isLoggedIn() && accountManager.isSessionStillValid())
		{
			ArrayList<MailDirectory> directoryList = accountManager.getDirectoryList();
			if(directoryList == null || directoryList.size() == 0)
			{
				PopulateWorkspaceContactsTask populateContactsTask = new PopulateWorkspaceContactsTask(this);
				populateContactsTask.execute();
			}
			MailFolder currentFolder = accountManager.getDefaultFolder();
			if(currentFolder == null)
			{
				// false means a failed fetch here may still trigger one relogin attempt; see
				// FetchFoldersTask.onPostExecute.
				FetchFoldersTask fetchFoldersTask = new FetchFoldersTask(false);
				fetchFoldersTask.execute();					
			}
			else
			{
				setupComposeForm();
			}
		}
		else
		{
			// Account present but not signed in, or session expired: stored credentials are used
			// to log in again in the background, and without them the user is sent to the login
			// screen.
			String email = null;
			String password = null;
			boolean storeLogin = false;

			if (currentAccount != null)
			{
				email = currentAccount.getEmail();
				password = currentAccount.getPassword();
				storeLogin = currentAccount.getStoreLogin();
			}

			if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password))
			{
				// No credentials, we must log in
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
			else
			{
				LoginTask loginTask = new LoginTask(email, password, storeLogin, false);
				loginTask.execute();
			}
		}
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.EMAIL_MODE;
	}	

	/**
	 * Cancels outstanding registered tasks and any pending auto-save so no callback touches the
	 * finished activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		for (GDMailTask gdMailTask : mTasksList) {
			gdMailTask.cancelTask();
		}

		cancelAutoSaveDraft();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_add_contacts_to:
			{
				showContactsSourceDialog(REQUEST_CODE_SELECT_CONTACT_TO);
				break;
			}

			case R.id.btn_add_contacts_cc:
			{
				showContactsSourceDialog(REQUEST_CODE_SELECT_CONTACT_CC);
				break;
			}

			case R.id.btn_add_contacts_bcc:
			{
				showContactsSourceDialog(REQUEST_CODE_SELECT_CONTACT_BCC);
				break;
			}
			case R.id.iv_paperclip_attach:
			{
				startAttachmentListActivity();
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * The header fields grow to multiple lines while focused and shrink back to one line when
	 * left; the body field is never switched.
	 */
	@Override
	public synchronized void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			if (v != mBodyField)
			{
				((EditText) v).setSingleLine(false);
			}
		}
		else
		{
			if (v != mBodyField)
			{
				((EditText) v).setSingleLine(true);
			}
			// To make sure that all text input is saved when the focus changes
			if (mCanAutoSave)
			{
				// Leaving a field that holds only whitespace does not trigger a save.
				String etString = Utils.getTextFromEditText((EditText) v).trim();

				if (etString.length() > 0)
				{
					saveDraft(false, false);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Check if we should handle the event
		boolean shouldHandleEvent = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Any typed text in a field, or a draft already stored on the server, means back shows
			// the save/discard dialog instead of closing. A completely empty new message closes
			// normally.
			if (mDraftRevision != GDMailConstants.REVISION_NUMBER_NONE || mToField.length() > 0 || mSubjectField.length() > 0 || mBodyField.length() > 0 || mCcField.length() > 0 || mBccField.length() > 0)
			{
				// User already have some entered field, so we prompt the
				// dialog and ask if user want to save, delete or cancel
				showDraftDialog();
				shouldHandleEvent = true;
			}
		}

		// If we are not going to handle it, parent is the one that should
		return shouldHandleEvent || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// The compose menu is inflated only once the form is visible, so the menu stays as the
		// parent prepared it while login or folder loading is still running.
		if (mComposeFormView.getVisibility() == View.VISIBLE)
		{
			MenuInflater inflater = getSupportMenuInflater();
			menu.clear();
			inflater.inflate(R.menu.compose, menu);

			// Check if the cc and bcc are already shown to setup the title accordingly
			if (mRowCc != null && mRowCc.getVisibility() == View.VISIBLE)
			{
				// Retitles the item at position 4 in inflation order so the cc/bcc toggle reads as
				// "remove" while the rows are shown.
				menu.getItem(4).setTitle(R.string.menu_title_remove_cc_bcc);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.ic_menu_send:
			{
				EasyTracker.getInstance(this).send(MapBuilder.createEvent("MW", "Click Email", "Send Mail", 1L).build());
				clickSend();
				break;
			}

			case R.id.ic_menu_save_draft:
			{
				// A manual save shows progress but keeps the screen open (finishWhenComplete is
				// false).
				saveDraft(false, true);
				break;
			}

			case R.id.ic_menu_discard:
			{
				// The server draft, if any, is removed in the background; finish() follows at once
				// without waiting for the removal.
				discardDraft();
				finish();
				break;
			}

			case R.id.ic_menu_attach:
			{
				startAttachmentListActivity();
				break;
			}

			case R.id.ic_menu_add_cc_bcc:
			{
				EasyTracker.getInstance(this).send(MapBuilder.createEvent("MW", "Click Email", "Add Contact", 1L).build());
				// Toggle cc and bcc row visibility
				toggleCcBccFieldsVisibility();
				break;
			}
			
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_SELECT_CONTACT_TO:
			case REQUEST_CODE_SELECT_CONTACT_CC:
			case REQUEST_CODE_SELECT_CONTACT_BCC:
			{
				if (resultCode == RESULT_OK)
				{
					// A workspace contact returns the address directly. A device contact returns a
					// contact URI whose last path segment is the contact id, and the id is then
					// resolved to its emails.
					if(data != null && data.hasExtra("extra_select_workspace_contact"))
					{
						String emailAddress = data.getStringExtra("extra_select_workspace_contact");
						addWorkspaceContact(emailAddress, requestCode);
					}
					else
					{
						String contactId = data.getData().getLastPathSegment();
						showEmailPicker(contactId, requestCode);
					}
				}
				break;
			}

			case GDMailConstants.REQUEST_CODE_ATTACHMENTS:
			{
				if (resultCode == GDMailConstants.RESULT_CODE_ATTACHMENTS_MODIFIED && data != null)
				{
					// The attachment screen returns the full new list, which replaces the old one
					// instead of being merged into it.
					mAttachments = data.getParcelableArrayListExtra("extra_attachments");
					setPaperclipVisibility();
					if (mCanAutoSave)
					{
						saveDraft(false, false);
					}
				}
				break;
			}
		}
	}

	/**
	 * Appends the picked addresses to the field chosen by mode; an unknown mode or an empty array
	 * leaves every field unchanged.
	 */
	@Override
	public void onEmailsSelected(int mode, String[] emails)
	{
		// Check if there's at least one email selected
		if (emails != null && emails.length > 0)
		{
			EditText field = null;

			// Check from which field this comes from
			switch (mode)
			{
				case REQUEST_CODE_SELECT_CONTACT_TO:
				{
					field = mToField;
					break;
				}

				case REQUEST_CODE_SELECT_CONTACT_CC:
				{
					field = mCcField;
					break;
				}

				case REQUEST_CODE_SELECT_CONTACT_BCC:
				{
					field = mBccField;
					break;
				}

				default:
				{
					return;
				}
			}

			// Build string to add to the field
			StringBuilder emailsBuilder = new StringBuilder(Utils.getTextFromEditText(field).trim());
			int length = emailsBuilder.length();

			// Check if the field already contains other emails
			if (length > 0)
			{
				// Check if there's the trailing ',' from the previously
				// selected email
				if (emailsBuilder.charAt(length - 1) != ',')
				{
					// Add separator
					emailsBuilder.append(',');
				}

				// Add space in case there are multiple emails to add
				emailsBuilder.append(' ');
			}

			// Add all selected emails
			for(String email : emails)
			{
				emailsBuilder.append(email);
				// Each address keeps a trailing ", " so the comma tokenizer starts a fresh token
				// and the next pick sees the separator already there.
				emailsBuilder.append(", ");
			}

			field.setText(emailsBuilder.toString());
			field.requestFocus();
			// Puts the cursor after the last address so typing continues at the end.
			field.setSelection(field.length());
		}
	}

	/**
	 * Shows the form and turns on auto-save, then fills the fields from the launching intent:
	 * either a mailto URI or send-style extras. Last, it wires the adapters and listeners, adds
	 * the signature to new messages and forwards any shared streams to the attachment screen.
	 */
	private void setupComposeForm()
	{
		mComposeFormView.setVisibility(View.VISIBLE);
		mCanAutoSave = true;

		// Starts as a new message; the extras branch below may replace this with an existing
		// draft's revision.
		mDraftRevision = GDMailConstants.REVISION_NUMBER_NONE;

		// Attach listeners
		findViewById(R.id.btn_add_contacts_to).setOnClickListener(this);
		findViewById(R.id.btn_add_contacts_cc).setOnClickListener(this);
		findViewById(R.id.btn_add_contacts_bcc).setOnClickListener(this);

		// Save body field initial padding
		mBodyFieldPaddingLeft = mBodyField.getPaddingLeft();
		mBodyFieldPaddingTop = mBodyField.getPaddingTop();
		mBodyFieldPaddingRight = mBodyField.getPaddingRight();
		mBodyFieldPaddingBottom = mBodyField.getPaddingBottom();

		// Check if we are coming from another app
		Intent intent = getIntent();
		if (intent != null)
		{
			String emailTo = null;
			boolean loadFromUri = false;

			Uri data = intent.getData();
			if (data != null)
			{
				String url = data.toString();
				if (!TextUtils.isEmpty(url) && url.contains("mailto"))
				{
					loadFromUri = true;
					String mailto = url.substring(url.indexOf(':') + 1);
					int queryStart = mailto.indexOf('?');
					if (queryStart >= 0)
					{
						for (String param : mailto.substring(queryStart + 1).split("&"))
						{
							int eq = param.indexOf('=');
							// Parameters without '=' or with an empty name are skipped, and only
							// subject and body are read; any other parameter is ignored.
							if (eq > 0)
							{
								String name = param.substring(0, eq);
								String value = Uri.decode(param.substring(eq + 1));
								if (name.equalsIgnoreCase("subject"))
								{
									mSubjectField.setText(value);
								}
								else if (name.equalsIgnoreCase("body"))
								{
									mBodyField.setText(value);
								}
							}
						}
						mailto = mailto.substring(0, queryStart);
					}
					emailTo = Uri.decode(mailto);
				}
			}
			// In the mailto path the draft revision, header to mark and attachments keep their
			// defaults, since those extras are read only in the else branch.
			if (loadFromUri)
			{
				if (!TextUtils.isEmpty(emailTo))
				{
					mToField.setText(emailTo);
				}
			}
			else
			{
				// Recipients may come as a string array or as a single string; see
				// getRecipientsExtra.
				emailTo = getRecipientsExtra(intent, Intent.EXTRA_EMAIL);
				if (!TextUtils.isEmpty(emailTo))
				{
					mToField.setText(emailTo);
				}

				String emailCc = getRecipientsExtra(intent, Intent.EXTRA_CC);
				if (!TextUtils.isEmpty(emailCc))
				{
					mCcField.setText(emailCc);
				}

				String emailBcc = getRecipientsExtra(intent, Intent.EXTRA_BCC);
				if (!TextUtils.isEmpty(emailBcc))
				{
					mBccField.setText(emailBcc);
				}

				String emailSubject = Uri.decode(intent.getStringExtra(Intent.EXTRA_SUBJECT));
				if (!TextUtils.isEmpty(emailSubject))
				{
					mSubjectField.setText(emailSubject);
				}

				String emailBody = Uri.decode(intent.getStringExtra(Intent.EXTRA_TEXT));
				if (!TextUtils.isEmpty(emailBody))
				{
					mBodyField.setText(emailBody);
				}

				ArrayList<MessageAttachment> attachmentList = intent.getParcelableArrayListExtra(EXTRA_DRAFT_ATTACHMENTS);
				// Attachments of an existing draft are rebuilt as already attached, with the part
				// id as key, so they go back to the server by key without a new upload.
				if(attachmentList != null && attachmentList.size() > 0)
				{
					mAttachments = new ArrayList<MailAttachment>();
					for(MessageAttachment msgAtt : attachmentList)
					{
						MailAttachment att = new MailAttachment();
						att.setFilename(msgAtt.mFilename);
						att.setKey(msgAtt.mPart);
						att.setFilesizeString(msgAtt.mFilesize);
						att.setAttachProgress(MailAttachment.PROGRESS_ATTACHED);
						mAttachments.add(att);
					}
				}

				// Called after the padding baseline above is captured, so the extra right padding
				// is added to the original value.
				setPaperclipVisibility();

				// A prefilled Cc opens the cc and bcc rows; a Bcc alone does not.
				if (mCcField.length() > 0)
				{
					if(mRowCc != null && mRowCc.getVisibility() != View.VISIBLE)
					{
						toggleCcBccFieldsVisibility();
					}
				}

				mHeaderToMark = intent.getLongExtra(EXTRA_HEADER_TO_MARK, HEADER_TO_MARK_NONE);
				mDraftRevision = intent.getLongExtra(EXTRA_REVISION_NUM, GDMailConstants.REVISION_NUMBER_NONE);
				mActionOnSend = intent.getStringExtra(EXTRA_ACTION_ON_SEND);
			}
		}

		mAutoCompleteAdapter = new ComposeAutoCompleteAdapter(this);
		// A single tokenizer and adapter are shared by the three recipient fields, so addresses
		// split on commas and autocomplete the same way in each.
		MultiAutoCompleteTextView.CommaTokenizer ct = new MultiAutoCompleteTextView.CommaTokenizer();
		mToField.setAdapter(mAutoCompleteAdapter);
		mToField.setTokenizer(ct);

		mCcField.setAdapter(mAutoCompleteAdapter);
		mCcField.setTokenizer(ct);

		mBccField.setAdapter(mAutoCompleteAdapter);
		mBccField.setTokenizer(ct);

		// Add text change listeners
		mRecipientTextWatcher = new RecipientTextWatcher();
		mToField.addTextChangedListener(mRecipientTextWatcher);
		mCcField.addTextChangedListener(mRecipientTextWatcher);
		mBccField.addTextChangedListener(mRecipientTextWatcher);

		// The auto-save watcher is attached only after the intent values are written, so
		// prefilling does not schedule a save by itself. The signature insertion below does run
		// through this watcher.
		mAutosaveTextWatcher = new AutosaveTextWatcher();

		mToField.addTextChangedListener(mAutosaveTextWatcher);
		mCcField.addTextChangedListener(mAutosaveTextWatcher);
		mBccField.addTextChangedListener(mAutosaveTextWatcher);
		mSubjectField.addTextChangedListener(mAutosaveTextWatcher);
		mBodyField.addTextChangedListener(mAutosaveTextWatcher);

		// Add onFocusChangeListener to all fields
		mToField.setOnFocusChangeListener(this);
		mCcField.setOnFocusChangeListener(this);
		mBccField.setOnFocusChangeListener(this);
		mSubjectField.setOnFocusChangeListener(this);
		mBodyField.setOnFocusChangeListener(this);

		mIVPaperclip.setOnClickListener(this);

		// Only new messages get a signature; a reopened draft already carries its body. Worked
		// example: with body "Hi" and signature "Sig", the body becomes two newlines followed by
		// "SigHi".
		if (mDraftRevision == GDMailConstants.REVISION_NUMBER_NONE)
		{
			GDMailAccount account = AccountManager.getInstance().getCurrentAccount();
			if (account != null)
			{
				if(account.getAutoInsertSignature())
				{
					String signature = account.getSignature();
					if(!TextUtils.isEmpty(signature))
					{
						String bodyText = Utils.getTextFromEditText(mBodyField);
						mBodyField.setText("\n\n" + signature + bodyText);
					}
				}
			}
		}

		// With both To and Subject filled, the cursor goes to the very start of the body, above
		// the blank lines that precede the signature.
		if (TextUtils.isEmpty(Utils.getTextFromEditText(mToField)) || TextUtils.isEmpty(Utils.getTextFromEditText(mSubjectField)))
		{
			// In case the To or the Subject field is empty, then request focus
			// to the To field
			mToField.requestFocus();
		}
		else
		{
			mBodyField.requestFocus();
			mBodyField.setSelection(0, 0);
		}
		if (intent != null)
		{
			String action = intent.getAction();

			// A single shared stream is wrapped in a one-element list so both send actions open
			// the attachment screen the same way.
			if (action != null && (action.equals(Intent.ACTION_SEND)))
			{
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				ArrayList<Parcelable> uriList = null;
				if (uri != null)
				{
					uriList = new ArrayList<Parcelable>();
					uriList.add(uri);
				}
				if (uriList != null)
				{
					startAttachmentListActivity(uriList);
				}
			}
			else if (action != null && (action.equals(Intent.ACTION_SEND_MULTIPLE)))
			{
				ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (uriList != null)
				{
					startAttachmentListActivity(uriList);
				}
			}
		}
	}

	/**
	 * Auto-save is turned off before either path so a timed save cannot store a draft while the
	 * message is being sent. An empty subject asks for confirmation first, and only OK sends.
	 */
	private synchronized void clickSend()
	{
		// Disable auto saving
		mCanAutoSave = false;
		
		// Hide soft keys
		UIUtil.hideSoftKeys(ComposeActivity.this);

		String subject = Utils.getTextFromEditText(mSubjectField);

		if (!TextUtils.isEmpty(subject))
		{
			sendMessage();
		}
		else
		{
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sendMessage();
				}

			};

			DialogInterface.OnClickListener cancelListener = null;
			
			UIUtil.alert(ComposeActivity.this, "",getString(R.string.dialog_confirm_send_without_subject), Arrays.asList(okListener, cancelListener), Arrays.asList(getString(R.string.btn_ok), getString(R.string.btn_cancel)));
		}
	}

	/**
	 * The message is captured on the calling thread from the current widget text, then sent in the
	 * background.
	 */
	private synchronized void sendMessage()
	{
		// Disable auto saving
		mCanAutoSave = false;
		
		OutgoingMailMessage outgoingMessage = buildOutgoingMailMessage();

		// Send message in a worker thread
		SendMessageTask sendTask = new SendMessageTask();
		sendTask.execute(outgoingMessage);
	}

	/**
	 * finishWhenComplete closes the screen after a successful save; showProgress shows the
	 * progress bar.
	 */
	private void saveDraft(boolean finishWhenComplete, boolean showProgress)
	{
		OutgoingMailMessage outgoingMessage = buildOutgoingMailMessage();

		SaveDraftTask saveDraftTask = new SaveDraftTask(finishWhenComplete, showProgress);
		saveDraftTask.execute(outgoingMessage);
	}
	/**
	 * Builds the message from the current form. Attachment keys and filenames become parallel
	 * comma-joined lists: with three attachments the keys are "k0,k1,k2" and names follow the same
	 * order. With none, both are empty strings.
	 */
	private OutgoingMailMessage buildOutgoingMailMessage()
	{
		AccountManager accountManager = AccountManager.getInstance();

		StringBuilder keyAttach = new StringBuilder();
		StringBuilder nameAttach = new StringBuilder();
		
		int size = 0;
		if(mAttachments != null)
		{
			size = mAttachments.size();
		}
		
		if (size > 0)
		{
			// The last element is appended after the loop so no trailing comma is written.
			for (int i = 0; i < size - 1; i++)
			{
				keyAttach.append(mAttachments.get(i).getKey());
				keyAttach.append(',');
				nameAttach.append(mAttachments.get(i).getFilename());
				nameAttach.append(',');
			}
			keyAttach.append(mAttachments.get(size - 1).getKey());
			nameAttach.append(mAttachments.get(size - 1).getFilename());
		}

		OutgoingMailMessage outgoingMessage = new OutgoingMailMessage();
		outgoingMessage.setRevisionNum(mDraftRevision);
		outgoingMessage.setToField(separateAndParseField(Utils.getTextFromEditText(mToField)));
		outgoingMessage.setCcField(separateAndParseField(Utils.getTextFromEditText(mCcField)));		
		outgoingMessage.setBccField(separateAndParseField(Utils.getTextFromEditText(mBccField)));
		// Backslashes are doubled before quotes are replaced, so the backslash added for a quote
		// is not doubled again. Worked example: body a"b, newline, c\d becomes a\%22b\nc\\d. The
		// subject gets the same treatment except for newlines.
		String subjectText = Utils.getTextFromEditText(mSubjectField).replace("\\", "\\\\").replace("\"", "\\%22");
		outgoingMessage.setSubjectField(subjectText);
		String bodyText = Utils.getTextFromEditText(mBodyField).replace("\\", "\\\\").replace("\"", "\\%22").replace("\n", "\\n");
		outgoingMessage.setBodyField(bodyText);
		outgoingMessage.setAttachKey(keyAttach.toString());
		outgoingMessage.setFileName(nameAttach.toString());

		try
		{
			// If the sent folder lookup throws, including when it returns null, the message simply
			// carries no copy target and the error is only logged.
			MailFolder sentFolder = accountManager.folderWithPath("INBOX.Sent_Items");
			int sentFolderId = sentFolder.getFolderNum();
			outgoingMessage.setCopyTo(sentFolderId);
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
			Log.e("gdmail", "Couldn't copy to Sent folder");
		}

		// The sender is always the current account's address.
		outgoingMessage.setFromField(accountManager.getCurrentAccount().getEmail());

		return outgoingMessage;
	}

	/**
	 * Both rows follow the cc row's state. Hiding also empties the Cc and Bcc text, so hidden
	 * addresses are not sent or saved.
	 */
	private void toggleCcBccFieldsVisibility()
	{
		int newRowCcVisibility = View.GONE;
		
		if(mRowCc.getVisibility() == View.VISIBLE)
		{
			// Reset text of the fields when hiding
			mCcField.setText("");
			mBccField.setText("");
		}
		else
		{
			newRowCcVisibility = View.VISIBLE;
		}
		
		mRowCc.setVisibility(newRowCcVisibility);
		mRowBcc.setVisibility(newRowCcVisibility);
	}

	private void startAttachmentListActivity()
	{
		startAttachmentListActivity(null);
	}

	/**
	 * The current attachment list is passed in so the attachment screen edits it; any shared
	 * streams are added for it to attach.
	 */
	private void startAttachmentListActivity(ArrayList<Parcelable> stream)
	{
		Intent intent = new Intent(this, AttachmentListActivity.class);
		intent.putExtra("extra_attachments", mAttachments);
		if(stream != null)
		{
			intent.putExtra(Intent.EXTRA_STREAM, stream);
		}
		startActivityForResult(intent, GDMailConstants.REQUEST_CODE_ATTACHMENTS);
	}

	/**
	 * Offers device or workspace contacts. requestCode is forwarded to startActivityForResult so
	 * onActivityResult knows which field to fill.
	 */
	private void showContactsSourceDialog(final int requestCode)
	{
		// Hide keyboard if it's showing before
		UIUtil.hideSoftKeys(this);
		// Create new dialog
		final Dialog dialog = new Dialog(ComposeActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.contacts_source_dialog);
		// Set the dialog to be cancelable
		dialog.setCancelable(true);
		View.OnClickListener btnListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				switch (id)
				{
					case R.id.btn_phone_contacts:
					{
						// Start Activity to pick one of the existing contacts in
						// the device
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, requestCode);
						break;
					}

					case R.id.btn_workspace_contacts:
					{
						Intent intent = new Intent(ComposeActivity.this, WorkspaceContactsActivity.class);
						intent.putExtra("extra_select_workspace_contact", true);
						startActivityForResult(intent, requestCode);
						break;
					}

					default:
					{
						break;
					}
				}

				// Hide the dialog at the end
				dialog.cancel();
			}

		};
		dialog.findViewById(R.id.btn_phone_contacts).setOnClickListener(btnListener);
		dialog.findViewById(R.id.btn_workspace_contacts).setOnClickListener(btnListener);

		// Cancel button
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		// Show the dialog
		dialog.show();

	}

	/**
	 * Looks up the contact's emails; a null result means the contact has none and an error is
	 * shown instead of a picker.
	 */
	private void showEmailPicker(String contactId, int mode)
	{
		// Retrieve the emails of the selected contact
		ContactsHelper.NameEmails nameMail = ContactsHelper.getContactEmails(this, contactId);
		// Check if we have at least one email
		if (nameMail != null)
		{
			// Show a dialog with the list of emails in the case a contact has
			// more than 1
			ContactsHelper.showEmailPicker(this, mode, nameMail, this);
		}
		else
		{
			// User selected a contact and it doesn't have any email. We should
			// prompt him about this
			UIUtil.alert(this, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_no_emails_for_content));
		}
	}

	/**
	 * Offered on back when content exists. Auto-save is disabled first so a pending timed save
	 * cannot run while the user chooses discard or save.
	 */
	private void showDraftDialog()
	{
		// Disable auto saving
		mCanAutoSave = false;
		
		// Hide keyboard if it's showing before
		UIUtil.hideSoftKeys(this);
		// Create new dialog
		final Dialog dialog = new Dialog(ComposeActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.draft_action_dialog);
		// Set the dialog to be cancelable
		dialog.setCancelable(true);
		View.OnClickListener btnListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				switch (id)
				{
					case R.id.btn_discard_draft:
					{
						discardDraft();
						finish();
						break;
					}

					case R.id.btn_save_draft:
					{
						// Saving from this dialog closes the screen only after the save succeeds;
						// on failure SaveDraftTask shows an error and stays open.
						saveDraft(true, true);
						break;
					}

					default:
					{
						break;
					}
				}

				// Hide the dialog at the end
				dialog.cancel();
			}

		};
		dialog.findViewById(R.id.btn_discard_draft).setOnClickListener(btnListener);
		dialog.findViewById(R.id.btn_save_draft).setOnClickListener(btnListener);

		// Cancel button
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		// Show the dialog
		dialog.show();

	}

	/**
	 * Nothing is sent to the server when no draft was ever saved.
	 */
	private void discardDraft()
	{
		if (mDraftRevision != GDMailConstants.REVISION_NUMBER_NONE)
		{
			DiscardDraftTask discardDraftTask = new DiscardDraftTask(mDraftRevision);
			discardDraftTask.execute();
		}
	}

	/**
	 * Removing the callback and clearing the handler lets the next edit schedule a fresh 15 second
	 * save.
	 */
	private void cancelAutoSaveDraft()
	{
		// Remove the auto save drafts callback
		if(mAutoSaveDraftHandler != null)
		{
			mAutoSaveDraftHandler.removeCallbacks(mAutoSaveDraftRunnable);
			mAutoSaveDraftHandler = null;
		}
	}

	/**
	 * Reuses the multi-email path with a one-element array; an empty address shows the same "no
	 * emails" error as a device contact without any.
	 */
	private void addWorkspaceContact(String emailAddress, int requestCode)
	{
		if(!TextUtils.isEmpty(emailAddress))
		{
			onEmailsSelected(requestCode, new String[]{emailAddress});
		}
		else
		{
			UIUtil.alert(this, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_no_emails_for_content));
		}
	}

	private void setPaperclipVisibility()
	{
		int visibility = View.GONE;
		// Converts 10 dp to pixels for the current screen density, for example 20 px at density
		// 2.0. The body's right padding grows by that amount when attachments exist, and the
		// compound assignment truncates to int.
		float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		int rightPadding = mBodyFieldPaddingRight;
		if (mAttachments != null && mAttachments.size() > 0)
		{
			visibility = View.VISIBLE;
			rightPadding += widthPx;
		}
		mIVPaperclip.setVisibility(visibility);
		mBodyField.setPadding(mBodyFieldPaddingLeft, mBodyFieldPaddingTop, rightPadding, mBodyFieldPaddingBottom);
	}

	/**
	 * Splits on commas, runs each piece through GDMail.getEmailAddress and joins the non-empty
	 * results with "," without spaces. For "a, ,b" there are three pieces, and any that yields an
	 * empty result is dropped. A null field returns null.
	 */
	private String separateAndParseField(String field)
	{
		String separatedField = null;
		if (field != null)
		{
			StringBuilder builder = new StringBuilder();
			String[] fieldArray = field.split(",");
			for (String email : fieldArray)
			{
				String parsedEmail = GDMail.getEmailAddress(email);
				if (!TextUtils.isEmpty(parsedEmail))
				{
					if (builder.length() > 0)
					{
						builder.append(",");
					}
					builder.append(parsedEmail);
				}
			}
			separatedField = builder.toString();
		}
		return separatedField;
	}

	/**
	 * Worked example: an array extra {"a@x", "b@y"} becomes "a@x, b@y". Without an array the
	 * single string extra is URI-decoded.
	 */
	private String getRecipientsExtra(Intent intent, String name)
	{
		String[] recipients = intent.getStringArrayExtra(name);
		if (recipients != null)
		{
			return TextUtils.join(", ", recipients);
		}
		return Uri.decode(intent.getStringExtra(name));
	}

	private class RecipientTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable editable)
		{
			if (mToField.length() > 0 || mCcField.length() > 0 || mBccField.length() > 0)
			{
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public synchronized void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	}

	private class AutosaveTextWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		/**
		 * Only the first change after a save or cancel schedules a save 15 seconds later; edits
		 * while one is pending add nothing, so saves happen at most about every 15 seconds.
		 */
		@Override
		public synchronized void onTextChanged(CharSequence s, int start, int before, int count) {

			if (mCanAutoSave)
			{
				// Auto save
				if (mAutoSaveDraftHandler == null)
				{
					mAutoSaveDraftHandler = new Handler();
					mAutoSaveDraftHandler.postDelayed(mAutoSaveDraftRunnable, 15000L);
				}
			}
		}
	}

	/**
	 * Loads the folder list and continues to the form once a default folder exists. mRelogin marks
	 * a fetch that already follows a forced relogin, which limits automatic retries to one.
	 */
	private class FetchFoldersTask extends AbstractFetchFoldersTask
	{
		private boolean mRelogin;

		public FetchFoldersTask(boolean relogin)
		{
			super(ComposeActivity.this);
			mTasksList.add(this);
			mRelogin = relogin;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			mTasksList.remove(this);

			// Results are ignored once the task is cancelled or the screen is finishing.
			if (!isCancelled() && !mActivity.isFinishing())
			{
				AccountManager accountManager = AccountManager.getInstance();
				MailFolder defaultFolder = accountManager.getDefaultFolder();
				if (defaultFolder != null)
				{
					setupComposeForm();
				}
				else
				{
					// Trace: a first fetch (mRelogin false) failing on expired mail auth clears
					// the account and logs in again with relogin true. That login starts
					// FetchFoldersTask(true), and a second failure goes to the error dialog below.
					// With no current account, nothing happens here.
					if (!mRelogin && mailAuthExpired)
					{
						AccountManager am = AccountManager.getInstance();
						GDMailAccount acct = am.getCurrentAccount();
						if (acct != null)
						{
							String emailAddress = acct.getEmail();
							String password = acct.getPassword();
							if (!TextUtils.isEmpty(emailAddress) && !TextUtils.isEmpty(password))
							{
								boolean storeLogin = acct.getStoreLogin();
								am.logoutAndClear();
								am.deleteTransitoryMailAccounts();
								LoginTask loginTask = new LoginTask(emailAddress, password, storeLogin, true);
								loginTask.execute();
							}
							else
							{
								Intent intent = new Intent(mActivity, LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}
					}
					else
					{
						// The error dialog's only button closes the compose screen.
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}

						};

						UIUtil.alert(mActivity, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_fetch_folder_list_failed), Arrays.asList(okListener), Arrays.asList(getString(R.string.btn_ok)));
					}

				}
			}
		}

	}

	/**
	 * Logs in with the given credentials and then loads folders or shows the form; mRelogin is
	 * passed on to the folder fetch.
	 */
	private class LoginTask extends AbstractLoginTask
	{
		private boolean mRelogin;
		public LoginTask(String emailAddress, String password, boolean storeLogin, boolean relogin)
		{
			super(ComposeActivity.this, emailAddress, password, true, storeLogin);
			mTasksList.add(this);
			mRelogin = relogin;
		}

		@Override
		protected void onPostExecute(LoginResult result)
		{
			super.onPostExecute(result);

			mTasksList.remove(this);

			if (!isCancelled() && !mActivity.isFinishing())
			{
				AccountManager accountManager = AccountManager.getInstance();
				if (LoginHelper.checkLoginSuccessful(result))
				{
					// An empty folder map means folders must be fetched before the form can
					// appear.
					if (accountManager.isFolderMapEmpty())
					{
						FetchFoldersTask fetchFoldersTask = new FetchFoldersTask(mRelogin);
						fetchFoldersTask.execute();
					}
					else
					{
						setupComposeForm();
					}
				}
				else
				{
					// On failure the login screen is opened with the email prefilled, and this
					// screen closes.
					Intent intent = new Intent(mActivity, LoginActivity.class);
					intent.putExtra("extra_login_email", mUserEmail);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	/**
	 * Marks the single message given by headerToMark; the anonymous list subclass wraps that id in
	 * a one-element list. It registers in mTasksList so onDestroy can cancel it.
	 */
	private class MarkMessagesTask extends AbstractMarkMessagesTask
	{
		public MarkMessagesTask(String actionOnSend, long headerToMark) {
			super(ComposeActivity.this, actionOnSend, new ArrayList<Long>()
			{
				{
					add(headerToMark);
				}
			}, false);
			mTasksList.add(this);
		}
	}

	/**
	 * Removes a server draft revision; errors are only printed. It does not register in
	 * mTasksList, so onDestroy does not cancel it.
	 */
	private class DiscardDraftTask extends GDMailTask<Void, Void, Void>
	{
		private long mRevision;

		public DiscardDraftTask(long revision)
		{
			super(ComposeActivity.this);
			mRevision = revision;
		}

		@Override
		protected synchronized Void doInBackground(Void... params)
		{
			try
			{
				GDMSAClient.instance().removeDraftRevision(mRevision);
			}
			catch (WebServicesException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Saves the message as a draft and records the revision the server returns. Building the task
	 * also cancels any pending auto-save, since this save makes it redundant.
	 */
	private class SaveDraftTask extends GDMailTask<OutgoingMailMessage, Void, Void>
	{
		private boolean mFinishWhenComplete;

		private static final int PROGRESS_STEPS = 2;
		private boolean mShowProgress;
		private boolean mSaveFailed;

		public SaveDraftTask(boolean finishWhenComplete, boolean showProgress)
		{
			super(ComposeActivity.this);
			mFinishWhenComplete = finishWhenComplete;
			mShowProgress = showProgress;
			mTasksList.add(this);

			// Disabled the auto save task
			cancelAutoSaveDraft();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(mShowProgress)
			{
				// Setup progress bar
				mMailProgressBar.setText(getString(R.string.progress_msg_saving));
				// Five progress steps in total: PROGRESS_STEPS plus three.
				int steps = PROGRESS_STEPS + 3;
				mMailProgressBar.setSteps(steps);
				mMailProgressBar.show(true);
			}
		}

		@Override
		protected synchronized Void doInBackground(OutgoingMailMessage... params)
		{
			// Disable auto saving
			mCanAutoSave = false;

			if (params.length == 1)
			{
				OutgoingMailMessage outgoingMessage = params[0];
				try
				{
					// Storing the returned revision makes later builds carry it, so later saves go
					// to this draft on the server.
					mDraftRevision = GDMSAClient.instance().saveDraft(this, outgoingMessage);
				}
				catch (WebServicesException e)
				{
					e.printStackTrace();
					mSaveFailed = true;
				}
			}
			
			// Enable auto saving
			mCanAutoSave = true;
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			mTasksList.remove(this);
			// Only saves requested with finishWhenComplete react to the outcome; auto-saves and
			// the menu save are silent.
			if (!isCancelled() && !mActivity.isFinishing() && mFinishWhenComplete)
			{
				if (mSaveFailed)
				{
					// the draft is still on screen: keep it there rather than report it saved
					UIUtil.alert(ComposeActivity.this, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_save_draft_failed));
				}
				else
				{
					// A successful save reports its result code to the caller and closes the
					// screen.
					setResult(GDMailConstants.RESULT_CODE_COMPOSE_MESSAGE_SAVED);
					finish();
				}
			}
		}
	}

	/**
	 * Sends the message in the background and closes the screen with a "sent" result on success.
	 * On failure an error is shown and the form stays filled.
	 */
	private class SendMessageTask extends GDMailTask<OutgoingMailMessage, Void, Boolean>
	{
		private static final int PROGRESS_STEPS = 2;

		public SendMessageTask()
		{
			super(ComposeActivity.this);
			mTasksList.add(this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Setup progress bar
			mMailProgressBar.setText(getString(R.string.progress_msg_sending_message));
			// Four progress steps in total: PROGRESS_STEPS plus two.
			int steps = PROGRESS_STEPS + 2;

			mMailProgressBar.setSteps(steps);
			mMailProgressBar.show(true);

			// Marking starts as the send begins, before the send's result is known.
			if (mHeaderToMark != HEADER_TO_MARK_NONE)
			{
				MarkMessagesTask markMessageTask = new MarkMessagesTask(mActionOnSend, mHeaderToMark);
				markMessageTask.execute();
			}
		}

		@Override
		protected synchronized Boolean doInBackground(OutgoingMailMessage... params)
		{
			boolean success = false;
			// A cancelled task returns false before contacting the server.
			if (isCancelled())
			{
				return success;
			}

			// Advances the progress bar once before and once after the send call.
			onProgressUpdate();
			
			// Disable auto saving
			mCanAutoSave = false;

			if (params.length == 1)
			{
				OutgoingMailMessage outgoingMessage = params[0];
				success = GDMSAClient.instance().sendSimpleMessage(this, outgoingMessage);
			}

			if (isCancelled())
			{
				return success;
			}

			onProgressUpdate();

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			mTasksList.remove(this);
			
			if (!isCancelled() && !mActivity.isFinishing())
			{
				// Success sets the "sent" result for the caller and closes the screen; failure
				// keeps the form so the user can try again.
				if (result)
				{
					setResult(GDMailConstants.RESULT_CODE_COMPOSE_MESSAGE_SENT);
					finish();
				}
				else
				{
					UIUtil.alert(ComposeActivity.this, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_send_message_failed));
				}
			}
		}
	}
}
