/*
 * Shows the home list of Mirage items, a welcome line, and an access-accounts button whose
 * visibility depends on the current shopper. On each resume while it is the main activity's home
 * fragment, cached MirageController data is rendered at once if it is current. Otherwise the list
 * is cleared and a MirageLoaderTask fetches data in the background, falling back to the cached
 * copy on failure. MirageAdapter draws promo rows and plain item rows; closing a row records the
 * time in shared preferences and drops the row. Item clicks open a URL, launch an installed app or
 * hand off to GDViewController.
 */
package com.landeto.mobile.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landeto.mobile.android.AccountsPager;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.GoDaddyMainActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ShopperLoginActivity;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.MirageController;
import com.landeto.mobile.android.core.MirageData;
import com.landeto.mobile.android.core.MirageObject;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.core.img.ImageUtils;
import com.landeto.mobile.utils.StringUtil;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;

/**
 * This fragment renders the homepage list of Mirage items.
 */
public class HomeAuthFragment extends com.actionbarsherlock.app.SherlockFragment
  implements
      View.OnClickListener,
      AdapterView.OnItemClickListener
{
  
  /**
   * Made visible only while MirageLoaderTask runs, and hidden again in its onPostExecute.
   */
  private ProgressBar m_pbMirageLoading;
  private View accessAccountBtn;
  private MirageAdapter m_lvAdapter;
  private ListView m_lvMirage;
  /**
   * Static so that updateActionBar can reach the host activity without a fragment instance; it is
   * set in each onCreateView.
   */
  public static Activity activity;
  
  /**
   * Copied from the app's start time in each onCreateView. trackMirageLoad sends a timing hit only
   * while this is positive, and it can reset it to 0, so load time is reported at most once until
   * the next copy.
   */
  static long appStartTimeStamp = 0;
  
  /**
   * Holds the row views looked up by populateView; getView makes a fresh holder on each call, and
   * the row's tag stores its position instead.
   */
  public static class ViewHolder {
    public TextView name;
    public TextView desc;
    public ImageButton exit;
    public ImageView pic;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    appStartTimeStamp = GDAndroidApp.getInstance().appStartTimestamp;
    View view = inflater.inflate(R.layout.home_auth_fragment, container, false);
    
    accessAccountBtn = view.findViewById(R.id.access_accounts);
    accessAccountBtn.setOnClickListener(this);

    m_pbMirageLoading = (ProgressBar)view.findViewById(android.R.id.progress);
    // Probably need to hide this...
    m_pbMirageLoading.setVisibility(View.GONE);
    
    activity = getActivity();
    // The adapter starts empty, and rows enter it only through renderMirageData.
    m_lvAdapter = new MirageAdapter(getActivity());    
    m_lvMirage = (ListView) view.findViewById(R.id.lv_mirage_items);
    m_lvMirage.setAdapter(m_lvAdapter);
    m_lvMirage.setOnItemClickListener(this);

    
    return view;
  }




  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets onCreateOptionsMenu run so that the home action bar menu is built through the app's
    // action bar helper.
    setHasOptionsMenu(true);
    setMenuVisibility(true);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    
    GDAndroidApp.getInstance().getActionBarHelper()
        .buildOptionsMenu(getActivity(), menu, R.menu.home_actionbar, inflater);
  }

  @SuppressLint("NewApi") @Override
  public void onResume() {
    super.onResume();

    // If home fragment is visible, and it has been added to the activity, then
    // update pages and sections based on authentication.
    if (GoDaddyMainActivity.home instanceof HomeAuthFragment && GoDaddyMainActivity.home.isAdded()) { 
      updatePagesSectionsBasedOnAuthentication();
    }
  }
  
  /**
   * Shows the welcome line only when the shopper has an ID and is logged in, then picks cached or
   * fresh Mirage data. Any exception in that block is only logged, so the button update after it
   * still runs.
   */
  public void updatePagesSectionsBasedOnAuthentication(){
    
    MirageController mc =
        GDAndroidApp.getInstance().getMirageController();
    MirageData md = null;
    try{
        
      if(ShopperMgr.getCurrentShopper().getShopperID() != null && ShopperMgr.isCurrentShopperLoggedIn()){
        this.getView().findViewById(R.id.welcome_name).setVisibility(View.VISIBLE);
        ((TextView)this.getView().findViewById(R.id.welcome_name)).setText(
            this.getResources().getString(R.string.welcome_string,
                ShopperMgr.getCurrentShopper().getShopperID()));
      }
      
      if(mc != null){
        md = mc.getMirageData();
      }
      
      // With no controller, md stays null and the first test short-circuits, so the second
      // getMirageController call happens only when a controller exists.
      if(md == null || GDAndroidApp.getInstance().getMirageController().isOutOfDate(md)){
        // renderMirageData clears the adapter first, so rendering this new object removes the old
        // rows before the loader starts.
        md = new MirageData();
        renderMirageData(md);
        new MirageLoaderTask().execute();
      }else{
        renderMirageData(md);
      }
    }catch(Exception e){
      Log.v("Error","Error in auth block of homefragment");
    }
    
    // Unlike the welcome line, this test ignores login state: any current shopper ID hides the
    // access-accounts button.
    if(ShopperMgr.getCurrentShopper().getShopperID()!= null && accessAccountBtn != null){
      accessAccountBtn.setVisibility(View.GONE);
    }else{
      accessAccountBtn.setVisibility(View.VISIBLE);
    }
  
    
  }
  
  /**
   * Sends one Homepage timing hit measured from app start; for example, a start of 1000 ms and a
   * current time of 3500 ms gives 2500. With trackTime true the start is zeroed, so later calls
   * send nothing.
   */
  private void trackMirageLoad(String omnitureCustomerType, boolean trackTime) {
    
    if (appStartTimeStamp > 0) {
      TrackingInfo.gaTracker.send(new HitBuilders.TimingBuilder("Homepage", "Page Load", System.currentTimeMillis() - appStartTimeStamp).build());
      
      if (trackTime) {
        appStartTimeStamp = 0;
      }
    }
    
    
  }
  
  
  
  
  /**
   * Rebuilds the list from scratch in source order. Force-add items are kept only when the
   * controller's shouldForceAdd approves them, and every other item is added.
   */
  private void renderMirageData(MirageData mirageData) {
    m_lvAdapter.clear();
    for (MirageObject mo : mirageData.getMirageObjects()) {
      if (mo.isForceAdd()) {
        if (GDAndroidApp.getInstance().getMirageController().shouldForceAdd(mo)) {
          m_lvAdapter.add(mo);
        }
        continue;
      } 
      
      m_lvAdapter.add(mo);
    }
  }  
  
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    
    // Acts only on row clicks coming from the Mirage list itself.
    if (view != m_lvMirage) {
      if (parent == m_lvMirage) {
        MirageObject selected = m_lvAdapter.getItem(position);

        // Tracking
        trackedClickedMirage(selected);
        
        // Type strings are compared in lower case: external opens the management URL, application
        // launches the named package, and any other type goes to GDViewController.
        if (selected.getType().toLowerCase().equals("external")) {
          startActivity(new Intent("android.intent.action.VIEW", Uri.parse(selected.getManagementUrl())));
        }
        else if (selected.getType().toLowerCase().equals("application")) {
          PackageManager pm = getActivity().getPackageManager();
          // getLaunchIntentForPackage returns null when the package is not installed or has no
          // launcher activity, which sends the user to the management URL instead.
          Intent trialLaunchIntent = pm.getLaunchIntentForPackage(selected.getParameter("packageName"));
          
          if (trialLaunchIntent == null) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(selected.getManagementUrl())));
          }
          else {
            startActivity(trialLaunchIntent);
          }                                                 
        }
        else {
          
  
            GDViewController.launchIntentForView(getActivity(), selected.getGDView());
            
        
        }
      }      
    }
  }
  
  /**
   * Labels the Homepage event Click My Products when the controller classes the item as a product,
   * otherwise Click Promotion, using the product name as the label and a value of 1.
   */
  private void trackedClickedMirage(MirageObject selected) {
    
    String actionLabel = GDAndroidApp.getInstance().getMirageController().isProduct(selected) ?
        "Click My Products" : "Click Promotion";

    
    TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder()
        .setCategory("Homepage")
        .setAction(actionLabel)
        .setLabel(selected.getProductName())
        .setValue(1).build());
    
    
  }
  
  /**
   * Inner class so it can reach the fragment's progress bar and adapter; doInBackground runs on a
   * worker thread, and the pre and post hooks run on the UI thread.
   */
  class MirageLoaderTask extends AsyncTask<Void, Void, MirageData> {

    @Override
    protected void onPreExecute() {
      m_pbMirageLoading.setVisibility(View.VISIBLE);
    }

    @Override
    protected MirageData doInBackground(Void... params) {
      return GDAndroidApp.getInstance().getMirageController().loadMirageData();
    }

    @Override
    protected void onPostExecute(MirageData mirageData) {
      m_pbMirageLoading.setVisibility(View.GONE);
      
      // If the load fails, the controller's last known data is rendered whether or not it is out
      // of date, and trackMirage is called only on this fallback path.
      if (null != mirageData) {
        renderMirageData(mirageData);
      } else {
        // try to reload last known mirage data
        mirageData = GDAndroidApp.getInstance().getMirageController().getMirageData();
        if (mirageData != null) {
          Log.w("gd", "Couldn't load MirageData, using data from controller (outdated="+GDAndroidApp.getInstance().getMirageController().isOutOfDate(mirageData)+")");
          renderMirageData(mirageData);
          trackMirage();
        }
      }
    }
    
    /**
     * Tracks only for a logged-in shopper, passing trackTime true so that the start timestamp is
     * cleared and the hit is not repeated.
     */
    private void trackMirage() {
      String customerType = null;
      if (ShopperMgr.isCurrentShopperLoggedIn())
        customerType = "Account"; 
      
      if(customerType != null){
        trackMirageLoad(customerType, true);
      }
    }
  }
  
  /**
   * getView is overridden, so the 0 passed to ArrayAdapter as a layout is never inflated by it.
   */
  private class MirageAdapter extends ArrayAdapter<MirageObject>{
    private static final int TYPE_PROMO = 0;
    private static final int TYPE_ITEM = 1;
    private static final int VIEW_COUNT = 2;
    
    
    public MirageAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public int getViewTypeCount() {
      return VIEW_COUNT;
    }
    
    /**
     * Force-add items use the promo layout and others the thumbnail layout; both values stay below
     * VIEW_COUNT, which ListView needs in order to recycle rows by type.
     */
    @Override
    public int getItemViewType(int position) {
      return getItem(position).isForceAdd() ? TYPE_PROMO : TYPE_ITEM;
    }
    
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // ListView recycles rows by view type, so a non-null convertView already has the layout for
      // this position and is only refilled.
      int type = getItemViewType(position);      
      ViewHolder holder = new ViewHolder();
      
      if (convertView == null) {
        switch (type) {
          case TYPE_PROMO:
            convertView = getLayoutInflater(null).inflate(R.layout.promo_row, null);         
            break;
          case TYPE_ITEM:
            convertView = getLayoutInflater(null).inflate(R.layout.thumb_name_desc_row, null);             
            break;
        }
        
       populateView(convertView, getItem(position), holder);
        convertView.setTag(position);
      }
      else {
        populateView(convertView, getItem(position), holder);
      }
      
      // The close button's listener reads this position tag back from its parent to find the item.
      convertView.setTag(position);
      return convertView;
    }
    
    /**
     * Looks up the name, description and thumbnail views on each call. The thumbnail is hidden
     * when the image URL is blank; otherwise ImageUtils loads it.
     */
    private void populateView(View v, final MirageObject mirageObj, ViewHolder holder) {
      
      holder.name = (TextView) v.findViewById(R.id.list_row_name);
      holder.name.setText(mirageObj.getProductName());
      holder.desc= (TextView) v.findViewById(R.id.list_row_desc);
      holder.desc.setText(mirageObj.getDescription());
      
      holder.pic= (ImageView) v.findViewById(R.id.list_row_thumb);
     
      if (StringUtil.isNotBlank(mirageObj.getImageUrl())) {        
        holder.pic.setVisibility(View.VISIBLE);
        ImageUtils.instance().loadImageLocallyOrRemotely(holder.pic, mirageObj.getImageUrl());
      }
      else {
        holder.pic.setVisibility(View.GONE);
      }

      // The else branch checks for null, so rows whose layout has no remove button are allowed
      // there.
      if (mirageObj.isShowsCloseButton()) {
        holder.exit = (ImageButton) v.findViewById(R.id.remove);
        holder.exit.setVisibility(View.VISIBLE);
        holder.exit.setFocusable(false);
        holder.exit.setFocusableInTouchMode(false);
        holder.exit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Remember when this item was closed
            SharedPreferences sp = GDAndroidApp.getSharedPreferences();
            SharedPreferences.Editor spe = sp.edit();
            // The button's parent must be the row root carrying the Integer position tag. The item
            // is found by that position at click time rather than taken from mirageObj.
            MirageObject mirageOb = getItem((Integer)((View)v.getParent()).getTag());
            // The key is a fixed prefix plus the product key, and the value is the current date in
            // MirageController's format, saved so the dismissal outlasts the process.
            spe.putString("mirageClosed:"+mirageOb.getProductKey(), MirageController.dateFormat.format(new Date()));
            spe.commit();
            
            //Tracking
            TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Homepage")
                .setAction("Dismiss Promotion")
                .setLabel(mirageOb.getProductName())
                .setValue(1).build());
            
            // The row stays gone only until the next renderMirageData, which rebuilds the list
            // from the controller's data.
            m_lvAdapter.remove((MirageObject)m_lvMirage.getItemAtPosition((Integer)((View)v.getParent()).getTag()));
            m_lvAdapter.notifyDataSetChanged();
          }          
        });
      }
      else {
        holder.exit = (ImageButton) v.findViewById(R.id.remove);
        if (holder.exit != null) {
          holder.exit.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    
    // With no saved shoppers the plain login screen opens; otherwise the accounts pager opens on
    // tab 0. Either way the result returns under LOGIN_REQUEST_CODE.
    if(v.getId() == R.id.access_accounts){
      // Default to old login screen...
      Intent intent = null;
      if (ShopperMgr.getSavedShopperList().isEmpty()) {
        intent = new Intent(getActivity(), ShopperLoginActivity.class);
      }
      else {
        intent = new Intent(getActivity(), AccountsPager.class);
        intent.putExtra("account_tab", 0);
      }
      startActivityForResult(intent, GDAndroidConstants.LOGIN_REQUEST_CODE);
    }
    
  }
  
/**
 * Posts to the UI thread so callers on any thread can refresh the menu; it does nothing until some
 * onCreateView has set activity.
 */
public static void updateActionBar() {
    
    if(activity!=null){
      
      activity.runOnUiThread(new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
          activity.invalidateOptionsMenu();
        }
      });
        
      
    }
  }

}
