package com.landeto.mobile.android.core.notifications;

import com.landeto.mobile.OrderedItem;

import java.io.Serializable;

/**
 * Base of the entries (namespaces and settings) listed within a push category.
 */
public abstract class PushCategoryItem implements OrderedItem, Serializable {

    /**
     * Changing this value makes previously serialized entries fail to deserialize.
     */
    private static final long serialVersionUID = 7414021930592235261L;

    /**
     * Stays 0 until setOrder is called.
     */
    private int order;

    public String description;

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
