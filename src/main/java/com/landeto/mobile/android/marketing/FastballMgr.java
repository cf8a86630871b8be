package com.landeto.mobile.android.marketing;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.FastballBannerHandler;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The Fastball Manager tracks and parses Fastball inventory, which is 
 * shipped in "banner galleries;" handles all networking behaviors associated with 
 * loading Fastball banners as well as tracking performance of Fastball ads
 */
public class FastballMgr {
    
    public static final String BANNER_AD = "BannerAd";
    public static final String BANNER_GALLERY = "BannerGallery";
    private static final int MAX_LOG_SIZE_BEFORE_SENDING = 30;
    private static FastballLog currentLog; 
    /**
     * One worker thread: uploads run off the caller's thread, one at a time, in submission order.
     */
    private static ExecutorService exec = Executors.newSingleThreadExecutor();
    
    /**
     * Requests the Fastball banners from CSA and parses them into a gallery
     * 
     * @return null if Fastball is disabled
     */
    public static BannerGallery fetchFastballAds() throws WebServicesException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException {
        // When FASTBALL_DISABLED, no request is made and null is returned.
        BannerGallery bannerGallery = null;    
        if (!GDAndroidConstants.FASTBALL_DISABLED) {
            // Holds the screen width in pixels; above 320 asks for "high", e.g. 480 gives "high",
            // 320 gives "low".
            int dpi = GDAndroidApp.getMetrics().widthPixels;                                                 // screen width in pixels
            String displaySize = dpi > 320 ? "high" : "low";                                                 // wider screens get the high resolution banners
            String propertyXML = GDCSAClient.instance().fastballBannersWS(displaySize);              // response is XML, parsed with SAX
            FastballBannerHandler contHandler = new FastballBannerHandler();
            Utils.xml().parseViaSAX(propertyXML, contHandler); 
            bannerGallery = contHandler.bannerGallery;
            
        } // else leave objects null
        return bannerGallery;
    }
    
    /** Logs an impression of the given ad
     */
    public static void impression(FastballBannerAd fastballBannerAd) {
        // The log is created and the size check runs even when the ad is not a valid fastball.
        FastballLog fblog = getOrCreateCurrent();
        if (isFB(fastballBannerAd)) {
            addEventToLog(fblog, createImpressionEvent(fastballBannerAd, fblog));
        }
        flushIfTooBig(fblog);
    }
    
    /**
     * Logs a click on the given ad
     */
    static void clickFastball(FastballBannerAd fastballBannerAd) { 
        FastballLog fblog = getOrCreateCurrent();
        if (isFB(fastballBannerAd)) {
            FastballLog.EventInfo ev = createClickEvent(fastballBannerAd, fblog);
            addEventToLog(fblog, ev);
            
            /*DebugMode*/ QAModeUtil.toasty("Fastball (" + ev.type + "): " + ev.offerID);
        }
        flushIfTooBig(fblog);
    }

    protected static void addEventToLog(FastballLog fblog,
            FastballLog.EventInfo ev) {
        // The BANNER_AD constant is the shared lock for currentLog and its event list, also taken
        // in getOrCreateCurrent and sendLog.
        synchronized(BANNER_AD) {
            fblog.addEvent(ev);
        }
    }

    private static void flushIfTooBig(FastballLog fblog) {
        // At 30 events or more the log is handed off; the next impression or click starts a new
        // one.
        if (fblog.getCount() >= MAX_LOG_SIZE_BEFORE_SENDING)  
            sendLog();
    }

    /**
     * Must have an offerId inside to be valid; handles all things 'null'
     */
    static boolean isFB(AbstractAd ad) {
        // Only a FastballBannerAd with fbOfferId above zero counts; null and CatalogMarketingAd
        // give false.
        return ad != null && (ad instanceof FastballBannerAd) && ((FastballBannerAd)ad).fbOfferId > 0;
    }
    
    /**
     * Only one log of events for now -- when it is ready, hand it off to our
     * CSA services for processing and start a new one
     */
    public static void sendLog() {
        if (currentLog != null) {
            // Detached under the lock so later events go into a fresh log from getOrCreateCurrent;
            // this one is then only read by the upload task.
            final FastballLog logToSend = currentLog;
            synchronized (BANNER_AD) {
                currentLog = null;
                if (logToSend.getCount() > 0) {
                    /*DebugMode*/ QAModeUtil.toasty("Sending " + logToSend.getCount() + " Fastball event" + (logToSend.getCount() == 1 ? "" : "s")); // TODO: use a timer/thread and call sendLog on timeout
                } else {
                    /*Debugmode*/ QAModeUtil.toasty("No Fastball events to send..");
                }
                Runnable runnable = new Runnable() {
                    public void run() {                        
                        try {
                            // An empty log makes no service call, only the toast.
                            if (logToSend.getEvents().size() > 0) { // TODO: confirm w/ CSA if this is proper behavior for them                                
                                GDCSAClient.instance().fastballLogImpressionsWS(logToSend);
                            }
                        } catch (WebServicesException e) {
                            // On failure the events in this log are dropped; they are not put back
                            // into currentLog.
                            e.printStackTrace();
                        }}};
                exec.execute(runnable);
            }
        }
    }
    
    private static FastballLog.EventInfo createClickEvent(FastballBannerAd ad, FastballLog log) {
        FastballLog.EventInfo ei = createAdEvent(ad, log);
        ei.type = FastballLog.EventType.CLICK; 
        return ei;
    }
    
    
    private static FastballLog.EventInfo createImpressionEvent(FastballBannerAd ad, FastballLog log) {
        FastballLog.EventInfo ei = createAdEvent(ad, log);
        ei.type = FastballLog.EventType.IMPRESSION; 
        return ei;
    }
    
    private static FastballLog.EventInfo createAdEvent(FastballBannerAd ad, FastballLog log) {
        // Ties the event to this log but does not add it; callers go through addEventToLog.
        FastballLog.EventInfo ei = log.new EventInfo();
        ei.offerID = ad.fbOfferId;
        return ei;
    }
    
    private static FastballLog getOrCreateCurrent() {
        synchronized(BANNER_AD) {
            if (currentLog == null) {
                currentLog = new FastballLog();
            }
        }
        return currentLog;
    }
}
