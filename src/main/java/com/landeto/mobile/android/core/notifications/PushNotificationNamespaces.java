/*
 * Holds the push categories delivered as a CSA doc object, with its md5 returned by getMD5.
 * sortAll orders the categories with OrderedItemComparator, then has each category sort its own
 * namespaces.
 */
package com.landeto.mobile.android.core.notifications;

import com.landeto.mobile.CSADocObject;
import com.landeto.mobile.android.core.OrderedItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushNotificationNamespaces implements CSADocObject {

    private static final long serialVersionUID = 3202111336644089011L;

    /**
     * PushType has a single value, shopper, which is also PushNamespace's default pushType.
     */
    public enum PushType {
        shopper    // we're only going to be handling shopper stuff, so...  highlander style
    }

    public String md5;

    public List<PushCategory> categories = new ArrayList<PushCategory>();

    @Override
    public String getMD5() {
        return md5;
    }

    /**
     * Sort categories, namespaces, and settings.
     */
    public void sortAll() {
        OrderedItemComparator comp = new OrderedItemComparator();
        Collections.sort(categories, comp);
        for (PushCategory cat : categories) {
            cat.sortNamespaces();
        }
    }

}
