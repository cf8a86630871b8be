/*
 * Marketing data for the catalog: a banner gallery plus named banner ads kept in a map keyed by
 * name.
 */
package com.landeto.mobile.android.core.catalog;

import com.landeto.mobile.android.marketing.BannerGallery;
import com.landeto.mobile.android.marketing.CatalogMarketingAd;

import java.io.Serializable;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class CatalogMarketingInfo implements Serializable {

    /**
     * Names to use as keys with addBanner and getBanner.
     */
    public static final String MARKETING_BANNER_SEARCH_DISPLAY_IMAGE = "SearchDisplayImage";
    public static final String MARKETING_BANNER_KEEP_SHOPPING_BANNER = "KeepShoppingBanner";
    public static final String MARKETING_BANNER_MAIN_HOME_SEARCH = "MainSearchBannerImage";
    
    public BannerGallery bannerGallery;
    private HashMap<String, CatalogMarketingAd> marketingBanners = new HashMap<String, CatalogMarketingAd>();

    /**
     * Ignores its SAX attributes; the gallery stays null and banners are added afterwards through
     * addBanner.
     */
    public CatalogMarketingInfo(Attributes attributes) {
    
    }

    /**
     * A second banner under the same name replaces the first; getBanner returns null for names
     * never added.
     */
    public void addBanner(String name, CatalogMarketingAd element) {
        this.marketingBanners.put(name, element);
    }

    public CatalogMarketingAd getBanner(String name) {
        return marketingBanners.get(name);
    }
}
