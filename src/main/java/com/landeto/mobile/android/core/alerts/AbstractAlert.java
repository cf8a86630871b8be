/*
 * Base implementation of Alert that keeps severity, description, action text and URL in fields and
 * collects items in a list. The constructor starts with an empty item list and empty action text,
 * while severity, description and URL stay null until set. getItems returns the field itself, so
 * adding to the returned list changes this alert.
 */
package com.landeto.mobile.android.core.alerts;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAlert implements Alert {
    private List<AlertItem> alertItems;
    private Alert.Severity severity;
    private String description;
    private String actionText;
    private String actionURL;

    public AbstractAlert() {
        this.alertItems = new ArrayList<AlertItem>();
        this.actionText = "";
    }

    public void setSeverity(Alert.Severity severity) {
        this.severity = severity;
    }

    public void setActionURL(String actionURL) {
        this.actionURL = actionURL;
    }

    public Alert.Severity getSeverity() {
        return this.severity;
    }

    public String getActionText() {
        return this.actionText;
    }

    public String getActionURL() {
        return this.actionURL;
    }

    public void setActionText(String atext) {
        this.actionText = atext;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return this.description;
    }
    
    /**
     * Items are appended in call order and duplicates are kept.
     */
    public void add(AlertItem expiring) {
        alertItems.add(expiring);
    }
    
    public List<AlertItem> getItems() {
        return this.alertItems;
    }
}
