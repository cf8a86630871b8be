/*
 * Builds LegalInfo from legal XML: the root's MD5, categories with their items, and items that sit
 * directly under the root. Each item takes its order and code from attributes, and its name and
 * URL from the text of its Name and URL child elements. Categories and items are added to their
 * parent only when their end tag arrives, so whatever their children set is already in place.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.LegalInfo;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LegalHandler extends CSADocObjectHandler<LegalInfo>{
	private static final String LEGAL_ELEM = "LegalDoc";
	
	private static final String LEGAL_CAT_ELEM = "LegalCat";
	// Attributes of the LegalCat element
	private static final String LEGAL_ITEM_ELEM_NAME_ATT = "name";
	private static final String LEGAL_ITEM_ELEM_ORDER_ATT = "iOrder";
	private static final String LEGAL_ITEM_ELEM_CICODE_ATT = "nsCICode";
	
	private static final String LEGAL_ITEM_ELEM = "LegalItem";
	// Child elements of the LegalItem element
	private static final String LEGAL_ITEM_NAME_ELEM = "Name";
	private static final String LEGAL_ITEM_URL_ELEM = "URL";
	
	private LegalInfo.LegalCategory currentCatItem;
	private LegalInfo.LegalItem currentLegalItem;
	
	private StringBuilder mTextBuilder;
	
	public LegalHandler() {
		super();
		mTextBuilder = new StringBuilder();
	}
	
	@Override
	public void startDocument() throws SAXException {
		csaObject = new LegalInfo();
	}
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		mTextBuilder.setLength(0);
		
		if(LEGAL_ELEM.equals(name)) {
			csaObject.md5 = atts.getValue("MD5");
		} else if (LEGAL_CAT_ELEM.equals(name)) {
			currentCatItem = csaObject.new LegalCategory();
			// Unlike the item branch, this branch does not catch the error. A missing or
			// non-numeric iOrder on a LegalCat throws NumberFormatException out of startElement.
			currentCatItem.order = Integer.parseInt(atts.getValue(LEGAL_ITEM_ELEM_ORDER_ATT));
			currentCatItem.name = atts.getValue(LEGAL_ITEM_ELEM_NAME_ATT);
			currentCatItem.mCiCode = atts.getValue(LEGAL_ITEM_ELEM_CICODE_ATT);
		} else if (LEGAL_ITEM_ELEM.equals(name)) {
			try {
				currentLegalItem = csaObject.new LegalItem();
				// On a bad iOrder the item already exists, so it is still kept. It has no order
				// set, and it has no mCiCode because the next line is skipped.
				currentLegalItem.order = Integer.parseInt(atts.getValue(LEGAL_ITEM_ELEM_ORDER_ATT));
				currentLegalItem.mCiCode = atts.getValue(LEGAL_ITEM_ELEM_CICODE_ATT);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Name and URL have no child elements, so this buffer holds all of their text.
		String currentText = mTextBuilder.toString();
		if (LEGAL_CAT_ELEM.equals(localName)) {
			csaObject.legalCategories.add(currentCatItem);
			currentCatItem = null;
		} else if(LEGAL_ITEM_ELEM.equals(localName)) {
			// An item inside an open category joins that category; otherwise it joins the root
			// list.
			if (currentCatItem != null) {
				currentCatItem.legalItems.add(currentLegalItem);
			} else {
				csaObject.legalItems.add(currentLegalItem);
			}
			currentLegalItem = null;
		} else if (LEGAL_ITEM_NAME_ELEM.equals(localName)) {
			// Name or URL text that appears outside a LegalItem is ignored.
			if(currentLegalItem != null) {
				currentLegalItem.name = currentText;
			}
		} else if (LEGAL_ITEM_URL_ELEM.equals(localName)) {
			if(currentLegalItem != null) {
				currentLegalItem.url = Utils.xml().fixLocalAmpSymbols(currentText);
			}			
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mTextBuilder.append(ch,start,length);
	}
}
