/*
 * Holds the fields of one sellable product, filled either by copying another DomainProduct or from
 * the attributes of a SAX-parsed XML element. The attribute constructor sets seven fields, leaving
 * ciCode, customXML, description and unifiedPFID at their Java defaults.
 */
package com.landeto.mobile.android.core;

import com.landeto.mobile.utils.Utils;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * Represents a product which can be sold to customers, typically a domain name.
 *
 */
public class DomainProduct implements Serializable {

    public int pfid;

    public String ciCode;

    public String customXML;

    public int length;

    public String description;

    public String detailURL;

    public String displayPrice;

    public String recurringType;

    public int numPeriods;

    public int unifiedPFID;

    private String mYearlyPrice;

    /**
     * Copies all eleven fields, including the private yearly price. String references are shared,
     * which is harmless because Strings are immutable. A null argument throws NullPointerException
     * on the first field read.
     */
    public DomainProduct(final DomainProduct domainProduct) {
        this.pfid = domainProduct.pfid;
        this.ciCode = domainProduct.ciCode;
        this.customXML = domainProduct.customXML;
        this.description = domainProduct.description;
        this.detailURL = domainProduct.detailURL;
        this.displayPrice = domainProduct.displayPrice;
        this.numPeriods = domainProduct.numPeriods;
        this.length = domainProduct.length;
        this.mYearlyPrice = domainProduct.mYearlyPrice;
        this.recurringType = domainProduct.recurringType;
        this.unifiedPFID = domainProduct.unifiedPFID;
    }

    /**
     * Parses the attributes from the passed in attributes object. Unknown
     * attributes in the list are ignored.
     *
     * @param attrs
     *            attributes object to be parsed
     */
    public DomainProduct(final Attributes attrs) {

        displayPrice = Utils.xml().getOptionalAttribute(attrs, "display_price");
        // Each integer attribute is read with 0 as the fallback value, so an element without
        // "pf_id" yields a pfid of 0.
        pfid = Utils.xml().getIntegerAttribute(attrs, "pf_id", 0);
        numPeriods = Utils.xml().getIntegerAttribute(attrs, "numPeriods", 0);
        recurringType = Utils.xml().getOptionalAttribute(attrs, "recType");
        detailURL = Utils.xml().getOptionalAttribute(attrs, "url");
        length = Utils.xml().getIntegerAttribute(attrs, "length", 0);
        mYearlyPrice = Utils.xml().getOptionalAttribute(attrs, "yearly_price");
    }
}
