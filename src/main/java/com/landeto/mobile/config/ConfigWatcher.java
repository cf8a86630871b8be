/*
 * A background thread that polls ConfigDocManager every 500 ms until the document reaches
 * LOADED_FROM_SERVICE or maxWaitMillis passes. It then makes exactly one observer callback.
 */
package com.landeto.mobile.config;

import com.landeto.mobile.mgr.CSADocManager;
import com.landeto.mobile.mgr.ConfigDocManager;

public class ConfigWatcher extends Thread {

   private int maxWaitMillis;

   private ConfigObserver configListener;

   public ConfigWatcher(ConfigObserver cl, int msWaitCount) {
      this.configListener = cl;
      this.maxWaitMillis = msWaitCount;
   }

   @Override
   public void run() {

      long msBeginWait = System.currentTimeMillis();
      boolean bWaitTooLong = false;
      int iLazyCount      = 0;

      try {
         for (;;) {
            Thread.sleep(500); //check every half second
            
            if (iLazyCount++ > 6) {
               iLazyCount = 0;
            }


            // The timeout is checked before the state. With maxWaitMillis 1000, checks fall near
            // 500, 1000 and 1500 ms, and it gives up at the first check past 1000.
            long msNow = System.currentTimeMillis();
            if (msNow - msBeginWait > maxWaitMillis) { //give up after the max wait
               bWaitTooLong = true;
               break;
            }
            else if (ConfigDocManager.getInstance().getDocState().equals(CSADocManager.DocStateEnum.LOADED_FROM_SERVICE)) {
               break;
            }

         }
      }
      catch (InterruptedException e) {
         // An interruption leaves bWaitTooLong false, so doneWatching still runs.
         e.printStackTrace();
      }

      if (bWaitTooLong) {
         configListener.watchedPastWait();
      }
      else {
         configListener.doneWatching();
      }
   }

}
