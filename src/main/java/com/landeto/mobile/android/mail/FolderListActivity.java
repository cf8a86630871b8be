/*
 * Shows the mail folders as a list, then either makes the chosen folder the account's current
 * folder or moves messages into it, depending on whether the launching intent carries the move
 * extra. onCreate fills the list from the folders AccountManager already holds, then starts
 * FetchFoldersTask, which reloads the list when it finishes. Picking a folder in browse mode saves
 * it as the account's default folder and finishes with a same-folder or new-folder result. In move
 * mode it starts MoveMessagesTask and finishes with a move success or error result. Both tasks add
 * themselves to mTasksList when built and remove themselves in onPostExecute, so onDestroy can
 * cancel whatever is still running.
 */
package com.landeto.mobile.android.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.adapters.FolderListAdapter;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.android.mail.core.MessageHeaderOption;
import com.landeto.mobile.android.mail.tasks.AbstractFetchFoldersTask;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class FolderListActivity extends GDSlidingListActivity
{
    /**
     * Backs the list view; loadMailFolders fills it, and selectFolder reads it by clicked
     * position.
     */
    private FolderListAdapter               mFolderListAdapter;
    
    /**
     * True when the launching intent has the move-messages extra at all; only its presence is
     * checked, never its value.
     */
    private boolean 						mIsAMove;
    /**
     * Messages to move, as MessageHeaderOption parcelables; null when the intent has no such
     * extra, and then a folder click in move mode does nothing.
     */
    private Parcelable[]					mMessageHeaderOptions;
    
    /**
     * Tasks still running; each task adds itself in its constructor and removes itself in
     * onPostExecute.
     */
    private ArrayList<GDMailTask>			mTasksList;
    
    /**
     * Intent extra keys: a caller sets the first to ask for move mode and uses the second to pass
     * the selected message headers.
     */
    protected static final String           EXTRA_MAIL_MOVE_MESSAGES                    = "extra_mail_move_messages";
    protected static final String           EXTRA_MAIL_MOVE_MESSAGE_HEADER_OPTIONS      = "extra_mail_move_message_header_options";
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
        Intent intent = getIntent();
        
        mIsAMove = intent.hasExtra(EXTRA_MAIL_MOVE_MESSAGES);
        
        mMessageHeaderOptions = intent.getParcelableArrayExtra(EXTRA_MAIL_MOVE_MESSAGE_HEADER_OPTIONS);
        
        // Must be created before either task below, because their constructors add themselves to
        // it.
        mTasksList = new ArrayList<GDMailTask>();

        setTitle(mIsAMove ? getString(R.string.title_folders_move_messages) : getString(R.string.title_folders));
        
        setContentView(R.layout.folder_list_view);

        mFolderListAdapter = new FolderListAdapter(this);

        setListAdapter(mFolderListAdapter);

        getListView().setOnItemClickListener(this);
		
        // Shows the folders AccountManager already holds at once, so the list is not empty while
        // the fetch runs.
        loadMailFolders();
        
        // Fetch the folders in the background
        FetchFoldersTask task = new FetchFoldersTask();
        task.execute();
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
	    
	    // Cancels every task that has not reached onPostExecute yet; their onPostExecute handlers
	    // also skip their work once the activity is finishing.
	    for (GDMailTask task : mTasksList)
        {
            task.cancelTask();
        }
    }
	
	private void loadMailFolders()
    {
        // May be null when no folder list is held yet, and then the adapter is left as it is.
        MailFolder[] mailFolders = AccountManager.getInstance().getFolderArray();

        if (mailFolders != null)
        {
            // Sorts the array in place by MailFolder's natural ordering before it reaches the
            // adapter.
            Arrays.sort(mailFolders);

            mFolderListAdapter.addAll(mailFolders);

            mFolderListAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        selectFolder(position);
    }
    
    private void selectFolder(int pos)
    {
        MailFolder selectedFolder = mFolderListAdapter.getItem(pos);

        // Browse mode makes the chosen folder current; move mode sends the messages to it.
        if (!mIsAMove)
        {
            AccountManager accountManager;
            MailFolder    defaultFolder;
            String        currentFolderName;
            String        selectedFolderName;
            int           result;
        
            defaultFolder = AccountManager.getInstance().getDefaultFolder();
            
            // Without a current folder, nothing is saved and the activity stays open.
            if (null != defaultFolder)
            {
                boolean selectedFolderNameChanged;
                
                currentFolderName = defaultFolder.getFolderName();

                accountManager = AccountManager.getInstance();
                
                // Clear the folder message cache
                accountManager.clearCachedBodies(currentFolderName);
                    
                selectedFolderName = selectedFolder.getFolderName();
    
                // Compares names, not folder objects: current INBOX and selected INBOX gives
                // RESULT_CODE_SAME_FOLDER_SELECTED, so the caller can tell whether anything
                // changed.
                selectedFolderNameChanged = !selectedFolderName.equals(currentFolderName);
    
                if (selectedFolderNameChanged)
                {
                    result = GDMailConstants.RESULT_CODE_NEW_FOLDER_SELECTED;
                }
                else
                {
                    result = GDMailConstants.RESULT_CODE_SAME_FOLDER_SELECTED;
                }
                
                // The choice is stored on the current account and persisted before finishing, so
                // it outlasts this screen.
                accountManager.getCurrentAccount().setDefaultFolderName(selectedFolderName);
                // Persist the accounts
                accountManager.saveAccounts();
                
                setResult(result);
                finish();
            }
        }
        else
        {
            moveMessages(selectedFolder);
        }
    }
	
	private void moveMessages(MailFolder destFolder)
    {
	    // With no header options there is nothing to move, and no task is started.
	    if (mMessageHeaderOptions != null)
	    {
    	    ArrayList<Long>    messagesToMove;
            MessageHeaderOption messageHeaderOption;
            // Counts the moved messages that are already read, to add to the destination's seen
            // count.
            int readCount = 0;
    
            messagesToMove = new ArrayList<Long>();
    
    		for (Parcelable parcelable : mMessageHeaderOptions)
    		{
    		    messageHeaderOption = (MessageHeaderOption) parcelable;
    		    messagesToMove.add(messageHeaderOption.getMessageHeader().headerNum);
    		    
    		    if (messageHeaderOption.getMessageHeader().isRead)
    		    {
    		        readCount++;
    		    }
    		}
    
    		// The server request runs in the background, and the counts below are updated right
    		// away without waiting for its result.
    		MoveMessagesTask task = new MoveMessagesTask(destFolder.getFolderNum());
    		task.execute();

            // For example, moving 3 messages (2 of them read) into a folder with 10 existing and 4
            // seen gives 13 and 6.
            destFolder.setExistsCount(destFolder.getExistsCount() + messagesToMove.size());
            destFolder.setSeenCount(destFolder.getSeenCount() + readCount);
	    }
	}
	
	/**
	 * Runs only after a successful move: it removes the moved headers from the current folder and
	 * lowers its counts, matching the rise made on the destination in moveMessages.
	 */
	private void moveMessagesFinished()
    {
	    MailFolder currentFolder;
        
	    currentFolder = AccountManager.getInstance().getDefaultFolder();
	    
	    if (currentFolder != null)
        {
            int existsCount;
            int seenCount;
            MessageHeaderOption messageHeaderOption;
    
            existsCount = currentFolder.getExistsCount();
            seenCount   = currentFolder.getSeenCount();
    
        	// mMessageHeaderOptions is not null here, because the task reports success only when
        	// the array was not null.
        	for (Parcelable parcelable : mMessageHeaderOptions)
    		{
                messageHeaderOption = (MessageHeaderOption) parcelable;
                
                currentFolder.removeMessageHeader(messageHeaderOption.getMessageHeader().headerNum);
                
                // Each moved message lowers the exists count by one, and each read one also lowers
                // the seen count; 3 messages with 2 read, taken from 10 exists and 4 seen, leaves
                // 7 and 2.
                existsCount--;
                
                if (messageHeaderOption.getMessageHeader().isRead)
                {
                    seenCount--;
                }
    		}
    
            currentFolder.setExistsCount(existsCount);
            currentFolder.setSeenCount(seenCount);
        }
        else
        {
            Log.w("gdmail", "Unable to update current folder after moving messages");
        }
    }
     
	/**
	 * Moves all selected messages to one folder number through GDMSAClient. It returns TRUE on
	 * success, FALSE on a WebServicesException or when there are no headers, and null when
	 * cancelled before starting.
	 */
	private class MoveMessagesTask extends GDMailTask<Void, Void, Boolean>
	{
	    /**
	     * doInBackground reports progress twice, once before and once after the request, and the
	     * bar is given twice this number of steps.
	     */
	    private static final int PROGRESS_STEPS   = 2;
        
        private int              mTargetFolder;
	    
	    public MoveMessagesTask(int targetFolder)
	    {
	        super(FolderListActivity.this);
	        
	        mTargetFolder = targetFolder;
	        
	        // Registers with the activity so onDestroy can cancel it.
	        mTasksList.add(this);
	    }
	    
	    @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        
	        // Uses the plural progress text only when more than one message is being moved.
	        int msgId =
	            (mMessageHeaderOptions != null) && (mMessageHeaderOptions.length > 1) ? R.string.progress_msg_moving_messages : R.string.progress_msg_moving_message;
	            
	        mMailProgressBar.setText(getString(msgId));
	        mMailProgressBar.setSteps(PROGRESS_STEPS * 2);
	        mMailProgressBar.show(true);
	    }
	    
	    @Override
	    protected Boolean doInBackground(Void... params)
	    {
            Boolean result;
            
            // A task cancelled before starting returns null; onPostExecute checks isCancelled
            // before unboxing, so this null is never unboxed there.
            if (isCancelled())
            {
                result = null;
            }
            else
            {
                onProgressUpdate();
	            
        		result = Boolean.FALSE;
        		
        	    // Do the move
    		    if (mMessageHeaderOptions != null)
                {
                    ArrayList<Long>    headerNumsList;
                    MessageHeaderOption messageHeaderOption;
                    
                    headerNumsList = new ArrayList<Long>();
            
                    // Rebuilds the same header numbers that moveMessages collected, this time for
                    // the request.
                    for (Parcelable parcelable : mMessageHeaderOptions)
        		    {
        		        messageHeaderOption = (MessageHeaderOption) parcelable;
        		        headerNumsList.add(messageHeaderOption.getMessageHeader().headerNum);
        		    }
                   
                    try
                    {
                        // The result turns TRUE only if this call returns; on a
                        // WebServicesException the trace is printed and the result stays FALSE.
                        GDMSAClient.instance().moveMessages(this, headerNumsList, mTargetFolder);
                        
                        result = Boolean.TRUE;
                    }
                    catch (WebServicesException wse)
                    {
                        wse.printStackTrace();
                    }
                }
                
                onProgressUpdate();
            }
    		
    		return result;
	    }
	    
	    @Override
        protected void onPostExecute(Boolean result)
        {
            int resultCode;
            
        	super.onPostExecute(result);
            
        	// Removed first, so onDestroy will not cancel a task that has already finished.
        	mTasksList.remove(this);
        	
        	// When the task is cancelled or the activity is already finishing, no result is set
        	// and the screen is left alone.
        	if (!(this.isCancelled() || mActivity.isFinishing()))
        	{
        		// Unboxes safely here: the result is TRUE or FALSE, since only a cancelled task
        		// returns null.
        		if (result)
        		{
                    resultCode = GDMailConstants.RESULT_CODE_MOVE_MESSAGES_SUCCESS;

                    // The source folder's local counts change only when the server call succeeded.
                    moveMessagesFinished();
        		}
        		else
        		{
        		    resultCode = GDMailConstants.RESULT_CODE_MOVE_MESSAGES_ERROR;
        		}

                setResult(resultCode);

                finish();
        	}
        }
	}
	
	/**
	 * Refreshes the folder list through AbstractFetchFoldersTask, then shows it again.
	 */
	private class FetchFoldersTask extends AbstractFetchFoldersTask
    {
        public FetchFoldersTask()
        {
            super(FolderListActivity.this);
            
            mTasksList.add(this);
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            mTasksList.remove(this);
            
            if (!(this.isCancelled() || mActivity.isFinishing()))
            {
                // A missing default folder after the fetch is treated as a failed fetch and
                // reported in an alert; otherwise the refreshed folders are loaded into the
                // adapter.
                MailFolder defaultFolder = AccountManager.getInstance().getDefaultFolder();
                
                if (defaultFolder != null)
                {
                    loadMailFolders();
                }
                else
                {
                    UIUtil.alert(
                        FolderListActivity.this,
                        getString(R.string.dialog_title_error_generic),
                        getString(R.string.dialog_message_error_fetch_folder_list_failed));
                }
            }
        }
    }
	
}
