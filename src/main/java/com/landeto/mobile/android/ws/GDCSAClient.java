/*
 * Builds request XML for the customer service aggregator SOAP operations, sends it through the
 * inherited callWS or callWSForStream, and either returns the raw response text or parses it with
 * a SAX handler into app objects. A single shared client is created by initialize and fetched with
 * instance(), so initialize must run first. The email and OFF account methods accept an optional
 * task, check it for cancellation between steps and report progress through it. The email credit
 * flow shares selections through ECCManager: activateEmailCredit stores the new plan there, and
 * setEmailAccount then reads it. Every request carries the header from getSoapHeaderXML, which is
 * built from the current shopper at call time.
 */
package com.landeto.mobile.android.ws;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.CSADocObject;
import com.landeto.mobile.CookieExtractor;
import com.landeto.mobile.SOAPFaultException;
import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.ShopperLoginActivity;
import com.landeto.mobile.android.core.GDTask;
import com.landeto.mobile.android.core.MirageData;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.core.batchtracking.BatchTrackingLogEntry;
import com.landeto.mobile.android.core.dpp.DomainSearchResult;
import com.landeto.mobile.android.core.dpp.sax.DomainSearchSpinHandler;
import com.landeto.mobile.android.core.notifications.PushResponse;
import com.landeto.mobile.android.ecc.ECCManager;
import com.landeto.mobile.android.ecc.core.ECCAvailableEmailDomain;
import com.landeto.mobile.android.ecc.core.ECCEmailCreditInfo;
import com.landeto.mobile.android.ecc.core.ECCEmailPlan;
import com.landeto.mobile.android.ecc.sax.ECCEmailPlanHandler;
import com.landeto.mobile.android.ecc.sax.ECCOffPlansHandler;
import com.landeto.mobile.android.ecc.sax.ECCSetEmailAccountHandler;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.marketing.FastballLog;
import com.landeto.mobile.android.off.UserOFFAccount;
import com.landeto.mobile.android.off.sax.GetOffAccountsHandler;
import com.landeto.mobile.android.off.sax.SetOFFAccountHandler;
import com.landeto.mobile.android.sax.BatchTrackingHandler;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.android.sax.GetEmailCreditHandler;
import com.landeto.mobile.android.sax.MirageHandler;
import com.landeto.mobile.android.tracking.BatchTrackingManager;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.sax.PushSubscribeHandler;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * GD specific extensions to the customer service aggregator webservice client.
 */
public class GDCSAClient extends WSClient {
    /**
     * maximum number of steps which will be used for progress updates
     * when downloading email address details.
     */
    public static final int GDCSACLIENT_PROGRESS_STEPS_GET_EMAIL_INFO_FOR_SHOPPER = 4;
    /**
     * Like the constant above, each of these counts equals the number of onProgressUpdate calls
     * its matching method makes on a run that is not cancelled. For example, setOFFAccount reports
     * after building the request, after the call and after parsing, which gives 3. A step added to
     * or removed from a method must be matched here.
     */
    public static final int GDCSACLIENT_PROGRESS_STEPS_GET_EMAIL_ADDRESSES_FOR_SHOPPER = 2;
    public static final int GDCSACLIENT_PROGRESS_STEPS_GET_EMAIL_CREDITS = 2;
    public static final int GDCSACLIENT_PROGRESS_STEPS_ACTIVATE_EMAIL_CREDIT = 4;
    public static final int GDCSACLIENT_PROGRESS_STEPS_GET_OFF_ACCOUNTS = 2;
    public static final int GDCSACLIENT_PROGRESS_STEPS_SET_OFF_ACCOUNT = 3;
    public static final int GDCSACLIENT_PROGRESS_STEPS_SET_EMAIL_ACCOUNT = 3;

    /**
     * Set only by a successful initialize and read through instance().
     */
    private static GDCSAClient instance = null;

    /**
     * Guards instance(). It becomes true only after both checks in initialize pass, so a failed
     * initialize leaves any earlier instance in place.
     */
    private static boolean initialized = false;

    // make constructor private so that should always init with relaxed coupling
    private GDCSAClient() {
    }

    /**
     * Initializes the all-static "instance" with the particular
     * set of process hooks for this particular client side implementation
     * This is intended to prevent tightly coupling client side details to the
     * ws tier
     *
     * @param wsNS          web service namespace
     * @param wsUrl         web service url
     * @param extractor     the cookie extractor
     * @param schemaVersion the schema version sent with each request
     */
    public static void initialize(String wsNS, String wsUrl, CookieExtractor extractor, String schemaVersion) {
        // The new client is configured fully before it is stored in the static field, so a throw
        // below never exposes a half-built client.
        GDCSAClient theInstance = new GDCSAClient();
        // Null, empty or whitespace-only namespaces, as judged by StringUtil, are rejected with an
        // unchecked exception.
        if (!StringUtil.isNotBlank(wsNS)) {
            throw new RuntimeException(
                    "WebServices must be initialized with non blank/null namespace");
        }

        theInstance.webServiceNS = wsNS;
        try {
            // The URL object is built only so the parser rejects a malformed address. The object
            // is then discarded and the original string is stored.
            new URL(wsUrl); // just as a simple test not to store directly

            theInstance.webServiceUrl = wsUrl;
            theInstance.setCookieExtractor(extractor);
            theInstance.setSchemaVersion(schemaVersion);

            // Publishing happens last, after every field has been set.
            instance = theInstance;
            initialized = true;
        } catch (MalformedURLException e) {
            throw new RuntimeException(
                    "WebServices must be initialized with valid URL  (supplied url: "
                            + wsUrl + ")");
        }
    }

    /**
     * Gets the all-static instance
     * if not yet initialize, throws a runtime exception
     *
     * @return instance
     */
    public static GDCSAClient instance() {
        // Checks the flag rather than the field. Until initialize succeeds, every caller gets a
        // RuntimeException instead of null.
        if (!initialized) {
            throw new RuntimeException("Please initialize WebServices instance first");
        }
        return instance;
    }


    /**
     * craft and execute web service request
     *
     * @param sType - the name of the kind of xml
     * @return response (in memory)
     */
    public String getXMLWs(String sType) throws WebServicesException {
        // The type name is escaped so quotes or angle brackets cannot break the attribute. For
        // example, "about" yields <GetXMLParams xmlType="about"/>.
        String reqXML = "<GetXMLParams xmlType=\"" + escapeXml(sType) + "\"/>";
        String response = callWS("GetXML", reqXML);
        return response;
    }

    /**
     * get alerts
     *
     * @param daysUntilExpiration - sent as the daysUntilExpiration attribute
     * @return response (in memory)
     */
    public String alertsWS(int daysUntilExpiration) throws WebServicesException {
        // An int needs no escaping; for example, 30 gives daysUntilExpiration="30".
        String reqXML = "<AlertsParameters daysUntilExpiration=\"" + daysUntilExpiration + "\"/>";
        return callWS("Alerts", reqXML);
    }

    /**
     * get bulk domain search
     *
     * @param domainList - list of domain names
     * @param extensions - list of domain extensions
     * @return ws string response
     */
    public String bulkDomainSearchExWS(List<String> domainList, Collection<String> extensions)
            throws WebServicesException {
        // SourceCode is fixed for every bulk search sent from this client.
        StringBuilder reqXML = new StringBuilder("<BulkDomainSearchExParameters SourceCode=\"android_search\">");

        // All Tld elements are written before any Domain element. With domains ["shop"] and
        // extensions ["com"] the body is <Tld>com</Tld><Domain name="shop"/>. Empty collections
        // leave only the wrapper element.
        for (String e : extensions) {
            reqXML.append("<Tld>");
            reqXML.append(escapeXml(e));
            reqXML.append("</Tld>");
        }
        for (String domain : domainList) {
            reqXML.append("<Domain name=\"");
            reqXML.append(escapeXml(domain));
            reqXML.append("\"/>");
        }
        reqXML.append("</BulkDomainSearchExParameters>");
        String response = callWS("BulkDomainSearchEx", reqXML.toString());
        return response;
    }

    /**
     * single domain search with suggested (spun) domains
     *
     * @param activity   - context used by the response parser
     * @param searchTerm - the domain as entered by the user
     * @return the parsed search result, or a result holding the display errors
     */
    public DomainSearchResult domainSearchSpinWS(Activity activity, String searchTerm)
            throws WebServicesException {
        String reqXML = "<DomainSearchSpinParameters SourceCode=\"android_search\" DomainName=\""
                + escapeXml(searchTerm) + "\"/>";
        String responseXML = callWS("DomainSearchSpin", reqXML);

        // Errors reported by the service are checked first. When any exist, the result carries
        // them and the response is not parsed for domains.
        DisplayError[] errors = checkForErrors(responseXML);
        if (errors.length > 0) {
            return new DomainSearchResult(errors);
        }

        DomainSearchSpinHandler handler = new DomainSearchSpinHandler(activity);
        try {
            // Any parser failure, checked or not, is wrapped, so callers only have to handle
            // WebServicesException.
            Utils.xml().parseViaSAX(responseXML, handler);
        } catch (Exception e) {
            throw new WebServicesException(e);
        }
        // The handler builds the result while parsing, and it is read from the handler's field
        // once parsing ends.
        return handler.mDomainSearchResult;
    }


    /**
     * execute dataCache web service request
     *
     * @return response (in memory)
     */
    public String dataCacheWS(String requestXML) throws WebServicesException {
        // The request XML is passed through unchanged, so the caller supplies the complete
        // DataCache body, as WorldWS does.
        return callWS("DataCache", requestXML);
    }


    public String whoIsWS(String sWhoIs) throws WebServicesException {
        String reqXML = "<WhoIsSearchParameters DomainName=\"" + escapeXml(sWhoIs) + "\"/>";
        String whoisResponse = callWS("WhoIs", reqXML);
        // The raw response is logged through QAModeUtil and then returned unparsed.
        QAModeUtil.log("whoisResponse:" + whoisResponse);

        return whoisResponse;
    }

    public String emptyShopperCreateWS() throws WebServicesException {
        // Both attributes are fixed at 1 and built with Utils.xml().attr, so the request carries
        // no shopper details.
        String reqXML = "<ShopperData " + Utils.xml().attr("PLID", "1") + Utils.xml().attr("IsEmpty", "1") + "/>";
        return callWS("ShopperCreate", reqXML);
    }

    /**
     * not cached here
     */
    public String aboutWS() throws WebServicesException {
        // about, legal, availabletlds and iris all go through getXMLWs and differ only in the
        // xmlType value.
        return getXMLWs("about");
    }

    /**
     * not cached here
     */
    public String legalWS() throws WebServicesException {
        return getXMLWs("legal");
    }

    /**
     * not cached here
     */
    public String availableTldsWS() throws WebServicesException {
        return getXMLWs("availabletlds");
    }

    /**
     * not cached here
     */
    public String irisGetWS() throws WebServicesException {
        return getXMLWs("iris");
    }

    /**
     * post a contact (email us) form to iris
     *
     * @param payload - the Contact xml
     * @return ws string response, containing "Success" when the form was taken
     */
    public String irisSetWS(String payload) throws WebServicesException {
        // The payload is inserted as raw element content without escaping, so it must already be
        // well-formed XML.
        String reqXML = "<IrisSetParameters xmlns=\"\">" + payload + "</IrisSetParameters>";
        return callWS("IrisSet", reqXML);
    }


    public MirageData getMirageData() throws WebServicesException {
        String reqXML = "<GetMirageDataParameters />";
        String responseXML = callWS("GetMirageData", reqXML);

        // Unlike the string-returning methods, this one parses the response and returns only the
        // MirageData the handler built. Parse errors are wrapped as WebServicesException.
        MirageHandler handler = new MirageHandler();
        try {
            Utils.xml().parseViaSAX(responseXML, handler);
            return handler.getMirageData();
        } catch (Exception e) {
            throw new WebServicesException(e);
        }
    }

    public String tldProductInfoExWS() throws WebServicesException {
        String reqXML = "<TldProductInfoExParameters />";
        return callWS("TldProductInfoEx", reqXML);
    }


    public String fastballBannersWS(String resolution) throws WebServicesException {
        // The resolution is sent as a single Resolution attribute built with Utils.xml().attr.
        return callWS("GetFastballBanners", "<GetFastballBannersParameters " + Utils.xml().attr("Resolution", resolution) + " />");
    }

    public String fastballLogImpressionsWS(FastballLog fblog) throws WebServicesException {
        StringBuilder reqXML = new StringBuilder();
        // The session UID is inserted as element text exactly as given.
        reqXML.append("<FastballLogImpressionsParameters xmlns=\"\"><MobileSessionUID>");
        reqXML.append(fblog.sessionUID);
        reqXML.append("</MobileSessionUID><events>");
        // One self-closing eventInfo element is written per logged event, in the order getEvents
        // returns them. Each carries the offer ID, type, page sequence and formatted date. An
        // empty log sends an empty events element.
        for (FastballLog.EventInfo ei : fblog.getEvents()) {
            reqXML.append("<eventInfo ");
            reqXML.append(Utils.xml().attr("eventOfferID", ei.offerID));
            reqXML.append(Utils.xml().attr("eventType", ei.type));
            reqXML.append(Utils.xml().attr("pageSequence", ei.pageSequence));
            reqXML.append(Utils.xml().attr("eventDate", ei.getDateString()));
            reqXML.append("/>");
        }
        reqXML.append("</events></FastballLogImpressionsParameters>");

        return callWS("FastballLogImpressions", reqXML.toString());
    }


    /**
     * requires a shopper to be present
     **/
    public String basketSummaryWS() throws WebServicesException {
        // The shopper check runs before any request is built, so no network call happens without a
        // shopper.
        if (!ShopperMgr.isShopperPresent()) {
            throw new WebServicesException("Need a shopper presence");
        }

        String reqXML = "<BasketSummaryGetParameters />";
        return callWS("BasketSummaryGet", reqXML);
    }

    public String createShopperAgreement(ShopperLoginActivity.MobileSaveSecurityAgreementEnum mssat,
            ShopperLoginActivity.MobileAppTypeEnum mat) throws WebServicesException {
        // Both enums are sent as their numeric codes from getNum().
        String reqXML = "<CreateShopperAgreementParameters " + Utils.xml().attr("MobileSaveSecurityAgreementType", mssat.getNum())
                + Utils.xml().attr("MobileApplicationType", mat.getNum()) +
                "/>";
        return callWS("CreateShopperAgreement", reqXML);
    }


    public String CiTrackingWS(String ciCode) throws Exception, SOAPFaultException {
        String reqXML = "<CiTrackingParameters CiCode=\"" + escapeXml(ciCode) + "\"/>";
        return callWS("CiTracking", reqXML);
    }

    /**
     * send the ci codes logged since the last send
     *
     * @param logEntries - the logged ci codes with their dates
     * @return true if the service took the data
     */
    public boolean sendBatchTrackingData(List<BatchTrackingLogEntry> logEntries) throws WebServicesException {
        StringBuilder reqXML = new StringBuilder();
        reqXML.append("<BatchTrackingParameters xmlns=\"\">");
        // One TrackingData element is written per log entry, holding its ci code and formatted
        // date. An empty list still sends the empty wrapper element.
        for (BatchTrackingLogEntry entry : logEntries) {
            reqXML.append("<TrackingData ");
            reqXML.append(Utils.xml().attr(BatchTrackingManager.XML_ATTRIBUTE_CI_CODE, escapeXml(entry.mCiCode)));
            reqXML.append(Utils.xml().attr("date", entry.getDateString().toString()));
            reqXML.append("/>");
        }
        reqXML.append("</BatchTrackingParameters>");

        String responseXML = callWS("BatchTracking", reqXML.toString());

        BatchTrackingHandler handler = new BatchTrackingHandler();
        // An empty response is not parsed, so the handler's initial mSuccess value is what gets
        // returned.
        if (!TextUtils.isEmpty(responseXML)) {
            try {
                Utils.xml().parseViaSAX(responseXML, handler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
        }

        return handler.mSuccess;
    }


    /**
     * Generic over the CSADocObject type the handler builds. Unlike the other parsers here, the
     * checked parser exceptions propagate unwrapped to the caller.
     */
    public <T extends CSADocObject> T parseCSADoc(String response, CSADocObjectHandler<T> handler)
            throws UnsupportedEncodingException,
            ParserConfigurationException,
            SAXException,
            IOException {

        Utils.xml().parseViaSAX(response, handler);
        return handler.csaObject;
    }


    public PushResponse pushNotificationAdd(String regID) throws WebServicesException {
        PushResponse pushresp = null;

        String reqXML = "<PushNotificationAddParameters xmlns=\"\" "
                + Utils.xml().attr("RegistrationId", regID) + "/>";

        callWS("PushNotificationAdd", reqXML);

        return pushresp;
    }

    public PushResponse pushNotificationUpdate(String regID) throws WebServicesException {
        // A blank registration ID is rejected before any request is built.
        if (StringUtil.isBlank(regID)) {
            throw new WebServicesException("Must have registrationID to call update");
        }

        String reqXML = "<PushNotificationUpdateParameters xmlns=\"\" "
                + Utils.xml().attr("RegistrationId", regID) + "/>";

        callWS("PushNotificationUpdate", reqXML);
        return null;
    }


    public PushResponse pushNotificationDelete() throws UnsupportedOperationException {
        StringBuilder req = new StringBuilder();
        throw new UnsupportedOperationException("need request details still.. pushNotificationDelete not supported");
    }


    public PushResponse pushShopperSubscriptionOptIn(String regID, String subscriptionId) throws WebServicesException {
        // Both IDs are written to the QA log before the request is sent.
        QAModeUtil.log("shopper opt in subscriptionID: " + subscriptionId + " regID: " + regID);

        PushResponse pushresp = new PushResponse();
        String req = basicPushSubscriptionReq("ShopperPushNotificationOptInParameters", regID, subscriptionId);
        // The response is taken as a stream and fed straight to the SAX parser instead of being
        // read into a string first.
        InputStream is = callWSForStream("ShopperPushNotificationOptIn", req);

        PushSubscribeHandler handler = new PushSubscribeHandler();
        try {
            Utils.xml().parseViaSAX(is, handler);
            // The handler's PushResponse is what reaches the caller. Parse failures are wrapped as
            // WebServicesException.
            return handler.pushResponse;
        } catch (Exception e) {
            throw new WebServicesException(e);
        }

    }

    public PushResponse pushShopperSubscriptionOptOut(String regID, String subscriptionId) throws WebServicesException {
        QAModeUtil.log("shopper opt out subscriptionID: " + subscriptionId + " regID: " + regID);
        PushResponse pushresp = new PushResponse();
        // Uses the same request shape as opt in; only the parameter element and the operation name
        // differ.
        String req = basicPushSubscriptionReq("ShopperPushNotificationOptOutParameters", regID, subscriptionId);

        InputStream is = callWSForStream("ShopperPushNotificationOptOut", req);
        PushSubscribeHandler handler = new PushSubscribeHandler();
        try {
            Utils.xml().parseViaSAX(is, handler);
            return handler.pushResponse;
        } catch (Exception e) {
            throw new WebServicesException(e);
        }
    }

    /**
     * Opt in and opt out send no email, so the four-argument form gets null and leaves out
     * OptInEmail.
     */
    private String basicPushSubscriptionReq(String paramElement, String regID, String subscriptionId) {
        return basicPushSubscriptionReq(paramElement, regID, subscriptionId, null);
    }

    /**
     * Each attribute value is left open and closed by the next append, and the final quote closes
     * whichever attribute came last. For example, ("X", "r1", "7", null) gives <X xmlns=""
     * RegistrationId="r1" SubscribeId="7"/>. The element name is not escaped, so it must be a
     * plain XML name.
     */
    private String basicPushSubscriptionReq(String paramElement, String regID, String subscriptionId, String optInEmail) {
        StringBuilder req = new StringBuilder();
        req.append("<" + paramElement + " xmlns=\"\" RegistrationId=\"");
        req.append(escapeXml(regID));
        req.append("\" SubscribeId=\"");
        req.append(escapeXml(subscriptionId));
        // A blank email is left out entirely rather than sent as an empty attribute.
        if (StringUtil.isNotBlank(optInEmail)) {
            req.append("\" OptInEmail=\"");
            req.append(escapeXml(optInEmail));
        }
        req.append("\"/>");
        return req.toString();
    }

    /**
     * Escapes the five XML special characters so a value can sit inside a double-quoted attribute
     * or element text. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeXml(String value) {
        // String.valueOf turns a null argument into the text "null" rather than throwing.
        String text = String.valueOf(value);
        // The buffer starts at the input length and grows as entities lengthen the text.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public String getSupportPhoneNumber() throws WebServicesException {
        // useIP is always sent as false.
        String reqXML = "<GetSupportPhoneNumberParameters useIP=\"false\"/>";
        return callWS("GetSupportPhoneNumber", reqXML);
    }

    public String WorldWS() throws WebServicesException {
        // Routed through dataCacheWS with a fixed GetCountryList method request.
        String requestXML = "<DataCacheRequest xmlns=\"\"><Method Name=\"GetCountryList\"/></DataCacheRequest>";
        return dataCacheWS(requestXML);
    }

    public String addToCartWS(String addItemXML) throws WebServicesException {
        // The item XML is wrapped without escaping, so callers must pass a complete, well-formed
        // item fragment.
        String reqXML = "<BasketAddParameters xmlns=\"\">" +
                addItemXML +
                "</BasketAddParameters>";
        return callWS("BasketAdd", reqXML);
    }

    /**
     * post marketing subscription opt in
     *
     * @param authToken not used in the request
     * @return ws string response
     */
    public String subscriptionPost(String authToken) throws WebServicesException {
        String xml = createSubscriptionXml();
        String response = callWS("MarketingShopperOptIn", xml);
        return response;
    }


    private String createSubscriptionXml() {
        // SubscribeId is a fixed value, and the body carries no per-shopper data.
        return "<MarketingShopperOptInParameters xmlns=\"\" " + "SubscribeId=\"71\"></MarketingShopperOptInParameters>";
    }

    private InputStream retryCallWSForStream(String method, String reqXML) {
        return retryCallWSForStream(method, reqXML, DEFAULT_NUM_RETRY);
    }

    private InputStream retryCallWSForStream(String method, String reqXML, int numRetry) {
        int retryNum = 0;
        InputStream response = null;

        while (retryNum++ < numRetry) {
            try {
                response = callWSForStream(method, reqXML);
            } catch (WebServicesException e) {
                Log.w("gd", "(" + method + ") attempt: " + retryNum + "ws err: " + e);
            }

            if (response != null) {
                return response; //BREAK OUT HERE
            }
        }

        return response;
    }


    /**
     * Returns XML for SOAP <b>Header</b> to be used during web service invocation.
     * For CSA style web services, the following headers will be added:
     * <ul>
     * <li>&lt;ShopperToken&gt; - token value retrieved from shopper</li>
     * <li>&lt;MemAuthToken&gt; - token value retrieved from shopper</li>
     * <li>&lt;MCPEnabled&gt; - mobile carrier platform enabled</li>
     * </ul>
     *
     * @return auth and misc header xml values for SOAP header
     */
    @Override
    public String getSoapHeaderXML() {
        // Rebuilt for every request by createHttpRequestor, so it always reflects the shopper
        // present at call time.
        StringBuilder headerBuf = new StringBuilder();
        headerBuf.append("<AuthHeader xmlns=\"#ServiceAggregator\">");
        ShopperAccount currShopper = ShopperMgr.getCurrentShopper();
        // Without a current shopper no token elements are added, but tracking info and MCPEnabled
        // are still sent.
        if (currShopper != null) {
            // Each token is added only when it is not blank. For example, a shopper with a
            // ShopperToken but a blank MemAuthToken yields only the ShopperToken element. Token
            // values are appended without escaping.
            if (StringUtil.isNotBlank(currShopper.getShopperToken())) {
                headerBuf.append("<ShopperToken>");
                headerBuf.append(currShopper.getShopperToken());
                headerBuf.append("</ShopperToken>");
            }

            if (StringUtil.isNotBlank(currShopper.getMemAuthToken())) {
                headerBuf.append("<MemAuthToken>");
                headerBuf.append(currShopper.getMemAuthToken());
                headerBuf.append("</MemAuthToken>");
            }
        }
        // TrackingInfo writes its own elements into the same buffer, between the tokens and
        // MCPEnabled.
        TrackingInfo.appendXML(headerBuf);
        headerBuf.append("<MCPEnabled>1</MCPEnabled>");
        headerBuf.append("</AuthHeader>");

        return headerBuf.toString();
    }

    /**
     * A null task skips all cancellation checks and progress reporting.
     */
    public List<UserOFFAccount> getOFFAccounts(GDTask task) throws WebServicesException {
        List<UserOFFAccount> offAccounts = null;
        //if the task that called get off accounts is cancelled, then the user obviously doesn't want to do anything else with getting off accounts.
        //Just return null and it must be handled by the caller.
        if (task != null && task.isCancelled()) {
            return offAccounts;
        }

        String responseXML = callWS("GetOffAccounts", "<GetOffAccountsParameters />");

        // Cancellation is checked again after the call. If the task was cancelled, the response is
        // discarded and null is returned.
        if (task != null) {
            if (task.isCancelled()) {
                return offAccounts;
            }

            task.onProgressUpdate();
        }

        GetOffAccountsHandler handler = new GetOffAccountsHandler();
        // An empty response is not parsed, and the handler's initial list is returned as is.
        if (!TextUtils.isEmpty(responseXML)) {
            try {
                Utils.xml().parseViaSAX(responseXML, handler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
        }

        if (task != null) {
            task.onProgressUpdate();
        }

        // A full run reports progress twice, matching GDCSACLIENT_PROGRESS_STEPS_GET_OFF_ACCOUNTS.
        offAccounts = handler.mOffAccounts;
        return offAccounts;
    }

    /**
     * Returns false rather than throwing when the task is cancelled at any checkpoint.
     */
    public boolean setOFFAccount(GDTask task, UserOFFAccount userOFFAccount, String password) throws WebServicesException {
        boolean success = false;

        if (task != null && task.isCancelled()) {
            return success;
        }

        StringBuilder ctlXML = new StringBuilder();
        ctlXML.append("<SetOffAccountParameters xmlns=\"\" ");
        // Account UID, password and user name are written as attributes through Utils.xml().attr.
        ctlXML.append(Utils.xml().attr("accountUid", userOFFAccount.mAccountUid));
        ctlXML.append(Utils.xml().attr("password", password));
        ctlXML.append(Utils.xml().attr("username", userOFFAccount.mUserId));
        ctlXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return success;
            }

            task.onProgressUpdate();
        }

        String responseXML = callWS("SetOffAccount", ctlXML.toString());

        if (task != null) {
            // A cancellation seen here still returns false, even though the service has already
            // handled the request.
            if (task.isCancelled()) {
                return success;
            }

            task.onProgressUpdate();
        }

        SetOFFAccountHandler handler = new SetOFFAccountHandler();
        if (!TextUtils.isEmpty(responseXML)) {
            try {
                Utils.xml().parseViaSAX(responseXML, handler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
        }

        if (task != null) {
            task.onProgressUpdate();
        }

        // The result is the success flag the handler parsed. With an empty response it keeps the
        // handler's initial value.
        success = handler.mSuccess;
        return success;
    }

    /**
     * @return the number of email credits of the current shopper, -1 if the response held none
     */
    public int getEmailCredits(GDMailTask task) throws WebServicesException {
        // Returns 0 when cancelled before parsing; otherwise it returns the count the handler
        // parsed.
        int credits = 0;

        if (task != null && task.isCancelled()) {
            return credits;
        }

        String responseXML = callWS("GetEmailCredits", "<GetEmailCreditsParameters />");

        if (task != null) {
            if (task.isCancelled()) {
                return credits;
            }

            task.onProgressUpdate();
        }

        GetEmailCreditHandler handler = new GetEmailCreditHandler();
        if (!TextUtils.isEmpty(responseXML)) {
            try {
                Utils.xml().parseViaSAX(responseXML, handler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
        }

        if (task != null) {
            task.onProgressUpdate();
        }

        credits = handler.mEmailCreditCount;
        return credits;
    }

    /**
     * Fetches the email plans and email credits of the current shopper and keeps them in the ECCManager.
     */
    public ECCEmailPlanHandler getEmailInfoForShopper(GDMailTask task) throws WebServicesException {
        // Stays null if the task is cancelled, so callers must check the result for null.
        ECCEmailPlanHandler handler = null;

        if (task != null) {
            if (task.isCancelled()) {
                return handler;
            }

            // Unlike the other task methods, this one reports a progress step before the call,
            // which gives four steps in total.
            task.onProgressUpdate();
        }

        String responseXML = callWS("GetEmailInfoForShopper", "<GetEmailInfoForShopperParameters />");

        if (task != null) {
            if (task.isCancelled()) {
                return handler;
            }

            task.onProgressUpdate();
        }

        handler = new ECCEmailPlanHandler();
        if (!TextUtils.isEmpty(responseXML)) {
            try {
                Utils.xml().parseViaSAX(responseXML, handler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
        }

        if (task != null) {
            task.onProgressUpdate();
        }

        // The three ECCManager lists are replaced with whatever the handler collected, even when
        // the response was empty. activateEmailCredit and setEmailAccount read their selections
        // from this same manager.
        ECCManager eccManager = ECCManager.getInstance();
        eccManager.setEmailPlanList(handler.mEmailPlanList);
        eccManager.setEmailCreditInfoList(handler.mEmailCreditInfoList);
        eccManager.setAvailableDomainList(handler.mAvailableDomainList);

        if (task != null) {
            task.onProgressUpdate();
        }

        return handler;
    }

    /**
     * @return the email addresses of the current shopper, null if none could be read
     */
    public List<String> getEmailAddressesForShopper(GDMailTask task) throws WebServicesException {
        // Null when cancelled; otherwise the handler's email list.
        List<String> emailAddresses = null;

        if (task != null && task.isCancelled()) {
            return emailAddresses;
        }

        String responseXML = callWS("GetEmailAddressesForShopper", "<GetEmailAddressesForShopperParameters />");

        if (task != null) {
            if (task.isCancelled()) {
                return emailAddresses;
            }

            task.onProgressUpdate();
        }

        // The response is parsed with the OFF plans handler, and its email list becomes the
        // result.
        ECCOffPlansHandler handler = new ECCOffPlansHandler();
        if (!TextUtils.isEmpty(responseXML)) {
            try {
                Utils.xml().parseViaSAX(responseXML, handler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
        }

        if (task != null) {
            task.onProgressUpdate();
        }

        emailAddresses = handler.mEmailsList;
        return emailAddresses;
    }

    /**
     * Redeems the email credit selected in the ECCManager on the selected domain.
     */
    public boolean activateEmailCredit(GDMailTask task) throws WebServicesException {
        // Returns false on cancellation and also when the service reports a non-zero result code.
        boolean success = false;

        if (task != null && task.isCancelled()) {
            return success;
        }

        ECCManager eccManager = ECCManager.getInstance();
        // Both selections must be set in ECCManager before the call, because their fields are read
        // without null checks.
        ECCEmailCreditInfo creditInfo = eccManager.getSelectedEmailCreditInfo();
        ECCAvailableEmailDomain domain = eccManager.getSelectedDomain();

        StringBuilder ctlXML = new StringBuilder();
        ctlXML.append("<ActivateEmailCreditParameters xmlns=\"\" ");
        ctlXML.append(Utils.xml().attr("creditType", creditInfo.mCreditType));
        ctlXML.append(Utils.xml().attr("childUnifiedProductId", creditInfo.mChildUnifiedProductID));
        ctlXML.append(Utils.xml().attr("displayGroupId", creditInfo.mDisplayGroupID));
        // The domain name is escaped before it is passed to attr; the other values are passed as
        // stored.
        ctlXML.append(Utils.xml().attr("domainName", escapeXml(domain.mDomainName)));
        ctlXML.append(Utils.xml().attr("parentResourceId", domain.mParentResourceID));
        ctlXML.append(Utils.xml().attr("parentResourceType", domain.mParentResourceType));
        ctlXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return success;
            }

            task.onProgressUpdate();
        }

        String responseXML = callWS("ActivateEmailCredit", ctlXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return success;
            }

            task.onProgressUpdate();
        }

        ECCSetEmailAccountHandler handler = new ECCSetEmailAccountHandler();
        if (!TextUtils.isEmpty(responseXML)) {
            try {
                Utils.xml().parseViaSAX(responseXML, handler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
        }

        if (task != null) {
            task.onProgressUpdate();
        }

        // Only a result code of exactly 0 counts as success.
        success = handler.mResultCode == 0;

        // the redeemed credit is now a plan: the next steps create the address on it
        if (success) {
            ECCEmailPlanHandler planHandler = new ECCEmailPlanHandler();
            try {
                // The same response is parsed a second time with the plan handler to find the plan
                // the credit became. The first plan found becomes the selected plan that
                // setEmailAccount reads. If the response holds no plans, the previous selection
                // stays.
                Utils.xml().parseViaSAX(responseXML, planHandler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
            if (!planHandler.mEmailPlanList.isEmpty()) {
                eccManager.setSelectedEmailPlan(planHandler.mEmailPlanList.get(0));
            }
        }

        if (task != null) {
            task.onProgressUpdate();
        }

        return success;
    }

    /**
     * Creates the email address selected in the ECCManager on the selected email plan.
     *
     * @param password  - password of the new email account
     * @param diskSpace - mailbox size in MB, 0 to let the service decide
     */
    public ECCSetEmailAccountHandler setEmailAccount(GDMailTask task, String password, int diskSpace) throws WebServicesException {
        // Null only when cancelled; otherwise a handler whose fields carry the outcome.
        ECCSetEmailAccountHandler handler = null;

        if (task != null && task.isCancelled()) {
            return handler;
        }

        ECCManager eccManager = ECCManager.getInstance();
        // Reads the plan selected in ECCManager, such as the one activateEmailCredit stored. It
        // must be set before the call.
        ECCEmailPlan emailPlan = eccManager.getSelectedEmailPlan();

        StringBuilder ctlXML = new StringBuilder();
        ctlXML.append("<SetEmailAccountParameters xmlns=\"\" ");
        ctlXML.append(Utils.xml().attr("accountUid", emailPlan.mAccountGUID));
        ctlXML.append(Utils.xml().attr("emailAddress", escapeXml(eccManager.getSelectedEmailAddress())));
        ctlXML.append(Utils.xml().attr("password", escapeXml(password)));
        // diskSpace is sent as an int attribute; per the doc above, 0 leaves the size to the
        // service.
        ctlXML.append(Utils.xml().attr("diskSpace", diskSpace));
        ctlXML.append("/>");

        if (task != null) {
            if (task.isCancelled()) {
                return handler;
            }

            task.onProgressUpdate();
        }

        String responseXML = callWS("SetEmailAccount", ctlXML.toString());

        if (task != null) {
            if (task.isCancelled()) {
                return handler;
            }

            task.onProgressUpdate();
        }

        handler = new ECCSetEmailAccountHandler();
        if (!TextUtils.isEmpty(responseXML)) {
            try {
                Utils.xml().parseViaSAX(responseXML, handler);
            } catch (Exception e) {
                throw new WebServicesException(e);
            }
            // Display errors are collected by a separate pass over the same response and stored on
            // the handler. With an empty response, mErrors keeps the handler's initial value.
            handler.mErrors = checkForErrors(responseXML);
        }

        if (task != null) {
            task.onProgressUpdate();
        }

        return handler;
    }
}
