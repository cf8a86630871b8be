/*
 * Removes one entry from a directory through the web-service client in the background, showing a
 * progress bar labelled for contact removal. The result is null if the task was cancelled before
 * it started. Otherwise it is the boolean from the remote call, and false also covers a
 * WebServicesException, which is logged with both ids.
 */
package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ws.GDMSAClient;

public abstract class AbstractRemoveDirectoryEntryTask extends GDMailTask<Void, Void, Boolean>
{
	private static final int PROGRESS_STEPS = 2;
	
	private int mDirectoryId;
	
	private int mEntryId;
	
	public AbstractRemoveDirectoryEntryTask(Activity activity, 
											int directoryId, 
											int entryId)
	{
		super(activity);
		
		mDirectoryId = directoryId;
		
		mEntryId = entryId;
	}
	
	@Override
    protected void onPreExecute()
    {
    	super.onPreExecute();
    	
    	mMailProgressBar.setText(mActivity.getString(R.string.progress_msg_removing_contact_entry));
    	
    	mMailProgressBar.setSteps(PROGRESS_STEPS*2);
    	
    	mMailProgressBar.show(true);
    }
    
    @Override
    protected Boolean doInBackground(Void... params)
    {
        Boolean successValue = null;
    	
        if (!isCancelled())
    	{
    		onProgressUpdate();
    		
    		boolean success = false;
    		
    		try 
    		{
    			success = GDMSAClient.instance().
					removeDirectoryEntry(this, mDirectoryId, mEntryId);
			}
    		catch (WebServicesException e) 
			{
				Log.e("gdmail", "Error removing directory entry (" + mDirectoryId + ", " + mEntryId + ")");
				Log.e("gdmail", Log.getStackTraceString(e));
			}
			
    		// The second progress step is skipped if the task was cancelled during the call, but
    		// the result is still set.
    		if (!isCancelled())
	    	{	
	    		onProgressUpdate();
	    	}
    		
    		successValue = success;
    	}
    	
    	return successValue;
    }
}
