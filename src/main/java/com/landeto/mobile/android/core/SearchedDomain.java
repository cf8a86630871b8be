/*
 * Holds one domain returned by a search, built from the attributes of a SAX XML element or left
 * empty by the no-argument constructor. It inherits the name, option list and pricing fields,
 * which DomainSearchResult later fills from TLD-level data.
 */
package com.landeto.mobile.android.core;

import android.text.TextUtils;

import com.landeto.mobile.utils.Utils;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * SearchedDomain.java represents each searched domain
 */

public class SearchedDomain extends AbstractPricableOptionHolder implements Serializable 
{
	public enum DomainType
	{
		Available,
		Premium,
		Additional,
		Unavailable,
	}
	
	public DomainType mDomainType;
	
	
  public String tld;
  public String sld;
  public boolean redirect = false;
  public boolean available = false;
  public String redirectURL;
  public String alert;
  public String alertDetail;
  public boolean icann;
  public String promoMessage;
  public String mOriginalPrice;
  public String mVendorId;
  public String mCommission;
  public String displayPrice;
  
  public String mPremiumPrice;

  public int mSpinSource = -1;

  public SearchedDomain(Attributes attributes) 
	{
  	this.redirect = false;
  	this.available = false;
  	this.icann = true;

    sld = Utils.xml().getOptionalAttribute(attributes, "sld");
    tld = Utils.xml().getOptionalAttribute(attributes, "tld");

    // The full name is built only when both parts are non-empty; sld "shop" and tld "net" give
    // "shop.net", otherwise name stays null.
    if (!TextUtils.isEmpty(sld) && !TextUtils.isEmpty(tld)) {
      name = String.format("%s.%s", sld, tld);
    }

    redirectURL = Utils.xml().getOptionalAttribute(attributes, "url");

    alert = Utils.xml().getOptionalAttribute(attributes, "alert");
    alertDetail = Utils.xml().getOptionalAttribute(attributes, "alertDetail");
    
    //no icann attribute means we assume icann is true
    String icannStr = attributes.getValue("icann");
    // A missing or empty icann attribute keeps the default true; any present value other than "1"
    // makes it false.
    if(!TextUtils.isEmpty(icannStr)){
    	icann = icannStr.equals("1");
    }
    
    // This field and the vendor, commission and price fields are read with Attributes.getValue,
    // which returns null for a missing attribute.
    promoMessage = attributes.getValue("promoMessage");
    
      displayPrice = Utils.xml().getOptionalAttribute(attributes, "display_price");
      mOriginalPrice = Utils.xml().getOptionalAttribute(attributes, "orig_price");
      mVendorId = attributes.getValue("vendor_id");
      mCommission = attributes.getValue("commission");
      
      mPremiumPrice = attributes.getValue("price");
      
      // Every domain built from attributes starts as Available; the type is not read from the XML
      // and must be changed by the caller.
      mDomainType = DomainType.Available;
      
      mSpinSource = -1;
	}
  
  /**
   * Leaves every parsed field at its Java default, so icann is false here, unlike the true the
   * attribute constructor starts with.
   */
  public SearchedDomain()
  {
  	super();
  	mSpinSource = -1;
  }

  @Override
  public String toString() 
  {
    // Values are inserted as-is with no escaping, and a null promoMessage appears as the text
    // null.
    return String.format("<Domain domainName=\"%s\"><Promo>%s</Promo><IsIcann>%s</IsIcann></Domain>", name, promoMessage, icann);
  }
}
