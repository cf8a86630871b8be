/*
 * Runs the add-to-cart request away from the calling thread and reports through a Handler: a BEGIN
 * message, then the request, then DONE, or one of two error messages in place of DONE if the
 * request throws.
 */
package com.landeto.mobile.android.core;

import android.os.Handler;
import android.os.Message;

import com.landeto.mobile.android.DisplayErrorException;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;

import java.util.List;

public class AddDomainsToCartThread extends Thread
{
	Handler addToCartHandler;
	private List<SearchedDomain> domains;
	
	public AddDomainsToCartThread(Handler handler, List<SearchedDomain> domains)
	{
		addToCartHandler = handler;
		this.domains = domains;
	}

	/**
	 * Messages sent after this call go to the new handler; messages already sent keep the old one
	 * as their target.
	 */
	public void setHandler(Handler handler)
	{
		addToCartHandler = handler;
	}
	
	public void run()
	{
		try 
		{
			Message.obtain( addToCartHandler, DomainSearchMgr.ADD_TO_CART_BEGIN).sendToTarget();

			DomainSearchMgr.sendAddDomainsRequest(domains, addToCartHandler);
			
			// Reached only when sendAddDomainsRequest returns without throwing, so after BEGIN the
			// handler sees DONE or an error, never both.
			Message.obtain(addToCartHandler, DomainSearchMgr.ADD_TO_CART_DONE).sendToTarget();
		} 
		catch (DisplayErrorException e) 
		{
			//get rid of the cancel dialog
			if(e.getDisplayError().errorMsg.toLowerCase().contains("duplicate"))
				Message.obtain( addToCartHandler, DomainSearchMgr.ADD_TO_CART_DUPLICATE_ERROR).sendToTarget();
			else
				Message.obtain( addToCartHandler, DomainSearchMgr.ADD_TO_CART_ERROR, e.getDisplayError()).sendToTarget();
		}
		
	}
	
	
}
