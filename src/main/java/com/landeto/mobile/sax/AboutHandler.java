package com.landeto.mobile.sax;

import com.landeto.mobile.AboutInfo;
import com.landeto.mobile.android.sax.CSADocObjectHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds an AboutInfo from an AboutDoc. Each AboutItem element becomes one item, and the text
 * inside it becomes that item's text.
 */
public class AboutHandler extends CSADocObjectHandler<AboutInfo> {

	private static final String ABOUT_DOC_ELEM = "AboutDoc";
	private static final String ABOUT_ITEM_ELEM = "AboutItem";
	private static final String ABOUT_ITEM_ELEM_TYPE = "type";
	private static final String ABOUT_ITEM_ELEM_ORDER = "order";
	private static final String ABOUT_ITEM_ELEM_LINK = "link";
	
	
	private AboutInfo.AboutItem currentItem;
	
	/**
	 * A new AboutInfo for each document, so a reused handler never mixes two documents.
	 */
	public void startDocument() throws SAXException {
		csaObject = new AboutInfo();
	}
		
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		//-- If we hit the end tag for an item, null out the current
		//item so that text outside of it is ignored
		if(ABOUT_ITEM_ELEM.equals(localName)) {
			currentItem = null;
		}
	}

	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		
		if(ABOUT_DOC_ELEM.equals(name)) {
			csaObject.md5 = atts.getValue("MD5");
		} else if (ABOUT_ITEM_ELEM.equals(name)) {
			
			// The item is added to the list as soon as it opens. Later attributes and text are
			// written into the object the list already holds.
			currentItem = csaObject.new AboutItem();
			csaObject.add(currentItem);
			
			//-- Match attributes by name rather than by position so
			//that their order in the document doesn't matter
			int numAtts = atts.getLength();
			for(int i = 0; i < numAtts; i++){
				
				if(atts.getLocalName(i).equals(ABOUT_ITEM_ELEM_TYPE)){
					currentItem.type = atts.getValue(i);	
				} else if(atts.getLocalName(i).equals(ABOUT_ITEM_ELEM_ORDER)) {
					try {
						// A non-numeric order is logged and skipped, so order keeps whatever value
						// the item already had.
						currentItem.order = Integer.parseInt(atts.getValue(i));	
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if(atts.getLocalName(i).equals(ABOUT_ITEM_ELEM_LINK)) {
					currentItem.link = atts.getValue(i);					
				} 								
			}
		}	
	}

	public void characters(char[] ch, int start, int length) {
		if(currentItem != null) {
			//-- Text may arrive in several chunks, so keep what came before
			String chunk = String.valueOf(ch, start, length);
			currentItem.text = currentItem.text == null ? chunk : currentItem.text + chunk;
		}
	}
}
