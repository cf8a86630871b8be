/*
 * Checks the contact form that AboutLegalTest.open reaches through the email-us controller. fill
 * opens a fresh form, enters names, address and question, and returns it unsent. An empty or
 * domain-less address must raise the email_invalid dialog. A good form must finish and deliver its
 * fields, including the preselected product, to the tracking record that
 * MarketingTrackingTest.received inspects.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.landeto.mobile.android.core.GDViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(StandInTestRunner.class)
public class EmailUsTest {

    static EmailUsActivity fill(String email, String question) throws Exception {
        // The cast holds only if this controller opens EmailUsActivity; "Submit" is passed through
        // to open unchanged.
        EmailUsActivity form = (EmailUsActivity) AboutLegalTest.open(GDViewController.EMAIL_US_CONTROLLER, "Submit");
        ((EditText) form.findViewById(R.id.first_name)).setText("Robin");
        ((EditText) form.findViewById(R.id.last_name)).setText("Hale");
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.question)).setText(question);
        return form;
    }

    @Test
    public void emptyOrMalformedAddressIsRefused() throws Exception {
        EmailUsActivity form = fill("", "Where is my invoice?");
        form.findViewById(R.id.submit_email_btn).performClick();
        assertTrue(ShopperLoginTest.dialogShows(form.getString(R.string.email_invalid)));
        // The first dialog is dismissed so the second check cannot be satisfied by it still
        // showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) form.findViewById(R.id.email)).setText("robin.hale@example");
        form.findViewById(R.id.submit_email_btn).performClick();
        assertTrue(ShopperLoginTest.dialogShows(form.getString(R.string.email_invalid)));
    }

    @Test
    public void goodFormReachesTheStandIn() throws Exception {
        final EmailUsActivity form = fill("robin.hale@example.com", "Can I move my domain to another account?");
        // the product list comes from the iris document, "Mobile Application" chosen
        assertEquals("Mobile Application", ((Spinner) form.findViewById(R.id.product_spinner)).getSelectedItem().toString());
        form.findViewById(R.id.submit_email_btn).performClick();
        // Finishing marks the send as done, and only then is the tracking record checked.
        ShopperLoginTest.await(() -> form.isFinishing());
        assertTrue(MarketingTrackingTest.received("IrisSet", "Email Address", "robin.hale@example.com",
                "Question", "Can I move my domain to another account?", "Product", "Mobile Application"));
    }
}
