/*
 * Gathers the source and number attributes of each SupportPhoneNumber element, matched ignoring
 * case, into a list in document order. Each start tag builds an entry, and the matching end tag
 * appends it.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.SupportPhoneNumber;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SupportPhoneHandler extends DefaultHandler {

    private SupportPhoneNumber current;
    public ArrayList<SupportPhoneNumber> supportPhoneNumbers;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Created anew for each parse, so reusing the handler drops the results of an earlier
        // document.
        supportPhoneNumbers = new ArrayList<SupportPhoneNumber>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (isSupportPhoneNumElem(localName)) {
            current = new SupportPhoneNumber();
            current.source = Utils.xml().getOptionalAttribute(attributes, "source");
            current.number = Utils.xml().getOptionalAttribute(attributes, "number");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (isSupportPhoneNumElem(localName)) {
            supportPhoneNumbers.add(current);
            // Cleared so each entry is added once, at its own end tag.
            current = null;
        }
    }

    private boolean isSupportPhoneNumElem(String localName) {
        return (localName.compareToIgnoreCase("SupportPhoneNumber") == 0);
    }
}
