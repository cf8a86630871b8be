/*
 * SAX callbacks that read the integer ResultCode from an account set-up response; mResultCode
 * stays -1 when that element is absent, and also when its text is not a valid int, which is
 * logged.
 */
package com.landeto.mobile.android.ecc.sax;

import android.util.Log;

import com.landeto.mobile.sax.DisplayError;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ECCSetEmailAccountHandler is a class extending the DefaultHandler class. It contains callbacks 
 * that parses status information after an email account has been set up.
 * 
 */
public class ECCSetEmailAccountHandler extends DefaultHandler {
    private StringBuilder mTextBuilder = new StringBuilder();
    public int mResultCode = -1;
    public DisplayError[] mErrors;

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Clearing here means ResultCode's end tag sees only its own text, even if it arrived in
        // several characters calls.
        mTextBuilder.setLength(0);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        mTextBuilder.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("ResultCode")) {
            final String value = mTextBuilder.toString();
            try {
                mResultCode = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e("gdmail", "Bad result code: " + value);
            }
        }
    }
}
