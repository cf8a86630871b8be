package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.landeto.mobile.android.core.notifications.GCMUtilities;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.PushNotificationMappingMgr;
import com.landeto.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInTestRunner.class)
public class PushTest {

    /** Delivers what the push service would: a c2dm broadcast, to the app's GCMReceiver. */
    private static void fromPushService(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push message for mapping 1 (domain expiring) about a domain, as the push service delivers it. */
    /** The push splash of the first start was seen, so it doesn't open over the screens a test drives. */
    static void splashSeen() {
        GDAndroidApp.getSharedPreferences().edit().putBoolean("splash.pushSettingDlgShown", true).commit();
    }

    private static Intent message() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("v", "1").putExtra("domain", "danabakes.example");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void optInRegistersAndTheStandInHoldsTheRegistrationForTheShopper() throws Exception {
        AppStartTest.awaitConfigAndCatalog();
        // the first start opens the push splash once the config allows it
        GoDaddyMainActivity home = Robolectric.buildActivity(GoDaddyMainActivity.class).setup().get();
        ShopperLoginTest.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent splashIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(PushSplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        PushSplashActivity splash = Robolectric.buildActivity(PushSplashActivity.class, splashIntent).setup().get();
        splash.findViewById(R.id.btn_push_splash_enable).performClick();
        assertTrue(PushPreferencesHelper.isPushEnabled(splash));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

        final String regId = "reg-optin-" + System.nanoTime();
        fromPushService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
        assertEquals(regId, GCMUtilities.getStoredGCMRegistrationID());
        ShopperLoginTest.await(() -> "".equals(StubServer.start().pushRegistrationOwner(regId)));

        // after sign-in the registration is the shopper's
        ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        ShopperLoginTest.await(() -> "3104471".equals(StubServer.start().pushRegistrationOwner(regId)));
    }

    @Test
    public void aMessageShowsANotificationWhoseTapOpensItsScreen() throws Exception {
        final ShopperLoginActivity login = ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        ShopperLoginTest.await(() -> login.isFinishing());
        PushPreferencesHelper.setPushEnabled(login, true);

        fromPushService(message());
        ShopperLoginTest.await(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("danabakes.example expires soon. Renew it to keep it.", shown.extras.getString(Notification.EXTRA_TEXT));

        // the tap opens the launcher, which opens the mapped web page with the token filled in
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        splashSeen();
        GoDaddyMainActivity home = Robolectric.buildActivity(GoDaddyMainActivity.class, tap).setup().get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(GDWebActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("url").startsWith("https://mya.vendor.example/domains?domain=danabakes.example"));
    }

    @Test
    public void withNotificationsDisabledNothingIsShown() throws Exception {
        final ShopperLoginActivity login = ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        ShopperLoginTest.await(() -> login.isFinishing());
        PushPreferencesHelper.setPushEnabled(login, false);
        // with the mapping at hand an enabled receiver would show the notification at once
        PushNotificationMappingMgr.getInstance().loadCSAObject(Config.getConfigValues(), null);

        fromPushService(message());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
