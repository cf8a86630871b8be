package com.landeto.mobile.android.core.dpp;

/**
 * 
 *This interface is implemented by any class that needs to know when options
 *which are held by an AbstractOptionProductHolder have an option that has 
 *changed state within its options list. 
 */
public interface OptionCheckedHandler {
	/**
	 * theValue is the option's new checked state.
	 */
	public void optionChecked(AbstractOptionProductHolder theHolder, DomainSearchResultOption theOption, boolean theValue);
	/**
	 * theValue is the product's new checked state.
	 */
	public void productChecked(AbstractOptionProductHolder theHolder, TldProductInfo.TldProduct theProduct, boolean theValue);
}
