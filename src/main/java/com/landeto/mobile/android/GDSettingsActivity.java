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

import com.landeto.mobile.android.core.CookieMonster;
import com.landeto.mobile.android.core.ShopperLoginMgr;
import com.landeto.mobile.android.core.notifications.PushResponse;
import com.landeto.mobile.utils.UIUtil;

import java.util.Arrays;

public class GDSettingsActivity extends com.actionbarsherlock.app.SherlockPreferenceActivity implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    private static final String PREFERENCE_KEY_CLEAR_COOKIES = "prefClearCookies";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      boolean showPushNotificationSplash = getIntent().getBooleanExtra("push.splash.enabled", false);

      addPreferencesFromResource(R.xml.settings);
      Preference clearCookiesBtn = findPreference(PREFERENCE_KEY_CLEAR_COOKIES);
      clearCookiesBtn.setOnPreferenceClickListener(this);
      getListView().setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        GDAndroidApp.getInstance().getActionBarHelper().setAsCurrent(this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            handled = GDAndroidApp.getInstance().getActionBarHelper().onMenuItemClick(item);
        }
        return handled;
    }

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
      if (newValue instanceof Boolean) {
        boolean checked = (Boolean) newValue;
      }
      return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = true;
        if (preference.getKey().equals(PREFERENCE_KEY_CLEAR_COOKIES)) {
            DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    new ClearCookiesTask().execute();
                }
            };

            DialogInterface.OnClickListener negList = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };

    		UIUtil.alert(this, "", getString(R.string.dialog_message_clear_cookies),
    		    Arrays.asList(posList, negList),
    		    Arrays.asList(getString(R.string.btn_continue),
    		                  getString(R.string.btn_cancel)));
        }
        else
            handled = false;
        return handled;
    }

    private void clearCookies() {
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        CookieMonster.clearAllMappedCookies();
        AsyncTask<Void,Void,Void> async = new ShopperLoginMgr.ShopperLogoutTask();
        async.execute();
    }

    public void checkResponseAndUncheckIfFail(Preference btn, Boolean checked, PushResponse response) {
      if (!response.isSuccess()) {
        if( btn instanceof CheckBoxPreference) {
          ((CheckBoxPreference)btn).setChecked(!checked);
        }
        Toast.makeText(this, getResources().getString(R.string.toast_error_subscribing),Toast.LENGTH_SHORT).show();
      }
    }

    class ClearCookiesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            clearCookies();
            return null;
        }
    }
}
