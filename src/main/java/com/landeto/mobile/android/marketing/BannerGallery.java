package com.landeto.mobile.android.marketing;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A gallery is a set of banner ads that will be rotated through in the UI. This
 * is a first-class object as it has behaviors and properties of its own and is 
 * not just a passive array of ads.
 */
@SuppressWarnings("serial")
public class BannerGallery implements Serializable {
    
    public static final int FASTBALL_LOADED_INTO_AD_MANAGER = 49873;
    
    private ArrayList<FastballBannerAd> ads = new ArrayList<FastballBannerAd>();
    public long bannerGalleryTouched;     // when user last 'touched' this gallery
    public boolean autoRotates = true;    // default for fastballs
    public int rotationDelay = 10;
    
    /**
     * Attributes are ignored; a new gallery is empty with autoRotates true and rotationDelay 10.
     */
    public BannerGallery(Attributes atts) {}

    public static void asyncLoadFastballAds() {
        asyncLoadFastballAds(null);
    }
    
    /**
     * load up fastball ads from server and send them along when retrieved
     */
    public static void asyncLoadFastballAds(final BannerGalleryReceiver bannerGalleryReceiver) {
        // Runs on a new thread named "fbfetch", so the receiver is called on that thread. If
        // fetching or parsing throws, the trace is printed and the receiver is never called.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    BannerGallery fastballBanners = FastballMgr.fetchFastballAds();
                    if (fastballBanners != null) {
                        // Stored before the receiver is told, so the receiver can read it back
                        // from AdManager. A null result leaves any earlier stored gallery in
                        // place.
                        AdManager.setFastballHomeBannerGallery(fastballBanners);
                        if (bannerGalleryReceiver != null)
                            bannerGalleryReceiver.loaded(fastballBanners);
                    } else if (bannerGalleryReceiver != null) {
                        bannerGalleryReceiver.loaded(null); // receiver must handle null
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "fbfetch");
        t.start();
    }
    
    public void addBannerAd(FastballBannerAd bannerAd) {
        ads.add(bannerAd);
    }
    
    public int getCount() {
        return ads.size();
    }
    
    public FastballBannerAd getBanner(int position) {
        // Throws IndexOutOfBoundsException outside 0..getCount()-1.
        return ads.get(position);
    }

    @Override
    public String toString() {
        return "[BannerGallery numAds=" + getCount() + "]";
    }
}
