package com.landeto.mobile.android.sax;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles SAX parsing of the batch tracking response XML.
 */
public class BatchTrackingHandler extends DefaultHandler {

    /**
     * Flag indicating the success response from the web service.
     */
    public boolean mSuccess = false;

    /**
     * Sets the success flag when a <code>success</code> element ends.
     *
     * @param uri uri of the current element
     * @param localName name of the current element
     * @param qName qName of the current element
     * @throws SAXException on parse errors
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Only the local name is compared, so a success element matches under any namespace
        // prefix.
        if (localName.equals("success")) {
            // The flag is never cleared, so one handler instance reports on one parsed response
            // only.
            mSuccess = true;
        }
    }
}
