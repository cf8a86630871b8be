package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import com.landeto.mobile.android.mail.core.FolderMap;
import com.landeto.mobile.android.mail.core.MailFolder;
import com.landeto.mobile.sax.DisplayError;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a FolderMap from a GetFolders response. A result code of -100, or a Result element with
 * no MailFolders, yields an empty map flagged authExpired. Otherwise mFolderMap stays null when no
 * MailFolders element appears.
 */
public class FolderListHandler extends DefaultHandler {
	
	/**
	 * Error reported with the folder list, if any.
	 */
	private DisplayError displayError = null;

	//flag for the presence of the Result element
	private boolean resultElemFound = false;
	
	/** 
	 * Holds content between element tags.  May span multiple callback invocations.  Can be processed and reset on 
	 * endElement. 
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	/** Contains the map of mailfolders to return */
	public FolderMap mFolderMap;

	/** MailFolder that is currently being read */
	private MailFolder currentMailFolder;
	
	/** Result code of the GetFolders call, -1 means no result code element was found */
	private int mResultCode = -1;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		//reset text builder
		mTextBuilder.setLength(0);
		if (localName.equals("MailFolder")) {
			currentMailFolder = new MailFolder();
		} else if (localName.equals("MailFolders")) {
			// Folders are only collected once this map exists, so MailFolders must open before any
			// MailFolder closes.
			mFolderMap = new FolderMap();
		} else if (localName.equals("Result")){
			resultElemFound = true;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}
	
	/**
	 * Runs after every element, so the result code and Result flag are final here. A -100 code
	 * discards any folders already parsed.
	 */
	public void endDocument() throws SAXException {
		super.endDocument();
		//Check for explicit auth expired error, or for an otherwise nil MailFolders document
		if (mResultCode == -100 || isOtherwiseNil()) {
			//create a new empty folder map
			mFolderMap = new FolderMap();
			//and flag the session as expired
			mFolderMap.authExpired = true;
		}
	}
	
	//if we haven't built a FolderMap object, and we found the Result element
	//without an error, the folder list is treated as nil.
	private boolean isOtherwiseNil() {
		return mFolderMap == null && resultElemFound && displayError == null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		if (localName.equals("exists_count")) {
			//number of messages
			try {
				// A malformed count is logged and the folder keeps its default count rather than
				// aborting the parse.
				int existsCount = Integer.parseInt(value);
				currentMailFolder.setExistsCount(existsCount);
			} catch (NumberFormatException nfe) {
				Log.w("gdmail", "bad existsCount: "+value);
			}
		} else if (localName.equals("is_dirty")) {
			currentMailFolder.setDirty(Boolean.parseBoolean(value));
		} else if (localName.equals("seen_count")) {
			//number of messages marked as read
			currentMailFolder.setSeenCount(Integer.parseInt(value));
		} else if (localName.equals("system_folder")) {
			currentMailFolder.setSystemFolder(Boolean.parseBoolean(value));
		} else if (localName.equals("uid_next")) {
			currentMailFolder.setUidNext(value);
		} else if (localName.equals("uid_validity")) {
			//UIDVALIDITY for this folder.  Indication of whether the email UIDs are okay to cache, or they change between loads.
			try {
				int uidValidity = Integer.parseInt(value);
				currentMailFolder.setUidValidity(uidValidity);
			} catch (NumberFormatException nfe) {
				Log.w("gdmail", "bad uidValidity: "+value);
			}
		} else if (localName.equals("user_num")) {
			currentMailFolder.setUserNum(value);
		} else if (localName.equals("folder_num")) {
			currentMailFolder.setFolderNum(Integer.parseInt(value));
		} else if (localName.equals("display_name")) {
			currentMailFolder.setDisplayName(value);
		} else if (localName.equals("folder")) {//Full mail path to folder, used for hierarchy purposes.
			currentMailFolder.setFolderName(value);
			//set folder level (used in UI later on)
			int levelCount = 0;
			// Level is the number of dots in the full path. For example "INBOX.Work.Old" gives 2
			// and "INBOX" gives 0. Starting at -1 makes the first search begin at index 0.
			int start = -1;
			
			while (true) {
				int next = value.indexOf(".", start + 1);
				if (next == -1) {
					//no further . found
					break;
				} else {
					//increase level count
					levelCount++;
					//new starting point is after found . at position x
					start = next;
				}
			}
			currentMailFolder.setLevel(levelCount);
		} else if (localName.equals("MailFolder")) {
			// MailFolder closes after its fields, so the folder is complete when added.
			mFolderMap.add(currentMailFolder);
			currentMailFolder = null;
		} else if (localName.equals("ResultCode")) {
			try {
				// -100 here is the value endDocument treats as an expired session.
				mResultCode = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				Log.e("gdmail", "Bad result code: " +value);
			}
		}
	}
}
