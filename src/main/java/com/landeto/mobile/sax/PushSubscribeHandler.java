/*
 * Reads a push subscription reply into a PushResponse, taking the integer text of the ResultCode
 * and PushResultCode elements. Text is gathered between a start tag and its matching end tag, then
 * parsed when one of those two elements closes.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.notifications.PushResponse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PushSubscribeHandler extends DefaultHandler {
    private static final String PUSH_RESULT_CODE = "PushResultCode";
    private static final String RESULT_CODE = "ResultCode";
    /**
     * Reset on every start tag, so it holds only the text received since the latest element
     * opened.
     */
    private StringBuilder mTextBuilder = new StringBuilder();

    public PushResponse pushResponse = new PushResponse();

    @Override
    public void endElement(final String uri, final String localName, final String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.compareToIgnoreCase(RESULT_CODE) == 0) {
            try {
                // Integer.parseInt does not trim, so a value such as " 0" throws; the exception is
                // printed and resultCode keeps its prior value.
                pushResponse.resultCode = Integer.parseInt(mTextBuilder.toString());
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            } finally {
                // Cleared whether or not parsing succeeded.
                mTextBuilder.setLength(0);
            }
        } else if (localName.compareToIgnoreCase(PUSH_RESULT_CODE) == 0) {
            try {
                pushResponse.pushResultCode = Integer.parseInt(mTextBuilder.toString());
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            } finally {
                mTextBuilder.setLength(0);
            }
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        mTextBuilder.setLength(0);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        mTextBuilder.append(ch, start, length);
    }
}
