/*
 * Shows a list of legal items and opens the tapped item's URL in a web view. Items come from
 * LegalManager.currentLegalCategory when it has items, and otherwise from the top-level items of
 * the document LegalManager holds. With neither, the activity finishes at once.
 */
package com.landeto.mobile.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.mobile.LegalInfo;
import com.landeto.mobile.LegalInfo.LegalItem;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.mgr.LegalManager;

import java.util.TreeSet;

public class LegalItemActivity extends GDSlidingListActivity {

	private LegalItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_list_view);
        
        LegalInfo.LegalCategory lcat = LegalManager.currentLegalCategory;
        LegalInfo legalInfo = LegalManager.getInstance().getCSAObject();
        
        getListView().setOnItemClickListener(this);
        
        // The category set by LegalActivity takes priority; the document's top-level items are
        // only the fallback.
        if ( lcat == null || lcat.legalItems == null)
        {
        	if ( legalInfo != null && legalInfo.legalItems != null)
        	{
        		loadLegalItemsIntoAdapter(legalInfo.legalItems);
        	}
        	else
        	{
        		finish();
        	}
        }
        else
        {
        	loadLegalItemsIntoAdapter(lcat.legalItems);
        }
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.SHOPPER_MODE;
	}

	/**
	 * Builds a fresh adapter on each call and adds the items in the TreeSet's sorted iteration
	 * order.
	 */
	public void loadLegalItemsIntoAdapter(TreeSet<LegalItem> tSet)
	{
		adapter = new LegalItemAdapter(this, R.layout.simple_list_item);
        setListAdapter(adapter);

		for (Object item : tSet)
		{
			adapter.add((LegalItem)item);
		}
	}

    /**
     * Title for this screen, the legal navigation label.
     */
    public String getDefaultTitle() {
        return getString(R.string.navLegal);
    }

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		
		LegalItem item = adapter.getItem(position);
		// Items without a URL are ignored when tapped.
		if (item.url != null)
		{
			GDWebViews.loadWebView(this, item.url);
		}
	}

	public class LegalItemAdapter extends ArrayAdapter<LegalInfo.LegalItem>
	{
		public LegalItemAdapter(Context ctx, int simpleListItem1) {
			super(ctx, simpleListItem1);
		}
		
		/**
		 * Reuses the recycled row when there is one, and puts the item name into text1.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = getLayoutInflater().inflate(R.layout.simple_list_item, null);
            }
           
            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            LegalInfo.LegalItem legalItem = getItem(position);
            tv.setText(legalItem.name);
            return view;
		}
	}
}
