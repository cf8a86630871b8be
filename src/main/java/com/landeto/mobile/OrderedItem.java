package com.landeto.mobile;

/**
 * Interface used for any service layer items that should be rendered orderly.
 */
public interface OrderedItem {
  /**
   * Sort key for rendering; LegalInfo builds its ordered sets with OrderedItemComparator.
   */
  int getOrder();
}
