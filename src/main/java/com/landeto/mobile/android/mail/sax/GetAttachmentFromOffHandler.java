package com.landeto.mobile.android.mail.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stores the text of the ResponseXml element as mKey. mKey stays null if no such element appears.
 */
public class GetAttachmentFromOffHandler extends DefaultHandler {

	/** 
	 * Holds content between element tags.  May span multiple callback invocations.  Can be processed and reset on 
	 * endElement. 
	 */
	private StringBuilder mTextBuilder = new StringBuilder();

	/** Retrieved key, set on endElement */
	public String mKey = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		// Reset on every element start, so only text from the last start onward is kept.
		mTextBuilder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		
		if (localName.equals("ResponseXml")) {
			mKey = value;
		} 
	}
}
