/*
 * Lists legal document categories from the document LegalManager loads. Any copy available at once
 * is rendered immediately, and the list is re-rendered if a newer copy arrives from the web
 * service. A category with several items opens LegalItemActivity, passed through the static
 * LegalManager.currentLegalCategory. A category with one item opens that item's URL in a web view.
 * A document without categories hands off to LegalItemActivity and finishes this activity.
 */
package com.landeto.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.actionbarsherlock.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.mobile.LegalInfo;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.LegalManager;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;

public class LegalActivity extends GDSlidingListActivity implements AdapterView.OnItemClickListener {

    LegalAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_list_view);
        
        // loadCSAObject returns whatever document is available now, possibly null, while the
        // listener receives the later web-service result.
        LegalInfo linfo =  LegalManager
    						.getInstance()
    						.loadCSAObject(Config.getConfigValues(), new CSAUpdateListener<LegalInfo>() {
        
    							// The doc is loaded in the background, so re-render if an
    							// update arrives after the user has already seen cached data
		            			public void updatedFromWS(final LegalInfo csaObj) {
		            		 
		            				// Rendering is posted to the UI thread because it changes the
		            				// list adapter.
		            				runOnUiThread(new Runnable() {
		            				 
		            					public void run() {
		            						QAModeUtil.toasty("Received updated Legal Doc from CSA");
		            						LegalActivity.this.renderLegalInfo(csaObj);
		            					}
		            				 
		            				} );
		            			}
		            		 
		            			public void noUpdateFromWS(LegalInfo casObj) {
		            				runOnUiThread( new Runnable() {
		            				 
		            					public void run() {    
		            						QAModeUtil.toasty("No updated Legal Doc from CSA");
		            					}
		            				 
		            				});
		            			}	
        
    });
        adapter = new LegalAdapter(this, R.layout.simple_list_item);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        
        if (linfo != null)
        {
        	renderLegalInfo(linfo);
        }
	}
	

	@Override
	protected AppMode getAppMode() {
		return AppMode.SHOPPER_MODE;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return GDAndroidApp
	    			.getInstance()
	    			.getActionBarHelper()
	    			.buildOptionsMenu(this, menu, 0, getSupportMenuInflater());
	}
	
	
	/**
	 * Clears the list and adds each category in the document's order. When categories are null or
	 * empty, the activity hands off to LegalItemActivity, which reads the items from LegalManager
	 * itself.
	 */
	private void renderLegalInfo(LegalInfo linfo) {
		adapter.clear();
		if (linfo.legalCategories != null && !linfo.legalCategories.isEmpty())
		{
			for (Object ob : linfo.legalCategories)
			{
				adapter.add((LegalInfo.LegalCategory)ob);
			}
		}
		else	//If we only have legal items and no legal categories show just the items
		{
			Intent intent = new Intent(this,LegalItemActivity.class);
			startActivity(intent);
	        finish();
		}
	}
	
	public class LegalAdapter extends ArrayAdapter<LegalInfo.LegalCategory> {
		public LegalAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		/**
		 * Reuses the recycled row when there is one, and puts the category name into text1.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = getLayoutInflater().inflate(R.layout.simple_list_item, null);
            }
            
            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            LegalInfo.LegalCategory legalCat = getItem(position);
            tv.setText(legalCat.name);
            return view;
        }
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		LegalInfo.LegalCategory legalCat = adapter.getItem(position);
		// Several items open the item list for this category, exactly one opens its URL only if
		// that URL is not blank, and an empty category does nothing.
		if (legalCat.legalItems.size() > 1)
		{
			LegalManager.currentLegalCategory = legalCat;
			Intent intent = new Intent(this,LegalItemActivity.class);
			startActivity(intent);
		}
		else if (legalCat.legalItems.size() == 1)
		{
			LegalInfo.LegalItem item = legalCat.legalItems.first();
			if (StringUtil.isNotBlank(item.url))
				GDWebViews.loadWebView(this, item.url);
		}
	}
}
