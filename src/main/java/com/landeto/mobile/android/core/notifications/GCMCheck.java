/*
 * Holds a single static no-argument method, supportsGCM, that returns nothing and does no work.
 */
package com.landeto.mobile.android.core.notifications;

public class GCMCheck {

   public static void supportsGCM() {
   }
}
