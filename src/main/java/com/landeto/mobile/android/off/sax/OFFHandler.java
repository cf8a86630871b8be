/*
 * Text-collecting base for handlers: currentChars holds only the text since the latest start tag,
 * and elementMatches compares names case-insensitively against local or qualified name.
 */
package com.landeto.mobile.android.off.sax;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base handler that keeps the text collected since the latest element start
 */
public abstract class OFFHandler extends DefaultHandler {

    protected String currentChars = "";

    protected boolean elementMatches(String element, String localName, String qName) {
        return element.compareToIgnoreCase(localName) == 0 || element.compareToIgnoreCase(qName) == 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at every start means an element with children keeps only text from its last
        // child's start onward.
        currentChars = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        currentChars += String.valueOf(ch, start, length);
    }
}
