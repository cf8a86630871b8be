/*
 * Turns an alerts XML document into an AlertData object graph: an AlertData root, an optional
 * AlertSummary with a count, and a list of alert groups that each hold expiring items.
 * startElement creates an object as each element opens and links it to the open parent held in
 * alertData or currentAlert. endElement clears currentAlert and currentExpiring as groups and
 * items close. ExpiringDomains and ExpiringProducts both become Expirations, and
 * ProductsFailedBilling becomes FailedBilling. Shared group attributes go through
 * processAlertAtts, and expiration dates go through processCommonExpiring. Element order matters:
 * AlertData must open before any summary or group, and each expiring item must sit inside a group,
 * or the parent reference is null.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.Expirations;
import com.landeto.mobile.android.core.alerts.Alert;
import com.landeto.mobile.android.core.alerts.AlertData;
import com.landeto.mobile.android.core.alerts.Expiring;
import com.landeto.mobile.android.core.alerts.ExpiringDomain;
import com.landeto.mobile.android.core.alerts.ExpiringProduct;
import com.landeto.mobile.android.core.alerts.FailedBilling;
import com.landeto.mobile.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlertsHandler extends DefaultHandler
{
    private static final String EXPIRING_DOMAINS = "ExpiringDomains";
    private static final String EXPIRING_DOMAIN = "ExpiringDomain";
    private static final String EXPIRING_PRODUCTS = "ExpiringProducts";
    private static final String EXPIRING_PRODUCT = "ExpiringProduct";
    private static final String PRODUCTS_FAILED_BILLING = "ProductsFailedBilling";

    /**
     * The result of the parse, for the caller to read afterwards; it stays null until an AlertData
     * element opens.
     */
    public AlertData alertData;

    /**
     * Parses the expirationdate attribute as two-digit month, two-digit day and four-digit year,
     * separated by slashes. SimpleDateFormat keeps mutable state, so one handler instance should
     * not parse on two threads at once.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * The alert group whose element is open; expiring items are added to it.
     */
    private Alert currentAlert;
    private Expiring currentExpiring;

    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String COMMON_NAME = "commonname";
    private static final String EXPIRATIONDATE = "expirationdate";


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Matching uses localName, which SAX fills only when the parser reports namespaces. If
        // localName is empty, no branch matches.
        if (localName.compareTo("AlertData") == 0)
        {
            alertData = new AlertData();
        }
        else if (localName.compareTo("AlertSummary") == 0)
        {
            // AlertSummary is an inner class, so it is created through the alertData instance that
            // owns it.
            alertData.alertSummary = alertData.new AlertSummary();

            try
            {
                // If count is missing or not an integer, parseInt throws NumberFormatException,
                // which is caught here. Count is then left unset.
                alertData.alertSummary.count = Integer.parseInt(Utils.xml().getOptionalAttribute(attributes, "count"));
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        else if (localName.compareTo(EXPIRING_DOMAINS) == 0)
        {
            currentAlert = new Expirations();
            this.processAlertAtts(currentAlert, attributes);

            // The group is added to alertData before its children arrive; its items are attached
            // later through currentAlert.
            alertData.add(currentAlert);
        }
        else if (localName.compareTo(EXPIRING_DOMAIN) == 0)
        {
            ExpiringDomain expiringDomain = new ExpiringDomain();
            currentExpiring = expiringDomain;

            processCommonExpiring(currentExpiring, attributes);

            expiringDomain.setName(Utils.xml().getOptionalAttribute(attributes, NAME));

            // Expects an open group; an ExpiringDomain outside a group element finds currentAlert
            // null.
            currentAlert.add(currentExpiring);
        }
        else if (localName.compareTo(EXPIRING_PRODUCTS) == 0)
        {
            // Product groups use the same Expirations class as domain groups; only their items
            // differ.
            currentAlert = new Expirations();
            processAlertAtts(currentAlert, attributes);

            alertData.add(currentAlert);
        }
        else if (localName.compareTo(PRODUCTS_FAILED_BILLING) == 0)
        {
            currentAlert = new FailedBilling();
            processAlertAtts(currentAlert, attributes);

            alertData.add(currentAlert);
        }
        else if (localName.compareTo(EXPIRING_PRODUCT) == 0)
        {
            ExpiringProduct expiringProduct = new ExpiringProduct();
            currentExpiring = expiringProduct;

            processCommonExpiring(currentExpiring, attributes);

            // Expiring product expirations.
            expiringProduct.setDesc(Utils.xml().getOptionalAttribute(attributes, DESCRIPTION));
            expiringProduct.setCommonName(Utils.xml().getOptionalAttribute(attributes, COMMON_NAME));

            // Like domains, a product is attached to whichever group element is currently open.
            currentAlert.add(currentExpiring);
        }
    }

    /**
     * Copies the action text, action URL, description and severity attributes that every group
     * type carries onto the alert.
     */
    private void processAlertAtts(Alert alert, Attributes attributes)
    {
        alert.setActionText(Utils.xml().getOptionalAttribute(attributes, "actionbuttontext"));
        String actionURL = Utils.xml().getOptionalAttribute(attributes, "actionurl");
        if (actionURL != null)
        {
            // Only a non-null URL is passed to fixLocalAmpSymbols; a missing URL is stored as
            // null.
            actionURL = Utils.xml().fixLocalAmpSymbols(actionURL);
        }

        alert.setActionURL(actionURL);
        alert.setDescription(Utils.xml().getOptionalAttribute(attributes, DESCRIPTION));

        String sevstr = Utils.xml().getOptionalAttribute(attributes, "severity");

        // The match ignores case, so "Major" or "MAJOR" gives MAJOR. A missing severity, or any
        // other value such as "critical", falls through to MINOR.
        if (sevstr != null && sevstr.toLowerCase().compareTo("major") == 0)
        {
            alert.setSeverity(Alert.Severity.MAJOR);
        }
        else
        {
            alert.setSeverity(Alert.Severity.MINOR);
        }
    }

    private void processCommonExpiring(Expiring expiring, Attributes attributes)
    {
        // With no expirationdate attribute, the item keeps no expiration date and nothing is
        // logged.
        String dateString = Utils.xml().getOptionalAttribute(attributes, EXPIRATIONDATE);
        if (dateString == null)
        {
            return;
        }

        try
        {
            // SimpleDateFormat.parse reads from the start of the string and may stop before the
            // end, so trailing text after a valid date is ignored. Text that does not parse is
            // only logged, and the date stays unset.
            Date date = sdf.parse(dateString);
            expiring.setExpirationDate(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Closing a group or item drops only the working reference; the objects stay reachable
        // through alertData.
        if (localName.compareTo(EXPIRING_DOMAINS) == 0)
        {
            currentAlert = null;
        }
        else if (localName.compareTo(EXPIRING_PRODUCTS) == 0)
        {
            currentAlert = null;
        }
        else if (localName.compareTo(PRODUCTS_FAILED_BILLING) == 0)
        {
            currentAlert = null;
        }
        else if (localName.compareTo(EXPIRING_DOMAIN) == 0)
        {
            currentExpiring = null;
        }
        else if (localName.compareTo(EXPIRING_PRODUCT) == 0)
        {
            currentExpiring = null;
        }

    }

}
