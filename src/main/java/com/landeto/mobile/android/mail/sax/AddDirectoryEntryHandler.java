package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import com.landeto.mobile.android.mail.GDMailConstants;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the entry id from the text of a ResponseXml element. mEntryId keeps ENTRY_ID_NONE when no
 * such element appears or its text is not an integer.
 */
public class AddDirectoryEntryHandler extends DefaultHandler {
	
	/**
	 * Holds content between element tags.  May span multiple callback invocations.  Can be
	 * processed and reset on endElement.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	/** Are we currently parsing the entry id? */
	private boolean mParsingEntryId = false;
	
	/** Entry id of added entry */
	public int mEntryId = GDMailConstants.ENTRY_ID_NONE;

	public void startElement(String uri, String localName, String qName, Attributes attrs)
		throws SAXException
	{
		mTextBuilder.setLength(0);
		// Any element start clears the flag, so a ResponseXml with child elements yields no id.
		mParsingEntryId = false;

		if (localName.equals("ResponseXml")) {
			mParsingEntryId = true;
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (mParsingEntryId) {
			String value = mTextBuilder.toString();
			try {
				mEntryId = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				Log.e("gdmail", "Unable to parse entry id " +value);
			}
		}
	}
}
