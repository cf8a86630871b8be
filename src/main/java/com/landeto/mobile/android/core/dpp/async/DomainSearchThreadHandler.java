/*
 * Turns the message codes posted by the search threads into UI work on this handler's thread.
 * START opens the progress dialog, the intermediate codes change its text, ERROR shows the
 * DisplayError carried in msg.obj, and RESULTS_READY, DONE and CANCELED call hooks. The dialog is
 * the static DPPUI.mProgressDialog, so it is shared by every handler. Subclasses must supply
 * onDomainSearchResultsReady and can override the other hooks and updateProgress.
 */
package com.landeto.mobile.android.core.dpp.async;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.ui.DPPUI;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.UIUtil;

public abstract class DomainSearchThreadHandler extends Handler {
	/**
	 * Package-private so that subclasses in this package can read the activity and search value.
	 */
	Activity activity;
	String searchValue;

	public DomainSearchThreadHandler(Activity activity, String searchVal) {
		this.activity = activity;
	    this.searchValue = searchVal;
	}

	public void handleMessage(Message msg) {
		// Codes that match none of these branches are ignored.
		if (msg.what == DomainSearchMgr.DOMAIN_SEARCH_START) {
			// The handler is passed in along with the activity when the dialog is created.
			DPPUI.createAndShowDomainSearchProgressDlg(activity, this);
		} else if (msg.what == DomainSearchMgr.DOMAIN_SEARCH_FETCHING) {
			updateProgress(R.string.dialog_message_domain_search_progress_fetching_data);
			onDomainSearchFetching();
		} else if (msg.what == DomainSearchMgr.DOMAIN_SEARCH_PROCESSING) {
			updateProgress(R.string.dialog_message_domain_search_progress_processing_response);
		} else if (msg.what == DomainSearchMgr.DOMAIN_SEARCH_PARSING) {
			updateProgress(R.string.dialog_message_domain_search_progress_parsing_result);
		} else if (msg.what == DomainSearchMgr.DOMAIN_SEARCH_ERROR) {
			// The cast requires msg.obj to be a DisplayError; any other type throws
			// ClassCastException here.
			DisplayError dispError = (DisplayError) msg.obj;
			UIUtil.displayError(activity, dispError);
		} else if (msg.what == DomainSearchMgr.DOMAIN_SEARCH_LOADING_PRODUCT_INFO) {
			updateProgress(R.string.dialog_message_domain_search_progress_loading_product_info);
		} else if (msg.what ==DomainSearchMgr.DOMAIN_SEARCH_RESULTS_READY) {
			updateProgress(R.string.dialog_message_domain_search_progress_displaying_results);
			onDomainSearchResultsReady();
		} else if (msg.what ==DomainSearchMgr.DOMAIN_SEARCH_DONE) {
			updateProgress(R.string.done);
			onDomainSearchDone();
		} else if (msg.what ==DomainSearchMgr.DOMAIN_SEARCH_CANCELED) {
			updateProgress(R.string.canceled);
			onDomainSearchCanceled();
		}
	}

	private void onDomainSearchCanceled() {
		try {
			// Catches any failure while closing, for example a null dialog when START never
			// created one, so cancelling cannot crash the UI thread.
			DPPUI.mProgressDialog.dismiss();
		} catch (Exception e) {
			Log.w("gd", "unable to close domainSearchProgressDlg: " + e);
		}			
	}
	/**
	 * Default hook that does nothing; the bulk handler overrides it.
	 */
	protected void onDomainSearchFetching() {
	}

    protected abstract void onDomainSearchResultsReady();

    protected void onDomainSearchDone()
    {
        try
        {
            DPPUI.mProgressDialog.dismiss();
        }
        catch (Exception e)
        {
            Log.w("gd", "unable to close domainSearchProgressDlg: " + e);
        }
    }

    protected void updateProgress(int progressStringId)
    {
        // Progress codes that arrive while no dialog exists are skipped instead of throwing.
        if (DPPUI.mProgressDialog != null)
        {
            String progressString = activity.getString(progressStringId);

            DPPUI.mProgressDialog.setMessage(progressString);
        }
    }
}
