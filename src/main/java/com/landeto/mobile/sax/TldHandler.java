package com.landeto.mobile.sax;

import android.util.Log;

import com.landeto.mobile.OrderedItem;
import com.landeto.mobile.TldInfo;
import com.landeto.mobile.android.core.OrderedItemComparator;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a TldInfo whose TLD names are listed in ascending order.
 */
public class TldHandler extends CSADocObjectHandler<TldInfo> {

    /**
     * Inner class for representing a TLD parsed from WS. Implements the OrderedItem interface
     * so that the TLDs can be sorted by their order.
     */
    public class WSTLD implements OrderedItem {
        @Override
        public int getOrder() {
            return order;
        }

        private int order;
        private String name;

        WSTLD(String _name, int _order) {
            order = _order;
            name = _name;
        }
    }

    /**
     * Temp set of tlds, kept sorted by their order.
     */
    TreeSet<WSTLD> tlds = new TreeSet<WSTLD>(new OrderedItemComparator());
    String md5 = null;

    @Override
    public void endElement(String uri, String localName, String qName)
                throws SAXException {
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {

        // Matched case-sensitively, unlike the push handlers.
        if (localName.compareTo("Tld") == 0) {
            String name = null;
            try {
                name = Utils.xml().getOptionalAttribute(attributes, "name");
                // A missing or non-numeric order makes parseInt throw. The catch below then skips
                // this TLD and parsing continues.
                int order = Integer.parseInt(Utils.xml().getOptionalAttribute(attributes, "order"));
                WSTLD tld = new WSTLD(name, order);
                // A TreeSet drops items its comparator treats as equal. Whether two TLDs with the
                // same order are both kept therefore depends on OrderedItemComparator.
                tlds.add(tld);
            } catch (Exception e) {
                Log.e("gd", "error parsing Tld element with name: " + name + " " + e);
            }
        } else if (localName.compareTo("AvailableTldsDoc") == 0) {
            // Null if the document has no MD5 attribute.
            md5 = attributes.getValue("MD5");
        }
    }

    /**
     * Return a list of the tlds the WS provided us with.
     */
    private List<String> getTlds() {
        // The list follows the set's iteration order, that is, the comparator's order.
        List<String> tldsList = new ArrayList<String>(tlds.size());
        for (WSTLD tld : tlds) {
            tldsList.add(tld.name);
        }
        return tldsList;
    }

    @Override
    public void endDocument() throws SAXException {
        // Relies on startDocument having created csaObject.
        csaObject.tlds = getTlds();
        csaObject.md5 = md5;
    }

    @Override
    public void startDocument() throws SAXException {
        // Clears all state so the handler can parse another document without mixing in earlier
        // TLDs.
        csaObject = new TldInfo();
        this.tlds.clear();
        md5 = null;
    }
}
