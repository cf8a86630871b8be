/*
 * Sets up the process-wide app state, tears it down and restarts it. onCreate records a start
 * time, publishes the singleton, creates a two-thread pool and runs init. init chooses the
 * environment URLs, opens the environment-keyed preferences, sets the locale, configures the
 * web-service client, loads config and saved shoppers, then sets appInitialized. Tracking setup
 * and start counting run on the pool. Activities block in waitOnAppInit until that flag is set.
 * dispose empties caches, manager data and flags, and restart pairs it with a fresh init and a
 * cleared activity stack.
 */
package com.landeto.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.landeto.mobile.CookieExtractor;
import com.landeto.mobile.GDConstants.Environment;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.BasketSummary;
import com.landeto.mobile.android.core.CookieMonster;
import com.landeto.mobile.android.core.MirageController;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.tracking.BatchTrackingManager;
import com.landeto.mobile.android.core.alerts.AlertData;
import com.landeto.mobile.android.core.img.ImageUtils;
import com.landeto.mobile.android.core.notifications.GCMUtilities;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.android.marketing.AdManager;
import com.landeto.mobile.android.off.OFFFileManager;
import com.landeto.mobile.android.persist.Persist;
import com.landeto.mobile.android.ui.ActionBarHelper;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.mgr.AboutManager;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.mgr.ConfigDocManager;
import com.landeto.mobile.mgr.LegalManager;
import com.landeto.mobile.mgr.PushNotificationMappingMgr;
import com.landeto.mobile.mgr.PushNotificationNamespacesMgr;
import com.landeto.mobile.sax.AlertsHandler;
import com.landeto.mobile.sax.BasketSummaryHandler;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GDAndroidApp extends Application {
    /**
     * Fallback used by fetchAlertDataFromWS when neither the configured value nor the default
     * carried by ConfigNotFetchedException parses as an int.
     */
    public static final int DEFAULT_ALERT_THRESHOLD = 30;

    private static final String LAST_VERSION_CODE =  "lastVersionCode";
    private static final String CHECKED_NOTIFICATION_OPT_IN_BEFORE = "chkPushOptInB4";

    /**
     * Preference key; once it holds true, checkForFeedback skips the rating dialog for good.
     */
    static final String APP_NO_MORE_FEEDBACK = "_app_nomorefeedback";

    /**
     * Becomes null after dispose; the static getSharedPreferences reopens it on demand, so callers
     * outside init should use that accessor.
     */
    protected SharedPreferences sharedPreferences;

    /**
     * Set as the last step of init and cleared by dispose; waitOnAppInit polls it from a pool
     * thread.
     */
    public boolean appInitialized;
    public boolean activitiesInitialized;

    private BasketSummary basketSummary;
    /**
     * Static so it outlives any activity; it holds the last parsed alert response until dispose or
     * invalidateAlertData nulls it.
     */
    private static AlertData alertData;
    private ActionBarHelper actionBarHelper;
    protected boolean checkingBasket;
    /**
     * Limits checkForFeedback to one evaluation until dispose resets it.
     */
    private static boolean alreadyCheckedForFeedback;

    /**
     * Version code saved by the previous run, captured in checkAppStartInfo before the stored
     * value is replaced; shouldClearStoredCSADocs compares the installed version against it.
     */
    private int lastVersionCode = 0;
    private static GDAndroidApp instance;
    public boolean firstRun = false;
    public long appStartTimestamp;
    /**
     * Two threads, created in onCreate before init submits work to them; waitOnAppInit also
     * borrows one thread while it polls.
     */
    public static ExecutorService exec;
    /**
     * Tri-state cache: null means the stored flag has not been read since the last dispose.
     */
    private Boolean checkedNotificationOptInPast;
    private MirageController mirageController;
    /**
     * Filled on the first getMetrics call and kept for the rest of the process.
     */
    static DisplayMetrics metrics;

    public static String mCommercialsURL;

    /**
     * Both helpers exist before onCreate and are never replaced; dispose only clears the mirage
     * controller's contents.
     */
    public GDAndroidApp() {
        actionBarHelper = new ActionBarHelper();
        mirageController = new MirageController();
    }

    @Override
    public void onCreate() {
        // Taken before any setup so that on a first launch checkAppStartInfo stores this moment as
        // the first-run time.
        appStartTimestamp = System.currentTimeMillis();
        super.onCreate();
        if (GDAndroidConstants.QA_MODE) {
        }
        // Must be set before init, because init and the static helpers it reaches go through
        // getInstance().
        instance = this;
        exec = Executors.newFixedThreadPool(2);
        init();
    }

    /**
     * URLs are set before initWS, so the client is built with the current environment's service
     * URL. sharedPreferences is assigned before the pooled checkAppStartInfo reads it.
     * appInitialized is raised after the synchronous steps, while the two pooled tasks may still
     * be running.
     */
    void init() {
        Log.i("gd", "GD init  ENV=" + env());

        initURLsByEnv();

        sharedPreferences = initSharedPreferences();

        LocaleUtils.setCurrentAppLocale(Locale.getDefault().toString());

        exec.execute(new Runnable() { public void run() { TrackingInfo.setApp(GDAndroidApp.this); } });
        initWS();
        initConfig();
        initShoppersSession();
        BatchTrackingManager.initializeInstance();

        exec.execute(new Runnable() { public void run() {
            checkAppStartInfo();
        }});
        appInitialized = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	// The character at index 2 becomes an underscore, so a stored "en-US" is compared as
    	// "en_US", the form Locale.toString() produces; values of two characters or fewer are left
    	// as they are.
    	StringBuilder sb = new StringBuilder(LocaleUtils.getLastLocale());
    	if(sb.length() > 2) {
    		sb.replace(2, 3, "_");
    	}

    	// Any difference, even only in the region, stores the new locale. It then runs
    	// dispose(false), which keeps the shopper session but drops caches, and ends the process
    	// so the next launch starts in the new locale.
    	if((newConfig.locale.toString().compareToIgnoreCase(sb.toString()) != 0)){
    		/**
    		 * Locale changed: store it, reset app state and kill the process.
    		 */
    		LocaleUtils.setCurrentAppLocale(newConfig.locale.toString());
    		dispose(false);
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}
    }

    /**
     * A missing first-run timestamp reads as 0 and marks this launch as the first. The start time
     * is then stored, so later launches see a nonzero value.
     */
    private void checkAppStartInfo() {
        long firstRunTs = sharedPreferences.getLong("_appfirstrun_ts", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        if (firstRunTs == 0) {
            firstRun = true;
            edit.putLong("_appfirstrun_ts", appStartTimestamp);
        }

        // Launch counter compared with NUM_OF_APP_STARTS_BEFORE_FEEDBACK in checkForFeedback;
        // resetFeedBack sets it back to 0.
        int num = sharedPreferences.getInt("_numAppStarts", 0);
        num++;
        edit.putInt("_numAppStarts", num);

        // Read before the new value is put. For example, with 41 stored and 42 installed,
        // lastVersionCode becomes 41 and 42 is saved, so shouldClearStoredCSADocs returns true for
        // this run only.
        lastVersionCode = getSharedPreferences().getInt(LAST_VERSION_CODE,0);
        try {
            edit.putInt(LAST_VERSION_CODE, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // commit writes synchronously, which is acceptable here because this method runs on a pool
        // thread.
        edit.commit();
    }

    /**
     * Returns at once if init has finished. Otherwise it polls the flag every 25 ms on the pool
     * and waits at most 10 seconds. On timeout, interruption or failure it alerts and finishes the
     * given activity. With a null activity it just returns.
     */
    public static void waitOnAppInit(Activity act) {
        final boolean app_initd = getInstance().appInitialized;
        if (!app_initd) {
            Callable<Boolean> callable = new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    while (!getInstance().appInitialized) {
                        Thread.sleep(25);
                    }
                    return getInstance().appInitialized;
                }
            };
            Future<Boolean> initFuture = exec.submit(callable);
            Boolean init = false;
            try {
                init = initFuture.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                if(act != null){
                    UIUtil.alert(act, act.getResources().getString(R.string.alert_app_init_error));
                    act.finish();
                }
            }

            if (!init) {
                if(act != null){
                    UIUtil.alert(act, act.getResources().getString(R.string.alert_app_init_error));
                    act.finish();
                }
            }
        }
    }

    public static void waitOnAppInit() {
        waitOnAppInit(null);
    }


    /**
     * Writes only when a non-null mode differs from the stored one, under the same key that
     * loadAppMode reads.
     */
    public void saveAppMode(AppMode mode) {
        AppMode appMode = loadAppMode();

        if (mode != null &&
                !appMode.equals(mode)) {
            getSharedPreferences().edit().putString("ret2mail", mode.toString())
                    .commit();
        }
    }

    /**
     * Falls back to SHOPPER_MODE when nothing is stored or when the stored text is not an AppMode
     * constant, since valueOf throws IllegalArgumentException for that.
     */
    public AppMode loadAppMode() {
        AppMode appMode = AppMode.SHOPPER_MODE;

        try {
			String savedMode = getSharedPreferences().getString("ret2mail", null);
			if (savedMode == null) { appMode = AppMode.SHOPPER_MODE;
			} else {
				appMode = AppMode.valueOf(savedMode);
				if (appMode == null) appMode = AppMode.SHOPPER_MODE;
			}
		} catch (IllegalArgumentException e) {
			appMode = AppMode.SHOPPER_MODE;
		}

        return appMode;
    }

    private SharedPreferences initSharedPreferences() {
        // Mode 0 is Context.MODE_PRIVATE. The file name depends on the environment, so each
        // environment keeps separate preferences.
        return getSharedPreferences(sharedPreferencesKey(), 0);
    }

    /**
     * Tears down state, runs init again and relaunches the main activity as the only task root.
     */
    public void restart(boolean clearCurrentSession) {
        dispose(clearCurrentSession);
        startGodaddy();
    }

    /**
     * Always clears the session. The environment is switched after dispose and before init, so
     * init picks up the new URLs and preference file; a null argument keeps the current
     * environment.
     */
    public void restart(Environment newEnv) {
        dispose(true);
        if (newEnv != null) changeEnv(newEnv);
        startGodaddy();
    }

    private void startGodaddy() {
        init();
        Intent i = new Intent(this, GoDaddyMainActivity.class);
        // NEW_TASK is needed to start an activity from the application context. Together with
        // CLEAR_TASK, it removes every existing activity so the main screen starts fresh.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * The cleared fields are rebuilt lazily or by the next init. Passing false keeps the logged-in
     * shopper's tokens and the upgrade-declined flag.
     */
    public void dispose(boolean clearCurrentSession) {
        sharedPreferences = null;
        Config.bInitalized = false;

        alertData = null;
        alreadyCheckedForFeedback = false;

        clearCSADocManagers();

        if (clearCurrentSession) {
            // Tokens are nulled before saveShoppers so the persisted shopper list does not keep
            // them after the session is cleared.
            ShopperMgr.getCurrentShopper().setMemAuthToken(null);
            ShopperMgr.getCurrentShopper().setSessionToken(null);
            ShopperMgr.saveShoppers();
            ShopperMgr.clear();

            GoDaddyMainActivity.appUpgradeDeclined = false;
        }


        AdManager.clearHomeBanners();
        AdManager.clearOffer();

        activitiesInitialized = false;
        // With this false, waitOnAppInit blocks again until the next init completes.
        appInitialized = false;

        checkedNotificationOptInPast = null;
        getMirageController().clear();
        basketSummary = null;
        OFFFileManager.getInstance().clearOFFFileCache();
        ImageUtils.instance().clearAll();
        GoDaddyMainActivity.home = null;
    }

    /**
     * Calls clearInstanceData on each of the six document managers, so their data is fetched or
     * loaded again after restart.
     */
    private void clearCSADocManagers() {
        ConfigDocManager.getInstance().clearInstanceData();
        PushNotificationMappingMgr.getInstance().clearInstanceData();
        PushNotificationNamespacesMgr.getInstance().clearInstanceData();
        CatalogMgr.getInstance().clearInstanceData();
        AboutManager.getInstance().clearInstanceData();
        LegalManager.getInstance().clearInstanceData();
    }

    @SuppressWarnings("unused")
	private void trackSavedAccounts() {
        try {
            //track # of saved accts
            Integer savedAccts = 0;

            if (ShopperMgr.getSavedShopperList() != null) {
                savedAccts += ShopperMgr.getSavedShopperList().size();
            }

            TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Account")
                .setAction("# Saved GD")
                .setLabel(savedAccts.toString())
                .setValue(1l)
                .build());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * If no first-run time is stored, the default is now, so the result is 0 and the time-based
     * feedback condition fails.
     */
    private static long numMillisSinceFirstRun() {
        final long now = System.currentTimeMillis();
        final long then = getSharedPreferences().getLong("_appfirstrun_ts",now);
        return now - then;
    }

    private void initConfig() {
        ConfigDocManager.getInstance().loadConfig();
    }

    private void initWS() {

        // The cookie extractor hands every connection the client opens to CookieMonster, so server
        // cookies reach the shared cookie store.
        GDCSAClient.initialize("#ServiceAggregator",
                GDAndroidConstants.GD_MOBILE_WS_URL,
                new CookieExtractor() {
                    public void extractCookies(HttpURLConnection connection) {
                        CookieMonster.extractCookiesFromConnection(connection, null);
                    }
                }, "12");
    }

    public void initShoppersSession() {

        // When saved shoppers are not to be kept, they are wiped before loadShoppers runs, so
        // nothing saved is restored.
        if(!GDAndroidConstants.KEEP_SAVED_SHOPPERS){
            ShopperMgr.clearSavedShoppers();
        }
        // CookieSyncManager.createInstance has to run before the web cookie store is used on older
        // Android releases.
        CookieSyncManager.createInstance(getApplicationContext());
        ShopperMgr.loadShoppers();
        CookieManager.getInstance().setAcceptCookie(true);
    }

    private String sharedPreferencesKey() {
        // The environment's subkey followed by "GD".
        String key = GDAndroidConstants.ENV.subkey() + "GD";
        return key;
    }

    /**
     * Android calls onTerminate only in emulated processes, so on devices this dispose does not
     * run at process end.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        dispose(true);
    }

    /**
     * True when persisted docs are not to be kept, or when the installed version code is higher
     * than the one saved by the previous run. lastVersionCode is only meaningful after the pooled
     * checkAppStartInfo has run.
     */
    public boolean shouldClearStoredCSADocs() {
        //dev override
        boolean clear = (false || !GDAndroidConstants.KEEP_PERSISTED_DOCS);

        //clear after an app upgrade
        if (!clear) {
            try {
                clear = (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode > lastVersionCode ? true : false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return clear;
    }

	/**
	 * The checkingBasket flag skips overlapping calls, and the finally block resets it so a failed
	 * request does not block later checks. A logged-in shopper's summary is replaced only by a
	 * valid parse. A logged-out state clears it.
	 */
	public void checkBasketCount() {
        if (!checkingBasket) {
            try {
                checkingBasket = true;

                GDAndroidApp.getInstance().getBasketSummary();

                if (ShopperMgr.isCurrentShopperLoggedIn()) {
                    String soap = GDCSAClient.instance().basketSummaryWS();
                    BasketSummaryHandler bsh = new BasketSummaryHandler();
                    Utils.xml().parseViaSAX(soap, bsh);

                    if (validBasket(bsh.basketSummary)) {
                        GDAndroidApp.getInstance().setBasketSummary(bsh.basketSummary);
                    }
                } else {
                    GDAndroidApp.getInstance().setBasketSummary(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                checkingBasket = false;
            }
        }
    }

    /**
     * A count of 0 is accepted; a negative count or a missing summary keeps the previous one.
     */
    private boolean validBasket(BasketSummary b) {
        return (b != null && b.count >= 0);
    }

    public MirageController getMirageController() {
        return mirageController;
    }

    /**
     * The threshold comes from config, then from the exception's default, then from
     * DEFAULT_ALERT_THRESHOLD. For example, a config value of "abc" leaves 30. Parse or network
     * errors propagate and leave the previous alertData in place.
     */
    public static AlertData fetchAlertDataFromWS() throws WebServicesException, UnsupportedEncodingException,
            ParserConfigurationException, SAXException, IOException {

        int alertThreshold = DEFAULT_ALERT_THRESHOLD;
        try {
            alertThreshold = Integer.parseInt(Config.getConfigValue("AlertThreshold"));
        } catch (NumberFormatException e) {
            Log.e("gd", e.toString());
        } catch (ConfigNotFetchedException e) {
            try {
                alertThreshold = Integer.parseInt(e.defaultValue);
            } catch (NumberFormatException ee) {
                Log.e("gd", e.toString());
            }
        }

        String soap = GDCSAClient.instance().alertsWS(alertThreshold);
        AlertsHandler alertsHandler = new AlertsHandler();
        Utils.xml().parseViaSAX(soap, alertsHandler);
        alertData = alertsHandler.alertData;

        return alertData;
    }

    /**
     * Shows the rating dialog when the minutes since the first run, or the number of app starts,
     * reaches its threshold. For example, 90,000,000 ms since the first run is 1500 minutes.
     * Returns true only when the dialog was requested on this call.
     */
    public static boolean checkForFeedback(final Activity activity) {
        boolean showDlg = false;
        // check once only
        if (!alreadyCheckedForFeedback) {
            alreadyCheckedForFeedback = true;
            final boolean noMoreFeedback = getSharedPreferences().getBoolean(APP_NO_MORE_FEEDBACK, false);

            //if the user hasn't opted out of feedback
            if (!noMoreFeedback) {
                //if at least 7 days since first launch
                if (numMillisSinceFirstRun()/1000/60 >= GDAndroidConstants.MINUTES_SINCE_FIRSTRUN_FOR_FEEDBACK) {
                    showDlg = true;
                }

                //if at least 7 app starts
                else if (getSharedPreferences().getInt("_numAppStarts", 0) >= GDAndroidConstants.NUM_OF_APP_STARTS_BEFORE_FEEDBACK) {
                    showDlg = true;
                }

                if (showDlg) {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // One listener serves all three buttons; -1, -2 and -3 are the values
                            // of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
                            // BUTTON_NEUTRAL.
                            switch (which) {
                                //sure
                                case -1:
                                {
                                    // Agreeing also stops future prompts, so the store page is
                                    // offered only once.
                                    getInstance().setNoMoreFeedBack(true);

                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse("market://details?id=com.landeto.mobile.android"));
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    activity.startActivity(goToMarket);

                                    break;
                                }
                                //do not ask again
                                case -2:
                                    getInstance().setNoMoreFeedBack(true);
                                    break;

                                //ask later
                                case -3:
                                    // Restarts both counters, so either threshold must be reached
                                    // again from zero before the next prompt.
                                    getInstance().resetFeedBack();
                                    break;
                            }
                        }
                    };

                    UIUtil.alert(activity,
                            activity.getString(R.string.rate_us),
                            activity.getString(R.string.feedback_txt),
                            Arrays.asList(listener,listener,listener),
                            Arrays.asList(
                                    activity.getString(R.string.sure),
                                    activity.getString(R.string.do_not_ask_again),
                                    activity.getString(R.string.later)
                            )
                    );
                }
            }
        }
        return showDlg;
    }

    public void setNoMoreFeedBack(boolean nomore) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean(APP_NO_MORE_FEEDBACK, nomore);
        // commit writes synchronously, so the choice is saved before the dialog closes.
        edit.commit();
    }

    public void resetFeedBack() {
        SharedPreferences.Editor edit = getSharedPreferences().edit();

        long now = System.currentTimeMillis();

        //restart the feedback waiting period from now
        edit.putLong("_appfirstrun_ts", now);
        edit.putInt("_numAppStarts", 0);

        edit.commit();
    }

    /**
     * The asked flag is saved before the dialog is shown, so dismissing it without choosing still
     * counts as having asked. Agreeing enables push and registers with GCM; declining only
     * disables push.
     */
    public void checkForNotificationOptIn(final Activity context){
        if(isPushOptInEnabled()){

            // Read the preference only once; the cached value is cleared in dispose
            if(checkedNotificationOptInPast == null) {
                checkedNotificationOptInPast = getSharedPreferences().getBoolean(CHECKED_NOTIFICATION_OPT_IN_BEFORE, false);
            }

            if(!checkedNotificationOptInPast){
                checkedNotificationOptInPast = true;
                SharedPreferences.Editor edit = getSharedPreferences().edit();
                edit.putBoolean(CHECKED_NOTIFICATION_OPT_IN_BEFORE,checkedNotificationOptInPast);
                edit.commit();

                final DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PushPreferencesHelper.setPushEnabled(context, true);
                        GCMUtilities.registerForGCM(context);
                    }
                };

                final DialogInterface.OnClickListener negList = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PushPreferencesHelper.setPushEnabled(context, false);
                    }
                };

                UIUtil.alert(context, getString(R.string.push_opt_in_title), getString(R.string.push_opt_in_msg),
                        Arrays.asList(posList,negList),
                        Arrays.asList(getString(R.string.btn_ok), getString(R.string.do_not_allow)));
            }
        }
    }

    private boolean isPushOptInEnabled() {
        // FROYO is API level 8, the floor for the GCM registration the dialog triggers.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
    }

    // 99 is the login request code
    public static boolean loginOK(int requestCode, int resultCode) {
        // Both values must match; a cancelled login or another request's result gives false.
        return requestCode == GDAndroidConstants.LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK;
    }

    public BasketSummary getBasketSummary() {
        return basketSummary;
    }

    public void setBasketSummary(BasketSummary basketSummary) {
        this.basketSummary = basketSummary;
    }

    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    public static void invalidateAlertData() {
        alertData = null;
    }

    public void invalidateBasketSummary() {
        // Goes through the singleton, so the app instance's cached summary is cleared whichever
        // reference is used.
        getInstance().basketSummary = null;
    }

    public static AlertData getAlertData() {
        return alertData;
    }

    public static String envify(final String urlstr) {
        String ret = urlstr;

        //only call envify if turned on and subkey is non-blank
        if (GDAndroidConstants.ENVIFY
            && !StringUtil.isBlank(GDAndroidConstants.ENV.subkey())) {

            try {
                URL url = new URL(urlstr);

                if (validToEnvify(url)) {

                    // Dots are counted over the whole original string, path included, before
                    // ".com" is rewritten.
                    StringTokenizer st = new StringTokenizer(urlstr, ".");
                    //e.g. host.com becomes host-com.ide
                    ret = urlstr.replace(".com", "-com.ide");

                    if (st.countTokens() - 1 > 1) {
                        //more than one dot: insert the subkey after the first dot
                        ret = ret.replaceFirst("\\.", "." + GDAndroidConstants.ENV.subkey() + ".");
                    } else {
                        //otherwise insert the subkey right after the scheme
                        ret = ret.replaceFirst("\\/\\/", "//" + GDAndroidConstants.ENV.subkey() + ".");
                    }
                }
            } catch (MalformedURLException e) {
                Log.e("gd", "envify returning bad url: " + ret);
            }
        }

        return ret;
    }

    /**
     * Skips hosts that already carry the subkey, so a URL is never rewritten twice. The fixed
     * fragment is matched case-insensitively, but the subkey is matched as written.
     */
    protected static boolean validToEnvify(URL url) {
        return !url.getHost().contains(GDAndroidConstants.ENV.subkey())
                && url.getHost().toLowerCase().contains("godaddy");
    }

    public Environment env() {
        return GDAndroidConstants.ENV;
    }

    public static DisplayMetrics getMetrics() {
        if(metrics == null){
            metrics = getInstance().getResources().getDisplayMetrics();
        }
        return metrics;
    }

    public static GDAndroidApp getInstance() {
        return instance;
    }

    /**
     * Reopens the preference file after dispose has nulled it; it requires onCreate to have set
     * the instance.
     */
    public static SharedPreferences getSharedPreferences() {
        if (getInstance().sharedPreferences == null) {
            Log.w("gd", "loading sharedprefs (again?)");
            getInstance().sharedPreferences = getInstance().initSharedPreferences();
        }
        return getInstance().sharedPreferences;
    }

    /**
     * Sets the three service URLs for the current environment; an environment not listed here
     * leaves them unchanged.
     */
    public static void initURLsByEnv() {
        if (GDAndroidConstants.ENV == Environment.PRODUCTION) {
        	enforceProdMode();
        } else if (GDAndroidConstants.ENV == Environment.QA_PROD) {
            GDAndroidConstants.GD_MOBILE_WS_URL = "https://api.vendor.example/csa/service.asmx";
            GDAndroidConstants.GD_CSA2_URL = "https://api.vendor.example/csa/v2";
            GDAndroidConstants.OFF_WS_URL = "http://files.vendor.example/rest_api.php";
        } else if (GDAndroidConstants.ENV == Environment.TEST) {
            GDAndroidConstants.GD_MOBILE_WS_URL = "https://mob.test.vendor.example/csa/service.asmx";
            GDAndroidConstants.GD_CSA2_URL = "http://mob.test.vendor.example/csa/v2";
            GDAndroidConstants.OFF_WS_URL = "https://files-test.vendor.example/rest_api.php";
        } else if (GDAndroidConstants.ENV == Environment.DEV) {
            GDAndroidConstants.GD_MOBILE_WS_URL = "https://mob.dev.vendor.example/csa/service.asmx";
            GDAndroidConstants.GD_CSA2_URL = "https://mob.dev.vendor.example/csa/v2";
            GDAndroidConstants.OFF_WS_URL = "https://files-dev.vendor.example/rest_api.php";
        } else if (GDAndroidConstants.ENV == Environment.DEBUG) {
            GDAndroidConstants.GD_MOBILE_WS_URL = "http://mob.debug.vendor.example/csa/service.asmx";
            GDAndroidConstants.GD_CSA2_URL = "";
            GDAndroidConstants.OFF_WS_URL = "https://files-dev.vendor.example/rest_api.php";
        }
    }
    
    @PROD_ENFORCED
    public static void enforceProdMode() {
        GDAndroidConstants.QA_MODE = false;

        //defaults
        GDAndroidConstants.GD_MOBILE_WS_URL = "https://api.vendor.example/csa/service.asmx";
        GDAndroidConstants.GD_CSA2_URL = "https://api.vendor.example/csa/v2";
        GDAndroidConstants.OFF_WS_URL = "https://files.vendor.example/rest_api.php";
        GDAndroidConstants.KEEP_PERSISTED_DOCS = true;
        GDAndroidConstants.UPDATE_ABOUT = true;
        GDAndroidConstants.UPDATE_CATALOG = true;
        GDAndroidConstants.UPDATE_CONFIG = true;
        GDAndroidConstants.UPDATE_ENTERTAINMENT = true;
        GDAndroidConstants.UPDATE_LEGAL = true;
        GDAndroidConstants.UPDATE_TLD_PRODUCT_INFO = true;
        GDAndroidConstants.UPDATE_TLDS = true;
        GDAndroidConstants.UPDATE_WORLD_COUNTRIES = true;
        GDAndroidConstants.UPDATE_PUSH_NOTIFICATION_MAPPING = true;
        GDAndroidConstants.ENVIFY = false;
    }

    /**
     * Sets the URLs and then the storage path for the new environment. The cached preference
     * handle switches only after dispose has nulled it, which restart(Environment) does first.
     */
    public static void changeEnv(Environment newEnv) {
        GDAndroidConstants.ENV = newEnv;
        initURLsByEnv();
        Persist.setBaseStorePathFromEnv();
    }
}
