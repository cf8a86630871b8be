package com.landeto.mobile.android.mail.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stores the text of a ResponseXml element as mDownloadUrl. It stays null if none appears.
 */
public class GetDownloadUrlHandler extends DefaultHandler {

	/**
	 * Holds content between element tags.  May span multiple callback invocations.  Can be
	 * processed and reset on endElement.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();

	/** Are we currently parsing the download URL */
	private boolean mParsingDownloadUrl = false;
	
	/** Parsed download URL.  Set on endElement. */
	public String mDownloadUrl = null;

	public void startElement(String uri, String localName, String qName, Attributes attrs)
	throws SAXException
	{
		mTextBuilder.setLength(0);
		// Any element start clears the flag, so a ResponseXml with child elements yields no URL.
		mParsingDownloadUrl = false;

		if (localName.equals("ResponseXml")) {
			mParsingDownloadUrl = true;
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (mParsingDownloadUrl) {
			mDownloadUrl = mTextBuilder.toString();
			// Clearing the flag after the first end tag keeps later end tags from overwriting the
			// URL.
			mParsingDownloadUrl = false;
		} 
	}
}
