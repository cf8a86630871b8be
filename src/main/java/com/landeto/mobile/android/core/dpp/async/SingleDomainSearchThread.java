/*
 * Runs one domain search on a background thread and posts progress codes to the handler given to
 * the constructor. run posts START, then startFetching posts FETCHING, calls the spin web service
 * and posts PROCESSING. On success it stores the result in DomainSearchMgr and posts
 * RESULTS_READY; otherwise it posts ERROR. The finally block then posts DONE. stopSearching sets a
 * flag that is checked between these steps.
 */
package com.landeto.mobile.android.core.dpp.async;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.DomainSearchResult;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.UIUtil;

/**
 * Used to search for domains
 * 
 * 
 */
public class SingleDomainSearchThread extends Thread 
{
	private Activity domainSearchingActivity;
	private Handler mHandler;

	private String mSearchValue;

	private boolean stopped = false;

	public SingleDomainSearchThread(Activity activity, String searchValue, Handler handler)
	{
		domainSearchingActivity = activity;
		
		mHandler = handler;
		
		this.mSearchValue = searchValue;
	}

	public void run()
	{
        try
        {
            Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_START).sendToTarget();

    		// A stop requested before this point skips the fetch, and no DONE is posted.
    		if (!stopped)
    		{
    			startFetching();
    		}
    	}
    	catch (Exception e)
    	{
    		// Reached only by exceptions that escape startFetching's own catch, such as from the
    		// START message or from its finally block. The alert goes through runOnUiThread
    		// because this code runs on the worker thread.
    		e.printStackTrace();
    		Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_DONE).sendToTarget();
    		domainSearchingActivity.runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    				UIUtil.alert(domainSearchingActivity, "Search Failed", "Error occurred while contacting server");
    			}
    		});
    	}
	}

	public String getDomainSearchValue()
	{
		return (mSearchValue);
	}
	private void startFetching()
	{
		// Sets the shared static search type before any result is stored.
		DomainSearchMgr.currentSearchType = DomainSearchMgr.SearchType.SINGLE;
		try
		{
			Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_FETCHING).sendToTarget(); // Event_FetchingData

			DomainSearchResult result = null;

			if (!stopped)
			{
				try
                {
                    // A WebServicesException is only logged, so result stays null and the generic
                    // error below is used.
                    result = GDCSAClient.instance().domainSearchSpinWS(domainSearchingActivity, mSearchValue);
                }
                catch (WebServicesException e)
                {
                    Log.e("gd", "Single domain search for \"" + mSearchValue + "\" failed");
                    e.printStackTrace();
                }
			}
			else
			{
				// Returning inside the try still runs the finally block, so DONE is posted after a
				// stop.
				return;
			}
            if (stopped)
            {
                return;
            }

            Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_PROCESSING).sendToTarget(); // Event_ProcessingReponse

            if (stopped)
            {
                return;
            }

            // Counts as positive only when the result exists and has no errors array. An empty
            // errors array counts as not positive and fails the length check below, so it also
            // gets the generic error.
            boolean positiveResults = result != null && result.getErrors() == null;

			// Positive results
            if (positiveResults)
            {
    			DomainSearchMgr.setDomainSearchResults(DomainSearchMgr.SearchType.SINGLE, result);
    			Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_RESULTS_READY).sendToTarget(); // Event_DisplayingResults
            }
            else
            {

                if (result != null && result.getErrors() != null && result.getErrors().length > 0)
                    Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_ERROR, result.getErrors()[0]).sendToTarget();
                else
                {
                    DisplayError dispError = new DisplayError();
                    dispError.errorTitle = domainSearchingActivity.getString(R.string.alert_display_error_title);
                    dispError.errorMsg = domainSearchingActivity.getString(R.string.dialog_message_error_domain_search_failed);
                    Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_ERROR, dispError).sendToTarget();
                }
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Posted on every path out of the try, so the handler always closes the progress
			// dialog.
			Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_DONE).sendToTarget();
		}
	}

	public void stopSearching()
	{
		stopped = true;
	}
}
