/*
 * Builds a MessageHeaderMap from message-list XML fed through SAX callbacks. startElement clears
 * the shared text buffer and opens a new map on MessageList or a new header on MailHeader.
 * characters accumulates text, and endElement copies that text into the matching field of the
 * current header or into a counter. Each finished MailHeader is stored in the map that the latest
 * MessageList start tag created. endDocument then applies the ResultCode flags and the unread
 * count, and getMessageHeaderMap hands back the result.
 */
package com.landeto.mobile.android.mail.sax;

import android.util.Log;

import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.android.mail.core.MessageHeaderMap;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MessageListHandler extends DefaultHandler {

	/**
	 * Null until a MessageList start tag creates it, and replaced again in endDocument when the
	 * result code is -100.
	 */
	private MessageHeaderMap mMessageHeaderMap  = null;
	/**
	 * Set at each MailHeader start tag and reset to null once that header has been stored in the
	 * map.
	 */
	private MessageHeader    currentMessageHeader;
	/**
	 * Stays -1 until a TotalMessages element parses as an int.
	 */
	private int              totalMessagesCount = -1;
	/**
	 * Stays 0 if no FolderUnreadCount element parses; endDocument copies it into the map.
	 */
	private int              folderUnreadCount;
	@SuppressWarnings("unused")
	private DisplayError     displayError       = null;

	/**
	 * Holds the text of the element being read. Because it is cleared at every start tag, at a
	 * parent's end tag it holds only the last child's text plus any text after it.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	/**
	 * Stays -1 until a ResultCode element parses; endDocument tests it for -100 and -400.
	 */
	private int mResultCode = -1;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		mTextBuilder.setLength(0);

		if (localName.equals("MailHeader")) {
			currentMessageHeader = new MessageHeader();

		} else if (localName.equals("MessageList")) {
			mMessageHeaderMap = new MessageHeaderMap();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so each chunk is appended rather
		// than assigned.
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String currentText = mTextBuilder.toString();

		if (localName.equals("cc")) {
			currentMessageHeader.cc = currentText;

		} else if (localName.equals("filename")) {
			currentMessageHeader.filename = currentText;

		} else if (localName.equals("flagged")) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; anything else,
			// including empty text, gives false.
			currentMessageHeader.flagged = Boolean.parseBoolean(currentText);

		} else if (localName.equals("folder_num")) {
			// On unparsable text the field keeps its prior value and only warnings are logged; the
			// other numeric fields below follow the same pattern.
			try {
				currentMessageHeader.folderNum = Integer.parseInt(currentText);
			} catch (NumberFormatException e) {
				Log.w("gdmail", "No folderNum for currentMessageHeader: " + currentMessageHeader);
				Log.w("gdmail", "bad folderNum was '" + currentText + "'");
			}

		} else if (localName.equals("from_fld")) {
			currentMessageHeader.fromField = currentText;

		} else if (localName.equals("from_sort")) {
			currentMessageHeader.fromSort = currentText;

		} else if (localName.equals("has_attachment")) {
			currentMessageHeader.hasAttachment = Boolean.parseBoolean(currentText);

		} else if (localName.equals("header_num")) {
			try {
				currentMessageHeader.headerNum = Integer.parseInt(currentText);
			} catch (NumberFormatException e) {
				Log.w("gdmail", "bad headerNum : " + currentText);
			}

		} else if (localName.equals("internal_date")) {
			// Seconds become milliseconds, e.g. 1500000000 gives 1500000000000; the multiply is
			// done on a long, so it does not overflow.
			try {
				// Convert to ms.
				currentMessageHeader.internalDate = Long.parseLong(currentText) * 1000;
			} catch (NumberFormatException e) {
				Log.w("gdmail", "bad internalDate: " + currentText);
			}

		} else if (localName.equals("is_answered")) {
			currentMessageHeader.isAnswered = Boolean.parseBoolean(currentText);

		} else if (localName.equals("is_draft")) {
			currentMessageHeader.isDraft = Boolean.parseBoolean(currentText);

		} else if (localName.equals("is_forwarded")) {
			currentMessageHeader.isForwarded = Boolean.parseBoolean(currentText);

		} else if (localName.equals("message_id")) {
			currentMessageHeader.messageId = StringUtil.cleanupXML(currentText);

		} else if (localName.equals("modified_date")) {
			currentMessageHeader.modifiedDateStr = currentText;

		} else if (localName.equals("msg_date")) {
			try {
				// Convert to ms. 
				currentMessageHeader.msgDate = Long.parseLong(currentText) * 1000;
			} catch (NumberFormatException e) {
				Log.w("gdmail", "bad msgDate: " + currentText);
			}

		} else if (localName.equals("msg_size")) {
			try {
				currentMessageHeader.msgSize = Integer.parseInt(currentText);
			} catch (NumberFormatException e) {
				Log.w("gdmail", "bad msgSize: " + currentText);
			}

		} else if (localName.equals("msg_uid")) {
			try {
				currentMessageHeader.msgUid = Integer.parseInt(currentText);
			} catch (NumberFormatException e) {
				Log.w("gdmail", "bad msgUid: " + currentText);
			}

		} else if (localName.equals("preferred")) {
			currentMessageHeader.isPreferred = Boolean.parseBoolean(currentText);

		} else if (localName.equals("priority")) {
			try {
				currentMessageHeader.priority = Integer.parseInt(currentText);
			} catch (NumberFormatException e) {
				Log.w("gdmail", "bad priority value: " + currentText);
			}

		} else if (localName.equals("read")) {
			currentMessageHeader.isRead = Boolean.parseBoolean(currentText);

		} else if (localName.equals("recallable")) {
			currentMessageHeader.isRecallable = Boolean.parseBoolean(currentText);

		} else if (localName.equals("replyto")) {
			currentMessageHeader.replyTo = currentText;

		} else if (localName.equals("subject")) {
			currentMessageHeader.subject = StringUtil.fixLocalAmpSymbols(currentText);

		} else if (localName.equals("subject_sort")) {
			currentMessageHeader.subjectSort = currentText;

		} else if (localName.equals("to_fld")) {
			currentMessageHeader.to = currentText;

		} else if (localName.equals("to_sort")) {
			currentMessageHeader.toSort = currentText;

		} else if (localName.equals("MailHeader")) {
			// Stores the finished header under the headerNum parsed from its header_num child.
			// Nulling the reference means a later field tag cannot write into a header that is
			// already stored.
			mMessageHeaderMap.put(currentMessageHeader.headerNum, currentMessageHeader);
			currentMessageHeader = null;
			
		} else if (localName.equals("ResultCode")) {
			try {
				mResultCode = Integer.parseInt(currentText);
			} catch (NumberFormatException e) {
				Log.e("gdmail", "Bad result code: " + currentText);
			}
			
		} else if (localName.equals("TotalMessages")) {
			// Unlike the header fields, these counters catch any Exception, not only
			// NumberFormatException.
			try {
				totalMessagesCount = Integer.parseInt(currentText);
			} catch (Exception e) {
				Log.e("gdmail", "Bad totalMessages count: " + currentText + " ("+e+")");
			}

		} else if (localName.equals("FolderUnreadCount")) {
			try {
				folderUnreadCount = Integer.parseInt(currentText);
			} catch (Exception e) {
				Log.e("gdmail", "Bad FolderUnreadCount value: " + currentText + " ("+e+")");
			}
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		// A -100 result throws away whatever was parsed and returns an empty map flagged
		// invalidSession, so callers see no headers for an expired session.
		if (mResultCode == -100) { // invalid session token (session expired)
			mMessageHeaderMap = new MessageHeaderMap();
			mMessageHeaderMap.invalidSession = true;
		}
		// Invalid folder error
		if (mResultCode == -400) {
			// Flags the map that was parsed; any headers already in it are kept.
			mMessageHeaderMap.invalidFolder = true;
		}
		// Propagate the parsed unread count.
		if(mMessageHeaderMap != null)
			mMessageHeaderMap.folderUnreadCount = folderUnreadCount;
	}

	/**
	 * Returns null when the document held no MessageList element and the result code was not -100.
	 */
	public MessageHeaderMap getMessageHeaderMap() {
		return mMessageHeaderMap;
	}
}
