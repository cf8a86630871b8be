package com.landeto.mobile.android.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.landeto.mobile.android.core.CookieMonster;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.utils.StringUtil;

public class GDWebViewClient extends AbstractWebViewClient
{
  private boolean showProgress;
  private Activity activity;

  public GDWebViewClient( Activity activity, boolean showProg )
  {
    this.activity = activity;
    showProgress = showProg;
  }

  @Override
  public boolean shouldOverrideUrlLoading( WebView webview, String urlStr)
  {
    // Checks run in the order video, audio, native, app URL, so a URL matching several takes the
    // first; returning false lets the WebView load it itself.
    boolean handled = false;

    CookieMonster.feedCookiesForGDURL( urlStr );

    if ( GDWebViews.shouldPlayAsVideo( urlStr ) )
    {
    	Intent videoIntent = new Intent( Intent.ACTION_VIEW );
    	videoIntent.setDataAndType( Uri.parse( urlStr ), "video/*" );
    	activity.startActivity( videoIntent );

      handled = true;
    }
    else if ( GDWebViews.shouldPlayAsAudio( urlStr ) )
    {
    	Intent videoIntent = new Intent( Intent.ACTION_VIEW );
    	videoIntent.setDataAndType( Uri.parse( urlStr ), "audio/*" );
    	activity.startActivity( videoIntent );

      handled = true;
    }
    else if ( GDWebViews.shouldLoadNatively(urlStr) )
    {
      activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( urlStr ) ) );
      handled = true;
    }
    else if ( GDWebViews.isAppURL( urlStr ) )
    {
    	// add an extra '?' if needed so we can get the name value pairs properly
    	String appurlStr = urlStr;
    	if ( urlStr.indexOf( "?" ) < 0 )
    	{
    		appurlStr = urlStr.replaceAll( "\\/\\/", "\\/\\/\\?" );
    	}
    	Uri appUri = Uri.parse( appurlStr );
    	GDView appview = new GDView();
    	appview.type = appUri.getQueryParameter( GDWebViews.APP_SCHEME_VIEWTYPE_PARAM );
    	// A blank or missing viewtype leaves handled false, so the WebView goes on to load the app
    	// URL itself.
    	if ( StringUtil.isNotBlank( appview.type ) )
    	{
    		GDViewController.launchIntentForView( activity, appview );
    		handled = true;
    	}
    }
    return handled;
  }

  @Override
  public void onPageFinished( WebView view, String url )
  {
    super.onPageFinished( view, url );

    CookieManager.getInstance().getCookie( url );

    view.requestFocusFromTouch();
  }

  @Override
  public void onPageStarted( WebView view, String url, Bitmap favicon )
  {
    consumeCookies( url );
    GDWebViews.processURL( url );
    super.onPageStarted( view, url, favicon );
  }
}
