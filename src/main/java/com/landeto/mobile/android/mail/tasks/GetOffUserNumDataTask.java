package com.landeto.mobile.android.mail.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.GDMailAccount;
import com.landeto.mobile.android.mail.sax.GetOffUserNumHandler;
import com.landeto.mobile.android.ws.GDMSAClient;

/**
 * AsyncTask to obtain the OFF User Num (and other associated data, e.g. home folder)
 * associated with the logged-in Mail account's email address
 */
public class GetOffUserNumDataTask extends AsyncTask<Void, Void, Void>
{
	@Override
    protected Void doInBackground(Void... params)
    {
    	if (!isCancelled())
    	{
    		onProgressUpdate();
    		
    		// We need the email address of the current Mail account
    		AccountManager am = AccountManager.getInstance();
    		
    		GDMailAccount curAccount = am.getCurrentAccount();
    		
    		// Without a current account or an email address, no request is made and the stored OFF
    		// user num and home folder keep their values.
    		if (curAccount != null)
    		{
    			String emailAddr = curAccount.getEmail();
    			
    			if (!TextUtils.isEmpty(emailAddr))
    			{
		    		try 
		    		{
						GetOffUserNumHandler.OffUserNumData userNumData = GDMSAClient.instance().getOffUserNumRequestForEmail(this, emailAddr);
						
						// A null result also leaves the previous values in place. Both values are
						// set together from the same response.
						if (userNumData != null)
						{
							am.setAssociatedOFFUserNum(userNumData.mUserNum);
							
							am.setOFFHomeFolder(userNumData.mHomeFolderId);
						}
						
					} 
		    		catch (WebServicesException e) 
					{
		    			// Failures are only logged, and the task still returns null.
		    			Log.e("gdmail", "Error getting OFF user num data: " + e);
					}
    			}
    		}
    		
    		
    		if (!isCancelled())
    		{
    			onProgressUpdate();
    		}
    		
    	}
    	
		return null;
    }
}
