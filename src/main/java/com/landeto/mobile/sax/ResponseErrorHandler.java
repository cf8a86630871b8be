/*
 * Collects DisplayError entries from an error response, each holding the text of its ErrorMSG and
 * ErrorTitle children. A DisplayError start tag opens a new entry, and the two flags mark which
 * child is being read. The closing DisplayError tag appends the entry to errorMessages; names are
 * compared with exact case.
 */
package com.landeto.mobile.sax;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseErrorHandler extends DefaultHandler {
    private static final String DISPLAY_ERROR = "DisplayError";
    private static final String ERROR_MSG_ELEM = "ErrorMSG";
    private static final String ERROR_TITLE_ELEM = "ErrorTitle";

    /**
     * Set only while inside an ErrorMSG or ErrorTitle within an open DisplayError; those children
     * found elsewhere are ignored.
     */
    private boolean inErrMsg, inErrTitle;

    // The DisplayError entries collected from the document
    public Vector errorMessages = new Vector();

    private DisplayError currentError = null;

    @Override
    public void startElement(String uri, String name, String qName,
            Attributes attrs) {
        if (DISPLAY_ERROR.equals(name)) {
            currentError = new DisplayError();
        } else if (ERROR_MSG_ELEM.equals(name)) {
            if (currentError != null) {
                inErrMsg = true;
            }
        } else if (ERROR_TITLE_ELEM.equals(name)) {
            if (currentError != null) {
                inErrTitle = true;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (DISPLAY_ERROR.equals(localName)) {
            if (currentError != null)
            {
                errorMessages.addElement(currentError);
                // Cleared so that text arriving after this entry closes is not attached to it.
                currentError = null;
            }
        } else if (ERROR_MSG_ELEM.equals(localName)) {
            inErrMsg = false;
        } else if (ERROR_TITLE_ELEM.equals(localName)) {
            inErrTitle = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        String value = String.valueOf(ch, start, length);

        if (currentError != null) {
            if (inErrMsg) {
                // The parser may split one text node across several calls, so pieces are appended,
                // with the first piece replacing null.
                currentError.errorMsg = currentError.errorMsg == null ? value
                        : currentError.errorMsg + value;
            } else if (inErrTitle) {
                currentError.errorTitle = currentError.errorTitle == null ? value
                        : currentError.errorTitle + value;
            }
        }
    }

}
