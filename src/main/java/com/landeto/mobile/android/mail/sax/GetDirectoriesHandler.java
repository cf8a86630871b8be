package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import com.landeto.mobile.android.mail.core.MailDirectory;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects MailDirectory objects from Directory elements. The directory_id and name elements are
 * read only inside a Directory, where mCurrentDirectory is set.
 */
public class GetDirectoriesHandler extends DefaultHandler {
	
	/**
	 * Holds content between element tags.  May span multiple callback invocations.  Can be
	 * processed and reset on endElement.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	/** Parsed directory list */
	public ArrayList<MailDirectory> mDirectoryList = new ArrayList<MailDirectory>();
	
	/** Directory currently being parsed */
	private MailDirectory mCurrentDirectory;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		//reset text builder
		mTextBuilder.setLength(0);

		if (localName.equals("Directory")) {
			mCurrentDirectory = new MailDirectory();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		
		if (localName.equals("directory_id")) {
			try {
				// A malformed id is logged and skipped. The directory still goes into the list,
				// keeping its default id.
				mCurrentDirectory.mDirectoryID = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				//error parsing this directory ID, most likely the value is malformed.  Log it and continue
				Log.e("gdmail", "Error parsing directory ID '" + value + "'");
			}
		} else if (localName.equals("name")) {
			mCurrentDirectory.mDirectoryName = value;
		} else if (localName.equals("Directory")) {
			// Directory closes after its children, so it is added fully populated.
			mDirectoryList.add(mCurrentDirectory);
			mCurrentDirectory = null;
		}
	}
}
