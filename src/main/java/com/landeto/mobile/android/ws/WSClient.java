/*
 * Turns an operation name and request body into a SOAP call. createHttpRequestor sets the URL, the
 * cookie extractor, the SOAPAction and the header from the subclass's getSoapHeaderXML.
 * createPostData wraps the body in the operation element together with the schema version. callWS
 * returns the response text and callWSForStream returns the raw stream; both log any failure and
 * rethrow it as WebServicesException. The URL, namespace, cookie extractor and schema version must
 * be set before any call.
 */
package com.landeto.mobile.android.ws;

import android.util.Log;

import com.landeto.mobile.CookieExtractor;
import com.landeto.mobile.HttpRequestor;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.sax.ResponseErrorHandler;
import com.landeto.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base SOAP web service client: builds the request envelope contents and
 * performs the call through an HttpRequestor.
 */
public abstract class WSClient implements WebServicesClient {

    protected final static int DEFAULT_NUM_RETRY = 3;

    protected CookieExtractor cookieExtractor;
    protected String webServiceUrl;
    protected String webServiceNS;

    private String schemaVersion;


    public CookieExtractor getCookieExtractor() {
        return this.cookieExtractor;
    }

    public String getSchemaVersion() {
        return this.schemaVersion;
    }

    public String getWebServiceUrl() {
        return this.webServiceUrl;
    }

    public void setWebServiceUrl(String webserviceUrl) {
        this.webServiceUrl = webserviceUrl;
    }

    public String getWebServiceNS() {
        return this.webServiceNS;
    }

    public void setWebServiceNS(String webserviceNS) {
        this.webServiceNS = webserviceNS;
    }

    public void setCookieExtractor(CookieExtractor cookieExtractor) {
        this.cookieExtractor = cookieExtractor;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * Never returns null. A response with no errors, or one the parser rejects, gives an empty
     * array, and a parse failure is only printed, so it looks the same as no errors. Errors keep
     * the order the handler collected them in; two error entries give an array of length 2.
     */
    public DisplayError[] checkForErrors(String responseXML) {
        DisplayError[] arErrors = null;

        try {
            ResponseErrorHandler errorHandler = new ResponseErrorHandler();
            Utils.xml().parseViaSAX(responseXML, errorHandler);
            int numErrors = errorHandler.errorMessages.size();

            if (numErrors > 0) {
                arErrors = new DisplayError[numErrors];

                for (int index = 0; index < numErrors; index++) {
                    DisplayError error = (DisplayError) errorHandler.errorMessages.elementAt(index);
                    arErrors[index] = error;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (arErrors == null) {
            arErrors = new DisplayError[0];
        }

        return arErrors;
    }

    /**
     * For example, action Alerts with body <A/> gives <Alerts
     * xmlns="NS"><SchemaVersion>V</SchemaVersion><RequestXml><A/></RequestXml></Alerts>, where NS
     * and V are the configured namespace and schema version.
     */
    public String createPostData(String action, String requestXML) {
        StringBuilder postDataBuf = new StringBuilder();
        postDataBuf.append(buildPostDataPreRequestXml(action));
        // A null body leaves RequestXml empty rather than inserting the text null.
        if (requestXML != null) {
            postDataBuf.append(requestXML);
        }
        postDataBuf.append(buildPostDataPostRequestXml(action));
        return postDataBuf.toString();
    }

    /**
     * call a web service
     *
     * @param action     the web service method name
     * @param requestXML the request body placed inside RequestXml
     * @return the response text
     * @throws WebServicesException
     */
    public String callWS(String action, String requestXML) throws WebServicesException {
        String response = null;
        HttpRequestor oRequest = this.createHttpRequestor(action, requestXML);

        try {
            // Any failure during the request is logged and rethrown wrapped, so callers see only
            // WebServicesException.
            response = oRequest.request();
        } catch (Exception e) {
            WebServicesException wsErr = new WebServicesException(e);
            Log.e("gd", e.toString());
            throw wsErr;
        }

        return response;
    }


    /**
     * call a web service and hand back the response as a stream
     *
     * @param action     the web service method name
     * @param requestXML the request body placed inside RequestXml
     * @return the response stream
     * @throws WebServicesException
     */
    protected InputStream callWSForStream(String action, String requestXML) throws WebServicesException {
        InputStream stream = null;

        try {
            HttpRequestor requestor = this.createHttpRequestor(action, requestXML);
            // The stream is returned open, and closeStream can close it with a null check.
            stream = requestor.requestForStream();
        } catch (Exception e) {
            WebServicesException wsErr = new WebServicesException(e);
            Log.e("gd", "callWSForStream: " + e);
            throw wsErr;
        }

        return stream;

    }


    protected HttpRequestor createHttpRequestor(String action, String requestXML) {
        // The SOAPAction is the namespace and the operation joined by a slash, for example
        // NS/Alerts.
        String soapAction = getWebServiceNS() + "/" + action;
        HttpRequestor oRequest = new HttpRequestor(getWebServiceUrl());
        oRequest.setCookieExtractor(getCookieExtractor());
        // The header is computed afresh for each requestor, so it picks up any change in the
        // subclass's header state.
        oRequest.setSoapHeaderContents(getSoapHeaderXML());
        oRequest.setSoapAction(soapAction);
        oRequest.setPostData(createPostData(action, requestXML));
        return oRequest;
    }


    public String buildPostDataPreRequestXml(String action) {
        return
                "<" + action + " xmlns=\"" + getWebServiceNS() + "\">" +
                        "<SchemaVersion>" + getSchemaVersion() + "</SchemaVersion>" +
                        "<RequestXml>";
    }


    public String buildPostDataPostRequestXml(String action) {
        return
                "</RequestXml>" +
                        "</" + action + ">";
    }


    /**
     * Accepts null, and logs a close failure instead of throwing it, so it can run in cleanup
     * paths.
     */
    protected void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w("gd", "err strm close: " + e);
            }
        }
    }

}
