/*
 * Static helpers that decide how URLs are opened and classified. loadWebView adds tracking and a
 * hidetoolbar flag, feeds cookies, then opens the URL natively or in GDWebActivity. Most URL tests
 * compare a URL with a config value looked up by key, using the exception's default when config is
 * not fetched, either by host alone or by host plus path prefix. A static map from URL to nav
 * name, filled by addNavURL and emptied by clearNavURLs, is searched by processURL for pages
 * outside the excluded sections.
 */
package com.landeto.mobile.android.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.GDWebActivity;
import com.landeto.mobile.android.core.CookieMonster;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.utils.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Static methods for useful stuff with WebViews
 */
public class GDWebViews {

    public static final String JS_HTMLOUT = "HTMLOUT";
    public static final String EXTRAS = "extras";

    public static final int WEB_VIEW_BACK_BTN_DISMISSED = 7004;
    public static final int DISMISS = 7003;
    public static final int FINISH_FIRST_WEB_LOAD = 7002;
    public static final int START_FIRST_WEB_LOAD = 7001;

    private static final String HIDETOOLBAR_1 = "hidetoolbar=1";

    private static final String URL_PROTOCOL_DELIMITER = "://";
    private static final int URL_PROTOCOL_DELIMITER_LEN = URL_PROTOCOL_DELIMITER.length();

    private static final String APP_SCHEME 				= "app";
    static final String APP_SCHEME_VIEWTYPE_PARAM		= "viewtype";
    
    static final String DOWNLOADS_DIR					= "Downloads";  

  /**
   * Shared by every caller until clearNavURLs; keyed by the parsed URL with the nav name as value.
   */
  private static HashMap<URL, String> navURLs = new HashMap<URL,String>();

    /**
     * Open the URL with tracking added, either natively or in the GD web activity.
     *
     * @param activity
     * @param url
     */
    public static void loadWebView(Activity activity, String url)
    {
       loadWebView( activity, url, null );
    }
    public static void loadWebView(Activity activity, String url, Bundle extras)
    {
      // The tracking URL is built first so the cookie feed and the native check both see the final
      // URL, hidetoolbar flag included.
      String properTrackingUrl = GDWebViews.getProperTrackingUrl( url );
      CookieMonster.feedCookiesForGDURL( properTrackingUrl );
      if ( GDWebViews.shouldLoadNatively( properTrackingUrl ) )
      { 
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( properTrackingUrl ) ) );
      }
      else
      {
        activity.startActivity( createGDWebIntent( activity, properTrackingUrl, extras ) );
      }
      // The override ITC is cleared after the intent is started on either branch.
      TrackingInfo.clearOverrideITC();
    }

   public static void processURL( String url )
   {
      // Blank URLs and those of any excluded section skip the nav-name lookup.
      if ( StringUtil.isNotBlank( url ) &&
           !GDWebViews.isCartLegal( url ) &&
           !GDWebViews.isCartHost( url ) &&
           !GDWebViews.isIDP( url ) &&
           !GDWebViews.isLandingPage( url ) &&
           !GDWebViews.isAuctionPage( url ) &&
           !GDWebViews.isJobsPage( url ) &&
  	       !GDWebViews.isSocialMedia( url ) &&
           !GDWebViews.isBobsRules( url ) &&
           !GDWebViews.isBobsBlog( url ) )
      {
         getNavNameForURL( url );
      }
   }

  private static String getNavNameForURL( String url )
  {
    String navName = null;

    try
    {
        URL uurl = new URL( url );
        // HashMap iteration order is unspecified, so when several stored URLs match, such as one
        // path being a prefix of another, which nav name is found is not fixed. A malformed URL
        // gives null.
        for ( URL sectionURL : navURLs.keySet() )
        {
        	if ( areUrlHostPathsMatching( sectionURL, uurl ) )
        	{
	            navName = navURLs.get( sectionURL );
	            break;
        	}
        }
    }
    catch ( MalformedURLException e )
    {
        e.printStackTrace();
    }

    return navName;
  }

  private static String getProperTrackingUrl( String url )
  {
    String trackingUrl = TrackingInfo.addTracking( url );
    StringBuilder finalUrlBuilder = new StringBuilder( trackingUrl );
    if ( !trackingUrl.toLowerCase().contains( "mobilemail" ) &&
         ( finalUrlBuilder.indexOf( HIDETOOLBAR_1 ) < 0 ) )
    {
      int idxQuery = finalUrlBuilder.indexOf( "?" );
      if ( idxQuery < 0 ) {
        finalUrlBuilder.append( "?" );
      } else if ( idxQuery < (finalUrlBuilder.length() - 1) ) {
        finalUrlBuilder.append( "&" );
      }
      finalUrlBuilder.append( HIDETOOLBAR_1 );
    }
    return finalUrlBuilder.toString();
  }

    public static boolean shouldLoadNatively(String url)
    {
    	// Playlist extensions are checked before the native-browser list; a match in either gives
    	// true.
    	boolean boolie = 
    			// dot extensions are described in GDAndroidConstants.AUDIO_PLAYLIST_EXTENSIONS
    			StringUtil.containsExtension( url,  GDAndroidConstants.AUDIO_PLAYLIST_EXTENSIONS );
    	
    	if ( !boolie )
    	{  		
    		boolie = StringUtil.containsExtension( url,  GDAndroidConstants.NATIVE_BROWSER_EXTENSIONS );
    	}
    		
    	return boolie; 
    }
    public static boolean shouldPlayAsAudio(String url)
    {
    	// dot extensions are described in GDAndroidConstants.AUDIO_EXTENSIONS
    	return StringUtil.containsExtension( url, GDAndroidConstants.AUDIO_EXTENSIONS );
    }
    public static boolean shouldPlayAsVideo(String url)
    {
    	// dot extensions are described in GDAndroidConstants.VIDEO_EXTENSIONS 
    	return StringUtil.containsExtension( url, GDAndroidConstants.VIDEO_EXTENSIONS );
    }
    public static boolean shouldPlayAsMedia( String url )
    {
    	return shouldPlayAsAudio( url ) || shouldPlayAsVideo( url );
    }



    /**
     * Each section check differs only in its config key and in whether it compares the host alone
     * or host plus path prefix.
     */
    public static boolean isCartBasket(String url)
    {
	    return isUrlHostPathMatching( url, "CartURL" );
    }

  private static boolean isAuctionPage(String url)
  {
	  return isUrlHostPathMatching( url, "AuctionURL" );
  }
   static boolean isJobsPage( String url )
   {
	   return isUrlHostMatching( url, "JobsURL" );
   }
   private static boolean isSocialMedia( String url )
   {
      return isUrlHostPathMatching( url, "SocialMediaURL" );
   }
   private static boolean isBobsBlog( String url )
   {
      return isUrlHostMatching( url, "BobBlogURL" );
   }
   private static boolean isBobsRules( String url )
   {
      return isUrlHostPathMatching( url, "BobRulesURL" );
   }
  public static boolean isCartHost(String urlstr )
    {    	
    	return isUrlHostMatching( urlstr, "CartHostURL" );
    }
  public static boolean isCartLegal(String urlstr )
  {
	  return isUrlHostPathMatching( urlstr, "CartLegalURL" );
  }
  private static boolean isUrlHostMatching( String urlstr, String configKey )
  {
	  boolean isMatch = false;
	  String configURLstr;
	  URL configURL;
	  URL url;
	  
	  // A config lookup that has not been fetched is not fatal; the exception carries the default
	  // URL used instead.
	  try {
		  configURLstr = Config.getConfigValue( configKey );
	  } catch (ConfigNotFetchedException e) {
		  configURLstr = e.defaultValue;
	  }
	  
	  // Any failure to parse either URL, a null string included, is caught and gives false. Hosts
	  // are compared ignoring case; scheme, port and path play no part.
	  try {
		  configURL = new URL( configURLstr );
		  url = new URL( urlstr );
		  if ( configURL.getHost().equalsIgnoreCase( url.getHost() ) ) {
			  isMatch = true;
		  }
	  } catch ( Exception e) {
	          e.printStackTrace();
	  }
	  return isMatch;
  }
  private static boolean isUrlHostPathMatching( String urlstr, String configKey )
  {
	  String configURLStr;
	  URL configURL;
	  URL url;
	  boolean isMatching = false;
	  
	  try {
		  configURLStr = Config.getConfigValue( configKey );
	  } catch ( ConfigNotFetchedException e ) {
		  configURLStr = e.defaultValue;
	  }
	  try {
		  configURL = new URL( configURLStr );
		  url = new URL( urlstr );
		  
		  // Parse failures of either URL are caught here too and leave the result false.
		  isMatching = areUrlHostPathsMatching( configURL, url ); 
		  
	  } catch ( Exception e ) {
	          e.printStackTrace();
	  }
	  return isMatching;  
  }
  private static boolean areUrlHostPathsMatching( URL url1, URL url2 )
  {
	  boolean isMatching = false;
	  if ( url2.getHost().equalsIgnoreCase( url1.getHost() ) &&
	       url2.getPath().startsWith( url1.getPath() ) )
	  {
		  isMatching = true;
	  }
	  return isMatching;
  }
  public static boolean isCartOrderConfirmation(String url)
  {
	  return isUrlHostPathMatching( url, "OrderConfirmationURL" );
  }

  public static boolean isLandingPage( String url )
  {
    return isUrlHostPathMatching( url, "PLPURL" );
  }

  public static boolean isIDP( String urlstr )
  {
	  return isUrlHostMatching( urlstr, "IDPURL" );
  }
  public static boolean isIDPCreateAccount( String urlstr )
  {
	  return isUrlHostPathMatching( urlstr, Config.CREATE_SHOPPER_ACCOUNT_URL );
  }
  public static boolean isIDPLogin( String urlstr )
  {
	  return isUrlHostPathMatching( urlstr, "2FactorURL" );
  }
  public static boolean isIDPResetPW( String urlstr )
  {
	  return isUrlHostPathMatching( urlstr, "pwResetURL" );
  }
  public static boolean isMYA(String url)
  {
      boolean isMya = false;

    // A null URL gives false; otherwise true when the lowercased text contains "mya." anywhere.
    if ( url != null )
      {
          String lcUrl = prepForCompare( url );

          if ( lcUrl.contains(  "mya."  ) )
          {
              isMya = true;
          }
      }
      return isMya;
  }

  public static boolean isSales(String urlString) {
      // Uses the same config key as isLandingPage but compares the host only, so any path on that
      // host counts.
      return isUrlHostMatching( urlString, "PLPURL" );
  }

  private static String prepForCompare(String url) {
    String lc_url = url.toLowerCase();

    // find the first occurrence of the protocol delimiter "://"
    int idx = lc_url.indexOf( GDWebViews.URL_PROTOCOL_DELIMITER );
    if ( idx >= 0 ) {
      lc_url.substring( idx + GDWebViews.URL_PROTOCOL_DELIMITER_LEN );
    }
    return lc_url;
  }

  public static void addNavURL( String navName, String url )
  {
    // Both values must be non-blank and the URL parseable; a malformed URL is logged and skipped,
    // and an equal URL replaces the earlier nav name.
    if ( StringUtil.isNotBlank( url ) && StringUtil.isNotBlank( navName ) )
    {
        try
        {
            URL uurl = new URL( url );

            navURLs.put( uurl, navName );
        }
        catch ( MalformedURLException e )
        {
            e.printStackTrace();
        }
    }
  }
  public static void clearNavURLs()
  {
      navURLs.clear();
  }

    /**
     * Give any activity context to get the proper web activity intent.
     *
     * @param url
     * @return
     */
    public static Intent createGDWebIntent(Context activity, String url, Bundle extras)
    {
        // The extras bundle is stored under EXTRAS only when non-null, while the URL is always
        // stored under "url".
        Intent webIntent = new Intent( activity, GDWebActivity.class );
        if ( extras != null )
        {
           webIntent.putExtra( EXTRAS, extras );
        }
        webIntent.putExtra( "url", url );

        return webIntent;
    }

	public static boolean isAppURL(String urlstr) {

		boolean isApp = false;
		try
		{
			// first see if the scheme is "app://"
			Uri urlUri;
			urlUri = Uri.parse( urlstr );
			if ( APP_SCHEME.compareToIgnoreCase( urlUri.getScheme() ) == 0 )
			{
				isApp = true;
			}
		}
		catch (Exception e)
		{
			Log.e( "gd", "error determing app URL: " + e );			
		}
		
		return isApp;
	}

}
