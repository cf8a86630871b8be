/*
 * Reads a SAX response whose ResponseXml element carries a JSON string. It sets the public
 * mSuccess flag to true unless that JSON has a jsoap_fault value equal to "true".
 */
package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MoveAttachmentToOffHandler extends DefaultHandler {

	private StringBuilder mTextBuilder = new StringBuilder();
	
	/**
	 * False until a ResponseXml element ends. JSON that fails to parse counts as success, because
	 * hasJSOAPFault then returns false.
	 */
	public boolean mSuccess;
	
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
		String currentText = mTextBuilder.toString();
		
		if(localName.equals("ResponseXml"))	{
			mSuccess = !hasJSOAPFault(currentText);
		}
	}
	
	private boolean hasJSOAPFault(String jsonResponse) {
		boolean hasFault = false;
		
		try {
			JSONObject json = new JSONObject(jsonResponse);
			
			if(json.has("jsoap_fault")) {
				String fault = json.getString("jsoap_fault");
				
				// Only the exact string "true" counts as a fault; "TRUE" or "false" leaves
				// hasFault false.
				if(fault != null && fault.equals("true")) {
					hasFault = true;
				}
			}
		}
		catch(JSONException e) {
			Log.e("gdmail", "Failed to parse jsoap response: " + jsonResponse);
			e.printStackTrace();
		}
		
		return hasFault;
	}
}
