/*
 * Holds the items of an about packet with the packet's MD5 key; add appends items to a list in
 * arrival order. AboutItem is an inner class, so it can only be created through an AboutInfo
 * instance.
 */
package com.landeto.mobile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container object that will hold about items for about packet
 */
public class AboutInfo implements Serializable, CSADocObject {
  public String md5;
  public List<AboutItem> aboutItems = new ArrayList<AboutItem>();

  public void add(AboutItem item) {
    aboutItems.add(item);
  }

  public String getMD5() {
    return md5;
  }

  public class AboutItem implements OrderedItem, Serializable {
    /**
     * Default rank reported by getOrder for any item whose order is never assigned.
     */
    public int order = 999999;
    public String text;
    public String type;
    public String link;

    public int getOrder() {
      return order;
    }

    @Override
    public String toString() {
      return "AboutItem: " + " type:" + this.type + " link:" + this.link;
    }

  }

}
