/*
 * Collects file entries from a SAX stream into a list of MobileOFFFile objects. A File start tag
 * creates a new current file, the file_idField, file_nameField and file_sizeField end tags fill
 * its number, name and size from the buffered text, and the File end tag appends it to
 * mMobileOFFFiles. The list keeps document order and is never cleared, so it keeps growing if one
 * handler parses more than one document.
 */
package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import com.landeto.mobile.android.mail.core.MobileOFFFile;
import com.landeto.mobile.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetOffFileListHandler extends DefaultHandler {
	
	/** 
	 * Holds content between element tags.  May span multiple callback invocations.  Can be processed and reset on 
	 * endElement. 
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	/** List of OFF files that exist in the current folder */
	public List<MobileOFFFile> mMobileOFFFiles = new ArrayList<MobileOFFFile>();
	
	/** File currently being parsed */
	private MobileOFFFile mCurrentFile;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		//reset text builder
		mTextBuilder.setLength(0);

		// The field elements write into this current file, so they must sit inside a File element.
		if (localName.equals("File")) {
			mCurrentFile = new MobileOFFFile();
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		
		if (localName.equals("File")) {
			mMobileOFFFiles.add(mCurrentFile);
		} else if (localName.equals("file_idField")) {
			mCurrentFile.mFileNum = value;
		} else if (localName.equals("file_nameField")) {
			mCurrentFile.mFileName = StringUtil.fixLocalAmpSymbols(value);
		} else if (localName.equals("file_sizeField")) {
			try {
				// A value such as "12.5" is stored as 12.5, while empty or non-numeric text makes
				// parseDouble throw and the size becomes -1.
				mCurrentFile.mFileSize = Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				Log.e("gdmail", "Error parsing file size value '" + value + "'");
				mCurrentFile.mFileSize = -1;
			}
		}
	}
}
