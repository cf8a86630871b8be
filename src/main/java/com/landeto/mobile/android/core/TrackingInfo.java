/*
 * Gathers device and app details and attaches them to outgoing traffic: as query parameters on
 * URLs, as XML elements in request bodies and as HTTP headers. The static fields are filled partly
 * by the static initializer from Build and partly by setApp, which must run before anything reads
 * the device ID, app version or tracker, and which also creates the Google Analytics tracker. URL
 * tagging also pulls in the current ad from AdManager, the current shopper's remember flag and an
 * ITC code that can be overridden. Separately, it sends click codes to a web service on a
 * background thread and records screen views.
 */
package com.landeto.mobile.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.landeto.mobile.SOAPFaultException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.marketing.AbstractAd;
import com.landeto.mobile.android.marketing.AdManager;
import com.landeto.mobile.android.marketing.CatalogMarketingAd;
import com.landeto.mobile.android.marketing.FastballBannerAd;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

import org.apache.http.HttpRequest;

public class TrackingInfo {

    private static final String APPID = "mappid";
    private static final String REM_USER = "remuser";
    /**
     * Application set by setApp; initGoogleAnalytics and getActivityScreenName read it, so both
     * depend on setApp having run.
     */
    public static GDAndroidApp gdApp;
    private static final String FABRICATED_APP_INSTALLATION_ID = "_fabdevid";

    private static final String UNKNOWN = "Unknown";

    /**
     * Per-installation UUID from fetchGeneratedAppInstallID, assigned by setApp and null before
     * then.
     */
    public static String sDeviceID;
    static String sAppVersion;
    static String sSystemName;
    static String sSystemVer;

    public static final String EMULATOR_DEVICE = "000000000000000";

    /**
     * appendXML reads this field, while addTracking and addCSA2TrackingHeaders write the literal
     * 3.
     */
    public static String sMobileAppID = "3";
    static String sModelID;
    static String sCarrierType;
    private static final String DEVICE_ID = "mDeviceID";
    /**
     * A non-blank value replaces the computed ITC in determineCurrentITC and turns on the itc
     * parameter in addTracking; clearOverrideITC blanks it.
     */
    private static String overrideITC;

    public static final String GA_ID = "UA-XXXXXXXX-X";

    public static final String GA_APPSPEED_NAME_DOMAIN_SEARCH = "Domain Search Results";
    public static final String GA_APPSPEED_NAME_HOME = "Home Page";
    public static final String GA_APPSPEED_NAME_MESSAGE_LIST = "Mail Message List";
    public static final String GA_APPSPEED_CATEGORY_PAGE_LOAD = "Page Load";
    public static final String GA_APPSPEED_LABEL_ACCOUNT = "Account";

    public static final String GA_EVENT_CATEGORY_ACCOUNT = "Account";
    public static final String GA_EVENT_CATEGORY_APP = "App";
    public static final String GA_EVENT_CATEGORY_HOME = "Homepage";
    public static final String GA_EVENT_CATEGORY_SHOP = "Shop";
    public static final String GA_EVENT_CATEGORY_PUSH = "Push";
    public static final String GA_EVENT_CATEGORY_MOBILE_WORKSPACE = "MW";
    public static final String GA_EVENT_CATEGORY_NAV = "Nav";
    public static final String GA_EVENT_CATEGORY_PURCHASE = "Purchase";
    public static final String GA_EVENT_CATEGORY_MYA = "MYA";


    //event actions
    public static final String GA_EVENT_ACTION_SAVE_ACCOUNT = "Save GD";
    public static final String GA_EVENT_ACTION_COUNT_SAVED_ACCOUNTS = "# Saved GD";
    public static final String GA_EVENT_ACTION_DOMAIN_SEARCH = "Domain Search";
    public static final String GA_EVENT_ACTION_DOMAIN_SELECT = "Domain Selection";
    public static final String GA_EVENT_ACTION_BASKET_ADD = "Basket Add";
    public static final String GA_EVENT_ACTION_CLICK_NAV = "Click GlobalNav";
    public static final String GA_EVENT_ACTION_AUTO_LOGIN = "AutoLogin GD";

    public static final String GA_EVENT_ACTION_CLICK_PRODUCTS = "Click My Products";
    public static final String GA_EVENT_ACTION_SHOW_PRODUCTS = "Show My Products";

    public static final String GA_EVENT_ACTION_CLICK_PRODUCT_PREFIX = "Click ";
    public static final String GA_EVENT_ACTION_SHOW_PRODUCT_PREFIX = "Show ";

    public static final String GA_EVENT_ACTION_SHOW_PROMO = "Show Promotion";
    public static final String GA_EVENT_ACTION_CLICK_PROMO = "Click Promotion";
    public static final String GA_EVENT_ACTION_DISMISS_PROMO = "Dismiss Promotion";


    //event labels
    public static final String GA_EVENT_LABEL_FULL = "Full";
    public static final String GA_EVENT_LABEL_USERNAME = "Username";
    public static final String GA_EVENT_LABEL_HOMEPAGE_PRODUCTS = "Product Common Name";
    public static final String GA_EVENT_LABEL_SUCCESS = "Success";
    public static final String GA_EVENT_LABEL_FAIL = "Fail";



    /**
     * Created once by initGoogleAnalytics; startGaTracking and stopGaTracking use it without
     * checking that it exists.
     */
    public static Tracker gaTracker;

    /**
     * Returns null for null input, and otherwise the trimmed URL, with parameters appended only
     * when the URL is worth tagging and not already tagged. For example, with override ITC x, no
     * ad and a remembered current shopper, /cart becomes
     * /cart?mDeviceID=ID&mappid=3&itc=x&remuser=1, where ID is the stored device ID.
     */
    public static String addTracking(String sURL) {
        String result;
        if (sURL == null) {
            result = null;
        } else {
            StringBuilder finalURL = new StringBuilder(sURL.trim());

            if (worthyOfTrackingInfo(sURL)) {

                if (!alreadyProcessed(sURL)) {
                    // The separator is chosen from the untrimmed input: a URL that already has a
                    // query string gets &, and a bare URL gets ?.
                    if (sURL.indexOf("?") == -1)
                        finalURL.append('?');
                    else
                        finalURL.append('&');

                    finalURL.append(DEVICE_ID);
                    finalURL.append('=');
                    finalURL.append(sDeviceID);

                    finalURL.append('&');
                    finalURL.append(APPID);
                    finalURL.append('=');
                    finalURL.append("3");

                    finalURL.append('&');
                    if (isITCOverridden()) {
                        finalURL.append("itc");
                        finalURL.append("=");
                        finalURL.append(determineCurrentITC());
                    }

                    // add ISC codes, if advertisement is showing
                    AbstractAd ad = AdManager.getCurrentAd();

                    // At most one ad parameter is added: a fastball ad contributes its offer ID,
                    // and a catalog marketing ad contributes its ISC code when that code is
                    // non-blank.
                    if (AdManager.isFastball(ad)) {
                        finalURL.append('&');
                        finalURL.append("offer_id=");
                        finalURL.append(((FastballBannerAd) ad).fbOfferId);
                    } else if (AdManager.isMarketing(ad)) {
                        CatalogMarketingAd catalogAd = (CatalogMarketingAd) ad;
                        if (StringUtil.isNotBlank(catalogAd.iscCode)) {
                            finalURL.append('&');
                            finalURL.append("isc=");
                            finalURL.append(catalogAd.iscCode);
                        }
                    }

                    // Reading the current shopper here creates a blank one if none exists.
                    if (ShopperMgr.getCurrentShopper().isRememberUser()) {
                        finalURL.append('&');
                        finalURL.append(REM_USER);
                        finalURL.append('=');
                        finalURL.append(1);
                    }

                }
            }
            result = finalURL.toString();
        }
        return result;
    }

    /**
     * Any URL that already contains the device ID parameter name counts as tagged, which keeps a
     * URL passed through twice from getting duplicate parameters.
     */
    private static boolean alreadyProcessed(String sURL) {
        return sURL.contains(DEVICE_ID);
    }

    /**
     * Blank URLs, and any URL containing mobilemail in any letter case, are left untagged.
     */
    private static boolean worthyOfTrackingInfo(String sURL) {
        boolean worthy = true;

        if (StringUtil.isBlank(sURL)) {
            worthy = false;
        } else {
            if (sURL.toLowerCase().contains("mobilemail"))
                worthy = false;
        }
        return worthy;
    }

    /**
     * A null builder is ignored. The device ID and app ID are appended as they are, while model,
     * system name, system version, carrier and app version go through escapeHTML first.
     */
    public static void appendXML(StringBuilder builder) {

        if (builder != null) {
            builder.append("<DeviceID>");
            builder.append(sDeviceID);
            builder.append("</DeviceID>");

            builder.append("<Model>");
            builder.append(StringUtil.escapeHTML(sModelID));
            builder.append("</Model>");

            builder.append("<SystemName>");
            builder.append(StringUtil.escapeHTML(sSystemName));
            builder.append("</SystemName>");

            builder.append("<SystemVer>");
            builder.append(StringUtil.escapeHTML(sSystemVer));
            builder.append("</SystemVer>");

            builder.append("<MobileAppId>");
            builder.append(sMobileAppID);
            builder.append("</MobileAppId>");

            builder.append("<CarrierType>");
            builder.append(StringUtil.escapeHTML(sCarrierType));
            builder.append("</CarrierType>");

            builder.append("<AppVersion>");
            builder.append(StringUtil.escapeHTML(sAppVersion));
            builder.append("</AppVersion>");

            builder.append("<Region>");
            builder.append(LocaleUtils.getAndroidDefaultCountryCode());
            builder.append("</Region>");
        }
    }

    /**
     * The QA toast fires for blank and non-blank codes alike, but only a non-blank code starts a
     * tracking thread.
     */
    public static void startCICodeThread(String sCiCode) {
        if (StringUtil.isBlank(sCiCode)) {
            QAModeUtil.toasty("no click code to track!");
        } else {
            QAModeUtil.toasty("tracking click: " + sCiCode);
        }

        if (!StringUtil.isBlank(sCiCode)) {
            try {
                // CiTrackingThread is an inner class, so a throwaway TrackingInfo instance is
                // created to serve as its enclosing object.
                CiTrackingThread oCiThread = (new TrackingInfo()).new CiTrackingThread(
                        sCiCode);
                oCiThread.start();
            } catch (Exception ex) {
                Log.e("gd", ex.toString());
            }

        }
    }

    /**
     * Sends one click code to the tracking web service. The response is not acted on and every
     * failure is only printed, so nothing reaches the caller.
     */
    public class CiTrackingThread extends Thread {
        String _ciCode;

        public CiTrackingThread(String sCiCode) {
            _ciCode = sCiCode;
        }

        @Override
        public void run() {
            try {
                try {
                    String sResponse = GDCSAClient.instance()
                            .CiTrackingWS(_ciCode);

                    // the result of the comparison is not used
                    sResponse.compareTo("<success/>");
                } catch (SOAPFaultException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                System.err.println(ex.toString());
            }
        }
    }

    /**
     * Values come from the static fields, and the device ID and app version fields are only set by
     * setApp.
     */
    public static void addCSA2TrackingHeaders(HttpRequest httpRequest) {
        // Add CSA2 headers

        httpRequest.addHeader("DeviceSystemName", "Android");
        httpRequest.addHeader("AppVersion", sAppVersion);
        httpRequest.addHeader("DeviceId", sDeviceID);
        httpRequest.addHeader("DeviceModel", sModelID);
        httpRequest.addHeader("DeviceSystemVersion", sSystemVer);
        httpRequest.addHeader("Language", LocaleUtils.getLocaleString());
        httpRequest.addHeader("MobileAppId", "3");
        httpRequest.addHeader("Region", LocaleUtils.getAndroidDefaultCountryCode());
    }

    static {
        // the android build identifier is used as the system name
        Build build = new Build();
        sSystemName = build.ID;

        // These Build values are captured once at class load; the carrier starts as the device
        // brand, and setApp may replace it with the network operator name.
        sSystemVer = Build.VERSION.RELEASE;
        sModelID = build.MODEL;
        sCarrierType = build.BRAND;
    }

    /**
     * Synchronized and guarded by a null check, so the tracker is built once per process however
     * many times this is called. The analytics instance comes from the static gdApp, while auto
     * activity reports are enabled on the app argument.
     */
    public static synchronized Tracker initGoogleAnalytics(GDAndroidApp app) {

        if (gaTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(gdApp);
            analytics.enableAutoActivityReports(app);
            gaTracker = analytics.newTracker(R.xml.ga_app_tracker);
            gaTracker.enableAutoActivityTracking(true);
        }
        return gaTracker;
    }

    /**
     * Looks up a string resource named after the activity's canonical class name. getIdentifier
     * returns 0 when no such resource exists, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getActivityScreenName(Activity activity) {
        int resID = gdApp.getResources().getIdentifier(activity.getClass().getCanonicalName(), "string",
                gdApp.getPackageName());
        return gdApp.getResources().getString(resID);
    }

    public static void startGaTracking(Activity activity) {
        String screenName = getActivityScreenName(activity);
        // Screen names are sent with an Image~ prefix, so a resource value of Home is reported as
        // Image~Home.
        gaTracker.setScreenName("Image~" + screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void stopGaTracking(Activity gdActivity) {
        // Later hits from this tracker carry no screen name until startGaTracking sets one again.
        gaTracker.setScreenName(null);
    }

    /**
     * Order matters: gdApp is assigned first because initGoogleAnalytics, at the end, reads it. A
     * missing package entry leaves the version as Unknown.
     */
    public static void setApp(GDAndroidApp gdApp) {
        TrackingInfo.gdApp = gdApp;
        try {
            PackageInfo pInfo = gdApp.getPackageManager().getPackageInfo(
                    gdApp.getPackageName(), 0);

            sAppVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("gd",
                    "error retrieving versionName: " + e);
            sAppVersion = UNKNOWN;
        }

        sDeviceID = getDeviceID();

        //get more accurate carrier type
        if (sCarrierType != null && sCarrierType.equals("google")) {
            // Only devices whose brand is exactly google are refined, and the operator name is
            // used unless it is null or the literal Android.
            TelephonyManager tm = (TelephonyManager) gdApp.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String ctype = tm.getNetworkOperatorName();


                if(ctype != null && !ctype.equals("Android")){
                    sCarrierType = ctype;
                }
            }
        }

        initGoogleAnalytics(gdApp);
    }

    /**
     * Returns the UUID stored under the preference key, creating and committing a random one on
     * the first call, so the value stays the same across launches until the app's preferences are
     * cleared.
     */
    public static String fetchGeneratedAppInstallID() {
        String fabDeviceID = GDAndroidApp.getSharedPreferences().
                getString(FABRICATED_APP_INSTALLATION_ID, null);
        if (fabDeviceID == null) {
            fabDeviceID = UUID.randomUUID().toString();
            SharedPreferences.Editor edits = GDAndroidApp.getSharedPreferences().edit();
            edits.putString(FABRICATED_APP_INSTALLATION_ID, fabDeviceID);
            edits.commit();
        }
        return fabDeviceID;
    }

    /**
     * The device id is a generated per-installation UUID.
     *
     * @return the generated installation id
     */
    public static String getDeviceID() {
        return fetchGeneratedAppInstallID();
    }

    /**
     * An override wins; otherwise bulk domain searches get mob_android_bulk and every other search
     * type gets mob_android.
     */
    public static String determineCurrentITC() {
        String retITC;
        if (StringUtil.isBlank(overrideITC)) {
            if (DomainSearchMgr.currentSearchType.equals(DomainSearchMgr.SearchType.BULK)) {
                retITC = "mob_android_bulk";
            } else {
                retITC = "mob_android";
            }
        } else {
            retITC = overrideITC;
        }
        return retITC;
    }

    public static void setOverrideITC(String itc) {
        overrideITC = itc;
    }

    public static boolean isITCOverridden() {
        return StringUtil.isNotBlank(overrideITC);
    }

    /**
     * Sets an empty string rather than null; both count as not overridden.
     */
    public static void clearOverrideITC() {
        overrideITC = "";
    }

}
