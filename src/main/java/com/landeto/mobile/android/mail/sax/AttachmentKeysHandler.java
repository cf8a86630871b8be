package com.landeto.mobile.android.mail.sax;

import com.landeto.mobile.android.mail.core.MessageAttachment;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a list of AttachmentKey elements into MessageAttachment data objects
 * (only the part and filename attributes are populated)
 */
public class AttachmentKeysHandler extends DefaultHandler {

	/**
	 * Holds content between element tags.  May span multiple callback invocations.  Can be processed and reset on
	 * endElement.
	 */
	private StringBuilder mTextBuilder = new StringBuilder();

	/** Attachment currently being parsed */
	private MessageAttachment mCurrentAttachment = null;

	/** Parsed attachments */
	public ArrayList<MessageAttachment> mMessageAttachments = new ArrayList<MessageAttachment>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
	throws SAXException {
		mTextBuilder.setLength(0);

		// Each AttachmentKey starts a fresh attachment. The filename and key elements are only
		// expected inside one, because outside it mCurrentAttachment is null.
		if (localName.equals("AttachmentKey")) {
			mCurrentAttachment = new MessageAttachment();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();
		
		if (localName.equals("filename")) {
			mCurrentAttachment.mFilename = value;
		} else if (localName.equals("key")) {
			// The key text is stored as the attachment's part.
			mCurrentAttachment.mPart = value;
		} else if (localName.equals("AttachmentKey")) {
			// Only the closing AttachmentKey adds the attachment, after its filename and key are
			// set. Clearing the reference ends its scope.
			mMessageAttachments.add(mCurrentAttachment);
			mCurrentAttachment = null;
		}
	}
}
