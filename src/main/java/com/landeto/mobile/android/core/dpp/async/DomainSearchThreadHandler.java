package com.landeto.mobile.android.core.dpp.async;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.dpp.ui.DPPUI;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.UIUtil;

public abstract class DomainSearchThreadHandler extends Handler {
	Activity activity;
	String searchValue;

	public DomainSearchThreadHandler(Activity activity, String searchVal) {
		this.activity = activity;
	    this.searchValue = searchVal;
	}

	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			DPPUI.createAndShowDomainSearchProgressDlg(activity, this);
		} else if (msg.what == 2) {
			updateProgress(R.string.dialog_message_domain_search_progress_fetching_data);
			onDomainSearchFetching();
		} else if (msg.what == 3) {
			updateProgress(R.string.dialog_message_domain_search_progress_processing_response);
		} else if (msg.what == 4) {
			updateProgress(R.string.dialog_message_domain_search_progress_parsing_result);
		} else if (msg.what == 7) {
			DisplayError dispError = (DisplayError) msg.obj;
			UIUtil.displayError(activity, dispError);
		} else if (msg.what == 8) {
			updateProgress(R.string.dialog_message_domain_search_progress_loading_product_info);
		} else if (msg.what ==5) {
			updateProgress(R.string.dialog_message_domain_search_progress_displaying_results);
			onDomainSearchResultsReady();
		} else if (msg.what ==6) {
			updateProgress(R.string.done);
			onDomainSearchDone();
		} else if (msg.what ==9) {
			updateProgress(R.string.canceled);
			onDomainSearchCanceled();
		}
	}

	private void onDomainSearchCanceled() {
		try {
			DPPUI.mProgressDialog.dismiss();
		} catch (Exception e) {
			Log.w("gd", "unable to close domainSearchProgressDlg: " + e);
		}			
	}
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
        if (DPPUI.mProgressDialog != null)
        {
            String progressString = activity.getString(progressStringId);

            DPPUI.mProgressDialog.setMessage(progressString);
        }
    }
}
