package com.landeto.mobile;

import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.QAModeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Wraps postData in a SOAP envelope and posts it through one shared client; with bSoapRequest
 * false, postData is sent alone.
 */
public class HttpRequestor extends HttpRequest {

    private CookieExtractor cookieExtractor;

    private final String beginFaultStringTag = "<faultstring>";

    private final String endFaultStringTag = "</faultstring>";

    protected String soapAction = null;

    private String soapHeaderData = null;

    public boolean bSoapRequest = true;

    protected static final int BLOCK_SIZE = 1024;

    protected ArrayList<String> cookies;

    private static final int BUFFER_SIZE = 1024;

    private static HttpClientBuilder httpClientBuilder;

    private static final SSLConnectionSocketFactory sslsf;

    private static final CloseableHttpClient sharedClient;
    static{
        SSLContext sslContext = SSLContexts.createSystemDefault();
        sslsf = new SSLConnectionSocketFactory(sslContext);
        // httpClientBuilder keeps cookie management and the default connection limits; getClient
        // builds a new client from it on each call.
        httpClientBuilder = HttpClientBuilder.create()
                .setSSLSocketFactory(sslsf);
        // one client for all requests, without cookies and without a cap on open connections, as the client made per request had
        sharedClient = HttpClientBuilder.create().setSSLSocketFactory(sslsf).disableCookieManagement()
                .setMaxConnPerRoute(Integer.MAX_VALUE).setMaxConnTotal(Integer.MAX_VALUE).build();
    }

    /**
     * Content type is XML for SOAP; assigning contentType afterwards replaces it.
     */
    public HttpRequestor() {
        // Set some defaults
        contentType = "text/xml; charset=utf-8";
    }

    public HttpRequestor(String url) {
        // Set some defaults
        this.url = url;
        contentType = "text/xml; charset=utf-8";
    }

    public void setSoapAction(String s) {
        soapAction = s;
    }

    /**
     * Sets the Header contents of the SOAP request.
     */
    public void setSoapHeaderContents(String xml) {
        soapHeaderData = xml;
    }

    /**
     * Returns the substring from the first occurrence of the start tag value
     * through the end of the first occurrence of the end tag value, or null
     * if it cannot be found.
     */
    public String getElementValue(String sourceString, String startTagValue, String endTagValue) {
        // Example: source "a<x>1</x>" with tags "<x>" and "</x>" gives "<x>1</x>", both tags
        // included.
        String subString = null;
        try {
            int startIdx = sourceString.indexOf(startTagValue);
            if (startIdx >= 0 && startIdx < sourceString.length()) {
                int endIdx = sourceString.indexOf(endTagValue) + endTagValue.length();
                if (endIdx <= sourceString.length()) {
                    subString = sourceString.substring(startIdx, endIdx);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return subString;
    }

    /**
     * Posts the request and returns the response body decoded as UTF-8.
     */
    public String request() throws UnknownHostException, Exception, SOAPFaultException {
        HttpResponse resp = getHttpResponse();

        QAModeUtil.log("response for " + soapAction + " statusLine: " + resp.getStatusLine());
        for (Header header : resp.getAllHeaders()) {
            QAModeUtil.log(" - " + header.getName() +": "+ header.getValue());
        }
        // getContentLength is negative when the length is unknown, as with chunked responses.
        QAModeUtil.log(" content length: " + resp.getEntity().getContentLength());
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A streamed entity can be written only once, so the whole body is captured here before
        // decoding.
        resp.getEntity().writeTo(baos);
        String ret = new String(baos.toByteArray(), "UTF-8");

        return ret;
    }

    private HttpResponse getHttpResponse()throws IOException {
        HttpPost httpPost = new HttpPost(this.url);

        byte[] reqBytes = makeRequestBytes();
        HttpEntity entity = new ByteArrayEntity(reqBytes);
        httpPost.setEntity(entity);

        httpPost.setHeader("SOAPAction", this.soapAction);
        httpPost.setHeader("Content-Type", this.contentType);

        String lang = LocaleUtils.getLocaleString();
        httpPost.setHeader("Accept-Language", lang);

        // Responses come from a pooled shared client; the connection is released only once the
        // entity is consumed or closed.
        HttpClient httpClient = sharedClient;
        QAModeUtil.log("request[" + soapAction + "] protocol version: " + httpPost.getProtocolVersion() +
                       " content length: (" + httpPost.getEntity().getContentLength());
        for (Header header : httpPost.getAllHeaders()) {
            QAModeUtil.log(" (req header) " + header.getName() +":"+ header.getValue());
        }

        HttpResponse resp = httpClient.execute(httpPost);
        return resp;
    }

    /**
     * Builds a new client on every call; the caller owns it and must close it.
     */
    public static CloseableHttpClient getClient(){
        return httpClientBuilder.build();
    }

    /**
    * Makes the request to the specified URL providing the specified body, and
    * returns the stream which has the contents from the service.
    *
    * We assume that the data is formmated appropriately already.
    *
    */
    public InputStream requestForStream() throws UnknownHostException, SOAPFaultException, Exception {
        // The caller must read and close this stream; until then the connection stays leased from
        // the shared client.
        HttpResponse resp = getHttpResponse();
        return resp.getEntity().getContent();
    }

    /**
     * Get the default locale of this device.
     *
     * if not in the right format will convert it to one.
     *
     */
    private String getLanguageHeader() {
        // Example: locale en_US gives "en_US" (5 chars), which becomes "en-US"; other lengths such
        // as "en" are returned unchanged.
        Locale loc = Locale.getDefault();

        StringBuilder locToUse = new StringBuilder(loc.toString());

        if (locToUse.length() == 5) // right format is en-us
        {
            locToUse = locToUse.replace(2, 3, "-");
            return locToUse.toString();
        }

        return locToUse.toString();
    }

    protected byte[] makeRequestBytes() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        byte[] returnData;

        // Envelope start and end are added only for SOAP requests.
        if (this.bSoapRequest) {
            appendSoapHeader(builder);
        }

        // append the soap body
        builder.append(this.postData);

        // trailers
        if (bSoapRequest) {
            appendSoapFooter(builder);
        }

        // UTF-8, to match the encoding declared in the XML prolog and the content type.
        returnData = builder.toString().getBytes("UTF-8");

        return returnData;
    }

    /**
     * Does nothing when no extractor has been set.
     */
    protected void extractCookiesFromConnection(HttpURLConnection con) {
        if(this.cookieExtractor != null)
            this.cookieExtractor.extractCookies(con);
    }

    /**
     * The header is common to all requests so no need to write it each time.
     */
    protected void appendSoapHeader(StringBuilder builder) {
        if (builder != null) {
            builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");

            // The soap:Header element is written only when header data is non-empty.
            if (soapHeaderData != null && soapHeaderData.length() > 0) {
                builder.append("<soap:Header>");
                builder.append(soapHeaderData);
                builder.append("</soap:Header>");
            }

            // Leaves soap:Body open; appendSoapFooter must close it after the body is appended.
            builder.append("<soap:Body>");
        }
    }

    /**
     * The footer is common to all requests so no need to write it each time.
     */
    protected void appendSoapFooter(StringBuilder builder) {
        if (builder != null) {
            builder.append("</soap:Body></soap:Envelope>");
        }
    }

    /**
     * Returns normally when no start tag is present. Example: "<faultstring>Bad</faultstring>"
     * throws with message "<faultstring>Bad", keeping the start tag and dropping the end tag.
     */
    protected void checkSoapFault(String stringFromServer) throws SOAPFaultException {
        int beginIndex = stringFromServer.indexOf(beginFaultStringTag);

        if (beginIndex >= 0) {
            // The end tag is searched for only after the start tag.
            int endIndex = stringFromServer.indexOf(endFaultStringTag, beginIndex + beginFaultStringTag.length());

            if (endIndex >= 0) {
                throw new SOAPFaultException(stringFromServer.substring(beginIndex, endIndex));
            } else {
                throw new SOAPFaultException("SOAP fault occured, but unable to find <faultstring> end tag");
            }
        }
    }

    /**
     * The list is created on first add; duplicates are kept.
     */
    public void addCookie(String cookie) {
        if(this.cookies == null) {
            this.cookies = new ArrayList<String>();
        }
        this.cookies.add(cookie);
    }

    public void setCookieExtractor(CookieExtractor ce) {
        this.cookieExtractor = ce;
    }

}
