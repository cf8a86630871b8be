/*
 * Shows an About screen: it loads an AboutInfo, renders each of its items as a label/value row in
 * a scrolling container and, when QA_MODE is set, adds diagnostic sections with action buttons.
 * Every row goes through addTypeVal, addTypeLink or addHeader into createViewForAboutItem and is
 * appended to mainContent in call order, so the order of calls is the order on screen. Buttons
 * that change stored state (removing a preference, clearing cookies, GCM registration) relaunch
 * this activity through restartAbout so every row is read again. The environment spinner and the
 * restart button instead restart the whole app through GDAndroidApp and finish this screen.
 */
package com.landeto.mobile.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.landeto.mobile.AboutInfo;
import com.landeto.mobile.GDConstants;
import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.CookieMonster;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.core.notifications.GCMUtilities;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.android.off.OFFRestClient;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.mgr.AboutManager;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.ConfigDocManager;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

public class AboutActivity extends GDSlidingActivity implements AdapterView.OnItemSelectedListener {

  public static final int MAX_STRING_DISPLAY = 500; // for QA MODE values, this is how long a string value can be
                                                    // .. (i.e. cookie string) before it is truncated for display

  private boolean eatEnvSpinnerEvent = true;

  /**
   * Used both as the text of the QA header and as the marker createViewForAboutItem matches to add
   * top padding; for header rows the header padding set afterwards replaces it.
   */
  private static final String _QA_MODE = ":     QA MODE     :";

  /**
   * The AboutInfo currently shown; replaced by the web-service callback, and needed by every add
   * helper because AboutItem is an inner class created with about.new.
   */
  private AboutInfo about;

  /**
   * Scrollable container that every row, button, checkbox and spinner is appended to, in the order
   * the helpers are called.
   */
  private ViewGroup mainContent;

  /**
   * Kept as a field so onItemSelected can turn a spinner position back into an Environment.
   */
  private ArrayAdapter<GDConstants.Environment> envSpinnerAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    eatEnvSpinnerEvent = true;

    // The layout must be set before findViewById, and mainContent must exist before populateUI
    // runs.
    setContentView(R.layout.gd_scroll_view);

    mainContent = (ViewGroup)findViewById(R.id.scrollable);

    // The returned object is rendered right away by the populateUI call below; if the listener's
    // updatedFromWS is called later, the field is replaced and the whole screen is rebuilt.
    about = AboutManager.getInstance().loadCSAObject(Config.getConfigValues(), new CSAUpdateListener<AboutInfo>() {
      @Override
      public void updatedFromWS(AboutInfo csaObj) {
        about = csaObj;
        populateUI();
      }

      // Nothing to do here, since the object already on screen stays current.
      @Override
      public void noUpdateFromWS(AboutInfo casObj) {
        // NO-OP
      }
    });
    populateUI();
  }

  @Override
  protected AppMode getAppMode() {
    return AppMode.SHOPPER_MODE;
  }

  /**
   * Builds the screen through runOnUiThread, so it can be called both from onCreate and from the
   * update callback while views are only touched on the UI thread.
   */
  private void populateUI() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Clearing first makes a second call replace the rows instead of appending a duplicate
        // set.
        mainContent.removeAllViews();
        for (AboutInfo.AboutItem ai : about.aboutItems) {
          addAboutView(ai);
        }
        if (GDAndroidConstants.QA_MODE) {
          addQAModeInfo();

          eatEnvSpinnerEvent = false;
        }

      }
    });
  }


  /**
   * Adds QA Mode information to the view.
   */
  private void addQAModeInfo() {
    addHeader(_QA_MODE);

    // The environment row comes first, followed by the restart button and then the label and
    // spinner used to switch environments.
    addTypeVal("Environment", GDAndroidConstants.ENV.toString());
    addRestartAppBtn();
    addTypeVal("Change Environment", "...");
    addEnvChangeSpinner();

    addTypeLink("CSA", GDAndroidConstants.GD_MOBILE_WS_URL);
    addTypeLink("CSA2", GDAndroidConstants.GD_CSA2_URL);
    addTypeLink("Initial OFF API", GDAndroidConstants.OFF_WS_URL);
    addTypeLink("Active OFF URL (pod)", OFFRestClient.getOFFURL());
    addTypeVal("Config loaded", Config.doneLoading + " (docstate: "
      + ConfigDocManager.getInstance().getDocState() + ")");
    addTypeVal("Tracking deviceID", TrackingInfo.sDeviceID);
    // A placeholder URL is passed through addTracking so the row shows what tracking data gets
    // attached to URLs.
    String trackingSample = TrackingInfo.addTracking("fake://url");
    addTypeVal("URL Tracking INFO", trackingSample);
    addTypeVal("GA Tracking code (v2 app beta)", getResources().getString(R.string.ga_trackingId));

    addTypeVal("Schema version", "12");
    // Defaults of 0 and false are shown when these keys were never stored.
    addTypeVal("Number of app starts",
      GDAndroidApp.getSharedPreferences().getInt("_numAppStarts", 0));
    addTypeVal("Stop checking for Feedback (forever)", GDAndroidApp.getSharedPreferences().getBoolean(
      "_app_nomorefeedback", false));

    // Add Share QA Log button
    Button shareQAModeBtn = new Button(this);
    shareQAModeBtn.setText("Share QA Mode Log");
    shareQAModeBtn.setWidth(280);
    shareQAModeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        QAModeUtil.shareQALog(AboutActivity.this);

      }
    });
    mainContent.addView(shareQAModeBtn);

    addTypeVal("Enable Notifications", PushPreferencesHelper.isPushEnabled(this));

    // The shopper ID row appears only when the ID is not blank.
    final String shopperID = ShopperMgr.getCurrentShopper().getShopperID();
    if (StringUtil.isNotBlank(shopperID)) {
      addTypeVal("Shopper ID", shopperID);
    }
    addTypeVal("Shopper present", ShopperMgr.isShopperPresent());
    // A null token becomes an empty string so the row keeps its label; createViewForAboutItem
    // leaves a row empty when its text is null.
    addTypeVal("Shopper Token", ShopperMgr.getCurrentShopper().getShopperToken() != null ? ShopperMgr
      .getCurrentShopper().getShopperToken() : "");
    addTypeVal("Shopper logged in", ShopperMgr.isCurrentShopperLoggedIn());
    addTypeVal(
      "Shopper Remember user/pw",
      ShopperMgr.getCurrentShopper().isRememberUser() + "/" + ShopperMgr.getCurrentShopper().isRememberPw());
    // The row is always added, with an empty value when no such shopper is found.
    ShopperAccount lastRememberedLoggedIN = ShopperMgr.grabLastRememberedShopperIntendedToBeLoggedIn();
    if (lastRememberedLoggedIN != null) {
      addTypeVal("Last Remembered/LoggedIn Shopper", lastRememberedLoggedIN.getShopperID() );
    }
    else {
      addTypeVal("Last Remembered/LoggedIn Shopper", "");
    }

    addHeader("I18N");
    addTypeVal("Android default locale", Locale.getDefault());
    addTypeVal("our Locale string", LocaleUtils.getLocaleString());
    addTypeVal("LocaleUtils defaultCountryCode i.e. <Region>", LocaleUtils.getAndroidDefaultCountryCode());
    DateFormat dateFormat = LocaleUtils.getDateFormat(java.text.DateFormat.MEDIUM);
    // One timestamp feeds all three formatters so the date, time and date-time rows show the same
    // instant.
    final Timestamp now = new Timestamp(System.currentTimeMillis());
    addTypeVal("Formatted date", dateFormat.format(now));
    addTypeVal("Formatted timestamp", LocaleUtils.getTimeFormat(java.text.DateFormat.MEDIUM).format(now));
    addTypeVal("Formated dateTime", LocaleUtils
      .getDateTimeFormat(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM).format(now));
    addTypeVal("Support Number", LocaleUtils.getSupportPhoneNumber());

    addHeader("CSA configs");
    // Negated so the row reads true when stored documents are not kept.
    addTypeVal("Wipe stored CSA docs", !GDAndroidConstants.KEEP_PERSISTED_DOCS);
    addTypeVal("Update about", GDAndroidConstants.UPDATE_ABOUT);
    addTypeVal("Update catalog", GDAndroidConstants.UPDATE_CATALOG);
    addTypeVal("Update entertainment", GDAndroidConstants.UPDATE_ENTERTAINMENT);
    addTypeVal("Update legal", GDAndroidConstants.UPDATE_LEGAL);
    addTypeVal("Update TLD product info", GDAndroidConstants.UPDATE_TLD_PRODUCT_INFO);
    addTypeVal("Update TLDs", GDAndroidConstants.UPDATE_TLDS);
    addTypeVal("Update countries", GDAndroidConstants.UPDATE_WORLD_COUNTRIES);
    addTypeVal("Update PushNotificationMapping", GDAndroidConstants.UPDATE_PUSH_NOTIFICATION_MAPPING);

    addHeader("Saved Shoppers");
    // Each saved shopper gets a row labelled with its ID after a leading space, valued with the
    // shopper's toString.
    for (ShopperAccount shopper : ShopperMgr.getSavedShopperList()) {
      addTypeVal(" " + shopper.getShopperID(), shopper);
    }

    addHeader("Push Notifications");
    final String gcmRegID = GCMUtilities.getStoredGCMRegistrationID();
    // A blank registration ID is shown as NONE, and the share button below is added only when an
    // ID exists.
    addTypeVal("GCM(push) registrationID", StringUtil.isNotBlank(gcmRegID) ? gcmRegID : "NONE");
    if (StringUtil.isNotBlank(gcmRegID)) {
      Button gcmShareRegBtn = new Button(this);
      gcmShareRegBtn.setText("share regID (GCM above)");
      gcmShareRegBtn.setWidth(280);
      gcmShareRegBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The shared text also carries the tracking device ID, so both values arrive together.
          String gcmRegIDTxt = "GCM Reg: " + gcmRegID + "\nDevice ID: " + TrackingInfo.sDeviceID;
          QAModeUtil.shareSomeText(AboutActivity.this, gcmRegIDTxt, "GCM Registration ID",
            "Send GCM Registration ID");
        }
      });
      mainContent.addView(gcmShareRegBtn);
    }

    addHeader("Push testing");
    CheckBox overrideDisable = new CheckBox(this);
    // The checkbox starts from the static flag, and its listener writes straight back to that
    // field; nothing here stores the change.
    overrideDisable.setChecked(GDAndroidConstants.OVERRIDE_PUSH_NAMESPACE_DISABLE);
    overrideDisable.setText("Override the \"DisablePushNamespaceOptIn\" Config");
    mainContent.addView(overrideDisable);
    overrideDisable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GDAndroidConstants.OVERRIDE_PUSH_NAMESPACE_DISABLE = isChecked;
      }
    });

    Button registerNotificationsBtn = new Button(this);
    registerNotificationsBtn.setText("Register for GCM");
    registerNotificationsBtn.setWidth(300);
    registerNotificationsBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // restartAbout relaunches this screen so the push rows are read again after the call.
        GCMUtilities.registerForGCM(AboutActivity.this);
        restartAbout();
      }
    });
    mainContent.addView(registerNotificationsBtn);

    Button unregisterNotificationsBtn = new Button(this);
    unregisterNotificationsBtn.setText("UnRegister for GCM");
    unregisterNotificationsBtn.setWidth(300);
    unregisterNotificationsBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GCMUtilities.unregisterForGCM(AboutActivity.this);
        restartAbout();
      }
    });
    mainContent.addView(unregisterNotificationsBtn);

    addHeader("App SHARED PREFERENCES (stored stuff)");
    addSharedPreferences(GDAndroidApp.getSharedPreferences());

    addHeader("COOKIES");
    Button clearCookiesBtn = new Button(this);
    clearCookiesBtn.setText("Clear Cookies");
    clearCookiesBtn.setWidth(200);
    clearCookiesBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clears the WebView cookie store, syncs it to storage, also clears CookieMonster's mapped
        // cookies, and relaunches so the cookie rows below reflect the cleared state.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        CookieMonster.clearAllMappedCookies();
        restartAbout();
      }
    });
    mainContent.addView(clearCookiesBtn);

    addCookieItemsForURL(GDAndroidConstants.GD_MOBILE_WS_URL);
    // Config keys are resolved to URLs first; a key whose value is blank adds no rows.
    addCookieItemsForConfigURL("CartURL");
    addCookieItemsForConfigURL("MYAURL");
    addCookieItemsForConfigURL("IDPURL");
    addCookieItemsForConfigURL("2FactorURL");
    addCookieItemsForConfigURL("CartHostURL");
    addCookieItemsForConfigURL("PLPURL");
    addCookieItemsForURL("http://login.server.example");
    addCookieItemsForURL("http://server.example");
    addCookieItemsForURL("https://mailapi00.server.example");
  }

  /**
   * Adds a button that fully quits and restarts the app.
   */
  public void addRestartAppBtn() {
    // Green full-width-free button whose click quits and restarts the whole app via quitRestart,
    // which also finishes this screen.
    Button restartAppBtn = new Button(this);
    restartAppBtn.setBackgroundColor(Color.rgb(50, 200, 50));
    restartAppBtn.setText("Restart App");
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    restartAppBtn.setLayoutParams(params);
    restartAppBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AboutActivity.this.quitRestart();
      }
    });
    mainContent.addView(restartAppBtn);
  }

  /**
   * Shows every stored preference, trying each value type in turn.
   *
   * @param sharedPrefs
   */
  private void addSharedPreferences(final SharedPreferences sharedPrefs) {
    // Each typed getter throws ClassCastException when the stored value has another type, so the
    // chain tries String, int, long, boolean and float in turn. For example an int value fails
    // getString, then getInt succeeds and its row plus a Remove button are added. A value matching
    // none of these types is skipped without a row.
    for (final String key : sharedPrefs.getAll().keySet()) {
      try {
        addTypeVal(key, sharedPrefs.getString(key, "NO VALUE FOUND"));
        addPrefRemoveBtn(key);
      }
      catch (Exception e) {
        try {
          addTypeVal(key, sharedPrefs.getInt(key, -99999999));
          addPrefRemoveBtn(key);
        }
        catch (Exception e1) {
          try {
            addTypeVal(key, sharedPrefs.getLong(key, -99999999L));
            addPrefRemoveBtn(key);
          }
          catch (Exception e2) {
            try {
              addTypeVal(key, sharedPrefs.getBoolean(key, false));
              addPrefRemoveBtn(key);
            }
            catch (Exception e3) {
              try {
                addTypeVal(key, sharedPrefs.getFloat(key, (float)-9.990999E6));
                addPrefRemoveBtn(key);
              }
              catch (Exception e4) {
                // NO-OP
              }
            }
          }
        }
      }
    }
  }

  /**
   * Adds a button that removes the given preference and reloads this view.
   *
   * @param key preference key
   */
  private void addPrefRemoveBtn(final String key) {
    // Red button; the click removes the key with commit, which writes synchronously, before
    // restartAbout rebuilds the list without it.
    Button removePrefBtn = new Button(this);
    removePrefBtn.setBackgroundColor(Color.rgb(200, 50, 50));
    removePrefBtn.setText("Remove " + key);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    removePrefBtn.setLayoutParams(params);
    removePrefBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GDAndroidApp.getSharedPreferences().edit().remove(key).commit();
        restartAbout();
      }
    });
    mainContent.addView(removePrefBtn);
  }

  /**
   * Add Spinner that will change the environments! (i.e. RESTARTS THE APP)
   */
  private void addEnvChangeSpinner() {

    final Spinner spinner = new Spinner(this);
    // Item order DEBUG, DEV, TEST, QA_PROD must match the indices 0 to 3 used by setSelection
    // below and the position read back in onItemSelected.
    envSpinnerAdapter = new ArrayAdapter<GDConstants.Environment>(this, R.layout.env_spinner_dropdown_item);
    envSpinnerAdapter.add(GDConstants.Environment.DEBUG);
    envSpinnerAdapter.add(GDConstants.Environment.DEV);
    envSpinnerAdapter.add(GDConstants.Environment.TEST);
    envSpinnerAdapter.add(GDConstants.Environment.QA_PROD);

    spinner.setAdapter(envSpinnerAdapter);

    // select the environment we already are in
    if (GDAndroidConstants.ENV == GDConstants.Environment.DEBUG) {
      spinner.setSelection(0);
    }
    else if (GDAndroidConstants.ENV == GDConstants.Environment.DEV) {
      spinner.setSelection(1);
    }
    else if (GDAndroidConstants.ENV == GDConstants.Environment.TEST) {
      spinner.setSelection(2);
    }
    else if (GDAndroidConstants.ENV == GDConstants.Environment.QA_PROD) {
      spinner.setSelection(3);
    }
    eatEnvSpinnerEvent = true;
    mainContent.addView(spinner);

    // The listener is attached after the selection is set; a selection of the current environment
    // leads nowhere because setNewEnvAndRestart compares against ENV.
    spinner.setOnItemSelectedListener(this);
  }

  /**
   * Adds a line whose value links to the given URL
   *
   * @param typeStr
   * @param urlStr
   */
  private void addTypeLink(String typeStr, String urlStr) {
    // Setting link equal to text makes the value clickable and open the URL in a web view; a blank
    // URL gives a plain row instead.
    AboutInfo.AboutItem ai = about.new AboutItem();
    ai.type = typeStr;
    ai.text = urlStr;
    ai.link = ai.text;
    addAboutView(ai);
  }

  private void addHeader(String str) {
    // Text is an empty string rather than null so the row keeps its label, and the header flag
    // adds the grey background.
    AboutInfo.AboutItem ai = about.new AboutItem();
    ai.type = str;
    ai.text = "";
    mainContent.addView(createViewForAboutItem(ai, true));
  }

  private void addTypeVal(String typeStr, Object obj) {
    // obj must not be null, since toString is called on it before delegating to the String
    // overload.
    addTypeVal(typeStr, obj.toString());
  }

  private void addTypeVal(String typeStr, int int1) {
    addTypeVal(typeStr, Integer.toString(int1));
  }

  protected void addTypeVal(String typeStr, String valStr) {

    String s;
    // Long values are cut for display; a 600-character cookie string shows its first 500
    // characters followed by " ... ". Null passes through unchanged and yields an empty row.
    if (valStr != null && valStr.length() > MAX_STRING_DISPLAY) {
      s = valStr.substring(0, MAX_STRING_DISPLAY) + " ... ";
    }
    else {
      s = valStr;
    }

    AboutInfo.AboutItem ai = about.new AboutItem();
    ai.type = typeStr;
    ai.text = s;
    addAboutView(ai);
  }

  protected void addTypeVal(String typeStr, boolean b) {
    addTypeVal(typeStr, Boolean.toString(b));
  }

  private void addAboutView(AboutInfo.AboutItem ai) {
    mainContent.addView(createViewForAboutItem(ai));
  }

  /**
   * When the value has not been fetched, the exception's defaultValue is used as the URL instead.
   */
  private void addCookieItemsForConfigURL(String configKey) {
    String configURL;
    try {
      configURL = Config.getConfigValue(configKey);
    }
    catch (ConfigNotFetchedException e) {
      configURL = e.defaultValue;
    }
    addCookieItemsForURL(configURL);
  }

  /**
   * Displays the cookies from the cookie manager for the indicated url
   *
   * @param url
   */
  private void addCookieItemsForURL(String url) {
    // A blank URL adds nothing at all, not even a header row.
    if (StringUtil.isNotBlank(url)) {
      String cookieStr = CookieManager.getInstance().getCookie(url);
      // One AboutItem is reused for the header and every cookie row; each view reads type and text
      // when it is created, and link stays null so no click listener holds the item.
      final AboutInfo.AboutItem ai = about.new AboutItem();
      ai.link = null;
      if (StringUtil.isNotBlank(cookieStr)) {
        ai.type = "Cookies for";
      }
      else {
        ai.type = "No Cookies for";
      }
      ai.text = url;
      mainContent.addView(createViewForAboutItem(ai, true));
      if (StringUtil.isNotBlank(cookieStr)) {
        // The cookie string is split on semicolons; "a=1; b=2" gives rows "  a=1" and "   b=2",
        // the second keeping its own leading space before the indent.
        StringTokenizer st = new StringTokenizer(cookieStr, ";");
        while (st.hasMoreTokens()) {
          String cookie = st.nextToken();
          ai.type = "Cookie";
          ai.text = "  " + cookie; // slight indent
          addAboutView(ai);
        }
      }
    }
  }

  /**
   * Chooses the layout by checking in order: a "version" type shows the package versionName, null
   * text leaves the row blank, a non-blank link makes the value clickable, any other non-"text"
   * type shows label and value, and the rest show the value only. Header styling is applied last.
   */
  private View createViewForAboutItem(final AboutInfo.AboutItem ai, boolean isHeader) {
    View v = getLayoutInflater().inflate(R.layout.about_item, null);
    TextView key = (TextView)v.findViewById(R.id.about_key);
    TextView val = (TextView)v.findViewById(R.id.about_value);
    val.setFocusable(false);
    val.setClickable(false);
    if (ai.type != null && ai.type.equals("version")) {
      key.setText("Version:");
      try {
        val.setText(getApplication().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
      }
      catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    else if (ai.text == null) {
      // Leave the item empty
    }
    else if (StringUtil.isNotBlank(ai.link)) {
      key.setText(ai.type + ":");
      // A "text" type hides the label and shows just the clickable value.
      if (ai.type.compareTo("text") == 0) {
        key.setVisibility(View.GONE);
      }
      val.setText(ai.text);
      val.setFocusable(true);
      val.setClickable(true);
      val.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The link is checked again at click time before opening the web view.
          if (StringUtil.isNotBlank(ai.link)) {
            GDWebViews.loadWebView(AboutActivity.this, ai.link);
          }
        }
      });
    }
    else if (ai.type != null && !ai.type.equals("text")) {
      key.setText(ai.type + ":");
      val.setText(ai.text);
      if (ai.type.compareTo(_QA_MODE) == 0) {
        v.setPadding(0, 15, 0, 0);
      }
    }
    else {
      // Reached for the "text" type or a null type, so only the value is shown.
      key.setVisibility(View.GONE);
      val.setText(ai.text);
    }
    // Applied after the branches, so header padding replaces any padding set above.
    if (isHeader) {
      v.setPadding(5, 5, 1, 5);
      v.setBackgroundColor(Color.rgb(150, 150, 160));
    }
    return v;
  }

  private View createViewForAboutItem(final AboutInfo.AboutItem ai) {
    return createViewForAboutItem(ai, false);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes the adapter, which holds the four environments in their fixed order.
    setNewEnvAndRestart(envSpinnerAdapter.getItem(position));
  }


  /**
   * Set the environment to the passed in newEnv, and restart the app
   *
   * @param newEnv
   */
  private void setNewEnvAndRestart(GDConstants.Environment newEnv) {
    // Restarts only when the chosen environment differs from ENV, so selecting the current one
    // does nothing.
    if (GDAndroidConstants.ENV != newEnv) {
      GDAndroidApp.getInstance().restart(newEnv);
      // Closes this screen once the app restart has been requested.
      finish();
    }
  }


  protected void quitRestart() {
    // Requests a restart from the app object and then closes this screen.
    GDAndroidApp.getInstance().restart(true);
    finish();
  }


  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // NO-OP
  }

  private void restartAbout() {
    // The launching intent is read before finish so the same screen can be started again with
    // every row rebuilt from current state.
    Intent intent = getIntent();
    finish();

    startActivity(intent);
  }
}
