package com.landeto.mobile.android.core;

/**
 * A TLD counts as available for mobile unless isAvailableForMobile is cleared.
 */
public class SearchedTld {
	public String name;

	/**
	 * indicates whether this TLD can be used against the mobile web service. If
	 * it isn't, we should present the user with an "order online" button.
	 */
	boolean isAvailableForMobile = true;
}
