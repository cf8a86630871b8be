/*
 * Abstract base holding an interface name and script text, which subclasses pass through the
 * constructor.
 */
package com.landeto.mobile.android.ui.webview;

public abstract class JavaScriptInterface {
    public String interfaceName;
    public String scriptTxt;

    public JavaScriptInterface(String interfaceName, String javascript) {
        this.interfaceName = interfaceName;
        this.scriptTxt = javascript;
    }
}
