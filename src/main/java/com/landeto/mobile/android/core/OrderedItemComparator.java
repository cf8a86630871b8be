package com.landeto.mobile.android.core;

import com.landeto.mobile.OrderedItem;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Random;

/**
 * This is used for sorting anything that extends OrderedItem
 */
public class OrderedItemComparator implements Comparator<OrderedItem>,
		Serializable {

	/**
	 * Seeded with the current time, so ties are broken differently on each run.
	 */
	static Random rand = new Random(System.currentTimeMillis());

	@Override
	public int compare(OrderedItem object1, OrderedItem object2) {

		// Never returns 0. Items with equal order get -1 or 1 at random, so their relative
		// position is not stable between calls.
		int returnValue = -1;

		if (object1.getOrder() == object2.getOrder()) {
			// equal orders are placed in random order
			returnValue = rand.nextBoolean() ? -1 : 1;
		} else if (object1.getOrder() >= object2.getOrder()) {
			returnValue = 1;
		} else {
			returnValue = -1;
		}
		
		return returnValue;
	}

}
