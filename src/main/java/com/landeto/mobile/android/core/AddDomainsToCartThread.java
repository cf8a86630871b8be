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

	public void setHandler(Handler handler)
	{
		addToCartHandler = handler;
	}
	
	public void run()
	{
		try 
		{
			Message.obtain( addToCartHandler, 21).sendToTarget();

			DomainSearchMgr.sendAddDomainsRequest(domains, addToCartHandler);
			
			Message.obtain(addToCartHandler, 22).sendToTarget();
		} 
		catch (DisplayErrorException e) 
		{
			//get rid of the cancel dialog
			if(e.getDisplayError().errorMsg.toLowerCase().contains("duplicate"))
				Message.obtain( addToCartHandler, 25).sendToTarget();
			else
				Message.obtain( addToCartHandler, 23, e.getDisplayError()).sendToTarget();
		}
		
	}
	
	
}
