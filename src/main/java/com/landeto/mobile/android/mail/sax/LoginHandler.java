package com.landeto.mobile.android.mail.sax;

import com.landeto.mobile.android.mail.core.LoginResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a LoginResult from the baseurl, hash and clienturl elements. mResult stays null unless a
 * LoginData element appears, and it must open before those fields.
 */
public class LoginHandler extends DefaultHandler {

	/** 
	 * Holds content between element tags.  May span multiple callback invocations.  Can be processed and reset on 
	 * endElement. 
	 */
	private StringBuilder mTextBuilder = new StringBuilder();

	/** Populated LoginResult holding info returned by the login call.  Populated on endElement */
	public LoginResult mResult;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		mTextBuilder.setLength(0);

		if (localName.equals("LoginData")) {
			// A second LoginData replaces the earlier result.
			mResult = new LoginResult();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		
		if (localName.equals("baseurl")) {
			mResult.mBaseUrl = value;
		} else if (localName.equals("hash")) {
			mResult.mHash = value;
		} else if (localName.equals("clienturl")) {
			mResult.mClientUrl = value;
		}
	}
}
