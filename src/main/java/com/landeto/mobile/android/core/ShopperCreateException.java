/*
 * Carries a server DisplayError, or a plain message, for a failed shopper account creation.
 */
package com.landeto.mobile.android.core;

import com.landeto.mobile.sax.DisplayError;

public class ShopperCreateException extends Exception {

	private static final long serialVersionUID = 5714007323275382370L;

	public DisplayError displayError;

	
	public ShopperCreateException(DisplayError de) {
		// Title and message are joined with no separator. displayError stays null when the String
		// constructor is used.
		super(de.errorTitle + de.errorMsg);
		displayError = de;
	}

	public ShopperCreateException(String string) {
		super(string);
	}


}
