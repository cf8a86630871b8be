/*
 * Runs a bulk domain search on a background thread and reports each stage to a Handler as message
 * codes. run posts START and LOADING_PRODUCT_INFO, then asks TldProductInfoMgr to reload TLD
 * product info; the search runs only when the listener reports an update, and an error is posted
 * when it does not. The search removes duplicate names, enforces a maximum count taken from
 * resources, calls the bulk web service, parses its XML with a SAX handler and stores the results
 * in DomainSearchMgr's static state. setHandler must be called before start, since every message
 * targets mHandler.
 */
package com.landeto.mobile.android.core.dpp.async;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.TldProductInfo;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.TldProductInfoMgr;
import com.landeto.mobile.sax.BulkDomainSearchHandler;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BulkDomainSearchThread extends Thread {
	
	private Activity dppSearchActivity;	
	private List<String> domainsToSearch;
	private List<String> userEnteredDomains;
	private Handler mHandler;
	/**
	 * Set from another thread by stopSearching and checked only at fixed points, so a stop during
	 * the web call still lets the call finish but skips storing its results.
	 */
	private boolean stopped = false;
	
	public BulkDomainSearchThread(Activity activity, List<String> bulkDomainList) {
		dppSearchActivity = activity;
		userEnteredDomains = bulkDomainList;
	}

	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	public void run() {

            Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_START).sendToTarget();
			
			// alert caller that we are about to fetch the list
			Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_LOADING_PRODUCT_INFO).sendToTarget(); 
			
			// A stop requested before this check skips both the reload and the search.
			if (!stopped) {			
				// runs the search once the TLD product info has been reloaded
				CSAUpdateListener<TldProductInfo> csaUpdateListener = new CSAUpdateListener<TldProductInfo>() {
					@Override
					public void updatedFromWS(TldProductInfo csaObj) {
						doTheBulkDomainSearch();
					}			
					@Override
					public void noUpdateFromWS(TldProductInfo csaObj) {			
						DisplayError dispError = new DisplayError();
						dispError.errorTitle = dppSearchActivity.getString(R.string.domain_search_error_title);
						dispError.errorMsg = dppSearchActivity.getString(R.string.problem_try_again_later);
						Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_ERROR, dispError).sendToTarget();
					}
				};			
				// Returns without waiting for the search; the search itself runs from the
				// listener's updatedFromWS callback.
				TldProductInfoMgr.getInstance().reload(Config.getConfigValues(), csaUpdateListener);
			}
	}
	
	
	private void doTheBulkDomainSearch() {
		// The search type is set first because clearResultsForCurrentSearchType clears the results
		// for whichever type is current.
		DomainSearchMgr.currentSearchType = DomainSearchMgr.SearchType.BULK;
		DomainSearchMgr.clearResultsForCurrentSearchType();
		
		int max = dppSearchActivity.getResources().getInteger(R.integer.max_bulk_domain_count);		
		if (userEnteredDomains == null || userEnteredDomains.isEmpty()) {
			// if no domains to process
			Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_DONE).sendToTarget(); 
			DisplayError dispError = new DisplayError();
			dispError.errorMsg = dppSearchActivity.getString(R.string.enter_a_domain);
			dispError.errorTitle = dppSearchActivity.getString(R.string.domain_search_error_title);
			Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_ERROR, dispError).sendToTarget();
		} else {				
			// preprocess the domains
			domainsToSearch = fixBulkDomainsList(userEnteredDomains, DomainSearchMgr.selectedBulkTlds);
			BulkDomainSearchHandler saxhandler;	
			String response;
			// The limit is checked against the list as entered, before duplicates are removed. If
			// max were 20, for example, 21 entries would be rejected even if only 15 of them were
			// distinct.
			if (userEnteredDomains.size() > max) {
				Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_DONE).sendToTarget();				
				DisplayError dispError = new DisplayError();
				// Only the message is set here, so errorTitle keeps DisplayError's default.
				String error = dppSearchActivity.getString(R.string.exceededMaxBulkDomains) + ": " + max;	
				dispError.errorMsg = error;
				Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_ERROR, dispError).sendToTarget();
			} else {
				// History records the list as entered, duplicates included.
				DomainSearchMgr.addToHistory(userEnteredDomains);
				if (!stopped) {
					try {
						response = GDCSAClient.instance().bulkDomainSearchExWS(domainsToSearch, DomainSearchMgr.selectedBulkTlds);
						saxhandler = new BulkDomainSearchHandler();
						Utils.xml().parseViaSAX(response, saxhandler);
						// After a stop, the parsed results are dropped; the finally block still
						// posts DONE.
						if (stopped)
							return;

						DomainSearchMgr.setDomainSearchResults(DomainSearchMgr.SearchType.BULK, saxhandler.result);																
						// put all available domains in desired domain
						for (SearchedDomain sd: DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.BULK).availableDomains)	{
							DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.BULK).desiredDomains.add(sd);											
						}
						Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_RESULTS_READY).sendToTarget(); // Event_DisplayingResults						
						DomainSearchMgr.cacheBulkSearchText = null;					
					} catch (Exception e) {
						e.printStackTrace();
						DisplayError dispError = new DisplayError();
						dispError.errorTitle = dppSearchActivity.getString(R.string.domain_search_error_title);
						dispError.errorMsg = dppSearchActivity.getString(R.string.problem_try_again_later);
						Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_ERROR, dispError).sendToTarget();
					} finally {
						// Runs on every path through the try, including the early return and any
						// exception.
						Message.obtain(mHandler, DomainSearchMgr.DOMAIN_SEARCH_DONE).sendToTarget();
					}
				}
			}
		}		
	}

	/**
	 * Removes duplicate domains from the user's list
	 * @param userDomainsToSearch
	 * @param spinSelectedTlds
	 * @return
	 */
	private List<String> fixBulkDomainsList(List<String> userDomainsToSearch, HashSet<String> spinSelectedTlds) {
		// The HashSet drops only exact duplicates, so "a.com" and "A.com" both stay. The returned
		// list does not keep the input order.
		Set<String> domainWithoutDuplicates = new HashSet<String>();
		List<String> fetchEntireList = new ArrayList<String>(spinSelectedTlds);
		for (String dd : userDomainsToSearch) {
			domainWithoutDuplicates.add(dd);
		}
		return new ArrayList<String>(domainWithoutDuplicates);
	}

	public void stopSearching() {
		stopped = true;
	}
}
