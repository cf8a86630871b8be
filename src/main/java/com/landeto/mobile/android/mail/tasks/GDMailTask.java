/*
 * Base for background mail tasks that share one progress bar built for the given activity.
 * onPreExecute attaches the bar to the activity's content view, so subclasses call super before
 * showing it. Each onProgressUpdate call advances the bar one step, and onPostExecute and
 * cancelTask both hide it.
 */
package com.landeto.mobile.android.mail.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.landeto.mobile.android.mail.MailProgressBar;

public abstract class GDMailTask<T1, T2, T3> extends AsyncTask<T1, T2, T3>
{
	protected Activity mActivity;
	
	protected MailProgressBar mMailProgressBar;
	
	public GDMailTask(Activity activity)
	{
		super();
		
		mActivity = activity;
		
		mMailProgressBar = new MailProgressBar(mActivity);
	}
	
	@Override
	protected void onPreExecute()
	{
		mMailProgressBar.setParent((ViewGroup)mActivity.findViewById(android.R.id.content));
	}

	@Override
	public void onProgressUpdate(T2... values) 
	{					
		super.onProgressUpdate(values);
		
		mMailProgressBar.increment();
	}
	
	@Override
	protected void onPostExecute(T3 t)
	{
		mMailProgressBar.hide(true);
	}
	
	public void cancelTask()
	{
		super.cancel(true);
		
		mMailProgressBar.hide(true);
	}
}
