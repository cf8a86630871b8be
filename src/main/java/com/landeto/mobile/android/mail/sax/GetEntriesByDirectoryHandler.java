package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import com.landeto.mobile.android.mail.core.MailDirectoryEntry;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Entries arrive as a flat sequence: entry_id starts an entry, then field_name/value pairs fill
 * it. The FIELD_ID constants are local markers chosen from the field_name text.
 */
public class GetEntriesByDirectoryHandler extends DefaultHandler {
	private static final int FIELD_ID_NONE = 0;
	private static final int FIELD_ID_FIRST_NAME = 1;
	private static final int FIELD_ID_LAST_NAME = 2;
	private static final int FIELD_ID_EMAIL = 3;
	
	/**
	 * Holds content between element tags.  May span multiple callback invocations.  Can be
	 * processed and reset on endElement.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	/** Parsed directory entry list */
	public ArrayList<MailDirectoryEntry> mMailDirectoryEntriesList = new ArrayList<MailDirectoryEntry>();
	
	/** Entry currently being parsed */
	private MailDirectoryEntry mCurrentEntry;
	
	/** current field being parsed */
	private int mCurrentField;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		//reset text builder
		mTextBuilder.setLength(0);

		if (localName.equals("entry_id")) {
			//beginning of a new entry
			mCurrentField = FIELD_ID_NONE;
			mCurrentEntry = new MailDirectoryEntry();
			// The entry is listed as soon as entry_id opens, so it appears even if no name or
			// email follows. Later values update it in place.
			mMailDirectoryEntriesList.add(mCurrentEntry);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		
		if (localName.equals("entry_id")) {
			try {
				mCurrentEntry.mEntryID = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				//error parsing this entry ID, most likely the value is malformed.  Log it and continue
				Log.e("gdmail", "Error parsing entry ID '" + value + "'");
			}
		} else if (localName.equals("field_name")) {
			//we have to guess about this a bit as we cannot detect it by id.
			//first we check for field name as id only tells us field type
			if (value.contains("First")) {
				// Order of checks matters, and matching is case-sensitive. A name containing both
				// "First" and "Last" counts as first name.
				mCurrentField = FIELD_ID_FIRST_NAME;
			} else if (value.contains("Last")) {
				//matches "Last name"
				mCurrentField = FIELD_ID_LAST_NAME;
			} else if (value.contains("Address")) {
				//matches "Email Address"
				mCurrentField = FIELD_ID_EMAIL;
			} else {
				mCurrentField = FIELD_ID_NONE;
			}
		} else if (localName.equals("value")) {
			//dependant on the current field name field value of this element goes
			//into different places
			switch (mCurrentField) {
				// A value with no recognised preceding field_name is ignored.
				case FIELD_ID_FIRST_NAME:
					mCurrentEntry.mFirstName = value;
					break;
				case FIELD_ID_LAST_NAME:
					mCurrentEntry.mLastName = value;
					break;
				case FIELD_ID_EMAIL:
					mCurrentEntry.mEmail = value;
			}
		}
	}
}
