package com.landeto.mobile.android.core;

import com.landeto.mobile.android.DropDownProduct;

/**
 * 
 *This interface is implemented by any class that needs to know when popup
 *that sets the pricing information for a domain/domains has been set. 
 */
public interface PricingHandler {
	
	/**
	 * Called when the pricing popup has set pricing on the holder; selectedProduct is the
	 * drop-down entry that was picked.
	 */
	public void pricingSet(AbstractPricableOptionHolder holder, DropDownProduct selectedProduct);
	
}
