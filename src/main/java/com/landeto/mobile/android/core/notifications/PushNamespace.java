package com.landeto.mobile.android.core.notifications;

/**
* Representation of a push "namespace" item within a push category.
*/
public class PushNamespace extends PushCategoryItem {

    private static final long serialVersionUID = -26241526265816169L;

    /**
     * The namespace ID for push activation.
     */
    public String namespace;
    public String subscribeId;
    /**
     * Defaults to shopper, the only push type defined.
     */
    public PushNotificationNamespaces.PushType pushType = PushNotificationNamespaces.PushType.shopper;

}
