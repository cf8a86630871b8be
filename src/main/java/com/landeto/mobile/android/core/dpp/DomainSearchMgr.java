package com.landeto.mobile.android.core.dpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.BulkDomainSearchActivity;
import com.landeto.mobile.android.DPPSearchActivity;
import com.landeto.mobile.android.DisplayErrorException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.DomainProduct;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.SearchedTld;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.persist.Persist;
import com.landeto.mobile.android.persist.PersistenceException;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Static holder for domain search state: the search history, the selected bulk TLDs, native
 * results per search type, and the cart request for searched domains.
 */
public class DomainSearchMgr
{
    
    /* Domain Search Progress Message codes */
    public static final int DOMAIN_SEARCH_START = 1;
    public static final int DOMAIN_SEARCH_FETCHING = 2;
    public static final int DOMAIN_SEARCH_PROCESSING = 3;
    public static final int DOMAIN_SEARCH_PARSING = 4;
    public static final int DOMAIN_SEARCH_RESULTS_READY = 5;
    public static final int DOMAIN_SEARCH_DONE = 6;
    public static final int DOMAIN_SEARCH_ERROR = 7;
    public static final int DOMAIN_SEARCH_LOADING_PRODUCT_INFO = 8;
    public static final int DOMAIN_SEARCH_CANCELED = 9;

    /* Add to cart and shopper token message codes */
    public static final int ADD_TO_CART_BEGIN = 21;
    public static final int ADD_TO_CART_DONE = 22;
    public static final int ADD_TO_CART_ERROR = 23;
    public static final int ADD_TO_CART_DUPLICATE_ERROR = 25;
    /**
     * Codes are not in name order (NAV_TO_CART is 24, the duplicate error 25, CREATE_DOMAIN_XML
     * 19); each must stay distinct, since handlers tell messages apart by this value.
     */
    public static final int NAV_TO_CART = 24;
    public static final int CREATE_DOMAIN_XML = 19;
    public static final int ADD_TO_CART_SENDING = 26;
    public static final int CREATING_SHOPPER_TOKEN = 31;

    /**
     * Placeholders in the configured search URL, filled in by determineDomainSearchURL.
     */
    public static final String SLD_TOKEN = "{sld}";
    public static final String DOMAIN_TOKEN = "{domain}";
    public static final String TLD_TOKEN = "{tld}";
    
    public enum SearchType {SINGLE, BULK}
    /**
     * Chooses which stored result hasResults, clearResultsForCurrentSearchType and the cart XML
     * use, and which screen launchDomainSearch opens.
     */
    public static SearchType currentSearchType = SearchType.SINGLE;

    /** results of the last native search, per search type */
    private static EnumMap<SearchType, DomainSearchResult> domainSearchResults = new EnumMap<SearchType, DomainSearchResult>(SearchType.class);

    /** text of the bulk search box kept while the bulk search runs */
    public static String cacheBulkSearchText;

    private static final String SELECTED_TLDS = "selectedTlds";
    private static final String DOMAIN_HISTORY = "domainhistory";

    /**
     * Restored from storage at class load; it starts as just COM when nothing usable is stored.
     */
    public static HashSet<String> selectedBulkTlds;
    private static boolean processedTLDList = false;
    /**
     * Newest first, at most MAX_SAVED_DOMAINS entries, and saved under DOMAIN_HISTORY after each
     * change.
     */
    private static ArrayList<String> searchedDomainsHistory;

    private static Runnable saveDomainHistoryTask;
    private static final int MAX_SAVED_DOMAINS = 100;
    
    static {
        // Any failure while reading the TLDs, including a wrong stored type, falls through to the
        // COM default.
        try {
            selectedBulkTlds = (HashSet<String>) Persist.read(GDAndroidApp.getInstance(), SELECTED_TLDS);
        } catch (Exception e) {
            Log.w("gd", "No previously selected bulk TLDs");
        }
        
        if (selectedBulkTlds == null) {
            selectedBulkTlds = new HashSet<String>();
            //Set COM as default
            selectedBulkTlds.add("COM");
        }
        
        // Set up domain history list
        try {
            // Only PersistenceException is caught here; any other failure while reading escapes
            // the class initializer.
            searchedDomainsHistory = (ArrayList<String>) Persist.read(GDAndroidApp.getInstance(), DOMAIN_HISTORY);
        } catch (PersistenceException e) {
            Log.w("gd", "no domain history stored");
        }
        if (searchedDomainsHistory == null) {
            searchedDomainsHistory = new ArrayList<String>();
        }
                
        // The task reads the static field when it runs, so it saves whichever list is current
        // then, including one swapped in by trimming.
        saveDomainHistoryTask = new Runnable() {
            public void run() {
                try {
                    // use saved domain history for storage
                    Persist.write(GDAndroidApp.getInstance(), searchedDomainsHistory, DOMAIN_HISTORY);
                } catch (PersistenceException e) {
                    e.printStackTrace();
                }
            }
        };        
    }
    

    /**
     * Records the search in history first, then opens the web search page for it.
     */
    public static void searchDomain(String searchDomain, Activity activity, String eventSource)
    {
        /*
         * Adding to History
         */
        addToHistory(searchDomain);

        // Go to the Web View for domain search
        DomainSearchMgr.goToWebDomainSearch(activity, searchDomain);
    }

    /**
     * Normalize the domain string for database purposes
     * 
     * @param domain domain string from search view
     * @return lower case domain string without spaces or www
     */
    private static String cleanDomainString(String domain)
    {
        String result;
        
        if (domain == null) {
            result = null;
        } else {
            result = domain.trim().toLowerCase(Locale.US).replaceAll(" ", "").replaceAll("^www\\.", "");
        }
        
        return result;
    }
    
    private static void goToWebDomainSearch(Activity activity, String searchDomain) {
        DomainSearchParams dsp = extractDomainSearchParams(searchDomain);
        String domainSearchURL = determineDomainSearchURL(searchDomain, dsp);
        GDWebViews.loadWebView(activity, domainSearchURL);
    }

    private static String determineDomainSearchURL(String searchDomain, DomainSearchParams dsp) {
        String domainSearchURL;

        try
        {
            // Falls back to the default carried by the exception when the config has not been
            // fetched.
            domainSearchURL = Config.getConfigValue("DPPSingleSearchSubmitURL");
        }
        catch (ConfigNotFetchedException e)
        {
            domainSearchURL = e.defaultValue;
        }
        // The raw domain is substituted last, so braces typed in the search text are never read as
        // tokens; a null tld leaves {tld} empty.
        domainSearchURL = domainSearchURL.replace(SLD_TOKEN, dsp.sld);
        domainSearchURL = domainSearchURL.replace(TLD_TOKEN, (dsp.tld == null  ? "" : dsp.tld));
        domainSearchURL = domainSearchURL.replace(DOMAIN_TOKEN, searchDomain);
        return domainSearchURL;
    }
    
    static class DomainSearchParams {
        String sld;
        String tld;
    }

    private static DomainSearchParams extractDomainSearchParams(String host) {
        DomainSearchParams dsp = new DomainSearchParams();
        
        if (!StringUtil.isBlank(dsp.tld)) {
            // replace tld with empty string
            dsp.sld = host.replace("."+dsp.tld, "");
        } else {
            // see if there's a second-level domain
            int idx = host.indexOf('.');
            // Splits at the first dot only when that dot is neither first nor last:
            // "example.co.uk" gives sld "example" and tld "co.uk", each encoded by toHex. ".com"
            // and "com." stay whole as the sld.
            if(idx > 0 && idx < host.length()-1) {
                // tld+sld
                dsp.tld = toHex(host.substring(idx+1));
                dsp.sld = toHex(host.substring(0,idx));
            } else {
                // no tld found, use the whole host as sld
                dsp.sld = toHex(host);
            }
        }
        return dsp;
    }
    
    /**
     * Percent-encodes every UTF-8 byte: "ab" gives bytes 0x61 0x62, hex "6162", then "%61%62". A
     * null argument throws, and null is returned only if UTF-8 is unsupported.
     */
    public static String toHex(String arg) {
        String result = null;
        try {
        
            String encoded = String.format( "%x", new BigInteger(1,arg.getBytes("UTF-8")) );    
            
            StringBuilder sb = new StringBuilder(encoded);
            // Each insert lengthens the text by one, so stepping by 3 lands in front of each
            // two-digit byte.
            for(int i = 0; i < sb.length(); i+=3) {
                sb.insert(i, "%");
            }
            result = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String getSingleDomainSearchCiCode(String eventSource)
    {
        String ciCode = null;

        if (!TextUtils.isEmpty(eventSource)) {

            if (eventSource.equals("HomeView")) 
            {
                // HomeView domain search
                ciCode = "61299";

            } 
            else if (eventSource.equals("Menu"))
            {
                // Menu domain search
                ciCode = "61301";

            } 
            else if (eventSource.equals("CartView"))
            {
                // Cart View domain search
                ciCode = "61302";

            } 
            else if (eventSource.equals("SingleDomainSearchResultsView"))
            {
                // Single domain search on the search results view
                ciCode = "61303";

            } 
            else if (eventSource.equals("CatalogView"))
            {
                // Catalog View domain search
                ciCode = "61304";

            } 
            else if (eventSource.equals("ContactUsView"))
            {
                // Contact Us View domain search
                ciCode = "61305";

            }

        }

        if (ciCode == null) {
            // Unknown event source
            ciCode = "61307";
        }

        return ciCode;
    }
    
    /**
     * Add a single domain name to the searched domain history
     * @param domainToAdd as provided by search query
     */
    public static void addToHistory(String domainToAdd) {
        
        // A name already in history is not added again or moved to the front.
        if (!searchedDomainsHistory.contains(domainToAdd) ) {

            synchronized (searchedDomainsHistory) {

                // The newest name goes at index 0, so the trim below keeps the most recent; adding
                // a 101st name drops the entry at index 100.
                searchedDomainsHistory.add(0, domainToAdd);
                
                // don't let it grow indefinitely
                if (searchedDomainsHistory.size() > MAX_SAVED_DOMAINS) {
                    // so just keep the most recent
                    searchedDomainsHistory = new ArrayList<String> (searchedDomainsHistory.subList(0, MAX_SAVED_DOMAINS));
                }
                // save from new thread
                new Thread(saveDomainHistoryTask).start();
            }
        }
    }
    
    /**
     * Add several domain names to the searched domain name history
     * @param domainsToAdd domains to add
     */
    public static void addToHistory(List<String> domainsToAdd) {
        
        // Only names already in history are skipped; repeats within domainsToAdd are kept.
        synchronized (searchedDomainsHistory) {

            ArrayList<String> finalDomainToAdd = new ArrayList<String>();
            for (String domain : domainsToAdd) {
                if(!searchedDomainsHistory.contains(domain))
                    finalDomainToAdd.add(domain);
            }

            // The batch keeps its given order at the front, and the save below runs even when
            // nothing was added.
            searchedDomainsHistory.addAll(0, finalDomainToAdd);

            // don't let it grow indefinitely
            if (searchedDomainsHistory.size() > MAX_SAVED_DOMAINS) {
                // so just keep the most recent
                searchedDomainsHistory = new ArrayList<String> (searchedDomainsHistory.subList(0, MAX_SAVED_DOMAINS));
            }
            
            // save from new thread
            new Thread(saveDomainHistoryTask).start();
        }
    }
   

    /**
     * Remove a single domain name from the searched domain name history
     * @param domainToRemove
     */
    public static void removeFromHistory(String domainToRemove) {
        // List.remove drops only the first match; nothing is saved when the name is absent.
        if (searchedDomainsHistory.contains(domainToRemove)) {
            synchronized (searchedDomainsHistory) {
                searchedDomainsHistory.remove(domainToRemove);
                
                // save from new thread
                new Thread(saveDomainHistoryTask).start();
            }    
        }
    }
    
    /**
     * Storing null leaves no saved history, so the next class load starts from an empty list.
     */
    public static void clearHistory() {
        searchedDomainsHistory.clear();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Persist.write(GDAndroidApp.getInstance(), null, DOMAIN_HISTORY);
                } catch (PersistenceException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Give a copy of the domain recent searches list
     * @return most recently searched domains
     */
    public static ArrayList<String> searchHistory() {
        // Returns a copy, so callers cannot change the stored history.
        return new ArrayList<String> (searchedDomainsHistory);
    }


    public static DomainSearchResult getDomainSearchResults(SearchType searchType) {
        return domainSearchResults.get(searchType);
    }

    public static void setDomainSearchResults(SearchType searchType, DomainSearchResult result) {
        // One result per search type; storing a new one replaces the previous result.
        domainSearchResults.put(searchType, result);
    }

    /**
     * @return true if there are results for the current search type
     */
    public static boolean hasResults() {
        return getDomainSearchResults(currentSearchType) != null;
    }

    public static void clearResultsForCurrentSearchType() {
        domainSearchResults.remove(currentSearchType);
    }

    /**
     * Start a new native search of the current search type
     */
    public static void launchDomainSearch(Activity activity) {
        Intent intent;
        // BULK opens the bulk search screen; any other type opens the single search screen.
        if (currentSearchType == SearchType.BULK) {
            intent = new Intent(activity, BulkDomainSearchActivity.class);
        } else {
            intent = new Intent(activity, DPPSearchActivity.class);
        }
        activity.startActivity(intent);
    }

    /**
     * Add the domains, with their selected length, options and products, to the cart of the current
     * shopper (an empty shopper is created when there is none). Progress is reported to the handler.
     *
     * @param domains domains to add
     * @param handler receives CREATE_DOMAIN_XML (obj = the domain), CREATING_SHOPPER_TOKEN and ADD_TO_CART_SENDING
     * @throws DisplayErrorException when the domains could not be added
     */
    public static void sendAddDomainsRequest(List<SearchedDomain> domains, Handler handler) throws DisplayErrorException {
        // All domain XML is built before the shopper check and the send, so a failure while
        // building sends nothing. An empty list still sends a request with no items.
        StringBuilder addItemXML = new StringBuilder();
        for (SearchedDomain domain : domains) {
            Message.obtain(handler, CREATE_DOMAIN_XML, domain).sendToTarget();
            addItemXML.append(generateAddDomainXML(domain));
        }

        // The request goes out only after a shopper exists; an empty one is created when none is
        // present.
        if (!ShopperMgr.isShopperPresent()) {
            Message.obtain(handler, CREATING_SHOPPER_TOKEN).sendToTarget();
            ShopperMgr.createEmptyShopperAndGetAuthToken();
        }

        Message.obtain(handler, ADD_TO_CART_SENDING).sendToTarget();
        String response;
        try {
            response = GDCSAClient.instance().addToCartWS(addItemXML.toString());
        } catch (WebServicesException e) {
            throw new DisplayErrorException(GDAndroidApp.getInstance().getString(R.string.dialog_message_error_unable_to_add_domains_to_cart), e);
        }

        // Only the first reported error is thrown; any others are dropped.
        DisplayError[] errors = GDCSAClient.instance().checkForErrors(response);
        if (errors.length > 0) {
            throw new DisplayErrorException(errors[0]);
        }
    }

    /**
     * Cart item of one domain: its selected registration, its options and its enabled products
     */
    private static String generateAddDomainXML(SearchedDomain domain) {
        StringBuilder xml = new StringBuilder();
        xml.append("<Domain ");
        xml.append(Utils.xml().attr("name", domain.name));
        xml.append(Utils.xml().attr("sld", domain.sld));
        xml.append(Utils.xml().attr("tld", domain.tld));
        // The pf_id comes from the pricing entry at the selected index; when there is no entry
        // there, the attribute is left out.
        DomainProduct registration = domain.m_hashYearPricing.get(domain.selectedIndex);
        if (registration != null) {
            xml.append(Utils.xml().attr("pf_id", registration.pfid));
        }
        xml.append(Utils.xml().attr("length", domain.selectedLength));
        // Vendor, commission and price are written together, and only when a vendor id is set.
        if (!TextUtils.isEmpty(domain.mVendorId)) {
            xml.append(Utils.xml().attr("vendor_id", domain.mVendorId));
            xml.append(Utils.xml().attr("commission", domain.mCommission));
            xml.append(Utils.xml().attr("price", domain.mPremiumPrice));
        }
        // A value of -1 marks no spin source, and the attribute is left out.
        if (domain.mSpinSource != -1) {
            xml.append(Utils.xml().attr("spin_source", domain.mSpinSource));
        }
        xml.append(">");
        // Options are written before products inside the Domain element.
        for (DomainSearchResultOption option : domain.getOptions()) {
            xml.append(option.generateAddItemXML());
        }
        // The list is copied so that adding the activated products leaves the domain's own list
        // unchanged.
        List<TldProductInfo.TldProduct> products = new ArrayList<TldProductInfo.TldProduct>(domain.getProducts());
        DomainSearchResult result = getDomainSearchResults(currentSearchType);
        // The activated products of the current search are added to every domain in the request.
        if (result != null && result.activatedProducts != null) {
            // the products chosen to activate the domains with
            products.addAll(result.activatedProducts.getProducts());
        }
        for (TldProductInfo.TldProduct product : products) {
            // Disabled products are left out of the cart request.
            if (product.enabled) {
                xml.append(generateAddProductXML(product));
            }
        }
        xml.append("</Domain>");
        return xml.toString();
    }

    private static String generateAddProductXML(TldProductInfo.TldProduct product) {
        StringBuilder xml = new StringBuilder();
        xml.append("<Product ");
        xml.append(Utils.xml().attr("id", product.id));
        xml.append(Utils.xml().attr("pf_id", product.getSelectedPfid()));
        xml.append("/>");
        return xml.toString();
    }

    /**
     * Only the name attribute is read; every other field keeps its default.
     */
    public static SearchedTld makeSearchedTldFromAtts(Attributes attributes) {
        SearchedTld st = new SearchedTld();
        st.name = Utils.xml().getOptionalAttribute(attributes, "name");
        return st;
    }
}
