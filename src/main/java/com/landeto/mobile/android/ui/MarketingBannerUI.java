/*
 * Fills a Gallery with banner ads and rotates through them. initBannerGallery must run first: it
 * wires the touch, selection and click listeners, creates the adapter and the rotation task, then
 * starts an async Fastball ad load whose callback marks Fastball as checked and calls
 * renderBannerAds. determineBannerGallery picks the banner source each time it is asked,
 * preferring a non-empty Fastball gallery and falling back to the catalog's marketing gallery only
 * once the Fastball load has reported. The touch time stored on the chosen BannerGallery is what
 * holds back automatic rotation.
 */
package com.landeto.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.core.img.ImageUtils;
import com.landeto.mobile.android.marketing.AdManager;
import com.landeto.mobile.android.marketing.BannerGallery;
import com.landeto.mobile.android.marketing.BannerGalleryReceiver;
import com.landeto.mobile.android.marketing.FastballBannerAd;
import com.landeto.mobile.android.marketing.FastballMgr;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.utils.QAModeUtil;

public class MarketingBannerUI
{
  private Activity activity;
  private Gallery galleryUI;
  /**
   * Null until initBannerGallery runs; renderBannerAds and every listener read it, so they depend
   * on that call having happened.
   */
  private BannerGalleryAdapter bannerGalleryAdapter;

  /**
   * Created in initBannerRotator without a looper argument, so it posts to the looper of the
   * thread that called initBannerGallery.
   */
  protected Handler rotationHandler;
  private Runnable rotationTask;

  /**
   * Set by the Fastball load callback; until then determineBannerGallery refuses the catalog
   * gallery and returns null.
   */
  private boolean fastBallAdsChecked = false;
  
  public MarketingBannerUI( Activity activity, Gallery galleryUI )
  {
    this.activity = activity;
    this.galleryUI = galleryUI;
  }
  public void renderBannerAds()
  {
    // Nothing happens without a gallery view or when the chosen gallery is null or empty, so the
    // adapter keeps whatever banners it already had.
    if ( hasBannerGallery() ) 
    {
      final BannerGallery bg = determineBannerGallery();
      if ( bg != null && bg.getCount() != 0 )
      {
        // Refills the adapter on the UI thread: it clears it, adds each banner in gallery order,
        // notifies the view, then restarts rotation if the gallery auto-rotates.
        activity.runOnUiThread( new Runnable() { public void run()
        {
          bannerGalleryAdapter.clear();
          
          int count = bg.getCount();
          for ( int i = 0 ; i < count ; i++ )
          {
            bannerGalleryAdapter.add( bg.getBanner( i ) );
          }
          bannerGalleryAdapter.notifyDataSetChanged();
          
          // banner rotation
          if ( bg.autoRotates )
          {
            startRotatingBanners();
          }
        }});
      }
    }
  }
  public void initBannerGallery()
  {
    galleryUI.setOnTouchListener( new View.OnTouchListener()
    {
      public boolean onTouch( View v, MotionEvent event )
      {
        BannerGallery bg = determineBannerGallery();
        if ( bg != null )
        {
          // Records the touch time; the rotation task will not advance until twice the rotation
          // delay has passed since it. Returning false leaves the touch to the Gallery's own
          // scrolling and clicks.
          bg.bannerGalleryTouched = System.currentTimeMillis();
        }
        return false;
      }
    });
    galleryUI.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected( AdapterView<?> parent, View view, int pos, long id )
      {
        // Clamps a position past the end to the last item, e.g. pos 5 with 3 items reads item 2,
        // before reporting an impression for the selected banner.
        int i = ( ( pos >= bannerGalleryAdapter.getCount() )? ( bannerGalleryAdapter.getCount() - 1 ) : pos );
        FastballBannerAd ad = bannerGalleryAdapter.getItem( i );
        
        FastballMgr.impression( ad );
      }
      public void onNothingSelected( AdapterView<?> parent )
      {
      }
    });
    // Created after the listeners are attached, which works because they read this field only when
    // events arrive.
    bannerGalleryAdapter = new BannerGalleryAdapter( activity, 0 );
    galleryUI.setOnItemClickListener( new AdapterView.OnItemClickListener()
    {
      public void onItemClick( AdapterView<?> parent, View view, int pos, long id )
      {
        // A click starts the banner's CI code tracking, records the click, then opens the banner's
        // target view.
        FastballBannerAd ad = bannerGalleryAdapter.getItem( pos );

        TrackingInfo.startCICodeThread( ad.getCiCode() );
        AdManager.click( ad );
        GDViewController.launchIntentForView( activity, ad.getGDView() );
      }
    });
    galleryUI.setAdapter( bannerGalleryAdapter );
    // The rotation task is built before the async load starts, because its callback can reach
    // startRotatingBanners, which posts that task.
    initBannerRotator();

    BannerGallery.asyncLoadFastballAds( new BannerGalleryReceiver()
    {
      public void loaded( BannerGallery fastballBanners )
      {
        // Set before rendering so determineBannerGallery may now fall back to the catalog gallery
        // when Fastball has no banners.
        fastBallAdsChecked = true;

        renderBannerAds();
      }
    });
  }
  public class BannerGalleryAdapter extends ArrayAdapter< FastballBannerAd >
  {
    public BannerGalleryAdapter( Context context, int textViewResourceId )
    {
      super( context, textViewResourceId );
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView imgview;
      // Same clamp as the selection listener: an out-of-range position shows the last banner.
      int pos = ( ( position >= getCount() ) ? ( getCount() - 1 ) : position );
      FastballBannerAd ad = getItem( pos );
      if ( convertView != null ) {
        imgview = ( ImageView ) convertView;
      } else {
        imgview = new ImageView( MarketingBannerUI.this.activity );
      }
      String url = ad.getImgURL();
      // Clearing the bitmap first keeps a recycled ImageView from showing the previous banner
      // while the new image loads.
      imgview.setImageBitmap( null );
      ImageUtils.instance().loadImageLocallyOrRemotely( imgview, url );
      return imgview;
    }
  }
  private void initBannerRotator()
  {
    rotationHandler = new Handler();
    // Reposts itself every rotationDelay seconds while the gallery is shown and has more than one
    // banner; once either fails it stops rescheduling until startRotatingBanners posts it again.
    // With rotationDelay 5 it runs every 5000 ms but advances only when the last touch is more
    // than 10000 ms old, wrapping from the last banner to position 0.
    rotationTask = new Runnable() { public void run()
    {
      if ( galleryUI.isShown()  ) 
      {
        BannerGallery bg = determineBannerGallery();
        if ( bg != null && bg.getCount() > 1 )
        {
          rotationHandler.postDelayed( this, bg.rotationDelay * 1000 );
          if ( ( System.currentTimeMillis() - bg.bannerGalleryTouched ) > ( bg.rotationDelay * 1000 * 2 ) ) 
          {
            int currentPos = galleryUI.getSelectedItemPosition();
            int newPos = currentPos + 1;
            if ( newPos >= bg.getCount() )
            {
              newPos = 0;
            }
            galleryUI.setSelection( newPos, true );
            Animation anim = AnimationUtils.loadAnimation( activity, android.R.anim.fade_in );
            anim.setDuration( 1000 );
            galleryUI.setAnimation( anim );
          }
        }
      }
    }};
  }
  protected BannerGallery determineBannerGallery()
  {
    BannerGallery bg = null;
    // A Fastball gallery with at least one banner always wins; the catalog gallery is used only
    // after the Fastball check, and otherwise the result is null.
    if ( AdManager.getFastballHomeBannerGallery() != null && AdManager.getFastballHomeBannerGallery().getCount() > 0 ) {
      QAModeUtil.footerStatus( "gallery source: fastball" );
      bg = AdManager.getFastballHomeBannerGallery();
    } else if ( CatalogMgr.getInstance().getCSAObject() != null && CatalogMgr.getInstance().getCSAObject().marketing != null ) {
      if ( fastBallAdsChecked ) {
        QAModeUtil.footerStatus( "gallery source: catalog" );
        bg = CatalogMgr.getInstance().getCSAObject().marketing.bannerGallery;
      } else {
        QAModeUtil.toasty( "not showing catalog ads yet, still checking Fastball" );
      }
    }
    return bg;
  }
  public boolean hasBannerGallery()
  {
    return ( galleryUI != null );
  }
  private void startRotatingBanners()
  {
    // Removing any pending run first keeps repeated renders from stacking several scheduled
    // rotations.
    rotationHandler.removeCallbacks( rotationTask );
    BannerGallery bg = determineBannerGallery();
    if ( bg.getCount() > 0 )
    {
      // Resets to the first banner, so the first automatic advance comes one full delay later.
      galleryUI.setSelection( 0 );
    }
    rotationHandler.postDelayed( rotationTask, bg.rotationDelay * 1000 );
  }

}
