/*
 * Opens the cart view from the launched home screen and checks the URL the in-app browser loads:
 * the config's CartURL, followed by a query that holds mDeviceID and mappid=3.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(StandInTestRunner.class)
public class WebBrowserTest {

    @Test
    public void cartOpensInTheBrowserWithTheTrackingParameters() throws Exception {
        GoDaddyMainActivity home = LauncherTest.launch();
        GDViewController.launchIntentForView(home, new GDView(GDViewController.CART_VIEW));
        // Robolectric only records the started intent, so the browser activity is built from it,
        // and its WebView shadow gives the last URL loaded.
        GDWebActivity browser = Robolectric.buildActivity(GDWebActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        String loaded = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(Config.getConfigValue("CartURL") + "?"));
        assertTrue(loaded, loaded.contains("mDeviceID=") && loaded.contains("mappid=3"));
    }
}
