/*
 * Parses the text of a ResponseXml element in a SAX response as an int draft revision.
 * getDraftRevision returns that number, or GDMailConstants.REVISION_NUMBER_NONE if no parse
 * succeeded.
 */
package com.landeto.mobile.android.mail.sax;

import com.landeto.mobile.android.mail.GDMailConstants;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaveDraftHandler extends DefaultHandler {

	private StringBuilder mTextBuilder = new StringBuilder();
	
	private boolean mParsingDraftRevision = false;
	
	private int mDraftRevision = GDMailConstants.REVISION_NUMBER_NONE;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mTextBuilder.setLength(0);
		
		// Reset at every start tag, so any child element inside ResponseXml clears the flag, and
		// only a ResponseXml with no children is parsed.
		mParsingDraftRevision = false;
		
		if (localName.equals("ResponseXml")) {
			mParsingDraftRevision = true;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mTextBuilder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// endElement never clears the flag, so an enclosing end tag parses the buffer again with
		// any trailing text added. If that parse fails, mDraftRevision keeps its last value.
		if(mParsingDraftRevision) {
			try {
				mDraftRevision = Integer.parseInt(mTextBuilder.toString());
			}
			catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getDraftRevision() {
		return mDraftRevision;
	}
}
