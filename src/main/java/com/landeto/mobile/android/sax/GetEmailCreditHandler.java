/*
 * Parses an XML response for a single integer, the text of the EmailCreditCount element, into the
 * public mEmailCreditCount. It stays -1 if the element never appears, becomes 0 when it opens, and
 * takes the parsed value at its close if the text is a valid int.
 */
package com.landeto.mobile.android.sax;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetEmailCreditHandler extends DefaultHandler {

	private StringBuilder mTextBuilder = new StringBuilder();
	/**
	 * -1 means the element was absent; 0 can also mean its text failed to parse.
	 */
	public int mEmailCreditCount = -1;

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Cleared at every start tag so the text gathered belongs to the latest element.
		mTextBuilder.setLength(0);
		
		if (localName.equals("EmailCreditCount"))
		{
			mEmailCreditCount = 0;
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		mTextBuilder.append(ch, start, length);
	}
    
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		String textContent = mTextBuilder.toString();

		if (localName.equals("EmailCreditCount")) {
			try { 
				// "12" gives 12; text with surrounding whitespace throws, is logged and leaves 0.
				mEmailCreditCount = Integer.parseInt(textContent);
			}
			catch (NumberFormatException e) {
				Log.w("gdmail", "bad EmailCreditCount: " + textContent);
			}
		}
	}
	
}
