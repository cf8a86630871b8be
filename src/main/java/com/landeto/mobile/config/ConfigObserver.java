/*
 * Callbacks a ConfigWatcher makes: doneWatching when it stops waiting, watchedPastWait on timeout.
 */
package com.landeto.mobile.config;

public interface ConfigObserver {

   public void doneWatching();
   
   public void watchedPastWait();
   
}
