/*
 * Lists catalog entries chosen from the selection held by CatalogMgr: the current category wins
 * over the current section, and the catalog's sections are listed only when neither is set.
 * onCreate loads the catalog with this activity as the update listener and shows what the load
 * returns. updatedFromWS and onNewIntent rebuild the list the same way, onNewIntent after
 * re-reading the selection. Each row's catalog object is kept in holders at the row's index, and
 * onListItemClick reads it back from there to decide how to open the item.
 */
package com.landeto.mobile.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.adapters.NavigationListAdapter;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.core.catalog.Category;
import com.landeto.mobile.android.core.catalog.GDViewHolder;
import com.landeto.mobile.android.core.catalog.Section;
import com.landeto.mobile.android.core.catalog.SubCategory;
import com.landeto.mobile.android.model.NavigationListItem;
import com.landeto.mobile.android.ui.CatalogLoadHandler;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.CatalogMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the catalog's current category (its categories and sub-categories) or, without one,
 * the current section's categories, or all sections; a tap opens the item through GDViewController.
 */
public class CategoryListActivity extends GDSlidingListActivity implements CatalogLoadHandler {

    private NavigationListAdapter adapter;
    /**
     * Parallel to the adapter's rows: addItem appends to both, and displaySyncFetchedCatalog
     * clears both, so index i here is the object behind row i.
     */
    private final List<GDViewHolder> holders = new ArrayList<GDViewHolder>();
    private Section section;
    private Category category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_list_view);
        section = CatalogMgr.getCurrentSection();
        category = CatalogMgr.getCurrentCategory();
        adapter = new NavigationListAdapter(this);
        setListAdapter(adapter);
        // the navigation's rows are white on the panel's dark background
        getListView().setBackgroundResource(R.color.panel_dark);
        getListView().setOnItemClickListener(this);
        // The catalog returned by the load is shown at once; a later update arrives through
        // updatedFromWS and redraws the list.
        displaySyncFetchedCatalog(CatalogMgr.getInstance().loadCSAObject(Config.getConfigValues(), getCatalogUpdateListener()));
    }

    /** A tap on a catalog item reaches this screen again (single top): show the new selection. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        section = CatalogMgr.getCurrentSection();
        category = CatalogMgr.getCurrentCategory();
        displaySyncFetchedCatalog(CatalogMgr.getInstance().getCSAObject());
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.SHOPPER_MODE;
    }

    @Override
    public void updatedFromWS(Catalog catalog) {
        displaySyncFetchedCatalog(catalog);
    }

    public CSAUpdateListener<Catalog> getCatalogUpdateListener() {
        return this;
    }

    public void displaySyncFetchedCatalog(final Catalog catalog) {
        // runOnUiThread runs this at once on the UI thread and posts it from any other thread, so
        // callers on any thread can redraw.
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.clear();
                holders.clear();
                // With both a category and a section set, only the category's children show: its
                // categories first, then its sub-categories. With neither set and a null catalog,
                // the list stays empty.
                if (category != null) {
                    setTitle(category.m_sName);
                    for (Category child : category.m_oVecCategory) {
                        addItem(child.m_sName, child);
                    }
                    for (SubCategory sub : category.m_oVecSubCategory) {
                        addItem(sub.m_sName, sub);
                    }
                } else if (section != null) {
                    setTitle(section.m_sName);
                    for (Category child : section.m_oVecCategory) {
                        addItem(child.m_sName, child);
                    }
                } else if (catalog != null) {
                    for (Section s : catalog.sections) {
                        addItem(s.m_sName, s);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void addItem(String label, GDViewHolder holder) {
        NavigationListItem item = new NavigationListItem();
        item.mLabelText = label;
        item.setGDView(holder.getGDView());
        holders.add(holder);
        adapter.add(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Sections always open through launchIntentForSection. Any other holder with a GDView
        // opens that view, and a category without one becomes current and opens
        // ProductCatalogActivity. A sub-category without a view does nothing.
        GDViewHolder holder = holders.get(position);
        if (holder instanceof Section) {
            GDViewController.launchIntentForSection(this, (Section) holder);
        } else if (holder.getGDView() != null) {
            GDViewController.launchIntentForView(this, holder.getGDView());
        } else if (holder instanceof Category) {
            CatalogMgr.setCurrentCategory((Category) holder);
            startActivity(new Intent(this, ProductCatalogActivity.class));
        }
    }
}
