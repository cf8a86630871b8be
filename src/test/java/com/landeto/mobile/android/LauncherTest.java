package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.landeto.mobile.android.fragments.HomeUnAuthFragment;
import com.landeto.mobile.android.model.NavigationListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(StandInTestRunner.class)
public class LauncherTest {

    /** Starts the manifest's launcher once the app holds the stand-in's catalog. */
    static GoDaddyMainActivity launch() throws Exception {
        AppStartTest.awaitConfigAndCatalog();
        PushTest.splashSeen();
        ActivityController<GoDaddyMainActivity> controller = Robolectric.buildActivity(GoDaddyMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static ListView navList(GoDaddyMainActivity activity) {
        return (ListView) activity.findViewById(R.id.nav_panel).findViewById(android.R.id.list);
    }

    @Test
    public void launcherShowsSignedOutHomeAndTheCatalogNavigation() throws Exception {
        GoDaddyMainActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeUnAuthFragment);

        assertFalse(activity.navShowing());
        activity.toggle();
        assertTrue(activity.navShowing());

        List<String> labels = new ArrayList<String>();
        ListView list = navList(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((NavigationListItem) list.getAdapter().getItem(i)).mLabelText);
        }
        assertTrue(labels.toString(), labels.contains("WHOIS Lookup"));
        assertTrue(labels.toString(), labels.contains("Product Catalog"));
        // the account section shows only to a signed-in shopper
        assertFalse(labels.toString(), labels.contains("My Account"));
    }

    @Test
    public void tapOnNavigationRowOpensTheScreenOfItsViewType() throws Exception {
        GoDaddyMainActivity activity = launch();
        activity.toggle();
        ListView list = navList(activity);
        int whois = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("WHOIS Lookup".equals(((NavigationListItem) list.getAdapter().getItem(i)).mLabelText)) {
                whois = i;
            }
        }
        list.performItemClick(null, whois, whois);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhoisActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(activity.navShowing());
    }
}
