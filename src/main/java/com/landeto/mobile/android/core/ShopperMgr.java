/*
 * Keeps a process-wide static list of shopper accounts and the one marked current, and loads that
 * list from and saves it to persistent storage. loadShoppers replaces the list from storage, fills
 * in missing last-use dates and picks the current shopper from the remembered accounts.
 * saveShoppers writes back only the remembered accounts that have a shopper ID, and sends one
 * analytics event per newly added account. getCurrentShopper creates a blank shopper when none is
 * current, so callers always get one, and the logged-in check, the presence check and auto-login
 * all build on it. Lazy creation, saving and loading synchronize on the class object.
 */
package com.landeto.mobile.android.core;

import android.os.Message;
import android.util.Log;

import com.landeto.mobile.GDConstants;
import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.TwoFactorLogin;
import com.landeto.mobile.android.persist.Persist;
import com.landeto.mobile.android.persist.PersistenceException;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ShopperMgr {

    /**
     * The account most callers act on; it may be null until getCurrentShopper or loadShoppers sets
     * it, and clear resets it.
     */
    private static ShopperAccount currentShopper;
    private static TwoFactorLogin.LoginHandler handler;
    /**
     * Every known account, including new unsaved ones; getOrCreateShopperList creates it lazily
     * and loadShoppers replaces it wholesale.
     */
    private static ArrayList<ShopperAccount> shopperList;

    private static boolean domainShopping = false;
    private static boolean productShopping;

    /**
     * Null is accepted and leaves no current shopper, so the next getCurrentShopper call creates
     * one; the account is not added to the list here. A non-blank shopper token is turned into a
     * cookie so later requests carry it.
     */
    public static void setCurrentShopper(ShopperAccount sa) {
        currentShopper = sa;
        if (currentShopper != null) {
            currentShopper.markUsedAsCurrent();
            if (StringUtil.isNotBlank(currentShopper.getShopperToken())) {
                CookieMonster.addCookieFromShopperToken(currentShopper
                        .getShopperToken());
            }
        }
    }

    /**
     * Never returns null: when no shopper is current, a new blank one is created, added to the
     * list and made current. Each call also marks the returned account as used, so merely reading
     * the current shopper counts as use.
     */
    public static ShopperAccount getCurrentShopper() {
        if (currentShopper == null) {
            synchronized (ShopperMgr.class) {
                if (currentShopper == null) {
                    // no saved shopper, create a new one
                    currentShopper = createNewShopper();
                }
            }
        }
        currentShopper.markUsedAsCurrent();
        return currentShopper;
    }

    /**
     * The newly added flag set here lets saveShoppers send its save event once, the first time the
     * account is persisted.
     */
    public static ShopperAccount createNewShopper() {
        ShopperAccount sacc = new ShopperAccount();
        sacc.setNewlyAdded(true);
        getOrCreateShopperList().add(sacc);
        return sacc;
    }

    /**
     * Uses check, lock, check so that threads racing on first use end up sharing a single list
     * instead of each installing their own.
     */
    private static ArrayList<ShopperAccount> getOrCreateShopperList() {
        if (shopperList == null) {
            synchronized (ShopperMgr.class) {
                if (shopperList == null) {
                    shopperList = new ArrayList<ShopperAccount>();
                }
            }
        }
        return shopperList;
    }

    /**
     * Overwrites the stored shoppers with null rather than an empty list, and leaves the in-memory
     * list as it is; failures are only logged.
     */
    public static void clearSavedShoppers() {
        try {
            Persist.write(GDAndroidApp.getInstance(), null,
                    GDConstants.SAVED_SHOPPERS);
        } catch (PersistenceException e) {
            Log.e("gd", "error saving shoppers: " + e);
        }
    }

    /**
     * Rewrites the whole stored list on every call, so an account that has lost its shopper ID or
     * remember flag drops out of storage. Holding the class lock keeps the list stable while it is
     * filtered.
     */
    public static void saveShoppers() {
        synchronized (ShopperMgr.class) {
            // only persists accounts that are remembered and have a shopper ID
            ArrayList<ShopperAccount> savableList = new ArrayList<ShopperAccount>();
            ArrayList<ShopperAccount> _shopperList = getOrCreateShopperList();

            if (shopperList != null) {
                for (ShopperAccount sa : _shopperList) {
                    if (savable(sa)) {
                        // Clearing the flag before sending means each account yields at most one
                        // save event, labelled Full when its password is remembered and Username
                        // otherwise.
                        if (sa.isNewlyAdded()) {
                            sa.setNewlyAdded(false);
                            // track newly saved accounts
                            String type = sa.isRememberPw() ? TrackingInfo.GA_EVENT_LABEL_FULL
                                    : TrackingInfo.GA_EVENT_LABEL_USERNAME;
                            TrackingInfo.gaTracker
                                    .send(new HitBuilders.EventBuilder()
                                            .setCategory(TrackingInfo.GA_EVENT_CATEGORY_ACCOUNT)
                                            .setAction(TrackingInfo.GA_EVENT_ACTION_SAVE_ACCOUNT)
                                            .setLabel(type).setValue(1).build());
                        }
                        savableList.add(sa);
                    }
                }
            }

            // A write failure is logged and not rethrown, so callers cannot tell that the save did
            // not happen.
            try {
                Persist.write(GDAndroidApp.getInstance(), savableList,
                        GDConstants.SAVED_SHOPPERS);
            } catch (PersistenceException e) {
                Log.e("gd", "error saving shoppers: " + e);
            }
        }
    }

    /**
     * Replaces the in-memory list with whatever storage holds, discarding new unsaved accounts. A
     * missing store (PersistenceException) and any other error both leave an empty list; a null
     * result from the read makes the loop throw and lands in the second case.
     */
    @SuppressWarnings("unchecked")
    public static void loadShoppers() {

        synchronized (ShopperMgr.class) {
            try {
                shopperList = (ArrayList<ShopperAccount>) Persist.read(
                        GDAndroidApp.getInstance(),
                        GDConstants.SAVED_SHOPPERS);

                // go through the list and make sure all have last use date
                for (ShopperAccount sa : shopperList) {
                    // Accounts stored without a last-use date get one exactly one year before now,
                    // so the comparator used by grabLastShopperFromList always has a date to work
                    // with.
                    if (sa.getLastUse() == null) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.YEAR, -1);
                        sa.setLastUse(cal.getTime());
                    }
                }

                // Only remembered accounts are candidates; when there are none, the current
                // shopper becomes null and the next getCurrentShopper creates a blank one.
                ShopperAccount current = grabLastRememberedShopper();
                setCurrentShopper(current);
            } catch (PersistenceException e) {
                Log.w("gd", "No saved shopper file exists");
                shopperList = new ArrayList<ShopperAccount>();
            } catch (Exception e) {
                Log.e("gd", "error loading saved shoppers: " + e);
                shopperList = new ArrayList<ShopperAccount>();
            }
        }

    }

    /**
     * Returns null for a null or empty list, the sole element when there is one, and otherwise the
     * element that sorts last under RecentShopperAccountComparator. The sort reorders the given
     * list in place, and both callers in this class pass a freshly built list, so shopperList
     * keeps its order.
     */
    public static ShopperAccount grabLastShopperFromList(
            ArrayList<ShopperAccount> accounts) {
        ShopperAccount shopper = null;

        if (accounts != null && !accounts.isEmpty()) {
            if (accounts.size() == 1) {
                shopper = accounts.get(0);
            } else {
                Collections.sort(accounts, new RecentShopperAccountComparator());
                shopper = accounts.get(accounts.size() - 1);
            }
        }

        return shopper;
    }
    
    /**
     * Candidates need both the remember-user flag and the intended-to-be-logged-in flag;
     * checkAutoLogin uses this to choose whom to log in.
     */
    public static ShopperAccount grabLastRememberedShopperIntendedToBeLoggedIn() {
        ArrayList<ShopperAccount> rememberedUserAccounts = new ArrayList<ShopperAccount>();

        for (ShopperAccount account : getOrCreateShopperList()) {
            if (account.isRememberUser() && account.isIntendedToBeLoggedIn()) {
                rememberedUserAccounts.add(account);
            }
        }

        return grabLastShopperFromList(rememberedUserAccounts);
    }

    /**
     * Same choice as above, but filtered on the remember-user flag alone.
     */
    public static ShopperAccount grabLastRememberedShopper() {
        ArrayList<ShopperAccount> rememberedUserAccounts = new ArrayList<ShopperAccount>();
        ArrayList<ShopperAccount> _shopperList = getOrCreateShopperList();
        for (ShopperAccount account : _shopperList) {
            if (account.isRememberUser()) {
                rememberedUserAccounts.add(account);
            }
        }

        return grabLastShopperFromList(rememberedUserAccounts);
    }

    /**
     * The blank shopper is listed and made current before the web call, so it stays current even
     * when the call fails, and in that case its token is never set. An empty response stores an
     * empty token.
     */
    public static ShopperAccount createEmptyShopperAndGetAuthToken() {
        // create an empty shopper and add to list
        ShopperAccount shopper = new ShopperAccount();
        getOrCreateShopperList().add(shopper);
        setCurrentShopper(shopper);
        String sToken = "";

        try {
            String sResponse = GDCSAClient.instance()
                    .emptyShopperCreateWS();

            // The token is the text between the HTML-escaped ShopperToken tag markers in the
            // response, and it also becomes the shopper cookie.
            if (sResponse.length() > 0) {
                sToken = Utils.xml().getElementValue(sResponse,
                        "ShopperToken&gt;", "&lt;/ShopperToken");

                // add the cookie
                CookieMonster.addCookieFromShopperToken(sToken);
            }
            shopper.setShopperToken(sToken);
        } catch (Exception ex) {
            Log.e("gd", ex.toString());
        }

        return shopper;
    }

    // returns true if the shopper is populated with enough info to be saved
    private static boolean savable(ShopperAccount sa) {
        // The remembered-password flag plays no part here; the account only needs to be non-null,
        // remembered and have a non-blank shopper ID.
        boolean fSavable = true;
        if (sa == null) {
            fSavable = false;
        } else if (!sa.isRememberUser()) {
            fSavable = false;
        } else if (StringUtil.isBlank(sa.getShopperID())) {
            fSavable = false;
        }
        return fSavable;
    }

    /**
     * Runs only when forced or when the current shopper has no member auth token, and that check
     * itself creates a blank current shopper if none exists. Returns true whenever a login was
     * attempted, even if the task then failed or timed out, and false when no remembered account
     * with a shopper ID and stored password qualifies. Results go to the handler parameter, not to
     * the static field of the same name.
     */
    public static boolean checkAutoLogin(TwoFactorLogin.LoginHandler handler, boolean forceCheck) {
        boolean doesAutoLogin = false;
        if (forceCheck || !isCurrentShopperLoggedIn()) {
            //do we have any remembered accounts, if so auto login.
            //if we don't currently have a shopper.
            //of these accounts, grab the one who's been most recently used.
            //if that account does not have a stored password, do not login.
            ShopperAccount sa = grabLastRememberedShopperIntendedToBeLoggedIn();
            if (sa != null && StringUtil.isNotBlank(sa.getShopperID()) && sa.isRememberPw()) {
                doesAutoLogin = true;
                ShopperLoginTask task = new ShopperLoginTask();
                task.setShopper(sa);
                task.setHandler(handler);
                try {
                    // Blocks the calling thread for up to 10 seconds waiting on the task; an
                    // interruption, a failure inside the task and a timeout each send the handler
                    // the same message code 114.
                    task.execute().get(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Message mErr = new Message();
                    mErr.what = 114;
                    handler.handleMessage(mErr);
                } catch (ExecutionException e) {
                    Message mErr = new Message();
                    mErr.what = 114;
                    handler.handleMessage(mErr);
                } catch (TimeoutException e) {
                    Message mErr = new Message();
                    mErr.what = 114;
                    handler.handleMessage(mErr);
                }
            }
        }
        return doesAutoLogin;
    }

    /**
     * Logged in means the current shopper has a non-blank member auth token; because
     * getCurrentShopper creates a shopper when none is current, calling this can add a blank
     * account to the list.
     */
    public static boolean isCurrentShopperLoggedIn() {
        ShopperAccount currentShopper = getCurrentShopper();
        return currentShopper != null && !StringUtil.isBlank(currentShopper.getMemAuthToken());
    }

    /**
     * Picks the cookie name from the build environment; any environment other than DEV, TEST,
     * PRODUCTION and QA_PROD yields null.
     */
    public static String determineShopperCookieName() {
        // the shopper cookie name depends on the environment

        String sShopperCookie = null;
        if (GDAndroidConstants.ENV == GDConstants.Environment.DEV) {
            sShopperCookie = "devShopperId1";
        } else if (GDAndroidConstants.ENV == GDConstants.Environment.TEST) {
            sShopperCookie = "testShopperId1";
        } else if (GDAndroidConstants.ENV == GDConstants.Environment.PRODUCTION
                || GDAndroidConstants.ENV == GDConstants.Environment.QA_PROD) {
            sShopperCookie = "ShopperId1";
        }

        return sShopperCookie;
    }

    /**
     * A shopper counts as present when logged in, or when the current shopper merely holds a
     * shopper token, such as the one set by createEmptyShopperAndGetAuthToken.
     */
    public static boolean isShopperPresent() {
        boolean fPresent = false;

        if (isCurrentShopperLoggedIn()) {
            fPresent = true;
        } else if (StringUtil.isNotBlank(getCurrentShopper().getShopperToken())) {
            fPresent = true;
        }
        return fPresent;
    }

    /**
     * Returns a new list holding the same account objects, so callers can add or remove entries
     * without touching the shared list, while changes to an account are still shared.
     */
    public static ArrayList<ShopperAccount> getShopperList() {
        return new ArrayList<ShopperAccount>(getOrCreateShopperList());
    }

    /**
     * Applies the same filter as saveShoppers, so the result matches what the next save would
     * write.
     */
    public static ArrayList<ShopperAccount> getSavedShopperList() {
        ArrayList<ShopperAccount> retVal = new ArrayList<ShopperAccount>();
        ArrayList<ShopperAccount> _shopperList = getOrCreateShopperList();
        for (ShopperAccount sa : _shopperList) {
            if (savable(sa)) {
                retVal.add(sa);
            }
        }
        return retVal;
    }

    /**
     * Matches the shopper ID ignoring case and returns the first hit, skipping accounts with a
     * blank ID; a null name or no match gives null.
     */
    public static ShopperAccount getShopperByName(String sUsername) {
        ShopperAccount rshopper = null;
        ArrayList<ShopperAccount> _shopperList = getOrCreateShopperList();

        if (sUsername != null) {
            for (ShopperAccount shopper : _shopperList) {
                if (StringUtil.isNotBlank(shopper.getShopperID())
                        && shopper.getShopperID().compareToIgnoreCase(
                                sUsername) == 0) {
                    rshopper = shopper;
                    break;
                }
            }
        }

        return rshopper;
    }

    /**
     * Drops both the current shopper and the in-memory list without touching storage; the next
     * access recreates an empty list and a blank current shopper.
     */
    public static void clear() {
        currentShopper = null;
        shopperList = null;

    }



}
