/*
 * Orders shopper accounts by last use, ascending, so the least recently used comes first.
 */
package com.landeto.mobile.android.core;

import com.landeto.mobile.ShopperAccount;

import java.util.Comparator;

public class RecentShopperAccountComparator implements Comparator<ShopperAccount>{

	
	@Override
  public int compare(ShopperAccount object1, ShopperAccount object2) {
		int result = object1.getLastUse().compareTo(object2.getLastUse());
		
		return result;
  }

}
