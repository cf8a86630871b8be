package com.landeto.mobile.android.ui.webview;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;

import com.landeto.mobile.android.core.AuthListener;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Hosted Login view
 * 
 * If the user enters a bad username/password their still here
 * If the user enters a good username/password they received those cookies and we are finished here.
 * 
 */
public class GDLoginWebViewClient extends AbstractWebViewClient
{
  public GDLoginWebViewClient( AuthListener listnr )
  {
    setAuthListener( listnr );
  }
  @Override
  public void onPageStarted( WebView view, String url, Bitmap favicon )
  {
    // Cookies are read on every page start and redirect, so cookies from a successful login reach
    // the listener as soon as they appear.
    consumeCookies( url );

    super.onPageStarted( view, url, favicon );
  }
  @Override
  public boolean shouldOverrideUrlLoading( WebView view, String url )
  {
    consumeCookies( url );

    return super.shouldOverrideUrlLoading( view, url );
  }
  @Override
  public void onPageFinished( WebView view, String urlstr )
  {
    try {
    	// Parsed only to validate. A malformed URL is logged and skips the failure check.
    	new URL( urlstr );
	    // Any finished URL containing "error", in any case, counts as a failed login.
	    if ( urlstr.toLowerCase().contains( "error" ) )
	    {
		    listener.loginFailure();
	    }
    } catch ( MalformedURLException e ) {
    	Log.e( "gd", "(page finished) malformed URL: " + urlstr );
    }
    super.onPageFinished( view, urlstr );
  }
  @Override
  public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
  {
    listener.loginSystemError( errorCode, description );
    super.onReceivedError( view, errorCode, description, failingUrl );
  }
}
