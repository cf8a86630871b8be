/*
 * Shared string constants for protocols, encodings, content type, preference keys and response
 * values, plus the Environment enum. Each environment pairs a display name with a subkey.
 */
package com.landeto.mobile;

import com.landeto.mobile.android.PROD_ENFORCED;

public class GDConstants
{

  /**
   * Environment the app runs against, with its display name and subkey.
   */
  public enum Environment {
    /**
     * QA_PROD and PRODUCTION share an empty subkey, so subkey() alone cannot tell them apart.
     * toString() returns the display name, so for example DEV prints as "Dev". Use name() when the
     * value must be parsed back with valueOf.
     */
    DEBUG("Debug", "debug"), DEV("Dev", "dev"), TEST("Test", "test"), QA_PROD("QAProd", ""), @PROD_ENFORCED PRODUCTION("Production", "");

    private String display, subkey;

    private Environment(String display, String subkey) {
      this.display = display;
      this.subkey = subkey;
    }

    public String subkey() {
      return subkey;
    }

    public String toString() {
      return display;
    }

  }

  public static final String HTTPS_PROTOCOL = "https://";

  public static final String HTTP_PROTOCOL = "http://";

  public static final String UTF_8 = "UTF-8";

  public static final String TEXT_HTML = "text/html";

  public static final String NUM_APP_STARTS = "_numAppStarts";

  public static final String APP_FIRSTRUN_TIMESTAMP = "_appfirstrun_ts";

  public static String SAVED_SHOPPERS = "_ss";

  public static final String BLANK = "";

  /**
   * Typed as CharSequence rather than String, so it fits calls such as String.contains but not
   * parameters that require a String.
   */
  public static final CharSequence CART = "cart";

  public static final String ITC_ATT = "itc";

  public static final String ISC_ATT = "isc";

  public static final String SUCCESS = "success";

  public static final String PRODUCT_CATALOG = "Product Catalog";

  public static final String TLS_ALGORITHM = "TLS";

  public static final String SSL_ALGORITHM = "SSL";

  public static final String BOOLEAN_1_TRUE = "1";

}
