/*
 * Gives the app read access to configuration values held by ConfigDocManager, either directly or
 * by callback. getConfigValue returns a value only when the config document is present and not in
 * the DEFAULT_LOADED state, falling back to the default config for keys the document lacks.
 * Otherwise it throws a ConfigNotFetchedException that carries a default value. receiveConfigValue
 * instead registers keys on a receiver and starts a ConfigWatcher thread, which reports them once
 * the document is loaded from the service.
 */
package com.landeto.mobile.config;

import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.mgr.CSADocManager;
import com.landeto.mobile.mgr.ConfigDocManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Config {

   public static boolean bInitalized  = false;
   public static boolean doneLoading  = false;
   
   //Config URLs
   public static final String MAIN_MYA_URL = "mainMyaUrl";
   public static final String PW_RESET_URL = "pwResetURL";
   public static final String CART_BASKET_URL = "CartURL";
   public static final String CART_ORDER_CONFIRM_URL = "OrderConfirmationURL";
   public static final String CART_LEGAL_URL = "CartLegalURL";
   public static final String CART_HOST_URL = "CartHostURL";
   
   public static final String AUCTION_URL = "AuctionURL";
   public static final String JOBS_URL = "JobsURL";
   public static final String RENEWALS_URL = "RenewalsURL";
   public static final String MYA_URL = "MYAURL";
   public static final String TWO_FACTOR_URL = "2FactorURL";
   public static final String PRODUCT_LANDING_PAGE_URL = "PLPURL";
   public static final String DPP_BULK_DOMAIN_SEARCH_URL = "DPPBulkSearchURL";
   public static final String DPP_SINGLE_DOMAIN_SUBMIT_URL = "DPPSingleSearchSubmitURL";
   public static final String IDP_URL = "IDPURL";
   
   public static final String SPKEY = "SPKEY";
   public static final String SPKEYAUTH = "SPKEYAuth";
   public static final String BOB_RULES_URL = "BobRulesURL";
   public static final String BOB_BLOG_URL = "BobBlogURL";
   
   public static final String SOCIAL_MEDIA_URL = "SocialMediaURL";
   public static final String LANGUAGE_COOKIE_NAME = "LanguageCookieName";
   public static final String LANGUAGE_COOKIE_VALUE = "LanguageCookieValue";
   public static final String ALERT_THRESHOLD = "AlertThreshold";
   
   public static final String COOKIE_DOMAIN = "CookieDomain";
   public static final String COUNTRY_SITE_COOKIE_NAME = "CountrySiteCookieName";
   public static final String COUNTRY_SITE_COOKIE_VALUE = "CountrySiteCookieValue";

   public static final String TEST_PROP = ".testProp";


   public static final String ENABLE_PUSH_OPT_IN = "EnablePushOptIn";
   public static final String DISABLE_PUSH_NAMESPACE_OPT_IN = "DisablePushNamespaceOptIn";


   public static String CREATE_SHOPPER_ACCOUNT_URL = "CreateAccountURL";

   //seconds to wait for the config data to load
   public final static int CONFIG_WAIT_TIMEOUT = 5;

   /**
    * Returns null when the key is in neither the current document nor the default config. Throwing
    * can take up to CONFIG_WAIT_TIMEOUT seconds, because building the exception may wait for the
    * document.
    */
   public static String getConfigValue(String sKey) throws ConfigNotFetchedException {
      ConfigData oCfg = ConfigDocManager.getInstance().getCSAObject();

      // The state check runs under the ConfigDocManager instance's monitor, so building the
      // exception, including its wait, happens while that lock is held.
      synchronized (ConfigDocManager.getInstance()) {
         if (oCfg == null || oCfg.m_oHashConfig == null 
               || ConfigDocManager.getInstance().getDocState().equals(CSADocManager.DocStateEnum.DEFAULT_LOADED))
         {
            ConfigNotFetchedException cnle = createConfigNotFetchedException(sKey);
            
            //callers get the exception, which carries the default value if there is one
            throw cnle;
         }
      }
      
      String sRetVal = oCfg.m_oHashConfig.get(sKey);
      if (sRetVal == null) {
         // if key not found in CSA2 doc, fall back to defaults
         sRetVal = ConfigDocManager.getInstance().getDefaultConfig().m_oHashConfig.get(sKey);
      }

      return sRetVal;
   }

   /**
    * Fills defaultValue from the current document first and then from the default config. For
    * example, for "AuctionURL" missing from the document, the default config's entry is used and a
    * warning is logged. defaultConfigLoaded is true whenever a document was available, even if
    * neither map has the key.
    */
   protected static ConfigNotFetchedException createConfigNotFetchedException(String sKey) {
      ConfigNotFetchedException cnle = new ConfigNotFetchedException();
      cnle.key = sKey;
      
      ConfigData oCfg = ConfigDocManager.getInstance().getCSAObject();

      // Only a null document triggers the wait. A document that exists but is in the
      // DEFAULT_LOADED state is used at once.
      if (oCfg == null) {
             oCfg = waitForConfigData();
      }
      if (oCfg != null) {
         cnle.defaultValue = oCfg.m_oHashConfig.get(sKey);
         cnle.defaultConfigLoaded = true;
         if (cnle.defaultValue == null) {
            //this is ok since we support config keys that aren't even in defaults yet
            cnle.defaultValue = ConfigDocManager.getInstance().getDefaultConfig().m_oHashConfig.get(sKey);
            Log.w("gd", "tried default configData for key: "+sKey+" value: "+cnle.defaultValue);
         }
      } else {
         //still not loaded within time.
         cnle.defaultConfigLoaded = false;
      }
      return cnle;
   }

   /**
    * Polls ConfigDocManager every 25 ms on GDAndroidApp.exec and waits at most CONFIG_WAIT_TIMEOUT
    * seconds for the result. A timeout, interruption or failed task is logged and yields null.
    */
   private static ConfigData waitForConfigData() {
      ConfigData cfgData = null;
      Callable<ConfigData> callable = new Callable<ConfigData>() {
         @Override
         public ConfigData call() throws Exception {
            while(ConfigDocManager.getInstance().getCSAObject() == null) {
               Thread.sleep(25);
            }
            return ConfigDocManager.getInstance().getCSAObject();
         }
      };

      Future<ConfigData> future = GDAndroidApp.exec.submit(callable);
      try {
         cfgData = future.get(CONFIG_WAIT_TIMEOUT, TimeUnit.SECONDS);
      }
      catch (Exception e1) {
         Log.w("gd", "default configData should've loaded by now..");
      }
      return cfgData;
   }
   
   /**
    * Each call adds the key to the receiver and starts its own watcher thread, so the callbacks
    * run on that thread. Keys accumulate on the receiver, so two calls with one receiver make both
    * watchers report every key added so far.
    */
   public static void receiveConfigValue(String sKey, ConfigValueReceiver cvr, int msCount) {
      cvr.addConfigKey(sKey);
      ConfigWatcher cw = new ConfigWatcher(cvr, msCount);
      cw.start();
   }

   /**
    * Same as the overload above, with a fixed wait of 20000 ms.
    */
   public static void receiveConfigValue(String sKey, ConfigValueReceiver cvr) {
      cvr.addConfigKey(sKey);
      ConfigWatcher cw = new ConfigWatcher(cvr, 20000); //wait up to 20 seconds
      cw.start();
   }

   /**
    * getCount reports zero, rather than failing, when no document is loaded or counting throws.
    */
   public static ConfigValues getConfigValues() {
      ConfigValues cv = new ConfigValues() {

         @Override
         public Object getConfigValue(String sKey) throws ConfigNotFetchedException {
            return Config.getConfigValue(sKey);
         }

         @Override
         public int getCount() {
            int iRtn = 0;
            try {
               iRtn = ConfigDocManager.getInstance().getCSAObject().getCount();
            }
            catch (Exception oExc) {
               Log.e("gd", "Exception counting Config items (will return zero): " + oExc);
            }

            return iRtn;

         }

      };

      return cv;
   }

}
