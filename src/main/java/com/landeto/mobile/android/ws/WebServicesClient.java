package com.landeto.mobile.android.ws;

import com.landeto.mobile.CookieExtractor;

/**
 * <p>Basic contract for any web service client</p>
 */
public interface WebServicesClient {

    public CookieExtractor getCookieExtractor();

    /**
     * as in, wsdl namespace
     */
    public String getWebServiceNS();

    public String getWebServiceUrl();


    public String getSchemaVersion();

    /**
     * Markup placed inside the SOAP Header of each request that WSClient builds.
     */
    String getSoapHeaderXML();

}
