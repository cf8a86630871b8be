package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.response.OFFError;

import org.xml.sax.SAXException;

/**
 * simple handler for parsing out legit OFF server 'error_details' and
 * 'display_message' values from a given OFF response. E.g.:
 * 
 * 
 * <pre>
 * &lt;response&gt;
 *   &lt;error_details&gt;
 *     Not a valid request
 *   &lt;/error_details&gt;
 *   &lt;display_message&gt;
 *     Not a valid request
 *   &lt;/display_message&gt;
 * &lt;/response&gt;
 * </pre>
 */
public class OFFResponseErrorHandler extends BaseOFFHandler {

    /**
     * Null when neither element appears; created by whichever of the two ends first.
     */
    public OFFError offError;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (elementMatches("error_details", localName, qName)) {

            if (offError == null) {
                offError = new OFFError();
            }
            // A repeated element overwrites the earlier value.
            offError.errorDetails = getCurrentChars();
        }

        else if (elementMatches("display_messsage", localName, qName)) {
            if (offError == null) {
                offError = new OFFError();
            }
            offError.displayMessage = getCurrentChars();
        }

    }

}
