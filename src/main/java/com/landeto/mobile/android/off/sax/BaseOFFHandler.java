package com.landeto.mobile.android.off.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseOFFHandler extends DefaultHandler {

    /**
     * Builder used to accumulate the text contents of an element (the stuff
     * between the XMl tags). The contents are reset at the start of each
     * element
     */
    private StringBuilder mTextBuilder = new StringBuilder();

    protected boolean elementMatches(String matchingElementName, String localName, String qName) {
        // Case-insensitive and tries both names, so matching works with or without namespace
        // processing.
        return matchingElementName.compareToIgnoreCase(localName) == 0
                || matchingElementName.compareToIgnoreCase(qName) == 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Reset at each start tag, so after a nested child only the text following that child's
        // start remains.
        mTextBuilder.setLength(0);
    }

    /**
     * SAX may deliver one text node in several chunks, so they are appended.
     */
    public void characters(char[] ch, int start, int length) {
        // dilligently accumulate the contents of the element, and wait for the
        // element to end before proessing it
        mTextBuilder.append(ch, start, length);
    }

    /**
     * Get the cached text content for the current element
     */
    protected String getCurrentChars() {
        return mTextBuilder.toString();
    }
}
