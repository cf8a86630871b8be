/*
 * Picks the session token, shopper ID and shopper token out of a shopper creation reply, matching
 * elements by qualified name and storing the text of each match.
 */
package com.landeto.mobile.sax;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ShopperCreateHandler extends DefaultHandler {
    public String sessionToken;
    public String shopperID;
    public String shopperToken;

    private String charValue;

    @Override
    public void startElement(String uri, String name, String qName,
            Attributes attrs) {
        // Reset at each start tag, so an element with no text yields null rather than text left
        // over from another element.
        charValue = null;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("SessionToken".equals(qName)) {
            sessionToken = charValue;
        } else if ("ShopperID".equals(qName)) {
            shopperID = charValue;
        } else if ("ShopperToken".equals(qName)) {
            shopperToken = charValue;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Pieces are appended because one text node may arrive in several calls.
        charValue = (charValue == null ? "" : charValue)
                + String.valueOf(ch, start, length);
    }

}
