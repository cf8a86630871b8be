/*
 * Reads a user number and a home folder id from a SAX stream into one OffUserNumData holder. Each
 * start tag clears the text buffer, and the end tags of user_numField and home_folder_idField copy
 * the buffered text into the holder, while all other elements are ignored.
 */
package com.landeto.mobile.android.mail.sax;

import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.android.mail.GDMailConstants;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetOffUserNumHandler extends DefaultHandler {

	/** 
	 * Holds content between element tags.  May span multiple callback invocations.  Can be processed and reset on 
	 * endElement. 
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	public OffUserNumData mOffUserNumData = new OffUserNumData();
	
	public class OffUserNumData {		
		public int mUserNum = GDMailConstants.OFF_USER_NUM_ID_NONE;
		public String mHomeFolderId = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		//reset text builder
		mTextBuilder.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		
		if (localName.equals("user_numField")) {
			try {
				// Text that is not an integer, empty text included, is ignored here and leaves
				// mUserNum at its earlier value, which is OFF_USER_NUM_ID_NONE unless an earlier
				// element set it.
				mOffUserNumData.mUserNum = Integer.parseInt(value); 
				} catch (Exception e) {}	//ignore bad ints
			if (TextUtils.isEmpty(value)) {
				Log.e("gdmail", "Unexpected user number value: \"" + value + "\"");
			}
		} else if (localName.equals("home_folder_idField")) {
			// The home folder id is stored even when it is empty, and the empty case is only
			// logged.
			mOffUserNumData.mHomeFolderId = value;
			if (TextUtils.isEmpty(value)) {
				Log.e("gdmail", "Unexpected home folder idr value: \"" + value + "\"");
			}				
		}
	}
}
