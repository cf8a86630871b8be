/*
 * Alert whose add overloads for expiring items leave the item list unchanged.
 */
package com.landeto.mobile.android.core.alerts;

public class FailedBilling extends AbstractAlert {


    public void add(ExpiringProduct p) {
    }

    public void add(Expiring p) {

    }
}
