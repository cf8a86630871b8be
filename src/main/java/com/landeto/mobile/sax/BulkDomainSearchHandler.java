/*
 * Builds a DomainSearchResult, flagged as bulk, from a SAX stream of a domain search response.
 * Each Domain, redirect and UnAvailDomain element becomes a SearchedDomain filed in the result as
 * available, redirect or unavailable, and each Tld element becomes a SearchedTld added to the
 * result. endElement clears the matching current reference, and endDocument asks the result to
 * attach product options to its domains once every element has been filed.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.DomainProduct;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.SearchedTld;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.DomainSearchResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BulkDomainSearchHandler extends DefaultHandler {

	private SearchedDomain currentDomain;
	private SearchedTld currentSearchedTld;
	private DomainProduct currentProduct;

	/**
	 * Public so the caller can read it after parsing; a new object replaces it at each
	 * startDocument, so it is only filled once a parse has started.
	 */
	public DomainSearchResult result;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		result = new DomainSearchResult();
		result.bulk = true;
	}

	/**
	 * Element text is ignored; every value is taken from attributes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		// compareTo returning 0 means the names are equal, so this matches the end tag exactly and
		// case-sensitively.
		if (localName.compareTo("Domain") == 0) {
			currentDomain = null;
		} else if (localName.compareTo("redirect") == 0) {
			currentDomain = null;
		} else if (localName.compareTo("UnAvailDomain") == 0) {
			currentDomain = null;
		} else if (localName.compareTo("Price") == 0) {
			currentProduct = null;
		} else if (localName.compareTo("Tld") == 0) {
			currentSearchedTld = null;
		}

	}

	@Override
	public void endDocument() throws SAXException {
		// Runs after all domains and TLDs from the document have been added to the result.
		result.addProductOptionsToDomains();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes attrs) {
		if (name.compareTo("Domain") == 0) {
			currentDomain = new SearchedDomain(attrs);
			currentDomain.available = true;
			result.addAvailable(currentDomain);
		} else if (name.compareTo("Tld") == 0) {
			currentSearchedTld = DomainSearchMgr.makeSearchedTldFromAtts(attrs);
			result.addSearchedTld(currentSearchedTld);
		} else if (name.compareTo("redirect") == 0) {
			currentDomain = new SearchedDomain(attrs);
			currentDomain.redirect = true;
			result.addRedirect(currentDomain);
		} else if (name.compareTo("UnAvailDomain") == 0) {
			currentDomain = new SearchedDomain(attrs);
			currentDomain.available = false;
			currentDomain.redirect = false;
			result.addUnAvailable(currentDomain);
		}
	}
}
