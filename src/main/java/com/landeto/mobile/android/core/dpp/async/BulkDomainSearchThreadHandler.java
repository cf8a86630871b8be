/*
 * Bulk variant of the search handler: it opens the bulk results screen when results are ready and
 * reloads TLD product info when a FETCHING message arrives. Closing the dialog on DONE is
 * inherited.
 */
package com.landeto.mobile.android.core.dpp.async;

import android.app.Activity;
import android.content.Intent;

import com.landeto.mobile.android.BulkDomainSearchResultsActivity;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.TldProductInfoMgr;

public class BulkDomainSearchThreadHandler extends DomainSearchThreadHandler {

	public BulkDomainSearchThreadHandler(Activity activity) {
		// Bulk searches have no single search value, so searchValue is null.
		super(activity, null);
	}

	@Override
	protected void onDomainSearchFetching() {
		super.onDomainSearchFetching();
		TldProductInfoMgr.getInstance().reload(Config.getConfigValues());		
	}

    @Override
	protected void onDomainSearchResultsReady() {
		Intent intent = new Intent(activity, BulkDomainSearchResultsActivity.class);
		// CLEAR_TOP brings an existing results activity to the front and clears the activities
		// above it instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onDomainSearchDone() {
		super.onDomainSearchDone();		
	}	   
}
