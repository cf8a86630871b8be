/*
 * Sorts shopper accounts by shopper ID string, placing null IDs first.
 */
package com.landeto.mobile.android.core;

import com.landeto.mobile.ShopperAccount;

import java.util.Comparator;

/**
 * Compares shopper accounts based on shopper Id.
 */
public class ShopperIDAccountComparator implements Comparator<ShopperAccount> {

  @Override
  public int compare(ShopperAccount object1, ShopperAccount object2) {
    // A null first ID returns -1 without checking the second ID.
    if (object1.getShopperID() == null) {
      return -1;
    }
    if (object2.getShopperID() == null) {
      return 1;
    }
    // Plain String ordering, so "a1" sorts before "b1".
    return object1.getShopperID().compareTo(object2.getShopperID());
  }
  
}
