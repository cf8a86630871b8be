/*
 * Parses a country list into a World: each country element becomes a Country appended to a list,
 * each state element becomes a State added to the country parsed just before it, and the
 * DataCacheResponse element's MD5 attribute is kept. startDocument creates a fresh World and
 * empties the list, and endDocument copies the MD5 and the list into the World, so the World is
 * only complete after parsing ends. Country and state tags are matched case-insensitively,
 * DataCacheResponse exactly.
 */
package com.landeto.mobile.sax;

import android.util.Log;

import com.landeto.mobile.Country;
import com.landeto.mobile.State;
import com.landeto.mobile.World;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.Utils;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CountryHandler extends CSADocObjectHandler<World> {

	private static final String STATE_ELEM = "state";
	private static final String COUNTRY_ELEM = "country";

	private static final String STATE_ELEM_ID = "id";
	private static final String STATE_ELEM_CODE = "code";
	private static final String STATE_ELEM_NAME = "name";

	/**
	 * A state names its country through an attribute spelled the same as the country element.
	 */
	private static final String STATE_ELEM_COUNTRY = COUNTRY_ELEM;

	private static final String COUNTRY_ELEM_ID = STATE_ELEM_ID;
	private static final String COUNTRY_ELEM_CODE = STATE_ELEM_CODE;
	private static final String COUNTRY_ELEM_NAME = STATE_ELEM_NAME;
	private static final String COUNTRY_ELEM_SUPPORTED = "supported";
	private static final String COUNTRY_ELEM_CALLINGCODE = "callingcode";

	/**
	 * Declared as Object, but equals still compares it as text with the element name.
	 */
	private static final Object DATACACHE_ELEM = "DataCacheResponse";

	private String md5;
	/**
	 * The same Vector instance is handed to the World in endDocument and cleared in startDocument,
	 * so parsing again with this handler empties the list held by the previous World.
	 */
	private Vector countryVector = new Vector();

	@Override
	public void endDocument() throws SAXException {
		csaObject.md5 = md5;
		csaObject.countries = countryVector;
	}

	@Override
	public void startDocument() throws SAXException {
		csaObject = new World();
		countryVector.clear();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		if (COUNTRY_ELEM.equals(name.toLowerCase())) {
			Country c = processCountryElement(atts);
			// A country whose attributes fail to parse comes back null and is left out of the
			// list.
			if (c != null) {
				countryVector.addElement(c);
			}
		} else if (STATE_ELEM.equals(name.toLowerCase())) {
			// a state belongs to the most recently parsed country
			State s = processStateElement(atts);
			// lastElement throws NoSuchElementException if no country has been parsed yet, so each
			// state must follow its country in the document.
			Country c = (Country) countryVector.lastElement();
			c.addState(s);
		} else if (DATACACHE_ELEM.equals(name)) {
			// Attributes.getValue returns null when MD5 is absent, leaving md5 null.
			md5 = atts.getValue("MD5");
		}
	}

	public void endElement(String uri, String localName, String qName) {
	}

	/**
	 * Copies known attributes onto a new Country by local name and ignores the rest; a non-numeric
	 * id or callingcode makes Integer.parseInt throw, and the catch logs all attributes and
	 * returns null, dropping fields already set.
	 */
	private Country processCountryElement(Attributes atts) {
		Country c = new Country();

		try {
			int len = atts.getLength();
			for (int n = 0; n < len; n++) {
				String attVal = atts.getValue(n);
				String attName = atts.getLocalName(n);

				if (COUNTRY_ELEM_ID.equals(attName)) {
					c.id = Integer.parseInt(attVal);
				} else if (COUNTRY_ELEM_CALLINGCODE.equals(attName)) {
					c.callingCode = Integer.parseInt(attVal);
				} else if (COUNTRY_ELEM_CODE.equals(attName)) {
					c.code = attVal;
				} else if (COUNTRY_ELEM_NAME.equals(attName)) {
					c.name = attVal;
				} else if (COUNTRY_ELEM_SUPPORTED.equals(attName)) {
					// Only the exact text "1" means supported; "0", "true" or any other value give
					// false.
					c.supported = "1".equals(attVal) ? true : false;
				}
			}
		} catch (Exception e) {
			Log.e("gd", "problem creating Country : " + Utils.xml().attString(atts));
			c = null;
		}

		return c;
	}

	/**
	 * Works like processCountryElement: a non-numeric id or country value logs the attributes and
	 * yields null.
	 */
	private State processStateElement(Attributes atts) {

		State s = new State();

		try {
			int len = atts.getLength();
			int n = 0;
			for (n = 0; n < len; n++) {
				String attVal = atts.getValue(n);
				String attName = atts.getLocalName(n);
				if (STATE_ELEM_ID.equals(attName)) {
					s.id = Integer.parseInt(attVal);
				} else if (STATE_ELEM_CODE.equals(attName)) {
					s.code = attVal;
				} else if (STATE_ELEM_NAME.equals(attName)) {
					s.name = attVal;
				} else if (STATE_ELEM_COUNTRY.equals(attName)) {
					s.country = Integer.parseInt(attVal);
				}
			}
		} catch (Exception e) {
			Log.e("gd", "problem creating State : " + Utils.xml().attString(atts));
			s = null;
		}

		return s;
	}
}
