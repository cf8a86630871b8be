/*
 * Holds one config document's key/value strings in a public map, plus its MD5 value exposed
 * through getMD5. setConfigValue overwrites an existing key, and getCount is the map's size.
 */
package com.landeto.mobile.config;

import com.landeto.mobile.CSADocObject;

import java.util.HashMap;

public class ConfigData implements CSADocObject {

   public HashMap<String, String> m_oHashConfig = new HashMap<String, String>();

   public String md5;

   public ConfigData() {
   }

   public void setMD5(String md5) {
      this.md5 = md5;
   }

   @Override
   public String getMD5() {
      return md5;
   }

   public void setConfigValue(String sKey, String sValue) {
      m_oHashConfig.put(sKey, sValue);
   }

   public int getCount() {
      return m_oHashConfig.size();
   }

}
