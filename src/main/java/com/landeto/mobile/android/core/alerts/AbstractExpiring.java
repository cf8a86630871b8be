/*
 * Expiring base whose date getter always returns null and whose setter ignores its argument.
 */
package com.landeto.mobile.android.core.alerts;

import java.util.Date;

public abstract class AbstractExpiring implements Expiring{
    public AbstractExpiring() {
    }
    public Date getExpirationDate() {
        return null;
    }
    public void setExpirationDate(Date date) {
    }
}
