/*
 * Holds one fastball banner read from a SAX element's attributes; the superclass parses its order,
 * and FastballMgr uses fbOfferId to decide whether impressions and clicks on it are logged.
 */
package com.landeto.mobile.android.marketing;

import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;

/**
 * One singular indivisible Fastball Banner Ad, or "fastball," for short
 */
public class FastballBannerAd extends AbstractAd {
    
    private static final long serialVersionUID = 6944539968812199566L;
    
    public String fbOrderDiscount;
    public String fbDiscount;
    /**
     * FastballMgr.isFB accepts this ad only when this is above zero, so with 0 nothing is logged
     * for it.
     */
    public int fbOfferId; /** provided to Fastball service for tracking */
    
    private String name;
    private String imgURL;
    private String caption;
    private String ciCode;
    
    public String getCiCode() {
        return ciCode;
    }

    public FastballBannerAd(Attributes atts) {
        super(atts);
        name = atts.getValue("name");
        imgURL = atts.getValue("imgURL");
        caption = atts.getValue("caption");
        // SAX getValue returns null for an absent attribute, so any of these four fields may be
        // null.
        ciCode = atts.getValue("nsCICode"); // insert ci-code into potential order item
        
        fbOfferId = Utils.xml().getIntegerAttribute(atts, "fbOfferId", 0);
        fbOrderDiscount = Utils.xml().getOptionalAttribute(atts, "fbOrderDiscount");
        fbDiscount = Utils.xml().getOptionalAttribute(atts, "fbDiscount");
    }
    
    public String getImgURL() {
        return imgURL;
    }

    @Override
    public String toString() {
        // order shows Integer.MAX_VALUE when the order attribute was missing or unparseable.
        return "BannerAd name: '" + name + "' order: " + order + " view: " + view + " ciCode: " + ciCode;
    }
}
