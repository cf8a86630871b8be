package com.landeto.mobile;

import com.landeto.mobile.android.core.OrderedItemComparator;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * Parsed legal content with its MD5 key: categories, each holding its own sorted items, and a
 * top-level sorted set of items. LegalCategory and LegalItem are inner classes, so each is created
 * through a LegalInfo instance.
 */
public class LegalInfo implements Serializable, CSADocObject {
  private static final long serialVersionUID = -3551692658069004521L;

  public String md5 = null;

  /**
   * A TreeSet keeps only one of any elements its comparator ranks as equal, so sorting by
   * OrderedItemComparator also decides which entries count as duplicates.
   */
  public TreeSet<LegalCategory> legalCategories = new TreeSet<LegalCategory>(new OrderedItemComparator());

  public TreeSet<LegalItem> legalItems = new TreeSet<LegalItem>(new OrderedItemComparator());

  @Override
  public String getMD5() {
    return md5;
  }

  public class LegalCategory implements OrderedItem, Serializable {
    private static final long serialVersionUID = -659975178781930634L;

    public int order;

    public String name;

    public String mCiCode;

    public TreeSet<LegalItem> legalItems = new TreeSet<LegalItem>(new OrderedItemComparator());

    @Override
    public int getOrder() {
      return order;
    }

    @Override
    public String toString() {
      return this.name;
    }
  }

  public class LegalItem implements OrderedItem, Serializable {
    private static final long serialVersionUID = 5557428167954809440L;

    public int order;

    public String name;

    public String url;

    public String mCiCode;

    @Override
    public int getOrder() {
      return order;
    }

    public String toString() {
      return this.name;
    }
  }

}
