/*
 * Builds and runs the settings screen: a static layout from R.xml.settings, a clear-cookies button
 * and one check box per push topic added at runtime. onCreate makes this activity the click
 * listener for the cookie button and the change listener for the master notifications switch and
 * every topic box. Flipping the master switch registers or unregisters with GCM; flipping a topic
 * starts a PushSubscriptionTask that opts the stored registration id in or out on the server and
 * turns the box back if the answer is not a success. Clearing cookies asks for confirmation first,
 * then on a background thread wipes the WebView cookies and mapped cookies and logs the shopper
 * out.
 */
package com.landeto.mobile.android;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.core.CookieMonster;
import com.landeto.mobile.android.core.ShopperLoginMgr;
import com.landeto.mobile.android.core.notifications.GCMUtilities;
import com.landeto.mobile.android.core.notifications.PushCategory;
import com.landeto.mobile.android.core.notifications.PushCategoryItem;
import com.landeto.mobile.android.core.notifications.PushNamespace;
import com.landeto.mobile.android.core.notifications.PushNotificationNamespaces;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.android.core.notifications.PushResponse;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.PushNotificationNamespacesMgr;
import com.landeto.mobile.utils.UIUtil;

import java.util.Arrays;

/**
 * Implements both listener interfaces, so one instance serves the cookie button, the master switch
 * and every topic box.
 */
public class GDSettingsActivity extends com.actionbarsherlock.app.SherlockPreferenceActivity implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Must equal the key of the button in R.xml.settings, since onCreate finds the button by this
     * key.
     */
    private static final String PREFERENCE_KEY_CLEAR_COOKIES = "prefClearCookies";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      boolean showPushNotificationSplash = getIntent().getBooleanExtra("push.splash.enabled", false);

      // The XML layout must be loaded before findPreference can find its items, and
      // addPushNamespaces then appends its categories after the static ones.
      addPreferencesFromResource(R.xml.settings);
      Preference clearCookiesBtn = findPreference(PREFERENCE_KEY_CLEAR_COOKIES);
      clearCookiesBtn.setOnPreferenceClickListener(this);
      findPreference(PushPreferencesHelper.PREFERENCE_KEY_ENABLE_NOTIFICATIONS).setOnPreferenceChangeListener(this);
      addPushNamespaces();
      // A transparent cache colour hint keeps the list from painting a solid colour behind its
      // rows while scrolling.
      getListView().setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Makes this activity the current one for the shared action-bar helper before the menu is
        // prepared.
        GDAndroidApp.getInstance().getActionBarHelper().setAsCurrent(this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The framework gets the item first; the shared helper is asked only when the framework
        // did not handle it.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            handled = GDAndroidApp.getInstance().getActionBarHelper().onMenuItemClick(item);
        }
        return handled;
    }

    /**
     * Lists the push topics of the PushNotificationNamespaces document, by category, as check boxes
     * keyed by their subscribeId.
     */
    private void addPushNamespaces() {
      // The outer loop makes one category per push category and the inner loop one check box per
      // PushNamespace item; other item kinds are skipped.
      PushNotificationNamespaces namespaces = PushNotificationNamespacesMgr.getInstance().loadCSAObject(Config.getConfigValues(), null);
      for (PushCategory category : namespaces.categories) {
        PreferenceCategory prefCategory = new PreferenceCategory(this);
        prefCategory.setTitle(category.name);
        // The category is put on the screen before it gets any children, since a preference
        // category must already be attached to the screen's hierarchy before it accepts them.
        getPreferenceScreen().addPreference(prefCategory);
        for (PushCategoryItem item : category.items) {
          if (item instanceof PushNamespace) {
            CheckBoxPreference pref = new CheckBoxPreference(this);
            // The key is PUSH_PFX followed by the subscribeId; onPreferenceChange cuts off
            // PUSH_PFX.length() characters to get the id back for the server call.
            pref.setKey(PushPreferencesHelper.PUSH_PFX + ((PushNamespace) item).subscribeId);
            pref.setTitle(item.description);
            pref.setOnPreferenceChangeListener(this);
            // Two items with the same subscribeId in one category, even in a different letter
            // case, give just one box; the check covers only this category.
            if (!hasPref(prefCategory, pref)) {
              prefCategory.addPreference(pref);
            }
          }
        }
        // A category left empty, because it had no PushNamespace items, is taken off the screen
        // again.
        if (prefCategory.getPreferenceCount() == 0) {
          getPreferenceScreen().removePreference(prefCategory);
        }
      }
    }

    /**
     * Scans the category's children in order and returns true at the first key equal to pref's
     * key, ignoring case; an empty category gives false.
     */
    private boolean hasPref(PreferenceCategory prefCategory, Preference pref) {
      boolean hasPref = false;
      int count = prefCategory.getPreferenceCount();

      for (int i = 0; i < count; ++i) {
        Preference childPref = prefCategory.getPreference(i);

        if (childPref.getKey().compareToIgnoreCase(pref.getKey()) == 0) {
          hasPref = true;
          break;
        }
      }

      return hasPref;
    }

    @Override
    protected void onPause() {
      super.onPause();

    }

    @Override
    protected void onResume() {
      super.onResume();

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      String key = preference.getKey();
      // Only Boolean values, as check boxes send, are acted on; other values are accepted without
      // any further action.
      if (newValue instanceof Boolean) {
        boolean checked = (Boolean) newValue;
        // The master switch works on the GCM registration itself; any other key here belongs to a
        // topic box from addPushNamespaces.
        if (key.equals(PushPreferencesHelper.PREFERENCE_KEY_ENABLE_NOTIFICATIONS)) {
          if (checked) {
            GCMUtilities.registerForGCM(this);
          } else {
            GCMUtilities.unregisterForGCM(this);
          }
        } else {
          new PushSubscriptionTask(preference, checked, key.substring(PushPreferencesHelper.PUSH_PFX.length())).execute();
        }
      }
      // Returning true saves the new state at once, before the server answers; a failed
      // subscription is undone later by checkResponseAndUncheckIfFail.
      return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clicks on any other preference return false so the framework's default handling runs.
        boolean handled = true;
        if (preference.getKey().equals(PREFERENCE_KEY_CLEAR_COOKIES)) {
            // Continue starts the clear on a background task; Cancel does nothing beyond closing
            // the dialog.
            DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    new ClearCookiesTask().execute();
                }
            };

            DialogInterface.OnClickListener negList = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };

    		// Listeners and labels go in as two lists in the same order, continue then cancel.
    		UIUtil.alert(this, "", getString(R.string.dialog_message_clear_cookies),
    		    Arrays.asList(posList, negList),
    		    Arrays.asList(getString(R.string.btn_continue),
    		                  getString(R.string.btn_cancel)));
        }
        else
            handled = false;
        return handled;
    }

    /**
     * Runs inside ClearCookiesTask, off the UI thread, so the cookie wipe does not stall the
     * screen.
     */
    private void clearCookies() {
        // removeAllCookie empties the WebView cookie store, and sync then writes that empty state
        // to storage.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        CookieMonster.clearAllMappedCookies();
        // With the cookies gone, the shopper is also logged out through a separate task.
        AsyncTask<Void,Void,Void> async = new ShopperLoginMgr.ShopperLogoutTask();
        async.execute();
    }

    /**
     * Called from onPostExecute on the UI thread; on failure the box is set back to its state
     * before the click (the opposite of checked) and a short error toast is shown.
     */
    public void checkResponseAndUncheckIfFail(Preference btn, Boolean checked, PushResponse response) {
      if (!response.isSuccess()) {
        if( btn instanceof CheckBoxPreference) {
          ((CheckBoxPreference)btn).setChecked(!checked);
        }
        Toast.makeText(this, getResources().getString(R.string.toast_error_subscribing),Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Holds the box, its new state and the topic id so that the result can be matched back to the
     * box that started the call.
     */
    class PushSubscriptionTask extends AsyncTask<Void, Void, PushResponse> {
        private Preference btn;
        private boolean checked;
        private String subscribeId;

        PushSubscriptionTask(Preference btn, boolean checked, String subscribeId) {
            this.btn = btn;
            this.checked = checked;
            this.subscribeId = subscribeId;
        }

        @Override
        protected PushResponse doInBackground(Void... params) {
            // If the web-service call throws, this freshly built response is returned, and its
            // isSuccess result decides whether the box is turned back.
            PushResponse response = new PushResponse();
            String regID = GCMUtilities.getStoredGCMRegistrationID();
            try {
                // A checked box opts the stored registration id into the topic; an unchecked one
                // opts it out.
                response = checked ? GDCSAClient.instance().pushShopperSubscriptionOptIn(regID, subscribeId)
                        : GDCSAClient.instance().pushShopperSubscriptionOptOut(regID, subscribeId);
            }
            catch (WebServicesException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(PushResponse response) {
            checkResponseAndUncheckIfFail(btn, checked, response);
        }
    }

    /**
     * Runs clearCookies on a worker thread and has no result to hand back.
     */
    class ClearCookiesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            clearCookies();
            return null;
        }
    }
}
