/*
 * Builds a BannerGallery from the banners response. The gallery element creates the gallery, and
 * each banner ad element creates an ad and adds it to that gallery. While an ad is open,
 * getCurrentViewHolder hands it to the base handler.
 */
package com.landeto.mobile.sax;

import com.landeto.mobile.android.core.catalog.GDViewHolder;
import com.landeto.mobile.android.marketing.BannerGallery;
import com.landeto.mobile.android.marketing.FastballBannerAd;
import com.landeto.mobile.android.marketing.FastballMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the Fastball banners response into a BannerGallery of FastballBannerAds.
 * A View element within a BannerAd becomes the GDView of that ad.
 */
public class FastballBannerHandler extends GDViewHandler
{
    public BannerGallery bannerGallery;

    protected FastballBannerAd bannerAd;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // An ad element is added to bannerGallery, so it expects the gallery element to have
        // opened before it.
        if (localName.compareTo(FastballMgr.BANNER_GALLERY) == 0)
        {
            bannerGallery = new BannerGallery(attributes);
        }
        else if (localName.compareTo(FastballMgr.BANNER_AD) == 0)
        {
            bannerAd = new FastballBannerAd(attributes);
            bannerGallery.addBannerAd(bannerAd);
        }

        // This call comes after the ad is created, so the base handler already sees the new ad as
        // the current holder.
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        if (localName.compareTo(FastballMgr.BANNER_AD) == 0)
        {
            // With no open ad, getCurrentViewHolder returns null for any View outside an ad.
            bannerAd = null;
        }
    }

    @Override
    protected GDViewHolder getCurrentViewHolder()
    {
        return bannerAd;
    }
}
