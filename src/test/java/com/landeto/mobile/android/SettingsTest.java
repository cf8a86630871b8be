/*
 * Signs a shopper in through the login screen, then clicks the clear-cookies preference of the
 * settings screen, confirms its dialog, and waits until the shopper manager reports that no
 * shopper is signed in.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.Preference;

import com.landeto.mobile.android.core.ShopperMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(StandInTestRunner.class)
public class SettingsTest {

    @Test
    public void clearingCookiesSignsTheShopperOut() throws Exception {
        final ShopperLoginActivity login = ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        ShopperLoginTest.await(() -> login.isFinishing());
        assertTrue(ShopperMgr.isCurrentShopperLoggedIn());

        GDSettingsActivity settings = Robolectric.buildActivity(GDSettingsActivity.class).setup().get();
        Preference clearCookies = settings.findPreference("prefClearCookies");
        settings.onPreferenceClick(clearCookies);
        // The preference click leaves a confirmation dialog as the latest one, and its positive
        // button is pressed to go ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShopperLoginTest.await(() -> !ShopperMgr.isCurrentShopperLoggedIn());
    }
}
