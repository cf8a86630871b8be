package com.landeto.mobile.android.marketing;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.core.img.ImageUtils;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.utils.UIUtil;

/**
 * Marketing (or "Advertisement") business logic for the GD Mobile App;
 * maintains which banner the user clicked upon last.
 */
public class AdManager {
    
    /**
     * Last ad passed to click(); null before any click and after clearOffer().
     */
    static AbstractAd currentAd = null; 
    static BannerGallery fastballHomeBannerGallery = null;
    // TODO: may need affinity -- as user moves from home page to detail pages and back -- etc
    
    public static AbstractAd getCurrentAd() {
        return currentAd; 
    }
    
    /**
     * Forget the last clicked ad
     */
    public static void clearOffer() {
        currentAd = null;
    }
    
    public static void clearHomeBanners() {
        setFastballHomeBannerGallery(null);    
    }
    
    public static void setFastballHomeBannerGallery(BannerGallery homeBannerGalllery) {
        // Setter and getter lock on the same application instance, so the gallery is swapped and
        // read under one monitor, including from the "fbfetch" load thread.
        synchronized (GDAndroidApp.getInstance()) { // recall that our GD App object is at the heart of our "process;"
            AdManager.fastballHomeBannerGallery = homeBannerGalllery;
        }
    }
    
    public static BannerGallery getFastballHomeBannerGallery() {
        synchronized (GDAndroidApp.getInstance()) { // recall that our GD App object is at the heart of our "process;"
            return AdManager.fastballHomeBannerGallery;
        }
    }
    
    /**
     * User clicked on a marketing or fastball ad; we need to handle it accordingly
     */
    public static void click(AbstractAd banner) {  // TODO: is not having a finer-grained ad object problematic?
        // Every clicked ad becomes current, fastball or not; only fastballs with a positive offer
        // id also get a click logged.
        currentAd = banner;
        if (isFastball(banner)) {
            FastballMgr.clickFastball((FastballBannerAd)banner);
        }
    }
    
    public static boolean isMarketing(AbstractAd ad) {
        // Separate from isFastball: a FastballBannerAd with offer id 0 is neither marketing nor
        // fastball.
        return ad instanceof CatalogMarketingAd;
    }
    
    public static boolean isFastball(AbstractAd ad) {
        return FastballMgr.isFB(ad);
    }
    
    /**
     * Does nothing when imageView is null or the catalog has no banner of this type; only a
     * missing catalog is logged. Portrait orientation picks portraitImgURL, otherwise
     * landscapeImgURL.
     */
    public static void loadImageViewForType(ImageView imageView, String bannerXMLObjectType, Activity activity) {
        if (imageView != null) {
            Catalog csaObj = CatalogMgr.getInstance().getCSAObject();
            if (csaObj != null) {
                CatalogMarketingAd banner = csaObj.marketing.getBanner(bannerXMLObjectType);
                if (banner != null) {
                    String imgURL = UIUtil.isPortrait(activity) ? banner.portraitImgURL : banner.landscapeImgURL; 
                    ImageUtils.instance().loadImageLocallyOrRemotely(imageView, imgURL);
                }
            } else {
                Log.w("gd", "No catalog.. need to load it before we can grab marketing banner");
            }
        }
    }

    /**
     * TODO: System for determining which URL's have banners and which do not; 
     * probably a mapping of regex to image type (eg: banner strings )
     * @param urlString
     * @return always null for now
     */
    public static CatalogMarketingAd retrieveBannerForURL(String urlString) {
        return null;
    }
    
    /**
     *  map urls to appropriate type to query with, such as Login, KeepShopping, Buy, Upsell, Alert etc...
     */
    public static String getTypeForURL(String urlString) {
        // Null for every URL that is not a cart order confirmation.
        String type = null;
        if (GDWebViews.isCartOrderConfirmation(urlString)) {
            type = "KeepShoppingBanner"; // Do we want this typing to align with the xml object type returned from the server?
        }
        return type;
    }
}
