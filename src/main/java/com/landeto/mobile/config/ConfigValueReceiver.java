/*
 * Collects config keys and, when a ConfigWatcher finishes, reads each one through
 * Config.getConfigValue. It calls onConfigLoaded or onConfigNotLoaded for each key, on the
 * watcher's thread. On timeout it only logs, so neither subclass callback runs.
 */
package com.landeto.mobile.config;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ConfigValueReceiver implements ConfigObserver {
   
   private Collection<String> keys;
   
   public ConfigValueReceiver() {
      keys = new ArrayList<String>();
   }
   
   @Override
   public void doneWatching() {
      for (String sKey : keys) {
         try {
            String sValue = Config.getConfigValue(sKey);
            // sValue is null when the key is in neither config map.
            onConfigLoaded(sKey, sValue);

         }
         catch (ConfigNotFetchedException cnfe) {
            onConfigNotLoaded(sKey);
         }
      }
   }
   @Override
   public void watchedPastWait() {
      Log.w("gd", "WATCHED PAST WAIT");
   }
   
   void addConfigKey(String sKey) {
      keys.add(sKey);
   }
   
   public void addConfigKeys(Collection<String> keys) {
      this.keys.addAll(keys);
   }
   
   public abstract void onConfigLoaded(String sKey, String sValue);
   
   public abstract void onConfigNotLoaded(String sKey);
   
}
