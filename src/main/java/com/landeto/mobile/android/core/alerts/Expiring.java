/*
 * Alert item carrying an expiration date that can be read and replaced.
 */
package com.landeto.mobile.android.core.alerts;

import java.util.Date;

public interface Expiring extends AlertItem {
    public Date getExpirationDate();
    public void setExpirationDate(Date date);
}
