package com.landeto.mobile.android.ecc.sax;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ECCOffPlansHandler is a class extending the DefaultHandler class. It contains callbacks that
 * parses the email plan information from the response when no valid email plans were found.
 * 
 */
public class ECCOffPlansHandler extends DefaultHandler {
	private StringBuilder mTextBuilder = new StringBuilder();
	/**
	 * This stays null until an ArrayOfString element starts. Each later ArrayOfString replaces the
	 * list collected so far.
	 */
	public List<String> mEmailsList = null;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mTextBuilder.setLength(0);
		
		if (localName.equals("ArrayOfString")) {
			mEmailsList = new ArrayList<String>();
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		if (localName.equals("string")) {
			// string elements that come before any ArrayOfString are ignored.
			if (mEmailsList != null) {
				mEmailsList.add(value);
			}
		}
	}
}
