/*
 * Holds the alerts to show and a summary count, and reports whether any alert is major.
 */
package com.landeto.mobile.android.core.alerts;

import java.util.ArrayList;
import java.util.List;

public class AlertData {
    public class AlertSummary {
        public int count;
    }
    
    public AlertSummary alertSummary;
    public List<Alert> alerts;
    
    public AlertData() {
        this.alerts = new ArrayList<Alert>();
    }
    
    public void add(Alert a) {
        this.alerts.add(a);
    }
    
    /**
     * Stops at the first MAJOR alert and gives false for an empty list; every alert needs a
     * severity set, since a null one makes the equals call throw.
     */
    public boolean isMajor() {
        boolean major = false;
        for (Alert a:alerts) {
            if (a.getSeverity().equals(Alert.Severity.MAJOR)) {
                major = true;
                break;
            }
        }
        return major;
    }
}
