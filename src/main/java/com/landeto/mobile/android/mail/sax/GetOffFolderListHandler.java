package com.landeto.mobile.android.mail.sax;

import com.landeto.mobile.android.mail.core.MobileOFFFolder;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects MobileOFFFolder objects. Each Folder element starts one and its closing tag adds it,
 * keeping the id and name as strings.
 */
public class GetOffFolderListHandler extends DefaultHandler {
	
	/** 
	 * Holds content between element tags.  May span multiple callback invocations.  Can be processed and reset on 
	 * endElement. 
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	/** List of OFF folders that exist in the current directory */
	public List<MobileOFFFolder> mMobileOFFFolders = new ArrayList<MobileOFFFolder>();
	
	/** Folder currently being parsed */
	private MobileOFFFolder mCurrentFolder;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		//reset text builder
		mTextBuilder.setLength(0);

		if (localName.equals("Folder")) {
			mCurrentFolder = new MobileOFFFolder();
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
				
		if (localName.equals("Folder")) {
			// Folder closes after its id and name, so the folder is complete when added.
			mMobileOFFFolders.add(mCurrentFolder);
		} else if (localName.equals("folder_idField")) {
			mCurrentFolder.mFolderNum = value;
		} else if (localName.equals("folder_nameField")) {
			mCurrentFolder.mFolderName = value;
		}
	}
}
