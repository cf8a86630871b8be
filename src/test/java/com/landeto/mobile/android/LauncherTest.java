/*
 * Drives the app's launcher activity under Robolectric to check the signed-out home screen, its
 * slide-out navigation panel and what the panel shows after a shopper signs in. launch() waits for
 * app config and catalog, builds the main activity through its whole lifecycle and drains the main
 * looper. The tests then toggle the panel, click rows by label and check which intent the activity
 * started next. Robolectric records started activities but never runs them, so signInFromHome
 * builds each login screen itself and hands every result back to the activity that asked for it.
 * Tests share app-wide state such as the current shopper and the file folder account manager.
 */
package com.landeto.mobile.android;

import static com.landeto.mobile.android.ShopperLoginTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.fragments.HomeUnAuthFragment;
import com.landeto.mobile.android.model.NavigationListItem;
import com.landeto.mobile.android.off.OFFAccountManager;
import com.landeto.mobile.android.off.OFFLoginActivity;
import com.landeto.mobile.android.off.OffLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(StandInTestRunner.class)
public class LauncherTest {

    /** Starts the manifest's launcher once the app holds the stand-in's catalog. */
    static GoDaddyMainActivity launch() throws Exception {
        // The wait comes before building the activity because setup() runs its lifecycle through
        // to resume at once, so config and catalog must already be loaded.
        AppStartTest.awaitConfigAndCatalog();
        PushTest.splashSeen();
        ActivityController<GoDaddyMainActivity> controller = Robolectric.buildActivity(GoDaddyMainActivity.class).setup();
        // Draining the main looper runs work the activity posted during setup, so its fragments
        // and views exist before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static ListView navList(GoDaddyMainActivity activity) {
        // Searching inside nav_panel keeps the lookup from matching a list elsewhere in the
        // content view.
        return (ListView) activity.findViewById(R.id.nav_panel).findViewById(android.R.id.list);
    }

    /** Signs in with the signed-out home's "My Accounts" button; a two-step shopper also enters the code. */
    static void signInFromHome(GoDaddyMainActivity home, String login, String password, String code) throws Exception {
        home.findViewById(R.id.access_accounts).performClick();
        // The captured request intent is reused below to deliver the login result back to the home
        // screen.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ShopperLoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        ShopperLoginActivity activity = ShopperLoginTest.signIn(login, password);
        // A null code means a one-step sign-in; otherwise the two-step screen's result code goes
        // back to the login activity, with no data.
        if (code != null) {
            ShopperTwoFactorLoginActivity twoStep = ShopperLoginTest.enterCode(activity, code);
            await(() -> twoStep.isFinishing());
            shadowOf(activity).receiveResult(twoStep.getIntent(), shadowOf(twoStep).getResultCode(), null);
        }
        // The home screen only receives RESULT_OK once the login activity has finished.
        await(() -> activity.isFinishing());
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Both loads run after sign-in; panelShowsAccount reads their counts, so both must be
        // non-null before this returns.
        await(() -> GDAndroidApp.getAlertData() != null && GDAndroidApp.getInstance().getBasketSummary() != null);
    }

    /** Opens the panel: the account header shows the shopper id, the Renewals and Cart rows their badges, of these counts. */
    static void panelShowsAccount(GoDaddyMainActivity home, String shopperId, int renewals, int cart) {
        home.toggle();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = navList(home);
        assertTrue(CatalogTest.labels(list).contains("My Account"));
        // The account header row's text is the shopper id followed by a newline.
        assertTrue(StartApp.texts(list).contains(shopperId + "\n"));
        for (String badged : new String[] {"Renewals", "Cart"}) {
            int position = CatalogTest.labels(list).indexOf(badged);
            // Child views exist only for laid-out rows, so the row is scrolled into view and
            // indexed from the first visible position; for example, position 9 with first visible
            // 4 is child 5.
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            assertEquals(badged, View.VISIBLE, row.findViewById(R.id.badge).getVisibility());
        }
        // The counts are checked against app state; the rows only prove that a badge is visible.
        assertEquals(renewals, GDAndroidApp.getAlertData().alertSummary.count);
        assertEquals(cart, GDAndroidApp.getInstance().getBasketSummary().count);
    }

    @Test
    public void launcherShowsSignedOutHomeAndTheCatalogNavigation() throws Exception {
        GoDaddyMainActivity activity = launch();
        // A signed-out start puts the unauthenticated home fragment in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeUnAuthFragment);

        assertFalse(activity.navShowing());
        activity.toggle();
        assertTrue(activity.navShowing());

        List<String> labels = new ArrayList<String>();
        ListView list = navList(activity);
        // Labels come from the adapter items, so rows that are not laid out are included too.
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
                // If several rows match, the last match wins.
                whois = i;
            }
        }
        list.performItemClick(null, whois, whois);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhoisActivity.class.getName(), started.getComponent().getClassName());
        // Starting a row's screen also closes the panel.
        assertFalse(activity.navShowing());
    }

    @Test
    public void panelOpenedAfterASignInShowsTheShoppersAccountAndCounts() throws Exception {
        GoDaddyMainActivity home = launch();
        signInFromHome(home, "dana", "Sunny-Day-42", null);
        panelShowsAccount(home, "dana", 3, 2);

        // dana logs out from the panel; lee.park signs in at the next start
        CatalogTest.tap(navList(home), "Log Out");
        // Log Out asks for confirmation; the positive button confirms it, and the wait covers the
        // sign-out that follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !ShopperMgr.isCurrentShopperLoggedIn());
        // A freshly launched activity gives a new signed-out home; this second sign-in takes the
        // two-step path.
        home = launch();
        signInFromHome(home, "lee.park", "Maple#2024", "482913");
        panelShowsAccount(home, "lee.park", 1, 1);
    }

    @Test
    public void homeRowOnTheHomeScreenClosesThePanel() throws Exception {
        GoDaddyMainActivity activity = launch();
        activity.toggle();
        CatalogTest.tap(navList(activity), "Home");
        assertFalse(activity.navShowing());
        // A null next started activity shows that the Home row, tapped on the home screen, starts
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileFolderRowOpensTheFileFolderSignIn() throws Exception {
        // no file folder account saved
        OFFAccountManager.getInstance().setCurrentAccount(null);
        // Both the current account and the saved map are cleared before launch, so the file folder
        // router finds no saved account.
        OFFAccountManager.getInstance().getAccountMap().clear();
        GoDaddyMainActivity activity = launch();
        activity.toggle();
        CatalogTest.tap(navList(activity), "File Folder");
        Intent router = shadowOf(activity).getNextStartedActivity();
        assertEquals(OffLaunchActivity.class.getName(), router.getComponent().getClassName());
        // The router is only created; the test checks that it routes to the file folder login
        // screen.
        OffLaunchActivity launch = Robolectric.buildActivity(OffLaunchActivity.class, router).create().get();
        assertEquals(OFFLoginActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }
}
