/*
 * Builds one MessageHeader from a message details response, and creates it at startDocument so
 * each parse starts with an empty header. Element text is buffered and copied on end tags into
 * body, cc and to. The MessageAttachment start and end tags enclose a current attachment whose
 * filename, part and size are filled in before it is added to the header. A Message element with
 * nil="true" marks the header as nil.
 */
package com.landeto.mobile.android.mail.sax;

import com.landeto.mobile.android.mail.AttachmentManager;
import com.landeto.mobile.android.mail.core.MessageAttachment;
import com.landeto.mobile.android.mail.core.MessageHeader;
import com.landeto.mobile.utils.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MessageDetailsHandler extends DefaultHandler {
	
	/** 
	 * Holds content between element tags.  May span multiple callback invocations.  Can be processed and reset on 
	 * endElement. 
	 */
	private StringBuilder mTextBuilder = new StringBuilder();
	
	/** Populated message header, set on startDocument */
	public MessageHeader mMessageHeader;

	/** Attachment currently being parsed */
	public MessageAttachment mMessageAttachment;
	
	@Override
	public void startDocument() {
		mMessageHeader = new MessageHeader();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
		throws SAXException
	{
		//reset text builder
		mTextBuilder.setLength(0);

		// When Message has attributes, the nil attribute is looked up, and if it equals "true" the
		// header is marked nil and the method returns. A Message with no attributes has length
		// zero, so nothing is set.
		if (localName.equals("Message")) {
			//check if this has nil="true" attribute, if it does set isNil in mMessageHeader
			if (attrs != null) {
				int len = attrs.getLength();
				for (int i = 0; i < len; i++) {
					String val = attrs.getValue("nil");
					if ("true".equals(val)) {
						mMessageHeader.mIsNil = true;
						return;
					}
				}
			}
		} else if (localName.equals("MessageAttachment")) {
			mMessageAttachment = new MessageAttachment();
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = mTextBuilder.toString();

		if (localName.equals("body_cdata")) {
			mMessageHeader.body = StringUtil.fixLocalAmpSymbols(value);
		} else if (localName.equals("cc")) {
			mMessageHeader.cc = value;
		} else if (localName.equals("to")) {
			mMessageHeader.to = value;
		} else if (localName.equals("filename") && mMessageAttachment != null) {
			// The null checks mean filename, part and Size elements outside a MessageAttachment
			// are not stored anywhere.
			mMessageAttachment.mFilename = StringUtil.fixLocalAmpSymbols(value);
		} else if (localName.equals("part") && mMessageAttachment != null) {
			mMessageAttachment.mPart = value;
		} else if (localName.equals("Size") && mMessageAttachment != null) {
			// Size starts at 0, so empty or non-numeric Size text is passed to filesizeToString as
			// 0.
			long size = 0;
			try {
				size = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
			mMessageAttachment.mFilesize = AttachmentManager.filesizeToString(size);
		} else if (localName.equals("MessageAttachment")) {
			mMessageHeader.addAttachment(mMessageAttachment);
			mMessageAttachment = null;
		}
	}
}
