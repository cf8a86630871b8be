/*
 * Expiring item whose display text joins an optional common name and a description.
 */
package com.landeto.mobile.android.core.alerts;

import com.landeto.mobile.utils.StringUtil;

public class ExpiringProduct extends AbstractExpiring {
    private String commonName;
    private String desc;
    
    public void setDesc(String desc) {
        this.desc = desc;
    }
    
    public void setCommonName(String cn) {
        this.commonName = cn;
    }

    @Override
    public String getDisplay() {
        // Example: common name "SSL" and desc "Standard" give "SSL: Standard"; a blank common name
        // gives just "Standard", and an unset desc appends "null".
        StringBuilder sb = new StringBuilder();
        if (StringUtil.isNotBlank(this.commonName)) {
            sb.append(this.commonName).append(": ");
        }
        sb.append(desc);
        return sb.toString();
    }
    
}
