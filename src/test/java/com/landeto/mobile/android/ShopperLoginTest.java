package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.fragments.HomeAuthFragment;
import com.landeto.mobile.android.fragments.HomeUnAuthFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(StandInTestRunner.class)
public class ShopperLoginTest {

    /** Runs the main looper until the condition holds, while the app's threads talk to the stand-in. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 400 times with a 50 ms sleep each, so about 20 seconds plus the looper's
        // work. Each round first runs the main looper's queued tasks so that callbacks posted from
        // background threads are delivered.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that never held fails the test
        // here instead of the helper returning quietly.
        assertTrue(condition.call());
    }

    /** Whether the dialog on top shows the text. */
    static boolean dialogShows(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is null when none has been shown, and a dismissed one is ruled out by
        // isShowing. contains is a substring test on the joined lines, so part of one view's text
        // also matches.
        return dialog != null && dialog.isShowing() && StartApp.texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /**
     * Both remember boxes are unticked, so this is not the remembered sign-in that
     * signInRemembered makes. The method returns right after pressing login, before any answer
     * arrives, so callers must await the outcome.
     */
    static ShopperLoginActivity signIn(String login, String password) throws Exception {
        AppStartTest.awaitConfigAndCatalog();
        ShopperLoginActivity activity = Robolectric.buildActivity(ShopperLoginActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.remember_username_chk)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.remember_username_pw_chk)).setChecked(false);
        ((EditText) activity.findViewById(R.id.edit_username)).setText(login);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    /** Enters the code a two-step shopper's sign-in asks for; returns the code screen. */
    static ShopperTwoFactorLoginActivity enterCode(ShopperLoginActivity login, String code) throws Exception {
        // A two-step account makes the login activity start another activity for a result instead
        // of finishing, and the wait is for that recorded intent.
        await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ShopperTwoFactorLoginActivity.class.getName(), asked.getComponent().getClassName());

        // Robolectric only records started activities, so the code screen is built here from the
        // very intent the login asked with, extras included.
        ShopperTwoFactorLoginActivity twoStep = Robolectric.buildActivity(ShopperTwoFactorLoginActivity.class, asked).setup().get();
        ((EditText) twoStep.findViewById(R.id.et_auth_code)).setText(code);
        twoStep.findViewById(R.id.btn_login).performClick();
        return twoStep;
    }

    /** Signs dana in with a remember box ticked and its disclaimer accepted. */
    static void signInRemembered(int rememberBox) throws Exception {
        // rememberBox is the view id of one of the two remember checkboxes; the other box is left
        // as the layout sets it.
        AppStartTest.awaitConfigAndCatalog();
        final ShopperLoginActivity login = Robolectric.buildActivity(ShopperLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText("dana");
        ((EditText) login.findViewById(R.id.edit_password)).setText("Sunny-Day-42");
        ((CheckBox) login.findViewById(rememberBox)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        // No await comes before this line, so the disclaimer must already be showing when the
        // login click returns. Its positive button accepts the disclaimer, and only then is the
        // activity awaited to finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> login.isFinishing());
    }

    @Test
    public void goodPasswordSignsTheShopperIn() throws Exception {
        final ShopperLoginActivity activity = signIn("dana", "Sunny-Day-42");
        await(() -> activity.isFinishing());
        // RESULT_OK is the result the login leaves for its caller after a successful sign-in.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(ShopperMgr.isCurrentShopperLoggedIn());

        // Building the main activity and idling the looper lets it place its home fragment, which
        // is HomeAuthFragment for a signed-in shopper.
        GoDaddyMainActivity home = Robolectric.buildActivity(GoDaddyMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeAuthFragment);

        // log out from the navigation's LogoutView, confirmed, back to the signed-out home
        GDView logout = new GDView();
        // The view type alone selects the logout path in launchIntentForView, and that path asks
        // for confirmation in a dialog first.
        logout.type = GDViewController.LOGOUT_VIEW;
        GDViewController.launchIntentForView(home, logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !ShopperMgr.isCurrentShopperLoggedIn());
        // The check reads the static GoDaddyMainActivity.home after a new main activity is set up
        // and the looper is idled, so it sees the fragment chosen after logout.
        Robolectric.buildActivity(GoDaddyMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GoDaddyMainActivity.home instanceof HomeUnAuthFragment);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final ShopperLoginActivity activity = signIn("dana", "wrong-password");
        // The expected message is the app's own string resource, so rewording that resource does
        // not break the test. The login activity stays open while the error is shown.
        await(() -> dialogShows(activity.getString(R.string.dialog_message_error_username_password_incorrect)));
        assertFalse(activity.isFinishing());
        assertFalse(ShopperMgr.isCurrentShopperLoggedIn());
    }

    @Test
    public void twoStepShopperIsAskedForTheCodeAndAWrongCodeIsRefused() throws Exception {
        // In this test lee.park is a two-step account, so its sign-in leads to the code screen;
        // the code 000000 is then refused there with the auth-failed dialog.
        ShopperTwoFactorLoginActivity twoStep = enterCode(signIn("lee.park", "Maple#2024"), "000000");
        await(() -> dialogShows(twoStep.getString(R.string.dialog_message_error_login_auth_failed)));
        assertFalse(twoStep.isFinishing());
        assertFalse(ShopperMgr.isCurrentShopperLoggedIn());
    }

    @Test
    public void rememberedShopperIsSignedInAtStart() throws Exception {
        signInRemembered(R.id.remember_username_pw_chk);

        // the session ends; at the next start the remembered shopper is signed in again
        ShopperMgr.getCurrentShopper().setMemAuthToken(null);
        assertFalse(ShopperMgr.isCurrentShopperLoggedIn());
        Robolectric.buildActivity(GoDaddyMainActivity.class).setup();
        // The sign-in and the switch of the home fragment both happen asynchronously, so a single
        // await covers both.
        await(() -> ShopperMgr.isCurrentShopperLoggedIn() && GoDaddyMainActivity.home instanceof HomeAuthFragment);

        // the account picker lists the saved shopper
        final AccountsPager accounts = Robolectric.buildActivity(AccountsPager.class).setup().visible().get();
        await(() -> StartApp.texts(accounts.getWindow().getDecorView()).contains("dana"));
    }

    @Test
    public void myAccountsWithASavedShopperOpensTheAccountsPager() throws Exception {
        // Only the username box is ticked, so dana is saved without a password and the next start
        // does not sign her in.
        signInRemembered(R.id.remember_username_chk);

        // the session ends; dana stays saved, by name only
        ShopperMgr.getCurrentShopper().setMemAuthToken(null);
        GoDaddyMainActivity home = LauncherTest.launch();
        home.findViewById(R.id.access_accounts).performClick();
        // The accounts button starts AccountsPager for a result under LOGIN_REQUEST_CODE, and the
        // pager is expected to open on its first page.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AccountsPager.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(GDAndroidConstants.LOGIN_REQUEST_CODE, asked.requestCode);
        final AccountsPager accounts = Robolectric.buildActivity(AccountsPager.class, asked.intent).setup().visible().get();
        assertEquals(0, ((ViewPager) accounts.findViewById(R.id.accounts_pager)).getCurrentItem());
        await(() -> StartApp.texts(accounts.getWindow().getDecorView()).contains("dana"));
    }

    @Test
    public void deletingAnotherSavedShopperKeepsTheSignedInShopper() throws Exception {
        signInRemembered(R.id.remember_username_chk);
        final ShopperLoginActivity sam = signIn("sam.new", "Fresh-Start-7");
        await(() -> sam.isFinishing());

        // dana's saved entry is deleted from the account picker; sam stays signed in
        final AccountsPager accounts = Robolectric.buildActivity(AccountsPager.class).setup().visible().get();
        // A fragment pager adapter tags each page android:switcher:<pager id>:<item id>, so the
        // shopper page is found by that tag.
        ShopperAccountsFragment page = (ShopperAccountsFragment) accounts.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.accounts_pager + ":" + AccountsPager.PAGE_SHOPPER);
        // The list loads asynchronously, so the test waits until dana's row is shown before
        // scanning the adapter.
        await(() -> StartApp.texts(accounts.getWindow().getDecorView()).contains("dana"));
        int row = 0;
        // The await above ensures dana is listed, so this scan stops at her row. The context menu
        // info needs that row index.
        while (!"dana".equals(String.valueOf(page.getListAdapter().getItem(row)))) {
            row++;
        }
        final int dana = row;
        // The override supplies the AdapterContextMenuInfo that a long-press on dana's row would
        // give, with no view and id 0.
        RoboMenuItem delete = new RoboMenuItem(GDAndroidConstants.CTX_MENU_DELETE_ID) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, dana, 0);
            }
        };
        delete.setGroupId(151515);
        page.onContextItemSelected(delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A fixed 20 rounds of idling (about a second) replaces await, because the check is that
        // nothing changes: sam.new must still be the signed-in shopper and the picker must still
        // be open.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(ShopperMgr.isCurrentShopperLoggedIn());
        assertEquals("sam.new", ShopperMgr.getCurrentShopper().getShopperID());
        assertFalse(accounts.isFinishing());
    }
}
