/*
 * Single-search variant of the handler: it opens the single results screen when results are ready
 * and puts the searched value into each progress message. Closing the dialog on DONE is inherited.
 */
package com.landeto.mobile.android.core.dpp.async;

import android.app.Activity;
import android.content.Intent;

import com.crittercism.app.Crittercism;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.SingleDomainSearchResultsActivity;
import com.landeto.mobile.android.core.dpp.ui.DPPUI;

public class SingleDomainSearchThreadHandler extends DomainSearchThreadHandler {

	public SingleDomainSearchThreadHandler(Activity activity, String searchValue) {
		super(activity, searchValue);
	}

    @Override
	protected void onDomainSearchResultsReady() {
		Intent intent = new Intent(activity, SingleDomainSearchResultsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_TOP brings an existing results activity to the front instead of stacking another
		// copy.
		activity.startActivity(intent);
	}

	@Override
	protected void onDomainSearchDone() {
		super.onDomainSearchDone();		
	}

    @Override
    protected void updateProgress(int progressStringId) { 

        if (DPPUI.mProgressDialog != null) {
                                
            // The step text is read first so that it can be passed as an argument to the wrapping
            // template.
            String progressString = activity.getString(progressStringId);
            
            try {
                // Formats the template resource with two arguments, the search value and the step
                // text. If formatting fails, the exception is reported to Crittercism and the
                // dialog keeps its previous message.
                progressString = activity.getString(R.string.dialog_message_single_domain_search_progress, searchValue, progressString);
    
                DPPUI.mProgressDialog.setMessage(progressString);
            }
            catch (Exception e) {
                Crittercism.logHandledException(e);
            }
        }
    }
    
}
