package com.landeto.mobile.android.mail.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the results of the GetCalendarLink call.
 * The calendar URL is the text of the ResponseXml element, stored in calendarLink.
 */
public class GetCalendarLinkHandler extends DefaultHandler {

	/**
	 * Holds content between element tags.  May span multiple callback invocations.  Can be
	 * processed and reset on endElement.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();

	/** Parsed calendar URL.  Set on endElement. */
	public String calendarLink = null;

	public void startElement(String uri, String localName, String qName, Attributes attrs)
	throws SAXException
	{
		// Cleared at every start tag, so at ResponseXml's end only the text since the last start
		// tag remains.
		mTextBuilder.setLength(0);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// localName is empty unless the parser is namespace aware, and then this never matches.
		if (localName.equals("ResponseXml")) {
			// Surrounding whitespace is trimmed; calendarLink stays null if no ResponseXml element
			// appears.
			calendarLink = mTextBuilder.toString().trim();
		}
	}
}
