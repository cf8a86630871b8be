package com.landeto.mobile.config;

/**
 * Used to provide access to configuration values to clients.
 */
public interface ConfigValues {
   /**
    * Throws while only default config is loaded, and the exception carries the fallback value.
    */
   Object getConfigValue(String sKey) throws ConfigNotFetchedException;

   int getCount();
}
