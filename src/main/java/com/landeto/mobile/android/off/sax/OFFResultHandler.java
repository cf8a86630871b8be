package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.response.OFFError;
import com.landeto.mobile.android.off.response.OFFResult;

import org.xml.sax.SAXException;

/**
 * parse responses that contain an error_details and display_message response.
 * Otherwise, default to the provided implementation of the BaseOFFHandler.
 */
abstract public class OFFResultHandler<E extends OFFResult> extends BaseOFFHandler {

    public E resultObj;

    /**
     * impl will provide a specific OFFResult derivative used to hold the
     * payload of the response of the handler
     */
    protected abstract E createResultObj();

    public OFFResultHandler() {
        // This runs inside the base constructor, so subclass field initializers have not run yet.
        resultObj = createResultObj();
        if (resultObj == null) {
            // Failing here guarantees resultObj is non-null in every parse callback.
            throw new RuntimeException("" + getClass() + " needs to implement createResultObj");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Subclasses must call super.endElement to keep the error capture working.
        if (elementMatches("error_details", localName, qName)) {
            initResultError();
            resultObj.getError().errorDetails = getCurrentChars();
        }

        else if (elementMatches("display_messsage", localName, qName)) {
            initResultError();
            resultObj.getError().displayMessage = getCurrentChars();
        }

    }

    /**
     * Creates the error lazily, so it stays null when the response has no error elements.
     */
    private void initResultError() {
        if (resultObj.getError() == null) {
            resultObj.setError(new OFFError());
        }
    }
}
