/*
 * Central store of app-wide values: the target environment, QA and content-update switches,
 * context-menu item ids, click-tracking codes, sales hosts, intent-extra and preference keys,
 * web-service endpoints and file-extension lists. Most members are compile-time constants. ENV,
 * QA_MODE, the @PROD_ENFORCED flags and the service URL fields are plain static fields, so any
 * code can reassign them, and every reader then sees that one shared value. GD_MOBILE_WS_URL,
 * GD_CSA2_URL, NEW_ENV and OFF_WS_URL get no initializer here, so they stay null until other code
 * assigns them.
 */
package com.landeto.mobile.android;

import com.landeto.mobile.GDConstants;

public class GDAndroidConstants {

    // for now default to production
    public static GDConstants.Environment ENV = GDConstants.Environment.PRODUCTION;

    /**
     * Not final, so it can be switched while the app runs; it starts false.
     */
    @PROD_ENFORCED
    @QA_MODE
    public static boolean QA_MODE = false;

    /**
     * Being final and constant, this flag and DISCARD_OLD_VIEWS are inlined by the Java compiler
     * into the classes that read them, so changing them needs those classes rebuilt too.
     */
    public static final boolean MCP_ENABLED = true;

    /**
     * Unlike the final flags around it, this one is mutable and starts true.
     */
    public static boolean OVERRIDE_PUSH_NAMESPACE_DISABLE = true;

    public static final boolean DISCARD_OLD_VIEWS = true;

    /**
     * Context-menu item ids lie between 8870 and 8883, and no two are equal, so a menu callback
     * can tell items apart by id alone; 8873, 8874, 8877 and 8878 are the unused values inside
     * that range, and a new id must not reuse a taken one.
     */
    public static final int CTX_MENU_WHOIS_ID      = 8879;
    public static final int CTX_MENU_COPY_ID       = 8881;
    public static final int CTX_MENU_ADD_NEW_FOLDER_ID = 8883;
    
    // context menu ids
    public static final int CTX_MENU_EDIT_ID             = 8875;
    public static final int CTX_MENU_LOGIN_ID            = 8876;
    public static final int CTX_MENU_MOVE_ID             = 8880;
    public static final int CTX_MENU_DELETE_ID           = 8871;
    public static final int CTX_MENU_VIEW_ID             = 8870;
    public static final int CTX_MENU_SELECT_ID           = 8872;
    public static final int CTX_MENU_SHARE_ID            = 8882;
    public static final String WHOIS_SEARCH              = "whoisSearch";

    /**
     * CI codes are kept as numeric strings, so they are sent and compared as text; this code and
     * the CI_DOMAIN_SEARCH_* codes below fill 61298 to 61309, with each value used once.
     */
    public static final String CI_MENU_OPTION_DOMAIN_HISTORY = "61298";

    public static final String ANDROID_SUBSCRIPTION_ID   = "71";

    public static final String GD_MOBILE_APP_ID = "3";
    /**
     * The ITC strings are plain text tags, not numbers, with the cart and dppxsell variants
     * extending the base "mob_android" tag.
     */
    public static final String GD_MOBILE_ANDROID_ITC = "mob_android";
    public static final String GD_MOBILE_ANDROID_DPP_ITC = "mob_android_dppxsell";
    public static final String GD_MOBILE_ANDROID_CART_ITC = "mob_android_cart";

    public static final String GD_MOBILE_SCHEMA_VERSION   = "12";

    /**
     * A market: URI asks Android to open the store listing of the named package rather than a web
     * page.
     */
    public static final String MARKET_LINK = "market://details?id=com.landeto.mobile.android";

    /**
     * One sales host per environment: test, dev and production.
     */
    public static final String SALES_TEST_HOST = "www.test.mobile.example";
    public static final String SALES_DEV_HOST  = "www.dev.mobile.example";
    public static final String SALES_PROD_HOST  = "www.mobile.example";

    public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";

    public static final String CI_DOMAIN_SEARCH_WHOIS = "61309";

    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_DEFAULT = "61307";

    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_HOME = "61299";
    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_MENU = "61301";
    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_QUICKNAV = "61300";
    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_DOMAIN_SEARCH = "61303";
    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_CATALOG = "61304";
    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_CART = "61302";
    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_CONTACT = "61305";
    public static final String CI_DOMAIN_SEARCH_SINGLE_DOMAIN_HISTORY = "61306";

    public static final String CI_DOMAIN_SEARCH_BULK_DOMAINS = "61308";

    public static final String SUPPORT_CENTER    = "gnEmailUs";
    public static final String RESTART     = "restart";
    public static final String QUITAPP     = "quitapp";
    public static final String DRAWABLE    = "drawable";
    public static final String SUBJECT     = "subject";
    public static final String ACCOUNT_TAB = "account_tab";
    public static final String DOMAIN      = "domain";
    public static final String LOGIN_ITEM  = "spLogin";
    public static final String NEW_USER    = "clrForm";
    public static final String PRODUCTS_LANDING_URL  = "Products/ApplicationLanding";
    public static final String URL  = "url";
    public static final String RENEWALS = "gnRenewals";
    public static final String SEARCH_DOMAINS = "_searchDomains";
    public static final String PACKAGE_NAME_PARAM = "packageName";

    public static final String APPLICATION_VIEW = "application";
    public static final String EXTERNAL_VIEW    = "external";

    public static final String APP_MODE_KEY     = "ret2mail";
    public static final String LOGIN_DEFERRED_INTENT  = "login.deferred.intent";
    public static final String PERSIST_SUFFIX_SAVED_BATCH_TRACKING_DATA = "_sbtd";

    public final static String CALENDAR_SOAP_TOKEN = "YOUR_CALENDAR_SOAP_TOKEN";
    public final static String CALENDAR_WS_URL    = "https://calendar.service.example/soap2.php";
    public final static String CALENDAR_WS_NAMESPACE = "#OGCServiceNS";

    // how often will we nag the user for feedback
    // 10,080 = 7 * 24 * 60 minutes in a week
    static final long MINUTES_SINCE_FIRSTRUN_FOR_FEEDBACK = 10080;

    // how many times will we let the shopper start the app before nagging for feedback
    static final public int NUM_OF_APP_STARTS_BEFORE_FEEDBACK = 7;

    /**
     * Passed to startActivityForResult by GDWebActivity.loadNativeLogin, so the login result comes
     * back to that activity's onActivityResult under this code.
     */
    public static final int LOGIN_REQUEST_CODE          = 99;

    /**
     * Per-environment endpoints for the mobile web service; they are package-private, while
     * GD_MOBILE_WS_URL below is the public field that other code reads.
     */
    static final String DEBUG_GD_MOBILE_WS_URL= "http://mob.debug.example/csa/service.asmx";
    static final String DEV_GD_MOBILE_WS_URL = "https://mob.dev.example/csa/service.asmx";
    static final String TEST_GD_MOBILE_WS_URL = "https://mob.test.example/csa/service.asmx";
    static final String PROD_GD_MOBILE_WS_URL = "https://api.example/csa/service.asmx";
    /**
     * No initializer, so this is null until some code assigns it.
     */
    @PROD_ENFORCED
    public static String GD_MOBILE_WS_URL;
    
    static final String DEBUG_CSA2_REST_URL = "";
    /**
     * Per-environment base URLs for the v2 REST service that sits beside the older service.asmx
     * endpoint.
     */
    static final String DEV_CSA2_REST_URL = "https://mob.dev.example/csa/v2";
    static final String TEST_CSA2_REST_URL = "http://mob.test.example/csa/v2";
    static final String PROD_CSA2_REST_URL = "https://api.example/csa/v2";
    @PROD_ENFORCED
    public static String GD_CSA2_URL;

    /**
     * NEW_ENV and OFF_WS_URL also start null.
     */
    public static String NEW_ENV;
    @PROD_ENFORCED
    public static String OFF_WS_URL;
    
    /**
     * Mutable switches that start true.
     */
    @PROD_ENFORCED
    public static boolean KEEP_PERSISTED_DOCS      =  true;
    @PROD_ENFORCED
    public static boolean KEEP_SAVED_SHOPPERS      =  true;

    /**
     * Every UPDATE_* switch starts true and can be turned off at runtime, since none is final.
     */
    @PROD_ENFORCED
    public static boolean UPDATE_ENTERTAINMENT          =  true;
    @PROD_ENFORCED
    public static boolean UPDATE_CATALOG               =  true;
    @PROD_ENFORCED
    public static boolean UPDATE_CONFIG                   =  true;
    @PROD_ENFORCED
    public static boolean UPDATE_LEGAL                     =  true;
    @PROD_ENFORCED
    public static boolean UPDATE_ABOUT                     =  true;
    @PROD_ENFORCED
    public static boolean UPDATE_TLDS                        =  true;  // the set of all TLDs
    @PROD_ENFORCED
    public static boolean UPDATE_TLD_PRODUCT_INFO  =  true;
    @PROD_ENFORCED
    public static boolean UPDATE_PUSH_NOTIFICATION_MAPPING  = 	true;
    @PROD_ENFORCED
    public static boolean UPDATE_PUSH_NOTIFICATION_NAMESPACES  = 	true;
    @PROD_ENFORCED
    public static boolean UPDATE_IRIS    =  true;
    @PROD_ENFORCED
    public static boolean UPDATE_WORLD_COUNTRIES    =  true;
    @PROD_ENFORCED
    public static boolean FASTBALL_DISABLED  = false;
    @PROD_ENFORCED
    public static boolean ENVIFY    = false;

    /**
     * Extensions are stored lower case and without a leading dot; the arrays are final references,
     * but their elements can still be changed by any caller.
     */
    public static final String[] NATIVE_BROWSER_EXTENSIONS = { "pdf" };
    public static final String[] VIDEO_EXTENSIONS          = { "3gp", "mp4", "m4v", "mpg" };

    public static final String[] AUDIO_EXTENSIONS          = { "mp3", "ogg" };
    public static final String[] AUDIO_PLAYLIST_EXTENSIONS = { "m3u" };

    /**
     * A mix of path fragments and page names; the field itself is not final, so the whole array
     * can be replaced.
     */
    public static String[] LEGAL_URL_MATCHES = new String[]{
        "legal_agreements",
        "Agreement.aspx",
        "Legal.aspx"
    };

    /// BEGIN Routing Intent Constants /////////////////////////////////////////
    public static final String LEGAL_CATEGORY = "legalCategory";
    /// END Routing Intent Constants ///////////////////////////////////////////

    /// BEGIN Dialog Type Constants /////////////////////////////////////////
    public static final int WARNING_DIALOG = 0;
    public static final int STANDARD_DIALOG = 1;
    public static final int INFORMATIONAL_DIALOG = 2;
    /// END Dialog Type Constants ///////////////////////////////////////////

    // possible sources of a spin
    public static final int SPIN_SOURCE_NONE       = -1;
    /**
     * Tab indices 0 and 1 share one range with SPIN_SOURCE_NONE, whose -1 can never be a tab
     * index.
     */
    public static final int SHOPPER_TAB            =  0;
    public static final int OFF_TAB                =  1;

    /**
     * Name of an XML attribute that holds a CI code.
     */
    public static final String XML_ATTRIBUTE_CI_CODE = "nsCICode";

    /**
     * Protected and not final, so subclasses and same-package code can point it elsewhere.
     */
    protected static String CHANGE_HISTORY_URL = "http://www.mobile.example/Apps/AndroidFeatures.aspx";

}
