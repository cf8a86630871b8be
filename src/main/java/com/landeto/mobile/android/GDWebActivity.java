/*
 * Shows a web page in a WebView inside the shopper-mode sliding screen, with a progress bar and an
 * action-bar menu that changes when the page is the cart. onCreate takes the target URL from the
 * intent's url extra with tracking added, or after a rotation or a return from the background
 * restores the WebView's saved state instead. GDWebViewClient2 hands video, audio and native-only
 * links to other apps and feeds cookies before each load. On each finished page it hides the
 * progress bar after a short delay and checks whether the page is the login (IDP) page. There it
 * tries an automatic login and otherwise opens the native login screens, and a successful login
 * reloads the page.
 */
package com.landeto.mobile.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.CookieMonster;
import com.landeto.mobile.android.core.ShopperLoginMgr;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.ui.webview.AbstractWebViewClient;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.UIUtil;
import com.google.android.gms.analytics.HitBuilders;

import java.net.MalformedURLException;
import java.net.URL;

public class GDWebActivity extends GDSlidingActivity {

    private ProgressBar progressBar;
    private String requestedURL;
    /**
     * Milliseconds the progress bar stays at 100 after a page finishes before it is hidden.
     */
    public static final int PROGRESSBAR_DELAY_BEFORE_HIDING = 500;
    /**
     * Package-private so the inner clients and tasks can use it; it is set in onCreate and
     * destroyed in onDestroy.
     */
    WebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view);
        getSupportActionBar().setHomeButtonEnabled(true);

        webView = (WebView) findViewById(R.id.webView);
        // Both clients are set before any page loads, so the first load already goes through the
        // URL routing and the progress updates.
        webView.setWebViewClient(new GDWebViewClient2());
        webView.setWebChromeClient(new GDChromeClient());
        webView.clearFormData();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        disableWebViewAutoCompleteForDevicesThatCrash();

        final WebSettings webSettings = webView.getSettings();
        // Stops the WebView from offering to store passwords typed into pages; JavaScript is
        // turned on because the pages need it.
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);

        // Null when the intent has no extras; the extra is also removed, so a recreated activity
        // falls through to the saved-state branch.
        requestedURL = determineRequestedURL();

        // if there's no url in the intent and this was a rotation
        // or returning from a multitasking event, restore the saved state
        if (requestedURL == null) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
                requestedURL = webView.getUrl();
                QAModeUtil.footerStatus(requestedURL);
            }
        } else {

            // a saved state implies a rotation or a return from the background,
            // so restore it instead of loading the requested url
            try {
                if (savedInstanceState != null) {
                    webView.restoreState(savedInstanceState);
                    requestedURL = webView.getUrl();
                    QAModeUtil.footerStatus(requestedURL);
                    // A restored login page gets the same login check that onPageFinished runs for
                    // new loads.
                    checkForIDP(requestedURL);
                } else {
                    final String url = requestedURL;
                    webView.requestFocusFromTouch();
                    loadURLIntoView(url, webView);
                    // Extras are read only on a fresh load, so the locked-account alert does not
                    // show again after a rotation.
                    processExtras();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs on every onCreate, so the cart button is checked each time the screen is built.
        new CheckBasketCount().execute();
    }

    private void processExtras() {
        // The alert needs a nested Bundle under "extras" whose showLockedAlert is true; a missing
        // bundle or a false value shows nothing.
        Bundle extras = getIntent().getBundleExtra("extras");
        if (extras != null && extras.getBoolean("showLockedAlert"))
            showLockedAccountAlert();
    }

    private void showLockedAccountAlert() {
        UIUtil.alert(this, getString(R.string.title_account_locked),
                          getString (R.string.message_account_locked, LocaleUtils.getSupportPhoneNumber()));
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.SHOPPER_MODE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // Reloads only when GDAndroidApp.loginOK accepts the request and result codes, so the page
        // then shows the logged-in session.
        if (GDAndroidApp.loginOK(requestCode, resultCode))
            webView.reload();
    }

    // returns whether we disabled autocomplete for this manufacturer
    private boolean disableWebViewAutoCompleteForDevicesThatCrash() {
        boolean cleared = false;

        // Build.MANUFACTURER is compared exactly and case-sensitively; for that maker, saving form
        // data is turned off and existing form data is cleared.
        if ("ZTE".equals(Build.MANUFACTURER)) {
            webView.getSettings().setSaveFormData(false);
            webView.clearFormData();
            cleared = true;
        }
        return cleared;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The home button steps back through the WebView history first and closes the activity
        // only when there is none left.
        if (item.getItemId() == android.R.id.home) {
            if (webView.canGoBack())
                webView.goBack();
            else
                finish();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public String getCurrentURL() {
        // Before the WebView reports a URL, for example while the first page is still loading, the
        // URL from the intent is returned.
        return webView != null && webView.getUrl() != null ?
            webView.getUrl() : requestedURL;
    }

    private void loadURLIntoView(final String url, WebView view) {
        try {
            // Parsing first means a malformed URL is never handed to the WebView; the exception is
            // only printed.
            URL parsedUrl = new URL(url);
            @SuppressWarnings("unused")
            String domain = parsedUrl.getProtocol() + "://" + parsedUrl.getHost();
            view.loadUrl(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When the WebView could step back, super.onKeyDown is skipped so the activity stays open;
        // with no history left, the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBackButton()) return false;

        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBackButton() {
        boolean handled = true;
        if (! webView.canGoBack())
            handled = false;
        else {
            webView.goBack();
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // The saved state is what onCreate hands to restoreState after a rotation or a return from
        // the background.
        webView.saveState(icicle);
        super.onSaveInstanceState(icicle);
    }

    private void loadNativeLogin() {
        Intent intent;
        // With no saved shoppers the plain login screen opens; otherwise the accounts pager opens
        // on tab 0.
        if( ShopperMgr.getSavedShopperList().isEmpty() ) {
           intent = new Intent (this, ShopperLoginActivity.class);
        } else {
           intent = new Intent (this, AccountsPager.class);
           intent.putExtra(GDAndroidConstants.ACCOUNT_TAB, 0);
        }

        // The result returns to onActivityResult, which reloads the page after a successful login.
        startActivityForResult(intent, GDAndroidConstants.LOGIN_REQUEST_CODE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // release the webview explicitly to avoid window leaks
        webView.removeAllViews();
        // A failing destroy is logged rather than allowed to crash the activity while it is
        // closing.
        try {
            webView.destroy();
        }
        catch (Exception e) {
            Log.w("gd", "webview destroy ex: " + e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int menu_layout = R.menu.webview_actionbar;
        // The cart menu is used when the current URL is the cart basket or the order confirmation.
        if (isOnCart()) menu_layout = R.menu.webview_cart_actionbar;

        return GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu(this, menu, menu_layout, getSupportMenuInflater());
    }

    private boolean isOnCart() {
        return GDWebViews.isCartBasket(getCurrentURL()) || GDWebViews.isCartOrderConfirmation(getCurrentURL());
    }

    private String determineRequestedURL() {
        String url = null;

        if (url == null) {
            if (getIntent().getExtras() != null) {
                // The url extra is passed through TrackingInfo.addTracking and then removed from
                // the intent, so it is used once.
                url = TrackingInfo.addTracking(getIntent().getExtras().getString(GDAndroidConstants.URL));
                getIntent().removeExtra(GDAndroidConstants.URL);
            }
        }

        return url;
    }

    private void checkForIDP(final String url) {
        // Only IDP pages other than password reset and account creation trigger a login.
        if (GDWebViews.isIDP(url) && !GDWebViews.isIDPResetPW(url) && !GDWebViews.isIDPCreateAccount(url)) {
            // The return value says whether an automatic login was started at all; a failure after
            // starting comes back through AutoLoginHandler.onLoginFailure.
            boolean attempted = ShopperMgr.checkAutoLogin(new AutoLoginHandler(), true);
            if (!attempted) {
                // couldn't attempt login flow, so just try plain old login
                loadNativeLogin();
            }
        }
    }

    public class CheckBasketCount extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... tokenStrings) {
            // Runs on a worker thread, so the basket check does not block the UI thread.
            GDAndroidApp.getInstance().checkBasketCount();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Force onPrepareOptionsMenu call to clear 'Cart' button if necessary
            runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }});
        }
    }

    class GDWebViewClient2 extends AbstractWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was handled here and must not load; false
            // lets the WebView load it itself.
            boolean handled = true;

            // Cookies are fed for every URL, including those then passed to other apps.
            CookieMonster.feedCookiesForGDURL(url);

            if (GDWebViews.shouldPlayAsVideo(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), "video/*");
                startActivity(i);
            } else if (GDWebViews.shouldPlayAsAudio(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), "audio/*");
                startActivity(i);
            } else {
                // What does not match the video, audio or native checks stays inside the WebView.
                if (GDWebViews.shouldLoadNatively(url))
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)) );
                else
                    handled = false;
            }

            return handled;
        }

        @Override
        @SuppressLint("NewApi")
        public void onPageFinished(WebView view, final String url) {
            // The bar jumps to full; a task on GDAndroidApp.exec waits
            // PROGRESSBAR_DELAY_BEFORE_HIDING off the UI thread and then hides it on the UI
            // thread, so the sleep never blocks the page.
            progressBar.setProgress(100);
            webView.requestFocusFromTouch();
            QAModeUtil.footerStatus(url);
            invalidateOptionsMenu();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(PROGRESSBAR_DELAY_BEFORE_HIDING);  // short delay before hiding the progress bar
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                               progressBar.setVisibility(View.GONE);
                            }
                            catch (Exception e) {
                                Log.w("gd", "hide progressBar ex: " + e);
                            }
                        }
                    });
                }
            };
            GDAndroidApp.exec.submit(runnable);

            // Every finished page is checked, so a redirect to the login page leads to a login
            // attempt.
            checkForIDP(url);

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            QAModeUtil.toasty("page start: \n\n" + url, true);
            CookieManager.getInstance().getCookie(url);
            // The bar is shown again for each new page, after the previous load hid it.
            progressBar.setVisibility(View.VISIBLE);
            consumeCookies(url);
            super.onPageStarted(view, url, favicon);
        }
    }

    public class GDChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The chrome client reports progress from 0 to 100, which the bar shows directly.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Connects the automatic login to this screen: failure falls back to the native login, and
     * success reloads the current page.
     */
    private class AutoLoginHandler extends TwoFactorLogin.LoginHandler {

        @Override
        protected void onLoginFailure() {
            super.onLoginFailure();
            loadNativeLogin();
        }

        @Override
        protected void onLoginSuccess() {
            super.onLoginSuccess();
            try {
                // Errors while starting the success task are logged, so the tracking event and the
                // reload still happen.
                new ShopperLoginMgr.LoginSuccessTask().execute();
            } catch (Exception e) {
                Log.e("gd", "Could not complete LoginSuccessTask in GDAndroidApp");
                e.printStackTrace();
            }

            // Records a successful automatic login as an analytics event before the page reloads.
            TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder().setCategory("Account").setAction("AutoLogin GD").setLabel("Success").setValue(1).build());
            webView.reload();
        }
    }
}
