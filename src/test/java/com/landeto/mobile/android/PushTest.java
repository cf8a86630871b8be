/*
 * Robolectric tests for push notifications. Incoming push intents are sent as broadcasts to the
 * app, and the main looper is idled so the receivers run before fromPushService returns. They
 * cover opt-in from the first-start splash, settings switches, topic subscriptions, and
 * notifications whose taps open a web page or a mail message. The app's effects are checked
 * through the server that StubServer.start() returns. That server records each registration's
 * owner, an empty string before shopper sign-in and the shopper's number after it, and each
 * registration's topics. splashSeen is also used by the other tests, so their home screens do not
 * open the splash.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.landeto.mobile.android.core.notifications.GCMUtilities;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.android.mail.EmailMessageActivity;
import com.landeto.mobile.android.mail.MailLaunchActivity;
import com.landeto.mobile.android.mail.MessageListActivity;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.PushNotificationMappingMgr;
import com.landeto.stubs.MailStore;
import com.landeto.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(StandInTestRunner.class)
public class PushTest {

    /** Delivers what the push service would: a c2dm broadcast, to the app's GCMReceiver. */
    private static void fromPushService(Intent intent) {
        // The broadcast is only queued; idling the main looper delivers it, so receivers have run
        // when this returns.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push message for mapping 1 (domain expiring) about a domain, as the push service delivers it. */
    /** The push splash of the first start was seen, so it doesn't open over the screens a test drives. */
    static void splashSeen() {
        // commit writes synchronously, so the flag is stored before the next home activity reads
        // it.
        GDAndroidApp.getSharedPreferences().edit().putBoolean("splash.pushSettingDlgShown", true).commit();
    }

    private static Intent message() {
        // The notification text expected later names the domain from this extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("v", "1").putExtra("domain", "danabakes.example");
    }

    /** The settings screen, opened from the launcher's navigation. */
    private static GDSettingsActivity settings() throws Exception {
        // Home is opened, toggle opens its navigation, the Settings row is tapped, and the
        // settings screen is built from home's next started intent.
        GoDaddyMainActivity home = LauncherTest.launch();
        home.toggle();
        CatalogTest.tap(LauncherTest.navList(home), "Settings");
        return DomainSearchTest.next(home, GDSettingsActivity.class);
    }

    /** Taps the settings row of this title, as the user ticks or unticks its check box. */
    private static void tap(GDSettingsActivity settings, String title) {
        // Idled first so that pending main-thread work, such as the preference updates from an
        // earlier tap, has run before the row is found.
        shadowOf(Looper.getMainLooper()).idle();
        EmailSetupTest.tap(settings, row -> row instanceof Preference && title.equals(((Preference) row).getTitle().toString()));
    }

    /** The push service's answer to a registration request: a new registration id, stored by the app and sent to the stand-in. */
    private static String registered() {
        // nanoTime keeps each id unique, so registrations left on the server by other tests cannot
        // match.
        String regId = "reg-" + System.nanoTime();
        fromPushService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
        return regId;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void optInRegistersAndTheStandInHoldsTheRegistrationForTheShopper() throws Exception {
        AppStartTest.awaitConfigAndCatalog();
        // the first start opens the push splash once the config allows it
        GoDaddyMainActivity home = Robolectric.buildActivity(GoDaddyMainActivity.class).setup().get();
        // The splash starts only after the config allows it, so the test waits until home has
        // started any activity.
        ShopperLoginTest.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent splashIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(PushSplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        PushSplashActivity splash = Robolectric.buildActivity(PushSplashActivity.class, splashIntent).setup().get();
        splash.findViewById(R.id.btn_push_splash_enable).performClick();
        assertTrue(PushPreferencesHelper.isPushEnabled(splash));
        Application app = RuntimeEnvironment.getApplication();
        // Enabling starts the REGISTER service, which Robolectric only records; the push service's
        // answer is then sent by hand below.
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

        final String regId = "reg-optin-" + System.nanoTime();
        fromPushService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
        assertEquals(regId, GCMUtilities.getStoredGCMRegistrationID());
        // An empty owner means the device is registered with no shopper signed in.
        ShopperLoginTest.await(() -> "".equals(StubServer.start().pushRegistrationOwner(regId)));

        // after sign-in the registration is the shopper's
        ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        // Sign-in moves the same registration to the shopper's number.
        ShopperLoginTest.await(() -> "3104471".equals(StubServer.start().pushRegistrationOwner(regId)));
    }

    @Test
    public void aMessageShowsANotificationWhoseTapOpensItsScreen() throws Exception {
        final ShopperLoginActivity login = ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        ShopperLoginTest.await(() -> login.isFinishing());
        // Push is turned on through the helper, not through the settings screen.
        PushPreferencesHelper.setPushEnabled(login, true);

        fromPushService(message());
        ShopperLoginTest.await(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // The text is built from the domain extra of the push message.
        assertEquals("danabakes.example expires soon. Renew it to keep it.", shown.extras.getString(Notification.EXTRA_TEXT));

        // the tap opens the launcher, which opens the mapped web page with the token filled in
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Marked as seen so the home activity's next started activity is the web page rather than
        // the splash.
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
        // No wait is needed: the broadcast was handled in full when fromPushService returned.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void theSettingsSwitchRegistersAndUnregisters() throws Exception {
        GDSettingsActivity settings = settings();
        Application app = RuntimeEnvironment.getApplication();
        // Services started earlier are cleared so that the next started service is the one caused
        // by this tap.
        shadowOf(app).clearStartedServices();
        tap(settings, "Enable Notifications");
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
        String regId = registered();
        ShopperLoginTest.await(() -> "".equals(StubServer.start().pushRegistrationOwner(regId)));

        tap(settings, "Enable Notifications");
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
        // Unregistering also clears the stored registration id and the push setting.
        assertNull(GCMUtilities.getStoredGCMRegistrationID());
        assertFalse(PushPreferencesHelper.isPushEnabled(settings));
    }

    @Test
    public void aTopicTickedAndUntickedReachesTheStandInAndARefusedOneIsUnticked() throws Exception {
        final ShopperLoginActivity login = ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        ShopperLoginTest.await(() -> login.isFinishing());
        GDSettingsActivity settings = settings();
        CheckBoxPreference orders = (CheckBoxPreference) settings.findPreference("push.102");

        // with no registration yet the stand-in holds none for the device and refuses
        tap(settings, "Order confirmations");
        // The box ticks at once, before the server answers; the refusal then shows a toast and
        // unticks it.
        assertTrue(orders.isChecked());
        ShopperLoginTest.await(() -> settings.getString(R.string.toast_error_subscribing).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(orders.isChecked());

        tap(settings, "Enable Notifications");
        String regId = registered();
        ShopperLoginTest.await(() -> "3104471".equals(StubServer.start().pushRegistrationOwner(regId)));
        tap(settings, "Order confirmations");
        // The topic's server id matches the preference key, so ticking the push.102 row subscribes
        // to topic 102.
        ShopperLoginTest.await(() -> StubServer.start().pushSubscriptions(regId).contains("102"));
        tap(settings, "Order confirmations");
        // Unticking removes the subscription, which leaves the registration with no topics.
        ShopperLoginTest.await(() -> StubServer.start().pushSubscriptions(regId).isEmpty());
        assertFalse(orders.isChecked());
    }

    @Test
    public void aMailPushTapOpensItsMessageOfItsFolder() throws Exception {
        // The mail session is opened first so that a mail account is signed in when the tap
        // reaches the mail screens.
        new MailTest().openInbox("dana@dana-alvarez.example", "Inbox-Sunny-42");
        final ShopperLoginActivity login = ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        ShopperLoginTest.await(() -> login.isFinishing());
        PushPreferencesHelper.setPushEnabled(login, true);

        // a message arrives in the Recipes folder, and its push with the folder and message numbers
        MailStore.Message recipe = new MailStore.Message();
        recipe.subject = "Rye starter feeding times";
        recipe.text = "Feed it at 8 and at 20.";
        // Delivery files the message in that folder and gives it the folder and header numbers the
        // push carries as strings.
        StubServer.start().mailStore().deliver(MailTest.mailbox("dana@dana-alvarez.example"), "INBOX.Recipes", recipe);
        fromPushService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("v", "4")
                .putExtra("fn", String.valueOf(recipe.folder().num())).putExtra("hn", String.valueOf(recipe.headerNum())));
        ShopperLoginTest.await(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());

        // the tap opens the launcher, which opens mail, which opens the message list of that folder, which opens the message
        Intent tap = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        GoDaddyMainActivity home = Robolectric.buildActivity(GoDaddyMainActivity.class, tap).setup().get();
        // Each screen is built from the intent its predecessor started, one hop at a time.
        MailLaunchActivity mail = DomainSearchTest.next(home, MailLaunchActivity.class);
        MessageListActivity list = DomainSearchTest.next(mail, MessageListActivity.class);
        Intent opened = MailComposeTest.started(list, EmailMessageActivity.class);
        // The message list opens the message named by the push's header number, with its subject
        // passed along.
        assertEquals(recipe.headerNum(), opened.getLongExtra("EXTRA_HEADER_NUM", 0));
        assertEquals("Rye starter feeding times", opened.getStringExtra("EXTRA_SUBJECT"));
    }
}
