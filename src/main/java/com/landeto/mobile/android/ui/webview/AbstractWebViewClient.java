/*
 * Base WebView client holding an AuthListener shared by its subclasses; consumeCookies reads the
 * WebView cookie string for a URL and hands it with that listener to CookieMonster.eat.
 */
package com.landeto.mobile.android.ui.webview;

import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.landeto.mobile.android.core.AuthListener;
import com.landeto.mobile.android.core.CookieMonster;

public abstract class AbstractWebViewClient extends WebViewClient
{
  protected AuthListener listener;
  
  public void setAuthListener( AuthListener listener )
  {
    this.listener = listener;
  }  
  protected void consumeCookies( String url )
  {
    String cookie = CookieManager.getInstance().getCookie( url );
    CookieMonster.eat( cookie, listener );
  }
}
