package com.landeto.mobile.android.core.dpp;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.SearchedTld;
import com.landeto.mobile.android.persist.Persist;
import com.landeto.mobile.android.persist.PersistenceException;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;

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
    public static final int NAV_TO_CART = 24;
    public static final int CREATE_DOMAIN_XML = 19;
    public static final int ADD_TO_CART_SENDING = 26;
    public static final int CREATING_SHOPPER_TOKEN = 31;

    public static final String SLD_TOKEN = "{sld}";
    public static final String DOMAIN_TOKEN = "{domain}";
    public static final String TLD_TOKEN = "{tld}";
    
    public enum SearchType {SINGLE, BULK}
    public static SearchType currentSearchType = SearchType.SINGLE;

    private static final String SELECTED_TLDS = "selectedTlds";
    private static final String DOMAIN_HISTORY = "domainhistory";

    public static HashSet<String> selectedBulkTlds;
    private static boolean processedTLDList = false;
    private static ArrayList<String> searchedDomainsHistory;

    private static Runnable saveDomainHistoryTask;
    private static final int MAX_SAVED_DOMAINS = 100;
    
    static {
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
            searchedDomainsHistory = (ArrayList<String>) Persist.read(GDAndroidApp.getInstance(), DOMAIN_HISTORY);
        } catch (PersistenceException e) {
            Log.w("gd", "no domain history stored");
        }
        if (searchedDomainsHistory == null) {
            searchedDomainsHistory = new ArrayList<String>();
        }
                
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
            result = domain.trim().toLowerCase().replaceAll(" ", "").replaceAll("^www\\.", "");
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
            domainSearchURL = Config.getConfigValue("DPPSingleSearchSubmitURL");
        }
        catch (ConfigNotFetchedException e)
        {
            domainSearchURL = e.defaultValue;
        }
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
    
    public static String toHex(String arg) {
        String result = null;
        try {
        
            String encoded = String.format( "%x", new BigInteger(1,arg.getBytes("UTF-8")) );    
            
            StringBuilder sb = new StringBuilder(encoded);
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
        
        if (!searchedDomainsHistory.contains(domainToAdd) ) {

            synchronized (searchedDomainsHistory) {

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
        
        synchronized (searchedDomainsHistory) {

            ArrayList<String> finalDomainToAdd = new ArrayList<String>();
            for (String domain : domainsToAdd) {
                if(!searchedDomainsHistory.contains(domain))
                    finalDomainToAdd.add(domain);
            }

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
        if (searchedDomainsHistory.contains(domainToRemove)) {
            synchronized (searchedDomainsHistory) {
                searchedDomainsHistory.remove(domainToRemove);
                
                // save from new thread
                new Thread(saveDomainHistoryTask).start();
            }    
        }
    }
    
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
        return new ArrayList<String> (searchedDomainsHistory);
    }


    public static SearchedTld makeSearchedTldFromAtts(Attributes attributes) {
        SearchedTld st = new SearchedTld();
        st.name = Utils.xml().getOptionalAttribute(attributes, "name");
        return st;
    }
}
