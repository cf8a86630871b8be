/*
 * Robolectric tests that check marketing and tracking traffic reaches the server that
 * StubServer.start() returns. They look at the requests it recorded for each operation through
 * received. One path is a banner tap on home: it opens the offer's web page, sends its CI code at
 * once and logs the impression when home stops. The other path queues a CI code entry and fires
 * the scheduled alarm, which starts GDDataService. The service sends the batch, and the queue is
 * then empty.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;

import com.landeto.mobile.android.marketing.FastballBannerAd;
import com.landeto.mobile.android.service.GDDataService;
import com.landeto.mobile.android.tracking.BatchTrackingManager;
import com.landeto.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

@RunWith(StandInTestRunner.class)
public class MarketingTrackingTest {

    /** Whether the stand-in's operation received a request holding all these values. */
    static boolean received(String action, String... keyValues) {
        // keyValues alternates key and value; a recorded request matches when every pair's value
        // equals that key's entry. For example, "offer", "7101", "type", "Click" needs both
        // entries. With no pairs, any recorded request counts as a match.
        for (Map<String, String> r : StubServer.start().received(action)) {
            boolean all = true;
            for (int i = 0; i < keyValues.length; i += 2) {
                all &= keyValues[i + 1].equals(r.get(keyValues[i]));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bannerClickIsLoggedAndReachesTheStandIn() throws Exception {
        AppStartTest.awaitConfigAndCatalog();
        PushTest.splashSeen();
        ActivityController<GoDaddyMainActivity> controller = Robolectric.buildActivity(GoDaddyMainActivity.class).setup();
        GoDaddyMainActivity home = controller.get();
        final Gallery banners = (Gallery) home.findViewById(R.id.banner_gallery);
        // Banners load in the background; three are expected for this config.
        ShopperLoginTest.await(() -> banners.getAdapter().getCount() == 3);
        FastballBannerAd ad = (FastballBannerAd) banners.getAdapter().getItem(0);
        assertEquals(7101, ad.fbOfferId);

        // The gallery's click listener is called for position 0 without a row view.
        banners.performItemClick(null, 0, 0);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(GDWebActivity.class.getName(), web.getComponent().getClassName());
        // The URL's own text is the assertion message, so a failure shows the whole URL.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith("https://www.vendor.example/offers/domain-sale?"));
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").contains("offer_id=7101"));

        // the click's CI code goes at once, the event log when home stops
        controller.pause().stop();
        ShopperLoginTest.await(() -> received("CiTracking", "ciCode", "71101")
                && received("FastballLogImpressions", "offer", "7101", "type", "Click"));
    }

    @Test
    public void queuedTrackingEntriesAreSentByTheServiceAndClearedAfterSuccess() throws Exception {
        AppStartTest.awaitConfigAndCatalog();
        final BatchTrackingManager tracking = BatchTrackingManager.getInstance();
        // The app may already have queued entries by now, so the check uses the count relative to
        // this start value.
        int queued = tracking.getTrackingData().size();
        tracking.addCICodeEntry("61297");
        assertEquals(queued + 1, tracking.getTrackingData().size());

        // the collection period's alarm starts the service
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm sends its intent, which starts the service; Robolectric
        // only records the start, so the service is built below from that intent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(GDDataService.class.getName(), send.getComponent().getClassName());
        // Start flags 0 and start id 1, as for a first start.
        Robolectric.buildService(GDDataService.class, send).create().startCommand(0, 1);

        // The entry must have reached the server and the queue must be empty, which shows that
        // success clears it.
        ShopperLoginTest.await(() -> received("BatchTracking", "ciCode", "61297") && tracking.getTrackingData().isEmpty());
        // Runs any work left on the main thread before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
