/*
 * Takes the text of a ResponseXml element in a SAX response as an attachment key. getAttachmentKey
 * returns null until a ResponseXml with no child elements has ended.
 */
package com.landeto.mobile.android.mail.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UploadFileHandler extends DefaultHandler {

	private StringBuilder mTextBuilder = new StringBuilder();
	
	private boolean mParsingAttachmentId = false;

	private String mAttachmentKey = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mTextBuilder.setLength(0);
		
		// Cleared at each start tag, so the key is taken only while ResponseXml is the latest
		// start tag seen.
		mParsingAttachmentId = false;
		
		if(localName.equals("ResponseXml")) {
			mParsingAttachmentId = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The flag survives ResponseXml's end, so an enclosing end tag writes the key again from
		// the same buffer plus any trailing text.
		if(mParsingAttachmentId) {
			try {
				mAttachmentKey = mTextBuilder.toString();
			}
			catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getAttachmentKey() {
		return mAttachmentKey;
	}
}
