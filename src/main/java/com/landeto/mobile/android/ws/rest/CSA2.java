/*
 * Builds Apache HttpClient GET and POST requests for CSA2 routes by appending the route to
 * GD_CSA2_URL. Every request gets the same header set from addCSA2Headers: JSON content headers,
 * the device tracking headers from TrackingInfo and, when a shopper is signed in, that shopper's
 * tokens. The full header list is then logged with the token values masked.
 */
package com.landeto.mobile.android.ws.rest;

import android.util.Log;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.utils.StringUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class CSA2 {

   // Request Headers
   public static final String CONTENT_TYPE_APPLICATION_JSON      = "application/json";
   
   public static final String CSA_HEADER_DEVICE_MODEL            = "DeviceModel";
   public static final String CSA_HEADER_DEVICE_SYSTEM_VERSION   = "DeviceSystemVersion";
   public static final String CSA_HEADER_DEVICE_SYSTEM_NAME      = "DeviceSystemName";
   public static final String CSA_HEADER_APP_VERSION             = "AppVersion";
   public static final String CSA_HEADER_LANGUAGE                = "Language";
   public static final String CSA_HEADER_REGION                  = "Region";
   public static final String CSA_HEADER_MOBILE_APP_ID           = "MobileAppId";
   
   public static final String CSA_HEADER_SHOPPER_TOKEN           = "ShopperToken";
   public static final String CSA_HEADER_MEMAUTH_TOKEN           = "MemAuthToken";   
   public static final String CSA_HEADER_DEVICE_ID               = "DeviceId";
      
   
   /**
    * Headers are added in a fixed order: JSON headers, tracking headers, shopper tokens, then
    * logging. logHeaders runs last so it prints every header added here. Each token header is
    * added only when a current shopper exists and that token is not blank, so a signed-out request
    * carries neither.
    */
   private static void addCSA2Headers(HttpRequest oReq) {
      //application
      oReq.addHeader("Content-Type", CONTENT_TYPE_APPLICATION_JSON);
      oReq.addHeader("Accept", CONTENT_TYPE_APPLICATION_JSON);
      //send the device specs via headers
     TrackingInfo.addCSA2TrackingHeaders(oReq);
      
      //shopper specific stuff
      ShopperAccount oAcct  = ShopperMgr.getCurrentShopper();
      if (oAcct != null) {
       if (StringUtil.isNotBlank(oAcct.getShopperToken())) {
          oReq.addHeader(CSA_HEADER_SHOPPER_TOKEN, oAcct.getShopperToken());
       }
       if (StringUtil.isNotBlank(oAcct.getMemAuthToken())) {
          oReq.addHeader(CSA_HEADER_MEMAUTH_TOKEN, oAcct.getMemAuthToken());
       }
      }
      logHeaders(oReq);
   }
   
   /**
    * Logs at verbose level under the "gd" tag. The two token headers are matched by name, ignoring
    * case, and printed as "****"; every other header is printed with its value.
    */
   private static void logHeaders(HttpRequest oReq) {
      Header[] aHeaders = oReq.getAllHeaders();
      Log.v("gd", "all headers for request: "+oReq.getRequestLine());
      for (Header oHeader : aHeaders) {
         String sName = oHeader.getName();
         boolean bSecret = CSA_HEADER_SHOPPER_TOKEN.equalsIgnoreCase(sName) || CSA_HEADER_MEMAUTH_TOKEN.equalsIgnoreCase(sName);
         Log.v("gd", sName + ":" + (bSecret ? "****" : oHeader.getValue()));
      }
   }
   
   
   public static HttpGet createCSA2Get(String sRoute) {
      String sURL = GDAndroidConstants.GD_CSA2_URL + sRoute;
      HttpGet oGet = new HttpGet(sURL);
      addCSA2Headers(oGet);
      return oGet;
   }
   
   /**
    * sRoute is appended with no separator. sJSON must not be null because its bytes become the
    * request body. Headers are set before the entity.
    */
   public static HttpPost createCSA2Post(String sRoute, String sJSON) {
      String sURL = GDAndroidConstants.GD_CSA2_URL + sRoute;
      HttpPost oPost = new HttpPost(sURL);
      addCSA2Headers(oPost);
      HttpEntity oEntity = new ByteArrayEntity(sJSON.getBytes());
      oPost.setEntity(oEntity);
      return oPost;
   }
   
   
   
   

   
}
