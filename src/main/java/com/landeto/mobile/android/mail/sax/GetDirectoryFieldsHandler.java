package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import com.landeto.mobile.android.mail.core.MailDirectoryField;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects MailDirectoryField objects from Field elements. Only fields whose type id passes the
 * check at the closing Field tag are kept.
 */
public class GetDirectoryFieldsHandler extends DefaultHandler {
	
	/**
	 * Holds content between element tags.  May span multiple callback invocations.  Can be
	 * processed and reset on endElement.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	/** Parsed directory fields list */
	public ArrayList<MailDirectoryField> mMailDirectoryFieldsList = new ArrayList<MailDirectoryField>();
	
	/** Field currently being parsed */
	private MailDirectoryField mCurrentField;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		//reset text builder
		mTextBuilder.setLength(0);

		if (localName.equals("Field")) {
			mCurrentField = new MailDirectoryField();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		
		if (localName.equals("id")) {
			try {
				mCurrentField.mFieldID = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				//error parsing this field ID, most likely the value is malformed.  Log it and continue
				Log.e("gdmail", "Error parsing field ID '" + value + "'");
			}
		} else if (localName.equals("type_id")) {
			try {
				// An unparsable type id leaves the field's default value, and that value then
				// decides whether the field is kept.
				mCurrentField.mTypeID = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				//error parsing this type ID, most likely the value is malformed.  Log it and continue
				Log.e("gdmail", "Error parsing type ID '" + value + "'");
			}
		} else if (localName.equals("label")) {
			mCurrentField.mFieldName = value;
		} else if (localName.equals("Field")) {
			//only keep fields with a type id up to 4, excluding 3
			if (mCurrentField.mTypeID <= 4 && mCurrentField.mTypeID != 3) {
				// Negative type ids also pass this test. For example 0, 1, 2 and 4 are kept, while
				// 3 and 5 are dropped.
				mMailDirectoryFieldsList.add(mCurrentField);
				mCurrentField = null;
			}
		}
	}
}
