/*
 * Contract for an alert: a two-level severity, description, action text and URL, each readable and
 * settable, plus a list of items added one at a time.
 */
package com.landeto.mobile.android.core.alerts;

import java.util.List;

public interface Alert {
    
    public enum Severity {MAJOR, MINOR}
    
    public Severity getSeverity();
    
    public String getActionText();
    
    public String getDescription();
    
    public String getActionURL();
    
    public void setSeverity(Severity s);
    
    public void setActionText(String text);
    
    public void setActionURL(String url);
    
    public void setDescription(String desc);
    
    public void add(AlertItem item);
    
    public List<? extends AlertItem> getItems();

}
