/*
 * AsyncTask base that keeps the activity passed to its constructor for subclasses to use; its
 * default background work returns null, and its progress hook only calls up to AsyncTask.
 */
package com.landeto.mobile.android.off;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Base task that keeps a reference to the calling activity
 */
public abstract class GDOFFTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result>
{
    protected Activity mActivity;

    public GDOFFTask (Activity ctx) {
    	this.mActivity = ctx;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @Override
	protected Result doInBackground(Params... params)
	{
		return null;
	}

    @SuppressWarnings({"UnusedDeclaration"})
    @Override
	public void onProgressUpdate(Progress... values)
	{
		super.onProgressUpdate(values);
	}

}
