package com.landeto.mobile.android.core;

import com.landeto.mobile.android.core.dpp.AbstractOptionProductHolder;

import java.util.HashMap;

public class AbstractPricableOptionHolder extends AbstractOptionProductHolder
{
	/**
	 * This map may be shared: DomainSearchResult assigns the TLD-level holder's map to each
	 * domain, so a change here shows on every such domain.
	 */
	public HashMap<Integer, DomainProduct> m_hashYearPricing;
	public int selectedIndex;  //index in list that is selected
	public int selectedLength;  //length of domain that is selected
	public int defaultLength;      //length of domain that is default selected
	public int defaultLengthRow;  //row in list of length/price that these values apply to 
	public int firstYear;
	
	public AbstractPricableOptionHolder(){
		super();
		m_hashYearPricing = new HashMap<Integer, DomainProduct>();
	}

}
