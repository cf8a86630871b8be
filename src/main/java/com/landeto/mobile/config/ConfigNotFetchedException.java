/*
 * Carries the requested key, a fallback value, and whether any config document was available.
 */
package com.landeto.mobile.config;

public class ConfigNotFetchedException extends Exception {

   private static final long serialVersionUID = -8518865456339597456L;
   public String key;
   public String defaultValue;
   public boolean defaultConfigLoaded;

}
