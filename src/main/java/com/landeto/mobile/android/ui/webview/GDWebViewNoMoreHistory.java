package com.landeto.mobile.android.ui.webview;

/**
 * Indication when there is no more history
 */
public class GDWebViewNoMoreHistory extends Exception { }
