/*
 * Holds one push category: its name, category string and entries, plus an order value that ranks
 * the category itself among others.
 */
package com.landeto.mobile.android.core.notifications;

import com.landeto.mobile.OrderedItem;
import com.landeto.mobile.android.core.OrderedItemComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of push namespaces and settings.
 */
public class PushCategory implements OrderedItem, Serializable {

    private static final long serialVersionUID = -5318226744960527813L;

    private int order;

    public String name;
    public String category;

    /**
     * Starts as an empty list rather than null, so sortNamespaces works before any entry is added.
     */
    public List<PushCategoryItem> items = new ArrayList<PushCategoryItem>();

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Sort the namespaces and settings of this category.
     */
    public void sortNamespaces() {
        // Collections.sort is stable, so entries with equal order keep their current relative
        // positions.
        Collections.sort(items, new OrderedItemComparator());
    }

}
