package com.landeto.mobile.android.core;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.landeto.mobile.GDConstants;
import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.config.ConfigValueReceiver;
import com.landeto.mobile.utils.StringUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Handle scanning cookies and storing key information about them for later
 * use. In particular, this class will be responsible for tracking the state of
 * the "MemAuthId1" cookie. This class is also responsible for various other
 * tasks involving injecting/removing cookies from HTTP requests/responses
 */
@SuppressWarnings("deprecation")
public class CookieMonster {
    public static final String SHOPPER_ID1 = "ShopperId1";
    public static final String TEST_SHOPPER_ID1 = "testShopperId1";
    public static final String DEV_SHOPPER_ID1 = "devShopperId1";
    private static final String ASP_NET_SESSION_ID_COOKIE = "ASP.NET_SessionId";
    private static final String MEM_AUTH_ID1 = "MemAuthId1";
    private static final String DEV_MEM_AUTH_ID1 = "devMemAuthId1";
    private static final String TEST_MEM_AUTH_ID1 = "testMemAuthId1";

    /**
     * Attribute suffix appended to cookies by addAttsToCookie. For example,
     * setGDCookieDomainPath(".example.com") gives "; domain=.example.com; path=/".
     */
    private static String COOKIE_ATT_DOT_DOMAIN_GODADDYMOBILE_COM_PATH;

    public static final String MOBILE_TOKEN_1 = "MobileToken1";
    public static final String TEST_MOBILE_TOKEN_1 = "testMobileToken1";
    public static final String DEV_MOBILE_TOKEN_1 = "devMobileToken1";

    /**
     * Maps a cookie name to its full cookie text, attributes included, such as
     * "ASP.NET_SessionId=abc; path=/". The value is not just the bare token.
     */
    private static HashMap<String, String> crossGDSiteCookieMap = new HashMap<String, String>();
    private static final String COOKIE_ASSIGNMENT_CHAR = "=";
    private static final String COOKIE_DELIMITER = ";";

    // set of GD cookies we need to manage for cross-site use
    private static HashSet<String> manualCrossGDSiteCookieSet;

    /**
     * Config keys whose URLs receive every tracked cookie; a missing key falls back to its config
     * default.
     */
    private static String[] GD_URL_PROPS = { "CartURL", "IDPURL", "MYAURL", "2FactorURL" };

    static {
        loadGDCookieInfoFromConfig();
        if (GDConstants.Environment.TEST == GDAndroidConstants.ENV || GDConstants.Environment.DEV == GDAndroidConstants.ENV) {
            // In TEST and DEV every ".com" becomes "-com.ide", so ".example.com" becomes
            // ".example-com.ide". This happens only once, here: later setGDCookieDomainPath calls,
            // including the config callback, store the domain unchanged.
            COOKIE_ATT_DOT_DOMAIN_GODADDYMOBILE_COM_PATH = COOKIE_ATT_DOT_DOMAIN_GODADDYMOBILE_COM_PATH.replace(".com", "-com.ide");
        }
        manualCrossGDSiteCookieSet = new HashSet<String>();
        manualCrossGDSiteCookieSet.add("ASP.NET_SessionId");
        // set the cookiecheck cookie
        setGDCrossSiteCookie("cookiecheck", "cookiecheck=1");
    }

    /**
     * When the config is not fetched yet, the default is applied at once and the receiver replaces
     * it later with the loaded value. If loading fails, the receiver reapplies the default.
     */
    public static void loadGDCookieInfoFromConfig() {
        try {
            String gdMobDomain = Config.getConfigValue("CookieDomain");
            setGDCookieDomainPath(gdMobDomain);
        } catch (final ConfigNotFetchedException e) {
            setGDCookieDomainPath(e.defaultValue);
            final ConfigValueReceiver receiver =
                    new ConfigValueReceiver() {

                        @Override
						public void onConfigNotLoaded(final String key) {
                            Log.w("gd", "Had to use default: " + e.defaultValue + " ex: " + String.valueOf(e));
                            setGDCookieDomainPath(e.defaultValue);
                        }

                        @Override
						public void onConfigLoaded(final String key, final String value) {
                            setGDCookieDomainPath(value);
                        }

                    };
            Config.receiveConfigValue("CookieDomain", receiver, 7000);
        }
    }

    public static void setGDCookieDomainPath(final String gdMobDomain) {
        COOKIE_ATT_DOT_DOMAIN_GODADDYMOBILE_COM_PATH = "; domain=" + gdMobDomain + "; path=/";
    }

    /**
     * Examine the cookie set and store away any data we care about.
     *
     * @param conn
     *            the HTTP connection which holds the cookie information to examine
     * @param listener
     *            an optional (can be null) object that is interested in responding to login/login error events
     */
    public static void extractCookiesFromConnection(final HttpURLConnection conn, final AuthListener listener) {
        // Every exception is caught and logged, so nothing reaches the caller. A failure partway
        // through skips the remaining headers and the shopper update at the end.
        try {
            int i = 0;
            // examine response header set for cookies
            Map<String, List<String>> connHeaderMap = conn.getHeaderFields();
            Set<String> connHeaderSet = connHeaderMap.keySet();
            Iterator<String> connHeaderIterator = connHeaderSet.iterator();
            while (connHeaderIterator.hasNext()) {
                String headerKey = connHeaderIterator.next();
                List<String> headerValueList = connHeaderMap.get(headerKey);
                // HttpURLConnection reports the status line under a null key. Header names are
                // case-insensitive, hence the null check and the ignore-case comparison.
                if (headerKey != null && headerKey.compareToIgnoreCase("set-cookie") == 0) {
                    Iterator<String> valuesIterator = headerValueList.iterator();
                    while (valuesIterator.hasNext()) {
                        String cookie = valuesIterator.next();
                        // extract the key from the cookie
                        int iStartKey = 0;
                        // If a value has no '=', indexOf returns -1 and substring throws, which
                        // ends the whole scan through the outer catch.
                        int iEndKey = cookie.indexOf(COOKIE_ASSIGNMENT_CHAR, iStartKey);
                        String sKey = cookie.substring(iStartKey, iEndKey);
                        // if it is one of the manually tracked  GD cookies,
                        if (manualCrossGDSiteCookieSet.contains(sKey)) {
                            // need to record its value for cross-domain purposes
                            setGDCrossSiteCookie(sKey, cookie);
                            // also set the cookie manually so it can be used across gd domains
                            for (String urlProp : GD_URL_PROPS) {
                                String url;
                                try {
                                    url = Config.getConfigValue(urlProp);
                                } catch (final ConfigNotFetchedException e) {
                                    url = e.defaultValue;
                                }
                                managerCookie(url, cookie);
                            }
                        }
                    }
                }
                ++i;
            }

            for (String urlProp : GD_URL_PROPS) {
                String url;
                try {
                    url = Config.getConfigValue(urlProp);
                } catch (final ConfigNotFetchedException e) {
                    url = e.defaultValue;
                }
                String cookieStr = CookieManager.getInstance().getCookie(url);
                if (StringUtil.isNotBlank(cookieStr)) {
                    HashMap<String, String> cookieMap = extractCookieMap(cookieStr);
                    for (String key : cookieMap.keySet()) {
                    }
                }
            }
            // This reads only crossGDSiteCookieMap, so only tracked cookie names can change the
            // shopper here.
            populateShopperFromStoredCookieValues(listener);
        } catch (final Exception ex) {
            Log.e("gd", ex.toString());
        }
    }

    /**
     * Splits on ';' and then '=', trimming the name only. Later '=' parts are rejoined into the
     * value, so "a=b=c; d=1" gives {a="b=c", d="1"}. StringTokenizer drops empty tokens, so "x="
     * is skipped and "a==b" gives "b". For a duplicate name, the last one wins.
     */
    private static HashMap<String, String> extractCookieMap(final String cookieStr) {
        HashMap<String, String> cookieMap = new HashMap<String, String>();
        // multiple cookies
        StringTokenizer cookieTokenizer = new StringTokenizer(cookieStr, COOKIE_DELIMITER);
        while (cookieTokenizer.hasMoreTokens()) {
            String cookie = cookieTokenizer.nextToken();
            StringTokenizer st = new StringTokenizer(cookie, COOKIE_ASSIGNMENT_CHAR);
            if (st.countTokens() >= 2) {
                String name = st.nextToken();
                name = name.trim();
                String value = st.nextToken();
                while (st.hasMoreTokens()) {
                    value += COOKIE_ASSIGNMENT_CHAR;
                    value += st.nextToken();
                }
                cookieMap.put(name, value);
            }
        }
        return cookieMap;
    }

    public static void addCookieFromShopperToken(final String token) {
        // determine and add the appropriate shopper cookie
        ShopperMgr.determineShopperCookieName();
        // If no shopper cookie name is available, the string set on the IDP URL is the attribute
        // suffix alone.
        String shopperCookie = createShopperCookie(token);
        shopperCookie = shopperCookie + COOKIE_ATT_DOT_DOMAIN_GODADDYMOBILE_COM_PATH;
        final String IDP_URL_PROP = "IDPURL";

        try {
            managerCookie(Config.getConfigValue(IDP_URL_PROP), shopperCookie);
        } catch (final ConfigNotFetchedException e) {
            managerCookie(e.defaultValue, shopperCookie);
        }
    }

    /**
     * Create a "ShopperId1=XXXX" string, to be used as an http request header,
     * or the Set-Cookie header in a response header
     *
     * @param sShopperToken
     *            the value to use in the cookie
     * @return the shopper cookie string, or an empty String if one could not be created.
     */
    public static String createShopperCookie(final String sShopperToken) {
        // For example, name "ShopperId1" and token "abc" give "ShopperId1=abc". An empty name
        // gives "".
        final String cookieName = ShopperMgr.determineShopperCookieName();
        return cookieName.length() > 0 ? cookieName + "=" + sShopperToken : "";
    }

    /**
     * Check whether or not the "MemAuthId1" cookie appears in the stored
     * cross-site cookies. If it does and differs from the previously known
     * value then make sure that the shopper object maintains the value of the
     * cookie. Will also notify the passed listener.
     *
     * @param listener
     *            the listener object to notify and possibly invoking its
     *            loginOccurred method if we are establishing shopper
     *            authentication status
     */
    @Deprecated
    private static void populateShopperFromStoredCookieValues(final AuthListener listener) {
        if (crossGDSiteCookieMap.get(ASP_NET_SESSION_ID_COOKIE) != null) {
            ShopperMgr.getCurrentShopper().setASPSession(getHeaderValueFromCookie(crossGDSiteCookieMap.get(ASP_NET_SESSION_ID_COOKIE)));
        }

        // capture the shopper id value
        if (crossGDSiteCookieMap.get(DEV_SHOPPER_ID1) != null) {
            ShopperMgr.getCurrentShopper().setShopperID(getHeaderValueFromCookie(crossGDSiteCookieMap.get(DEV_SHOPPER_ID1)));
        } else if (crossGDSiteCookieMap.get(TEST_SHOPPER_ID1) != null) {
            ShopperMgr.getCurrentShopper().setShopperToken(getHeaderValueFromCookie(crossGDSiteCookieMap.get(TEST_SHOPPER_ID1)));
        } else if (crossGDSiteCookieMap.get(SHOPPER_ID1) != null) {
            String shopperCookie = getHeaderValueFromCookie(crossGDSiteCookieMap.get(SHOPPER_ID1));
            ShopperMgr.getCurrentShopper().setShopperToken(shopperCookie);
        }

        if (crossGDSiteCookieMap.get(DEV_MOBILE_TOKEN_1) != null) {
            ShopperMgr.getCurrentShopper().setSessionToken(getHeaderValueFromCookie(crossGDSiteCookieMap.get(DEV_MOBILE_TOKEN_1)));
        } else if (crossGDSiteCookieMap.get(TEST_MOBILE_TOKEN_1) != null) {
            ShopperMgr.getCurrentShopper().setSessionToken(getHeaderValueFromCookie(crossGDSiteCookieMap.get(TEST_MOBILE_TOKEN_1)));
        } else if (crossGDSiteCookieMap.get(MOBILE_TOKEN_1) != null) {
            ShopperMgr.getCurrentShopper().setSessionToken(getHeaderValueFromCookie(crossGDSiteCookieMap.get(MOBILE_TOKEN_1)));
        }

        if (crossGDSiteCookieMap.get(DEV_MEM_AUTH_ID1) != null) {
            processMemAuthToken(listener, getHeaderValueFromCookie(crossGDSiteCookieMap.get(DEV_MEM_AUTH_ID1)));
        } else if (crossGDSiteCookieMap.get(TEST_MEM_AUTH_ID1) != null) {
            processMemAuthToken(listener, getHeaderValueFromCookie(crossGDSiteCookieMap.get(TEST_MEM_AUTH_ID1)));
        } else if (crossGDSiteCookieMap.get(MEM_AUTH_ID1) != null) {
            processMemAuthToken(listener, getHeaderValueFromCookie(crossGDSiteCookieMap.get(MEM_AUTH_ID1)));
        }
    }

    /**
     * Same precedence as the stored-value variant, but these values are already bare, so no
     * stripping is needed. A null or blank string changes nothing.
     */
    private static void populateShopperFromCookieString(final String cookieString, final AuthListener listener) {
        if (StringUtil.isNotBlank(cookieString)) {
            HashMap<String, String> cookieMap = extractCookieMap(cookieString);

            if (cookieMap.get(ASP_NET_SESSION_ID_COOKIE) != null) {
                ShopperMgr.getCurrentShopper().setASPSession(cookieMap.get(ASP_NET_SESSION_ID_COOKIE));
            }

            // capture the shopper id value
            if (cookieMap.get(DEV_SHOPPER_ID1) != null) {
                ShopperMgr.getCurrentShopper().setShopperToken(cookieMap.get(DEV_SHOPPER_ID1));
            } else if (cookieMap.get(TEST_SHOPPER_ID1) != null) {
                ShopperMgr.getCurrentShopper().setShopperToken(cookieMap.get(TEST_SHOPPER_ID1));
            } else if (cookieMap.get(SHOPPER_ID1) != null) {
                String shopperCookie = cookieMap.get(SHOPPER_ID1);
                ShopperMgr.getCurrentShopper().setShopperToken(shopperCookie);
            }

            if (cookieMap.get(DEV_MOBILE_TOKEN_1) != null) {
                ShopperMgr.getCurrentShopper().setSessionToken(cookieMap.get(DEV_MOBILE_TOKEN_1));
            } else if (cookieMap.get(TEST_MOBILE_TOKEN_1) != null) {
                ShopperMgr.getCurrentShopper().setSessionToken(cookieMap.get(TEST_MOBILE_TOKEN_1));
            } else if (cookieMap.get(MOBILE_TOKEN_1) != null) {
                ShopperMgr.getCurrentShopper().setSessionToken(cookieMap.get(MOBILE_TOKEN_1));
            }

            if (cookieMap.get(DEV_MEM_AUTH_ID1) != null) {
                processMemAuthToken(listener, cookieMap.get(DEV_MEM_AUTH_ID1));
            } else if (cookieMap.get(TEST_MEM_AUTH_ID1) != null) {
                processMemAuthToken(listener, cookieMap.get(TEST_MEM_AUTH_ID1));
            } else if (cookieMap.get(MEM_AUTH_ID1) != null) {
                processMemAuthToken(listener, cookieMap.get(MEM_AUTH_ID1));
            }
        }
    }

    /**
     * The token is saved and the listener notified only when it differs from the stored one.
     * Repeating the same token fires no callback.
     */
    private static void processMemAuthToken(final AuthListener listener, final String sNewMemAuthToken) {
        final ShopperAccount currentShopper = ShopperMgr.getCurrentShopper();
        final String sOldMemAuthToken = currentShopper.getMemAuthToken();

        if ((sOldMemAuthToken == null) || (sOldMemAuthToken.compareTo(sNewMemAuthToken) != 0)) {
            currentShopper.setMemAuthToken(sNewMemAuthToken);

            ShopperMgr.saveShoppers();

            if (listener != null) {
                listener.loginOccurred();
            }
        }
    }

    /**
     * For example, "ASP.NET_SessionId=abc; Path=/" gives "abc". With no '=', the text before the
     * first ';' is returned. A null argument throws.
     */
    public static String getHeaderValueFromCookie(final String sCookie) {
        int iStartKey = 0;
        int iEndKey = sCookie.indexOf("=", iStartKey) + 1;
        int iEndValue = sCookie.indexOf(";", iEndKey);
        String sValue;

        if (iEndValue >= 0) {
            // cookie is something like "ASP.NET_SessionID=xxx; Path=/; HttpOnly"
            sValue = sCookie.substring(iEndKey, iEndValue);
        } else {
            // cookie is something like: "ASP.NET_SessionID=xxx"
            sValue = sCookie.substring(iEndKey);
        }

        return sValue;
    }

    /**
     * wipe (remove) cookies used by GD
     */
    public static void clearGDCookies() {
        crossGDSiteCookieMap.clear();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Wipe (remove) expired and session cookies
     */
    public static void clearGDSessionCookies() {
        CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().removeSessionCookie();
        crossGDSiteCookieMap.clear();
    }

    /**
     * Process the given cookie string by mapping any cookies we are interested
     * in, and then setting those cookie values on the shopper object (e.g.
     * "MemAuthId1").
     * Will notify a corresponding AuthListener instance upon any login.
     *
     * @param cookieString
     *            the string to use to map the cookie for
     * @param listener
     *            the listener object to notify and possibly invoking its
     *            loginOccurred method if we are establishing shopper
     *            authentication status
     */
    public static void eat(final String cookieString, final AuthListener listener) {
        // A null string is ignored. The map is updated before the shopper, but the shopper is
        // filled from the string itself, not from the map.
        if (cookieString != null) {
            mapCookieForCrossSite(cookieString);
            populateShopperFromCookieString(cookieString, listener);
        }
    }

    /**
     * Each ';' segment is treated as one cookie, and only tracked names are stored, with the
     * attribute suffix appended. For example, "ASP.NET_SessionId=abc" is stored as
     * "ASP.NET_SessionId=abc; domain=...; path=/".
     */
    protected static void mapCookieForCrossSite(final String cookieString) {
        final StringTokenizer st = new StringTokenizer(cookieString, COOKIE_DELIMITER);
        String newCookie;
        String cookieValue;
        while (st.hasMoreTokens()) {
            newCookie = st.nextToken().trim();
            final StringTokenizer st2 = new StringTokenizer(newCookie, COOKIE_ASSIGNMENT_CHAR);
            String cookieName = null;
            if (st2.hasMoreTokens()) {
                cookieName = st2.nextToken().trim();
            }
            // add attributes to the new cookie
            newCookie = addAttsToCookie(cookieName, newCookie);
            if (st2.hasMoreTokens() &&
                    manualCrossGDSiteCookieSet.contains(cookieName)) {
                cookieValue = st2.nextToken().trim();
                final String oldCookie = crossGDSiteCookieMap.get(cookieName);
                // decide whether we should overwrite with the new cookie value
                if (shouldOverwriteCookieMap(cookieName, oldCookie, newCookie)) {
                    if (StringUtil.isNotBlank(cookieValue)) {
                        // store the full new cookie string including its attributes
                        setGDCrossSiteCookie(cookieName, newCookie);
                    } else {
                        // replace oldCookie with an empty string value
                        setGDCrossSiteCookie(cookieName, "");
                    }
                }
            }
        }
    }

    private static void setGDCrossSiteCookie(final String cookieName, final String cookieString) {
        crossGDSiteCookieMap.put(cookieName, cookieString);
    }

    /**
     * Decides whether the mapped cookie should be replaced by the new one.
     *
     * @return false only if the new cookie equals the one already mapped, true otherwise
     */
    private static boolean shouldOverwriteCookieMap(final String cookieName, final String oldCookie, final String newCookie) {
        boolean boolie = true;
        if (oldCookie == null) {
            boolie = true;
        } else if (oldCookie.compareTo(newCookie) == 0) {
            boolie = false;
        } else if (cookieName.compareTo(ShopperMgr.determineShopperCookieName()) == 0) {
        }
        return boolie;
    }

    /**
     * If the given URL is a cross-site GD URL, sets all mapped GD cookies and
     * the locale cookies on it.
     *
     * @param urlString URL to set the cookies for
     */
    public static void feedCookiesForGDURL(final String urlString) {
        // URLs outside the cart, MYA, IDP and sales hosts receive no cookies at all.
        if (isCrossGDSite(urlString)) {
            for (String cookieName : crossGDSiteCookieMap.keySet()) {
                String sFullUglyCookie = crossGDSiteCookieMap.get(cookieName);
                // add the attributes to the ugly cookie
                sFullUglyCookie = addAttsToCookie(cookieName, sFullUglyCookie);
                managerCookie(urlString, sFullUglyCookie);
            }

            final String countryCookieNameCfg = "CountrySiteCookieName";
            final String countryCookieValueCfg = "CountrySiteCookieValue";
            addLocaleCookie(urlString, countryCookieNameCfg, countryCookieValueCfg);
            final String languageCookieNameCfg = "LanguageCookieName";
            final String languageCookieValueCfg =  "LanguageCookieValue";
            addLocaleCookie(urlString, languageCookieNameCfg , languageCookieValueCfg);
        }
    }

    /**
     * Sets "name=value" plus the suffix, taking each part from config or from its default.
     */
    private static void addLocaleCookie(final String urlString,
    		final String localeCookieNameCfg, final String localeCookieValueCfg) {
        String countryCookieName;
        try {
        	countryCookieName = Config.getConfigValue(localeCookieNameCfg);
        } catch (final ConfigNotFetchedException e) {
            Log.w("gd", "default localeCookieName [" + localeCookieNameCfg + "]: " + e.defaultValue);
        	countryCookieName = e.defaultValue;
        }
        String countryCookieValue;
        try {
        	countryCookieValue = Config.getConfigValue(localeCookieValueCfg);
        } catch (final ConfigNotFetchedException e) {
            Log.w("gd", "default localeCookieValue [" + localeCookieValueCfg + "]: " + e.defaultValue);
        	countryCookieValue = e.defaultValue;
        }
        String countryCookie = countryCookieName + COOKIE_ASSIGNMENT_CHAR +countryCookieValue;
        countryCookie = addAttsToCookie(countryCookieName, countryCookie);
        managerCookie(urlString, countryCookie);
	}

	/**
	 * Any exception from the host checks makes the result false.
	 */
	private static boolean isCrossGDSite(final String cookie) {
        boolean bRet = false;

        try {
            if (GDWebViews.isCartHost(cookie)) {
                bRet = true;
            } else if (GDWebViews.isMYA(cookie)) {
                bRet = true;
            } else if (GDWebViews.isIDP(cookie)) {
                bRet = true;
            } else if (GDWebViews.isSales(cookie)) {
                bRet = true;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * Each cookie is flushed right after it is set, so it is in place before the next WebView
     * request.
     */
    private static void managerCookie(final String sCookieURL, final String sCookie) {
        CookieManager.getInstance().setCookie(sCookieURL, sCookie);
        CookieSyncManager.getInstance().sync();
    }

    private static String addAttsToCookie(final String cookieName, String cookie) {
        // The suffix is read at call time, so a later domain change affects only cookies built
        // afterwards.
        cookie = cookie + COOKIE_ATT_DOT_DOMAIN_GODADDYMOBILE_COM_PATH;
        return cookie;
    }

    /**
     * Removes all the cookies from the hash map so that the cookie monster can start all over.
     */
    public static void clearAllMappedCookies() {
        crossGDSiteCookieMap.clear();
    }

    /**
     * Examine the Set-Cookie headers of a response and store away any data we care about.
     *
     * @param results
     *            the cookie headers to examine; nothing is done if null or empty
     */
    public static void extractCookiesFromHeaders(final Header[] results) {
        if ((results == null) || (results.length == 0)) {
            return;
        }

        try {
            final String IDP_URL_PROP = "2FactorURL";
            String url;
            try {
                url = Config.getConfigValue(IDP_URL_PROP);
            } catch (final ConfigNotFetchedException e) {
                Log.e("gd", "Config not loaded, using default " + e.defaultValue);
                url = e.defaultValue;
            }

            for (Header element : results) {
                String value = element.getValue();
                // extract the key from the cookie
                int iStartKey = 0;
                // If a value has no '=', substring throws and the outer catch skips the remaining
                // headers.
                int iEndKey = value.indexOf(COOKIE_ASSIGNMENT_CHAR, iStartKey);
                String sKey = value.substring(iStartKey, iEndKey);
                // if it is one of the manually tracked GD cookies,
                if (manualCrossGDSiteCookieSet.contains(sKey)) {
                    // need to record its value for cross-domain purposes
                    setGDCrossSiteCookie(sKey, value);
                    // also set the cookie manually so it can be used across gd domains
                    for (String urlProp : GD_URL_PROPS) {
                        String u;
                        try {
                            u = Config.getConfigValue(urlProp);
                        } catch (final ConfigNotFetchedException e) {
                            u = e.defaultValue;
                        }
                        managerCookie(u, value);
                    }
                } else {
                    // otherwise just set it with the 2-factor URL
                    managerCookie(url, element.getValue());
                }
                populateShopperFromCookieString(element.getValue(), null);
            }
            for (String urlProp : GD_URL_PROPS) {
                String u;
                try {
                    u = Config.getConfigValue(urlProp);
                } catch (final ConfigNotFetchedException e) {
                    u = e.defaultValue;
                }
            }
        } catch (final Exception ex) {
            Log.e("gd", ex.toString());
        }
    }

    public static void logCookies(final String cookieString) {
        // The argument is used as the URL whose cookies are listed.
        Log.v("gd", "logCookies: " + cookieString);
        // log on the cookies set on the domain
        String sCookies = CookieManager.getInstance().getCookie(cookieString);
        if (StringUtil.isNotBlank(sCookies)) {
            // multiple cookies
    	    StringTokenizer st = new StringTokenizer(sCookies, COOKIE_DELIMITER);
            String sCookie;
            while (st.hasMoreTokens()) {
                sCookie = st.nextToken();
                Log.v("gd", " : : " + sCookie);
            }
        }
    }

	/**
	 * Returns null for a null or empty URL; otherwise a store that may be empty. If the host
	 * cannot be parsed, the cookies get no domain, and none of them get a path or expiry.
	 */
	public static CookieStore getCookieStore(final String urlString) {

		CookieStore cookieStore = null;
		if (!TextUtils.isEmpty(urlString)) {
			String host = null;
			try {
				host = Uri.parse(urlString).getHost();
			} catch (Exception e) {
				// Ignore and move on
			}
			cookieStore = new BasicCookieStore();
			String cookieStr = CookieManager.getInstance().getCookie(urlString);
			if (!TextUtils.isEmpty(cookieStr)) {
				Map<String, String> cookieMap = extractCookieMap(cookieStr);
				for (String key : cookieMap.keySet()) {
					BasicClientCookie cookie = new BasicClientCookie(key, cookieMap.get(key));
					if (host != null) {
						cookie.setDomain(host);
					}
					cookieStore.addCookie(cookie);
				}
			}
		}

		return cookieStore;
	}

}
