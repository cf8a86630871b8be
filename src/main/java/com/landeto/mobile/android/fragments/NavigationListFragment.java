/*
 * Builds a slide-out navigation list from the catalog, with section headers followed by one row
 * per category. onActivityCreated asks CatalogMgr for the catalog with the inner
 * CatalogUpdateListener and builds the list from the result. The list is rebuilt whenever that
 * listener reports a web-service update, and both update callbacks are passed on to an optional
 * outer listener. Rows with a GDView are tracked and launched through GDViewController, other rows
 * go to the hard-coded About handler, and then the host GDNavActivity's slide-out is toggled.
 */
package com.landeto.mobile.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.landeto.mobile.android.AboutActivity;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.GDNavActivity;
import com.landeto.mobile.android.adapters.NavigationListAdapter;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.core.catalog.Category;
import com.landeto.mobile.android.core.catalog.Section;
import com.landeto.mobile.android.model.NavigationListItem;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Slide-out navigation list built from the catalog sections and categories.
 */
public class NavigationListFragment  extends ListFragment{

/**
 * Passed to GDViewController as the source of launches made from this list.
 */
private static final String EVENT_SOURCE = "slideOutEventSource";
private NavigationListAdapter adapter;
/**
 * Created with the fragment so it can be handed to CatalogMgr in onActivityCreated.
 */
private CatalogUpdateListener updateListener = new CatalogUpdateListener();
/**
 * Optional; callbacks that arrive before setCatalogUpdateListener is called are not forwarded.
 */
private CSAUpdateListener<Catalog> outerCatalogUpdateListener;


        
        // Badness... The hard coded AND resource bit
        private static final int[] KITCHEN_SINK_ICON_RESOURCES = new int[]{
            android.R.drawable.ic_menu_directions
        };
        /**
         * Paired by index with the icon array; both must keep the same length, because
         * addHardcodeDemoStuff indexes this array using the icon array's size.
         */
        private static final String[] KITCHEN_SINK_TEXT = new String[] {
          "About"
        };
        
        public NavigationListFragment() { }
      
        public void setCatalogUpdateListener(CSAUpdateListener<Catalog> listener){
         this.outerCatalogUpdateListener = listener; 
        }
        
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

          // Inflated with a null parent, so the container supplies no layout parameters for the
          // root.
          View v = inflater.inflate(R.layout.nav_list, null);
          return v;
        }       

        public void onActivityCreated(Bundle savedInstanceState){
          super.onActivityCreated(savedInstanceState);
          
          // The returned catalog is built into the list at once; newer data later reported through
          // updateListener rebuilds it.
          Catalog c = CatalogMgr.getInstance().loadCSAObject(Config.getConfigValues(), updateListener);
          adapter = new NavigationListAdapter(getActivity());
          buildNavigationList(c);
        }
          
        
        /**
         * Runs the rebuild through runOnUiThread so it can be called from any thread. Clearing
         * first makes each call replace the rows rather than append, and the demo rows follow the
         * catalog rows only in QA mode.
         */
        public void buildNavigationList(final Catalog c) {
          if(isAdded()){
            getActivity().runOnUiThread(new Runnable() {
              public void run() {
                adapter.clear();
                addCatalogItemsToNav(c); 
                if (GDAndroidConstants.QA_MODE) { addHardcodeDemoStuff(); }
                setListAdapter(adapter);
              }
            });
         }else{
           // When the fragment is not added, the call is only logged, so a catalog update arriving
           // then is dropped.
           Log.w("gd","buildNavigationList called, but frag not added..");
         }
        }
        
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
          super.onListItemClick(l, v, position, id);
          
          NavigationListItem navItem = adapter.getItem(position);
          // Headers and demo rows are never given a GDView here, so they fall through to
          // handledHardcodedNav.
          if(navItem.getGDView() != null){
              TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder()
                  .setCategory("Nav")
                  .setAction("Click GlobalNav")
                  .setLabel(navItem.id)
                  .setValue(1).build());
              
              GDViewController.launchIntentForView(getActivity(), navItem.getGDView(), EVENT_SOURCE);
          } else {
            handledHardcodedNav(navItem);
          }
          
          ((GDNavActivity)getActivity()).toggle();
        }
        
        private void addCatalogItemsToNav(Catalog catalog){
          for (Section s : catalog.sections) {
            NavigationListItem navItem = createNavHeaderFromSection(s);
            // A section without a header still adds its category rows, so those rows appear under
            // the previous header.
            if (navItem != null) {
              adapter.add(navItem);
            }

            for (Category cat : s.m_oVecCategory) {
              NavigationListItem catItem = createNavItemFromCategory(cat);
              adapter.add(catItem);
            }
          }
        }
        
        private NavigationListItem createNavItemFromCategory(Category category){
            NavigationListItem navItem = new NavigationListItem();
            navItem.mLabelText = category.m_sName;
            navItem.id = category.m_sId;
            
            if (StringUtil.isNotBlank(category.m_sImgURL) && isAdded()) {
              // getIdentifier looks up the image name as a drawable in the app's package and
              // returns 0 if there is none; isAdded guards getResources, which needs an attached
              // activity.
              navItem.mIconResId = getResources().getIdentifier(category.m_sImgURL, "drawable", getActivity().getPackageName());
            }
  
            navItem.setGDView(category.getGDView());
            
            return navItem;
          }
          
          private NavigationListItem createNavHeaderFromSection(Section section){
           NavigationListItem navItem = null;
            // only named sections get a header; the login section only when logged in
            if (StringUtil.isNotBlank(section.m_sName)) {
              navItem = new NavigationListItem();
              navItem.setHeader(true);
              navItem.mLabelText = section.m_sName;
              navItem.id = section.mId;
            
              if (navItem.id != null && navItem.id.equals("spLogin") && !ShopperMgr.isCurrentShopperLoggedIn()) {
                navItem = null;
              }
            }
            return navItem;
          }
          
          @Deprecated
          private void addHardcodeDemoStuff() {
            NavigationListItem topHeader = new NavigationListItem();
            topHeader.setHeader(true);
            topHeader.mLabelText = "Above is XML";
            adapter.add(topHeader);
            
            NavigationListItem belowHeader = new NavigationListItem();
            belowHeader.setHeader(true);
            belowHeader.mLabelText = "Below demo only";
            adapter.add(belowHeader);

            // Adds one About row per icon entry, taking its label from the text array at the same
            // index.
            for (int i = 0, size = KITCHEN_SINK_ICON_RESOURCES.length; i < size; ++i) {
              NavigationListItem item = new NavigationListItem();
              item.mIconResId = KITCHEN_SINK_ICON_RESOURCES[i];
              item.mLabelText = KITCHEN_SINK_TEXT[i];
              adapter.add(item);
            }
          }

          @Deprecated
          private void handledHardcodedNav(NavigationListItem navItem) {
            // ABOUT?
            if(navItem.mLabelText.contains("About")){
              QAModeUtil.log("About clicked in slide-out");
              Intent intent = new Intent(getActivity(), AboutActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              getActivity().startActivity(intent);
              return;
            }
          }
          
          
          /**
           * updatedFromWS rebuilds the list before forwarding, while noUpdateFromWS only forwards
           * and leaves the current list as it is.
           */
          public class CatalogUpdateListener implements CSAUpdateListener<Catalog>{
            @Override
            public void updatedFromWS(Catalog newCSAObject) {
              buildNavigationList(newCSAObject);
              // propagate callback to par listener if it is set
              if(outerCatalogUpdateListener != null){
                outerCatalogUpdateListener.updatedFromWS(newCSAObject);
              }
            }

            @Override
            public void noUpdateFromWS(Catalog currentCSAObject) {
              // propagate callback to par listener if it is set
              if(outerCatalogUpdateListener != null){
                outerCatalogUpdateListener.noUpdateFromWS(currentCSAObject);
              }
            }
          }
          
      }
