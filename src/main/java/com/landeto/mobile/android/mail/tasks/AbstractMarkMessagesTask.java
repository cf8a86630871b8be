/*
 * Sends a mark action, such as flag or unflag, for a list of message header numbers to the
 * web-service client on a background thread, with an optional progress bar. onPreExecute picks the
 * progress text from the action and the header count, and doInBackground advances the bar once
 * before and once after the remote call. A failed call is only printed, so the task finishes the
 * same way whether or not marking worked.
 */
package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ws.GDMSAClient;

import java.util.List;

/**
 * A Task to handle marking messages with the given action (e.g. flag, unflag)
 * 
 */
public class AbstractMarkMessagesTask extends GDMailTask<Void, Void, Void> 
{
	private static final int PROGRESS_STEPS = 2;
	
	protected String mAction;
	private List<Long> mHeaderNumsList;
	
	private boolean mShowProgress;
	
	public AbstractMarkMessagesTask (Activity activity,
									 String action, 
									 List<Long> headerNumsList, 
									 boolean showProgress)
	{
		super(activity);
		
		mAction = action;
		mHeaderNumsList = headerNumsList;
		mShowProgress = showProgress;
	}
	
    @Override
    protected void onPreExecute()
    {
    	super.onPreExecute();
    	
    	int messageHeaderCount = mHeaderNumsList.size();
    	
    	if (mShowProgress)
    	{
    		int msgId = 0;
        	// Only flag and unflag choose the flagging text, and any other action gets the marking
        	// text; for example, flag with 3 headers gives the plural flagging message. The list
        	// size is read even when progress is hidden, so the list must not be null.
        	if (mAction.equals("flag") || mAction.equals("unflag"))
        	{
        		msgId = (messageHeaderCount > 1) ? R.string.progress_msg_flagging_messages : R.string.progress_msg_flagging_message;
        	}
        	else
        	{
        		msgId = (messageHeaderCount > 1) ? R.string.progress_msg_marking_messages : R.string.progress_msg_marking_message;
        	}
        	
        	mMailProgressBar.setText(mActivity.getString(msgId));
        	
        	mMailProgressBar.setSteps(PROGRESS_STEPS*2);
        	
        	mMailProgressBar.show(true);
    	}
    }
    
	@Override
    protected Void doInBackground(Void... params)
    {
    	if (!isCancelled())
    	{
    		onProgressUpdate();
    		
    		try 
    		{
    			GDMSAClient.instance().markMessages(this, mHeaderNumsList, mAction);
			} 
    		catch (WebServicesException e) 
			{
				e.printStackTrace();
			}
    		
    		onProgressUpdate();
    	}
    	
    	return null;
    }
}
