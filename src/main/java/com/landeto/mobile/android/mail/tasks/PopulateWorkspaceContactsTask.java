/*
 * Refreshes the workspace contact directories through the web-service client, then rebuilds the
 * account manager's map of contact entries, grouped and sorted within each group. A failed fetch,
 * either a WebServicesException or running out of memory, is kept in mThrowable and does not stop
 * the task, so the map is still rebuilt from whatever directory list the account manager then
 * holds. Cancellation is checked between phases, and the progress bar advances up to four times.
 */
package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.WorkspaceContactEditActivity;
import com.landeto.mobile.android.mail.core.MailDirectory;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;
import com.landeto.mobile.android.ws.GDMSAClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PopulateWorkspaceContactsTask extends GDMailTask<Void, Void, Void>
{
	protected static final int PROGRESS_STEPS = 4;
	
	/**
	 * Null until the fetch fails; then it holds the caught WebServicesException or
	 * OutOfMemoryError for later inspection.
	 */
	protected Throwable mThrowable;
	
	public PopulateWorkspaceContactsTask(Activity activity)
	{
		super(activity);
		
		mThrowable = null;
	}
	
	@Override
    protected Void doInBackground(Void... params)
    {
		if (!isCancelled())
    	{		
			onProgressUpdate();
    		
    		try
    		{
    			GDMSAClient.instance().populateDirectories(this);
    		}
    		catch (WebServicesException e)
    		{
    			Log.e("gdmail", "Error populating workspace contacts: " + e);
    			
    			mThrowable = e;
    		}
    		catch (OutOfMemoryError e)
    		{
    			Log.e("gdmail", "Error populating workspace contacts: " + e);
    			
    			mThrowable = e;
    		}
    		
    		if (!isCancelled())
	    	{	
	    		onProgressUpdate();
	    		
	    		AccountManager am = AccountManager.getInstance();
	    		
	    		// Pull fresh copy of directories list to re-generate UI lists
	    		ArrayList<MailDirectory> mailDirectoriesList = am.getDirectoryList();
	    		ArrayList<MailDirectoryEntry> mailDirectoryEntriesList = null;
	    		
	    		// A null or empty directory list leaves the entry list null, so the existing map
	    		// is left untouched below.
	    		if (mailDirectoriesList != null && mailDirectoriesList.size() > 0)
	    		{
	    			// Only the first directory is used
	    			MailDirectory workspaceContactsDirectory = mailDirectoriesList.get(0);
	    		
	    			mailDirectoryEntriesList = workspaceContactsDirectory.mDirectoryEntriesList;
	    		}
	    		
	    		if (!isCancelled())
	    		{
	    			onProgressUpdate();
	    			
	    			if (mailDirectoryEntriesList != null)
	    			{
		    			HashMap<Character, List<MailDirectoryEntry>> mailDirectoryEntriesMap = new HashMap<Character, List<MailDirectoryEntry>>();
		    			
		    			for (MailDirectoryEntry mde : mailDirectoryEntriesList)
		    			{
		    				// Each entry is placed in its group by the edit activity's helper; the
		    				// groups are sorted only after every entry is in.
		    				WorkspaceContactEditActivity.addEntryToMailDirectoryEntriesMap(mde, mailDirectoryEntriesMap, false);
		    			}
		    			
		    			// Sort each element list (using the MailDirectoryEntry#compareTo method)
		    			Collection<List<MailDirectoryEntry>> mailEntries = mailDirectoryEntriesMap.values();
		    			
		    			for (List<MailDirectoryEntry> entry : mailEntries)
		    			{
		    				Collections.sort(entry);
		    			}
		    			
		    			// Replaces the account manager's map; this happens only when the first
		    			// directory had an entry list.
		    			am.setMailDirectoryEntriesMap(mailDirectoryEntriesMap);
	    			}
	    			
	    			onProgressUpdate();
	    		}
	    	}
    	}
    	
    	return null;
    }
}
