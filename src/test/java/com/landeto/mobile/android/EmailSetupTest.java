/*
 * Runs the e-mail setup screens end to end under Robolectric against the StubServer. Each test
 * starts with a shopper sign-in. It then walks the plans, domain, address-chooser and details
 * screens, or the file-folder tour, and checks the result on the server. Each screen is built from
 * the Intent its predecessor started, through next, so the steps must run in order and every
 * started Intent is consumed once. tap and fill mimic a user's row taps and typing. await, from
 * ShopperLoginTest, polls until the asynchronous server replies have landed.
 */
package com.landeto.mobile.android;

import static com.landeto.mobile.android.MailTest.click;
import static com.landeto.mobile.android.MailTest.listOf;
import static com.landeto.mobile.android.ShopperLoginTest.await;
import static com.landeto.mobile.android.ShopperLoginTest.dialogShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.landeto.mobile.android.ecc.ECCChooseEmailAddressActivity;
import com.landeto.mobile.android.ecc.ECCEmailDomainActivity;
import com.landeto.mobile.android.ecc.ECCEmailPlansActivity;
import com.landeto.mobile.android.ecc.ECCOffPlansActivity;
import com.landeto.mobile.android.ecc.ECCSetEmailDetailsActivity;
import com.landeto.mobile.android.ecc.core.ECCAvailableEmailDomain;
import com.landeto.mobile.android.ecc.core.ECCEmailCreditInfo;
import com.landeto.mobile.android.ecc.core.ECCEmailPlan;
import com.landeto.mobile.android.mail.LoginActivity;
import com.landeto.mobile.android.off.OFFAccountManager;
import com.landeto.mobile.android.off.OFFLoginActivity;
import com.landeto.mobile.android.off.OFFTourActivity;
import com.landeto.mobile.android.off.UserOFFAccount;
import com.landeto.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.function.Predicate;

@RunWith(StandInTestRunner.class)
public class EmailSetupTest {

    /** Taps the first row of the list whose item matches. */
    static void tap(Activity activity, Predicate<Object> which) {
        ListAdapter adapter = listOf(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are skipped before the predicate runs, so predicates that cast, like the
            // domain taps, never see null. A non-null item of another type still fails such a
            // cast.
            if (adapter.getItem(i) != null && which.test(adapter.getItem(i))) {
                // Only the first matching row is clicked, and the method returns at once.
                click(listOf(activity), i);
                return;
            }
        }
        // Reached when no non-null row matches, for example a domain name the server did not list.
        throw new AssertionError("no such row");
    }

    /**
     * Pops the next Intent the from activity started and asserts that it targets type. It then
     * builds that activity from the same Intent through setup, so the extras reach it. Because
     * getNextStartedActivity removes the Intent, a second call for the same start fails. If
     * nothing was started, the Intent is null and getComponent throws.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The signed-in shopper's plans screen, reached from the mail sign-in's set-up button once credits are known. */
    static ECCEmailPlansActivity plans() throws Exception {
        // The shopper must be signed in before the mail sign-in screen is built, because its
        // set-up label depends on that shopper's credits.
        ShopperLoginActivity shopper = ShopperLoginTest.signIn("dana", "Sunny-Day-42");
        await(shopper::isFinishing);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView label = (TextView) login.findViewById(R.id.tv_label_mws_setup);
        // Pressing the set-up button is held back until the label reads tv_label_mws_setup, which
        // marks the credit lookup as finished.
        await(() -> label.getText().toString().equals(login.getString(R.string.tv_label_mws_setup)));
        login.findViewById(R.id.btn_mws_setup).performClick();
        ECCEmailPlansActivity plans = next(login, ECCEmailPlansActivity.class);
        // Returns only once the plans list has a row, so callers can tap straight away.
        await(() -> listOf(plans).getAdapter().getCount() > 0);
        return plans;
    }

    /** Signs in to a mailbox of the stand-in on the mail sign-in screen. */
    static void signInToMail(String address, String password) throws Exception {
        LoginActivity mail = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(mail, R.id.email_user, address);
        fill(mail, R.id.password, password);
        mail.findViewById(R.id.btn_login).performClick();
        await(mail::isFinishing);
        // The expected result code is 1, not RESULT_OK (-1), so this checks the screen's own
        // success code rather than just that it finished.
        assertEquals(1, shadowOf(mail).getResultCode());
    }

    /**
     * A wrong id yields null and a NullPointerException, and a view that is not an EditText throws
     * ClassCastException.
     */
    static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Spends a credit row, an ECCEmailCreditInfo rather than a plan, on a domain. It confirms the
     * dialog, picks a user name and password, and expects the mailbox to exist on the server and
     * accept that password.
     */
    @Test
    public void aCreditBecomesAMailboxThatSignsIn() throws Exception {
        ECCEmailPlansActivity plans = plans();
        tap(plans, item -> item instanceof ECCEmailCreditInfo);
        ECCEmailDomainActivity domains = next(plans, ECCEmailDomainActivity.class);
        tap(domains, item -> ((ECCAvailableEmailDomain) item).mDomainName.equals("danabakes.example"));
        // For a credit, tapping a domain raises a confirmation dialog, and its positive button is
        // what starts the address chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the started Intent in place for next to consume below.
        await(() -> shadowOf(domains).peekNextStartedActivity() != null);
        assertFalse(domains.isFinishing()); // it waits for the chosen address, to hand it back to the plans screen

        ECCChooseEmailAddressActivity choose = next(domains, ECCChooseEmailAddressActivity.class);
        fill(choose, R.id.et_email_user_name, "orders");
        choose.findViewById(R.id.btn_ok).performClick();
        ECCSetEmailDetailsActivity details = next(choose, ECCSetEmailDetailsActivity.class);
        fill(details, R.id.et_password, "Fresh-Bread-8");
        fill(details, R.id.et_confirm_password, "Fresh-Bread-8");
        details.findViewById(R.id.btn_create_email).performClick();
        // The details screen finishes only after the create call, so the server check below does
        // not race it.
        await(details::isFinishing);

        assertNotNull(MailTest.mailbox("orders@danabakes.example"));
        signInToMail("orders@danabakes.example", "Fresh-Bread-8");
    }

    /**
     * A shopper's unassociated file-folder plan is fetched into OFFAccountManager, a mailbox is
     * signed in, and then the tour links the plan with a new password. Success is a home directory
     * for that mailbox on the server.
     */
    @Test
    public void theTourLinksAFileFolderPlanToTheMailbox() throws Exception {
        ShopperLoginActivity shopper = ShopperLoginTest.signIn("rae.cart", "Cart-Ready-5");
        await(shopper::isFinishing);
        // Building the file-folder login screen is what starts the plan fetch awaited below; the
        // activity itself is not used.
        Robolectric.buildActivity(OFFLoginActivity.class).setup();
        OFFAccountManager manager = OFFAccountManager.getInstance();
        // This waits for the specific plan uid, not just a non-null list, since the singleton may
        // still hold an earlier shopper's lists.
        await(() -> manager.getUnassociatedUserOffAccounts() != null
                && manager.getUnassociatedUserOffAccounts().stream().anyMatch(a -> a.mAccountUid.equals("off-40118")));
        signInToMail("kim@kimstudio.example", "Studio#Kim9");

        OFFTourActivity tour = Robolectric.buildActivity(OFFTourActivity.class).setup().get();
        tour.findViewById(R.id.btn_spinner_default_account).performClick();
        // The account chooser is started for a result. Its Intent builds ECCOffPlansActivity
        // directly, and the chooser's result code and Intent are then handed back to the tour by
        // hand through receiveResult.
        Intent choose = shadowOf(tour).getNextStartedActivityForResult().intent;
        ECCOffPlansActivity plans = Robolectric.buildActivity(ECCOffPlansActivity.class, choose).setup().get();
        tap(plans, item -> ((UserOFFAccount) item).mAccountUid.equals("off-40118"));
        shadowOf(tour).receiveResult(choose, shadowOf(plans).getResultCode(), shadowOf(plans).getResultIntent());

        fill(tour, R.id.et_off_password, "Pebble-Lake-4");
        fill(tour, R.id.et_off_password_confirm, "Pebble-Lake-4");
        tour.findViewById(R.id.btn_off_link_account).performClick();
        await(tour::isFinishing);
        // Linking must have created a home directory for the mailbox in the StubServer's file
        // store.
        assertTrue(Files.isDirectory(StubServer.start().files().home("kim@kimstudio.example")));
    }

    /**
     * A plan row opens the address chooser without the credit's confirmation dialog. A user name
     * with a space is then refused locally, and an address already on the server is refused with
     * the server's message.
     */
    @Test
    public void aMalformedOrTakenAddressGivesTheCodesMessage() throws Exception {
        ECCEmailPlansActivity plans = plans();
        tap(plans, item -> item instanceof ECCEmailPlan);
        ECCEmailDomainActivity domains = next(plans, ECCEmailDomainActivity.class);
        tap(domains, item -> ((ECCAvailableEmailDomain) item).mDomainName.equals("dana-alvarez.example"));
        ECCChooseEmailAddressActivity choose = next(domains, ECCChooseEmailAddressActivity.class);

        fill(choose, R.id.et_email_user_name, "dana smith");
        choose.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialogShows(choose.getString(R.string.dialog_title_message_repopulate_email)));
        // No started activity proves the bad name never left the chooser.
        assertNull(shadowOf(choose).getNextStartedActivity());

        fill(choose, R.id.et_email_user_name, "dana");
        choose.findViewById(R.id.btn_ok).performClick();
        ECCSetEmailDetailsActivity details = next(choose, ECCSetEmailDetailsActivity.class);
        fill(details, R.id.et_password, "Other-Pass-5");
        fill(details, R.id.et_confirm_password, "Other-Pass-5");
        // This path also fills a storage amount of 100, a field the credit test leaves untouched.
        fill(details, R.id.et_mailbox_storage, "100");
        details.findViewById(R.id.btn_create_email).performClick();
        // The duplicate is only known after create reaches the server, so this literal server
        // message is awaited rather than asserted at once.
        await(() -> dialogShows("The email address dana@dana-alvarez.example already exists."));
    }
}
