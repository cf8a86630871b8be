/*
 * Records the integer ResultCode from a SAX response in the public mResultCode field. The field
 * stays -1 if the element is absent or its text is not an integer.
 */
package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SendSimpleMessageHandler extends DefaultHandler {

	private StringBuilder mTextBuilder = new StringBuilder();
	public int mResultCode = -1;
			
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mTextBuilder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("ResultCode")) {
			// The buffer was cleared at ResultCode's own start tag, so it holds just that
			// element's text when the element has no children.
			String resultCode = mTextBuilder.toString();
			try {
				mResultCode = Integer.parseInt(resultCode);
			} catch (NumberFormatException e) {
				Log.e("gdmail", "Bad result code: " + resultCode);
			}
		}
	}
}
