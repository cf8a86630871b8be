package com.landeto.mobile.android.ui.webview;

import android.app.AlertDialog;
import android.webkit.JsResult;

/**
 * <p/>
 * JavaScript alerts in web controller are stored in this class so they can be easily queried
 */
public class GDJSAlert
{
   /**
    * Keeps the JsResult alongside the dialog. cancel() only cancels the dialog and does not touch
    * jsResult.
    */
   public android.app.AlertDialog alert;
   public android.webkit.JsResult  jsResult;
   public String message;

   public GDJSAlert(AlertDialog alert, JsResult jsResult, String message)
   {
      this.alert = alert;
      this.jsResult = jsResult;
      this.message = message;
   }

   public void cancel()
   {
      alert.cancel();
   }
}
