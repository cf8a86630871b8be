package com.landeto.mobile.android.core;

/**
 * Contains summary information about the shopper basket with respect to the
 * number of items in the basket, and the total amount.
 *
 */
public class BasketSummary {
    /**
     * Starts at zero; toString reports only this count, never the raw total.
     */
    public int count = 0;
    private String rawTotal;

	public void setRawTotal(final String raw) {
	    rawTotal = raw;
    }

    @Override
    public String toString() {
        return "BasketSummary: " + count;
    }
}
