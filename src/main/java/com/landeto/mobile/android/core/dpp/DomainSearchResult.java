/*
 * Collects the outcome of one domain search: domains sorted into lists by kind, searched TLDs
 * keyed by lower-case name, display labels and counts, or an error array when built with errors.
 * After the lists are filled, addProductOptionsToDomains copies TLD-level pricing and option
 * settings onto each available, premium and additional domain. clear empties the lists and map and
 * nulls the two product fields, but labels, counts, errors and bulk are left as they are.
 */
package com.landeto.mobile.android.core.dpp;

import com.landeto.mobile.android.core.AbstractPricableOptionHolder;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.SearchedTld;
import com.landeto.mobile.mgr.TldProductInfoMgr;
import com.landeto.mobile.sax.DisplayError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DomainSearchResult implements Serializable
{
  public String mSld;
  public String mTld;

  private DisplayError[] errors = null;

  public List<SearchedDomain> availableDomains = new ArrayList<SearchedDomain>();
  public List<SearchedDomain> unavailableDomains = new ArrayList<SearchedDomain>();
  public List<SearchedDomain> premiumDomains = new ArrayList<SearchedDomain>();
  public List<SearchedDomain> additionalDomains = new ArrayList<SearchedDomain>();
  public List<SearchedDomain> redirectedDomains = new ArrayList<SearchedDomain>();
  public List<SearchedDomain> desiredDomains = new ArrayList<SearchedDomain>();
  public TldProductInfo.ActivatedProducts activatedProducts = null;
  public TldProductInfo.UniversalDomainOptions universalOptions = null;
  public boolean bulk = false;
  public HashMap<String, SearchedTld> tldMap = new HashMap<String, SearchedTld>();
  public int mPremiumDefaultDisplayCount;
  public int mAdditionalDefaultDisplayCount;

  public String mResultLabel;
  public String mPriceMessageLabel;
  public String mIcannMessageLabel;

  public DomainSearchResult() {}

  /**
   * Errors are set only through this constructor; getErrors returns null for a result built with
   * the no-argument constructor.
   */
  public DomainSearchResult(DisplayError[] errors)
  {
    this.errors = errors;
  }

  public void addAvailable(SearchedDomain domain)
  {
    availableDomains.add(domain);
  }

  public void addUnAvailable(SearchedDomain domain)
  {
    unavailableDomains.add(domain);
  }

  public void addRedirect(SearchedDomain currentDomain)
  {
    redirectedDomains.add(currentDomain);
  }

  public void addSearchedTld(SearchedTld tld)
  {
    // Keys are lower-cased so searchedTldFromStr ignores case; adding "COM" after "com" replaces
    // the first entry.
    tldMap.put(tld.name.toLowerCase(), tld);
  }

  public SearchedTld searchedTldFromStr(String tldString)
  {
  	SearchedTld tld = null;
  	
  	// Returns null for a null string or for a TLD not in the map.
  	if(tldString != null)
  	{
  		tldString = tldString.toLowerCase();
  		
  		tld = tldMap.get(tldString);
  	}
  	
    return tld;
  }
  
  /**
   * Unavailable, redirected and desired domains get no TLD-level pricing or options here.
   */
  public void addProductOptionsToDomains(){
  	Iterator<SearchedDomain> it = availableDomains.iterator();
  	
  	while(it.hasNext()){
  		addProductOptionToDomain(it.next());
  	}
  	it = premiumDomains.iterator();
  	while(it.hasNext()){
		addProductOptionToDomain(it.next());
	}
  	it = additionalDomains.iterator();
  	while(it.hasNext()){
		addProductOptionToDomain(it.next());
	}
  }
  
  private void addProductOptionToDomain(SearchedDomain sd) {
  	AbstractPricableOptionHolder tldLevelInfo = TldProductInfoMgr.getInstance().getCSAObject().tld(sd);
  	
  	// The pricing map is assigned by reference, not copied, so the domain holds the same map
  	// object as the TLD-level holder.
  	sd.m_hashYearPricing 	= tldLevelInfo.m_hashYearPricing;
  	sd.defaultLength 			= tldLevelInfo.defaultLength;
  	sd.defaultLengthRow 	= tldLevelInfo.defaultLengthRow;
  	sd.firstYear=tldLevelInfo.firstYear;
  	sd.selectedIndex 			= tldLevelInfo.selectedIndex;
  	sd.selectedLength 		= tldLevelInfo.selectedLength;
  	
  	//add options to the domain	
  	final List<DomainSearchResultOption> commonOptions = tldLevelInfo.getOptions();
  	
  	// Each option is copied, so toggling enabled on one domain leaves the TLD-level option
  	// untouched; existing options stay, so a second call adds the same options again.
  	for(DomainSearchResultOption dsro : commonOptions){
  		sd.addOption(new DomainSearchResultOption(dsro));
  	}
  	
	}
  
  public DisplayError[] getErrors()
  {
    return errors;
  }

  public void clear()
  {
    availableDomains.clear();
    unavailableDomains.clear();
    premiumDomains.clear();
    additionalDomains.clear();
    tldMap.clear();
    desiredDomains.clear();
    redirectedDomains.clear();

    activatedProducts = null;
    universalOptions = null;
  }
}
