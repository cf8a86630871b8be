package com.landeto.mobile.android.marketing;

/**
 * Callback receiver notified when BannerGallery has been initiated in an
 * asynchronous thread; blackbox pattern aka Hollywood Principle 
 */
public interface BannerGalleryReceiver {
    
    /**
     * Async'ly loaded and ready to send along
     * @param bannerGallery null if unable to load
     */
    public void loaded(BannerGallery bannerGallery);
}
