/*
 * Screen for adding, editing or deleting one contact in the workspace directory, taken as the
 * first directory in AccountManager's list. onCreate picks edit or add mode from the launching
 * intent's extras, and each button starts a background task. Each task adds itself to mTasksList
 * when built, so onDestroy can cancel it, and removes itself in onPostExecute. On success a task
 * sends the caller a result code, plus the updated or new entry for edit and add, and finishes the
 * screen; on failure it shows an alert. addEntryToMailDirectoryEntriesMap is a separate static
 * helper that files an entry under its index character.
 */
package com.landeto.mobile.android.mail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.core.MailDirectory;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;
import com.landeto.mobile.android.mail.tasks.AbstractRemoveDirectoryEntryTask;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WorkspaceContactEditActivity extends GDActivity
									   	  implements View.OnClickListener
{
	/**
	 * Both mode extras are only tested for presence; their values are never read.
	 */
	public static final String EXTRA_EDIT_CONTACT = "EXTRA_EDIT_CONTACT";
	public static final String EXTRA_ADD_CONTACT = "EXTRA_ADD_CONTACT";
	/**
	 * Carries the entry both ways: in with an edit request, and back out with the saved or added
	 * result.
	 */
	public static final String EXTRA_MAIL_DIRECTORY_ENTRY = "EXTRA_MAIL_DIRECTORY_ENTRY";

	/* Edit directory entry activity result codes */
	private static final int EDIT_RESULT_FAILED = -1;
	/**
	 * These codes are internal task results only; the caller receives the GDMailConstants result
	 * codes passed to setResult.
	 */
	private static final int EDIT_RESULT_SUCCESS = 0;
	private static final int EDIT_RESULT_CONTACT_EXISTS = -2;    /* Updating an email address to an email address of another existing contact */

	/**
	 * Tasks that have not yet reached onPostExecute.
	 */
	private ArrayList<GDMailTask> mTasksList;

	/**
	 * The entry shown on screen; stays null in add mode until AddDirectoryEntryTask succeeds and
	 * creates it.
	 */
	private MailDirectoryEntry mMailDirectoryEntry;

	private EditText mETFirstName;
	private EditText mETLastName;
	private EditText mETEmail;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.workspace_contact_edit_view );
		setGoBackNotUp( true );

		mETFirstName = (EditText)findViewById( R.id.et_first_name );
		mETLastName = (EditText)findViewById( R.id.et_last_name );
		mETEmail = (EditText)findViewById( R.id.et_email );

		mTasksList = new ArrayList<GDMailTask>();

		findViewById( R.id.btn_save_contact ).setOnClickListener( this );
		findViewById( R.id.btn_delete_contact ).setOnClickListener( this );
		findViewById( R.id.btn_add_contact ).setOnClickListener( this );

		Intent intent = getIntent();
		if ( intent != null )
		{
			// Edit mode takes precedence when both extras are present.
			if ( intent.hasExtra( EXTRA_EDIT_CONTACT ) )
			{
				mMailDirectoryEntry = intent.getParcelableExtra( EXTRA_MAIL_DIRECTORY_ENTRY );

				// A missing entry leaves the fields empty.
				if ( mMailDirectoryEntry != null )
				{
					mETFirstName.setText( mMailDirectoryEntry.mFirstName );
					mETLastName.setText( mMailDirectoryEntry.mLastName );
					mETEmail.setText( mMailDirectoryEntry.mEmail );
				}
			}
			else if ( intent.hasExtra( EXTRA_ADD_CONTACT ) )
			{
				mMailDirectoryEntry = null;
				// Add mode swaps the edit button row for the add button row.
				findViewById( R.id.ll_btns_edit_contact ).setVisibility( View.GONE );
				findViewById( R.id.ll_btns_add_contact ).setVisibility( View.VISIBLE );
			}
		}
	}

	@Override
	protected AppMode getAppMode()
	{
		return AppMode.EMAIL_MODE;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Only unfinished tasks remain in the list, since finished ones have already removed
		// themselves.
		for ( GDMailTask task : mTasksList )
		{
			task.cancelTask();
		}
	}

	@Override
	public void onClick( View v )
	{
		UIUtil.hideSoftKeys( this );

		switch ( v.getId() )
		{
		case R.id.btn_save_contact:
			onClickSaveContact();
			break;

		case R.id.btn_delete_contact:
			onClickDeleteContact();
			break;

		case R.id.btn_add_contact:
			onClickAddContact();
			break;
		}
	}

	/**
	 * Files an entry under the lowercase first character of its sort text, creating that
	 * character's list on first use; digits share the '#' key. An entry with no last name, first
	 * name or email is skipped. An entry the list already contains (by equals) isn't added twice,
	 * and the list is sorted by the entry's natural order only when bSort is set. Example: last
	 * name "Smith" files under 's'; an entry whose only text is an email beginning with 4 files
	 * under '#'.
	 */
	public static void addEntryToMailDirectoryEntriesMap( MailDirectoryEntry mailDirectoryEntry,
														  HashMap<Character, List<MailDirectoryEntry>> mailDirectoryEntriesMap,
														  boolean bSort )
	{
		// Use last name if exists, then first name, then email address (as a last resort)
		String sortStr;
		if ( !TextUtils.isEmpty( mailDirectoryEntry.mLastName ) )
		{
			sortStr = mailDirectoryEntry.mLastName;
		}
		else if ( !TextUtils.isEmpty( mailDirectoryEntry.mFirstName ) )
		{
			sortStr = mailDirectoryEntry.mFirstName;
		}
		else if ( !TextUtils.isEmpty( mailDirectoryEntry.mEmail ) )
		{
			sortStr = mailDirectoryEntry.mEmail;
		}
		else
		{
			return;
		}

		// Lowercasing puts "Smith" and "smith" under one key; any other first character, such as a
		// symbol, becomes its own key.
		char sortChar = sortStr.toLowerCase().charAt( 0 );

		// Sort numbers under the "#" char
		if ( sortChar >= '0' && sortChar <= '9' )
		{
			sortChar = '#';
		}

		// Get/Add list by char
		List<MailDirectoryEntry> mailDirectoryEntries = mailDirectoryEntriesMap.get( sortChar );

		if ( mailDirectoryEntries == null )
		{
			mailDirectoryEntries = new ArrayList<MailDirectoryEntry>();
			mailDirectoryEntriesMap.put( sortChar, mailDirectoryEntries );
		}

		if ( !mailDirectoryEntries.contains( mailDirectoryEntry ) )
		{
			mailDirectoryEntries.add( mailDirectoryEntry );

			if ( bSort )
			{
				Collections.sort( mailDirectoryEntries );
			}
		}
	}

	private void onClickSaveContact()
	{
		// Find the workspace directory
		ArrayList<MailDirectory> directoryList = AccountManager.getInstance().getDirectoryList();

		// With no directory nothing happens and no message is shown; the same holds for delete and
		// add.
		if ( directoryList != null && directoryList.size() > 0 )
		{
			EditDirectoryEntryTask editDirectoryEntryTask = new EditDirectoryEntryTask( directoryList.get( 0 ), mMailDirectoryEntry );
			editDirectoryEntryTask.execute();
		}
	}

	private void onClickDeleteContact()
	{
		final DialogInterface.OnClickListener positiveOCL = new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int id )
			{
				// Find the workspace directory
				ArrayList<MailDirectory> directoryList = AccountManager.getInstance().getDirectoryList();

				if ( directoryList != null && directoryList.size() > 0 )
				{
					int directoryId = directoryList.get( 0 ).mDirectoryID;
					// mMailDirectoryEntry must be non-null here, which holds only when the screen
					// was opened in edit mode with an entry.
					RemoveDirectoryEntryTask removeDirectoryEntryTask = new RemoveDirectoryEntryTask( directoryId, mMailDirectoryEntry.mEntryID );
					removeDirectoryEntryTask.execute();
				}
			}
		};

		UIUtil.alert( this,
				      "",
					  getString( R.string.dialog_message_delete_contact ),
					  Arrays.asList( positiveOCL, null ),
				 	  Arrays.asList( getString( R.string.btn_delete ), getString( R.string.btn_cancel ) ) );	
	}
	
	private void onClickAddContact()
	{
		// Find the workspace directory
		ArrayList<MailDirectory> directoryList = AccountManager.getInstance().getDirectoryList();

		if ( directoryList != null && directoryList.size() > 0 )
		{
			AddDirectoryEntryTask addDirectoryEntryTask = new AddDirectoryEntryTask( directoryList.get( 0 ) );
			addDirectoryEntryTask.execute();
		}
	}

	/* Tasks */
	private class EditDirectoryEntryTask extends GDMailTask<Void, Void, Integer>
	{
		/**
		 * The progress bar gets PROGRESS_STEPS + 2 steps, while doInBackground reports at most
		 * three.
		 */
		private static final int PROGRESS_STEPS = 3;
		private MailDirectory mMailDirectory;

		public EditDirectoryEntryTask( MailDirectory mailDirectory, MailDirectoryEntry mailDirectoryEntry )
		{
			super( WorkspaceContactEditActivity.this );

			mTasksList.add( this );

			mMailDirectory = mailDirectory;
			// This assigns the activity's field, not a task field, so the task and the screen
			// share one entry object.
			mMailDirectoryEntry = mailDirectoryEntry;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			mMailProgressBar.setText( getString( R.string.progress_msg_editing_contact_entry ) );
			mMailProgressBar.setSteps( PROGRESS_STEPS + 2 );
			mMailProgressBar.show( true );
		}

		@Override
		protected Integer doInBackground( Void... params )
		{
			// Stays null when the task is cancelled before starting; otherwise it ends as one of
			// the EDIT_RESULT codes.
			Integer result = null;

			if ( !isCancelled() )
			{
				onProgressUpdate();

				String email = Utils.getTextFromEditText( mETEmail );

				// Check for email address conflict
				if ( !TextUtils.isEmpty( email ) )
				{
					MailDirectoryEntry mailDirectoryEntry = mMailDirectory.findEntryWithEmail( email );

					// Editing an email address to an email address of another existing contact
					if ( mailDirectoryEntry != null && mailDirectoryEntry.mEntryID != mMailDirectoryEntry.mEntryID )
					{
						return EDIT_RESULT_CONTACT_EXISTS;
					}
				}

				// No email conflict
				if ( !isCancelled() )
				{
					onProgressUpdate();

					// Starts as failure, so both a false return and a WebServicesException end as
					// EDIT_RESULT_FAILED.
					result = EDIT_RESULT_FAILED;

					try
					{
						if ( GDMSAClient.instance().editDirectoryEntry( this,
								                                        mMailDirectory,
								                                        mMailDirectoryEntry.mEntryID,
								                                        Utils.getTextFromEditText( mETFirstName ),
								                                        Utils.getTextFromEditText( mETLastName ),
								                                        Utils.getTextFromEditText( mETEmail ) ) )
						{
							result = EDIT_RESULT_SUCCESS;
						}
					}
					catch ( WebServicesException e )
					{
						Log.e( "gdmail", "Error editing directory entry (" + mMailDirectory.mDirectoryID + ", " + mMailDirectoryEntry.mEntryID + ")" );
						Log.e( "gdmail", Log.getStackTraceString( e ) );
					}

					if ( !isCancelled() )
					{
						onProgressUpdate();
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute( Integer editResult )
		{
			super.onPostExecute( editResult );

			mTasksList.remove( this );

			// Nothing on screen is touched when the task was cancelled or the activity is closing.
			if ( !isCancelled() && !mActivity.isFinishing() )
			{
				if ( editResult == EDIT_RESULT_SUCCESS )
				{
					// Update mailDirectoryEntry
					mMailDirectoryEntry.mFirstName = Utils.getTextFromEditText( mETFirstName );
					mMailDirectoryEntry.mLastName = Utils.getTextFromEditText( mETLastName );
					mMailDirectoryEntry.mEmail = Utils.getTextFromEditText( mETEmail );
					MailDirectoryEntry.buildDisplayName( mMailDirectoryEntry );

					Intent intent = new Intent();
					intent.putExtra( EXTRA_MAIL_DIRECTORY_ENTRY, mMailDirectoryEntry );
					// Result code for an edited contact
					setResult( GDMailConstants.RESULT_CODE_EDIT_WORKSPACE_CONTACT_SAVED, intent );

					finish();
				}
				else if ( editResult == EDIT_RESULT_CONTACT_EXISTS )
				{
					UIUtil.alert( mActivity, getString( R.string.dialog_title_error_generic ), getString( R.string.dialog_message_error_edit_contact_failed_exists ) );
				}
				else
				{
					UIUtil.alert( mActivity, getString( R.string.dialog_title_error_generic ), getString( R.string.dialog_message_error_save_contact_failed ) );
				}
			}
		}
	}
	
	private class AddDirectoryEntryTask extends GDMailTask<Void, Void, Integer>
	{
		/**
		 * setSteps gets PROGRESS_STEPS + 3 here.
		 */
		private static final int PROGRESS_STEPS = 3;
		private MailDirectory mMailDirectory;
		private int mNewEntryId;
		

		public AddDirectoryEntryTask( MailDirectory mailDirectory )
		{
			super( WorkspaceContactEditActivity.this );

			mTasksList.add( this );

			mMailDirectory = mailDirectory;
			// ENTRY_ID_NONE means no id came back; it stays so when the web call throws.
			mNewEntryId = GDMailConstants.ENTRY_ID_NONE;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			mMailProgressBar.setText( getString( R.string.progress_msg_adding_contact_entry ) );
			mMailProgressBar.setSteps( PROGRESS_STEPS + 3 );
			mMailProgressBar.show( true );
		}

		@Override
		protected Integer doInBackground( Void... params )
		{
			Integer result = null;

			if ( !isCancelled() )
			{
				onProgressUpdate();

				String email = Utils.getTextFromEditText( mETEmail );
				
				// Check for email address conflict
				if ( !TextUtils.isEmpty( email ) && mMailDirectory.findEntryWithEmail( email ) != null )
				{
						result = EDIT_RESULT_CONTACT_EXISTS;
				}
				// No email conflict
				else if ( !isCancelled() )
				{
					onProgressUpdate();

					String firstName = Utils.getTextFromEditText( mETFirstName );
					String lastName = Utils.getTextFromEditText( mETLastName );

					try
					{
						// On WebServicesException mNewEntryId keeps ENTRY_ID_NONE, and result is
						// still set to success below.
						mNewEntryId = GDMSAClient.instance().addDirectoryEntry( this,
							                                    				mMailDirectory,
							                                    				firstName,
							                                    				lastName,
							                                    				email );
					}
					catch ( WebServicesException e )
					{
						Log.e( "gdmail", "Error adding directory entry (" + mMailDirectory.mDirectoryID + ", " + firstName + ", " + lastName + ", " + email + ")" );
						Log.e( "gdmail", Log.getStackTraceString( e ) );
					}

					if ( !isCancelled() )
					{
						onProgressUpdate();
					}

					// Success is decided by the new entry id in onPostExecute
					result = EDIT_RESULT_SUCCESS;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute( Integer editResult )
		{
			super.onPostExecute( editResult );

			mTasksList.remove( this );

			if ( !isCancelled() && !mActivity.isFinishing() )
			{
				// Both conditions must hold; for example a thrown WebServicesException gives
				// EDIT_RESULT_SUCCESS with ENTRY_ID_NONE, which falls through to the add-failed
				// alert.
				if ( editResult == EDIT_RESULT_SUCCESS && mNewEntryId != GDMailConstants.ENTRY_ID_NONE )
				{
					// Update mailDirectoryEntry
					mMailDirectoryEntry = new MailDirectoryEntry();
					mMailDirectoryEntry.mEntryID = mNewEntryId;
					mMailDirectoryEntry.mFirstName = Utils.getTextFromEditText( mETFirstName );
					mMailDirectoryEntry.mLastName = Utils.getTextFromEditText( mETLastName );
					mMailDirectoryEntry.mEmail = Utils.getTextFromEditText( mETEmail );
					MailDirectoryEntry.buildDisplayName( mMailDirectoryEntry );

					Intent intent = new Intent();
					intent.putExtra( EXTRA_MAIL_DIRECTORY_ENTRY, mMailDirectoryEntry );
					// Result code for an added contact
					setResult( GDMailConstants.RESULT_CODE_EDIT_WORKSPACE_CONTACT_ADDED, intent );

					finish();
				}
				else if ( editResult == EDIT_RESULT_CONTACT_EXISTS )
				{
					UIUtil.alert( mActivity, getString( R.string.dialog_title_error_generic ), getString( R.string.dialog_message_error_edit_contact_failed_exists ) );
				}
				else
				{
					UIUtil.alert( mActivity, getString( R.string.dialog_title_error_generic ), getString( R.string.dialog_message_error_add_contact_failed ) );
				}
			}
		}
	}
	
	/**
	 * Removal itself is carried out by AbstractRemoveDirectoryEntryTask; this subclass adds list
	 * tracking and handles the Boolean result.
	 */
	private class RemoveDirectoryEntryTask extends AbstractRemoveDirectoryEntryTask
	{
		public RemoveDirectoryEntryTask( int directoryId, int contactId )
		{
			super( WorkspaceContactEditActivity.this, directoryId, contactId );

			mTasksList.add( this );
		}

		@Override
		protected void onPostExecute( Boolean result )
		{
			super.onPostExecute( result );

			mTasksList.remove( this );

			if ( !isCancelled() && !mActivity.isFinishing() )
			{
				// Success finishes with the deleted result code and no intent data; failure keeps
				// the screen open and shows an alert.
				if ( result )
				{
					// Result code for a deleted contact
					setResult( GDMailConstants.RESULT_CODE_EDIT_WORKSPACE_CONTACT_DELETED );
					finish();
				}
				else
				{
					UIUtil.alert( mActivity, getString( R.string.dialog_title_error_generic ), getString( R.string.dialog_message_error_delete_contact_failed ) );
				}
			}
		}
	}
}
