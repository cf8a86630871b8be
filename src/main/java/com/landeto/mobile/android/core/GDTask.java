package com.landeto.mobile.android.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.landeto.mobile.android.ui.GDProgressBar;

/**
 * Generic AsyncTask that can perform long running processes off the UI thread
 * and show a dedicated progress bar during the tasks lifetime
 */
public abstract class GDTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {

	/**
	 * reference to our launching activity
	 */
	protected Activity mActivity;

	/**
	 * the progress bar that will track, display, and dismiss our work
	 */
	protected GDProgressBar mGDProgressBar;
	
	public GDTask(Activity launchingActivity) {
		super();
		mActivity = launchingActivity;
		// The bar is created with the task, but it is only attached to a parent view in
		// onPreExecute.
		mGDProgressBar = new GDProgressBar(mActivity);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the bar sits on the activity's root
		// content view for the whole run.
		mGDProgressBar.setParent((ViewGroup)mActivity.findViewById(android.R.id.content));
	}

	@Override
	public void onProgressUpdate(T2... t2) {
		super.onProgressUpdate(t2);
		// Each publishProgress call advances the bar by exactly one step, whatever values are
		// passed.
		mGDProgressBar.increment();
	}

	/**
	 * Perform any work that needs to occur on the UI thread.  Be sure to call 
	 * "super" first, if you override this
	 * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override	
    protected void onPostExecute(T3 result) {
		mGDProgressBar.hide(true);
    }

    
    /**
     * This should be called from the UI layer when you want to terminate
     * a running task
     */
    public void cancelTask() {
    	// After cancel(true), onPostExecute is not called, so the bar must be hidden here as well.
    	super.cancel(true);
		mGDProgressBar.hide(true);

    }
    
    

}
