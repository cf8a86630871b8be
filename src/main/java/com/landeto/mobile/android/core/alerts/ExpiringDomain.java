/*
 * Expiring item whose name is also its display text, null until setName is called.
 */
package com.landeto.mobile.android.core.alerts;

public class ExpiringDomain extends AbstractExpiring {
    public String name;

    public ExpiringDomain() {
        super();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return this.name;
    }
}
