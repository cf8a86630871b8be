package com.landeto.mobile.android.core.dpp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.SearchedDomain;

import java.util.ArrayList;
import java.util.List;

/** Adapter for the bulk domain search results list. */
public class BulkDomainSearchResultsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<SearchedDomain> mDomainsList;
    private List<DisplayListItem> mDisplayListItems;

    /**
     * Constructor
     *
     * @param context the context
     */
    public BulkDomainSearchResultsAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDomainsList = new ArrayList<SearchedDomain>();
        mDisplayListItems = new ArrayList<DisplayListItem>();
    }

    /**
     * Returns the number of display items shown by this adapter.
     */
    @Override
    public int getCount() {
        return mDisplayListItems.size();
    }

    /**
     * Returns the searched domain at the given position, or null if the
     * position is past the end of the domains list.
     */
    @Override
    public SearchedDomain getItem(int position) {
        // The bound check returns null instead of throwing for positions beyond the domains list.
        return position < mDomainsList.size() ? mDomainsList.get(position)
                : null;
    }

    /**
     * Returns the position itself as the row id.
     */
    @Override
    public long getItemId(int position) {
        // Positions shift after removeDomain, so a row's id changes when an earlier domain is
        // removed.
        return position;
    }

    /** Getting a View that displays the data at the specified position */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each display item renders itself; a domain item looks itself up again by this same
        // position.
        final DisplayListItem item = mDisplayListItems.get(position);
        return item.getView(position, convertView, parent);

    }

    /**
     * Adds the specified domains to the bulk domains adapter
     *
     * @param domainsList the domains to add
     */
    public void addDomains(List<SearchedDomain> domainsList) {
        // A null list is ignored without a refresh. An empty list still triggers one.
        if (domainsList != null) {
            int size = domainsList.size();
            SearchedDomain searchedDomain = null;
            for (int i = 0; i < size; i++) {
                searchedDomain = domainsList.get(i);
                // Both lists grow together so that index i in mDomainsList and mDisplayListItems
                // always refers to the same domain. getItem and getCount rely on this.
                mDomainsList.add(searchedDomain);
                mDisplayListItems.add(new DomainDisplayListItem(
                        searchedDomain.name));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the domain at the specified index
     *
     * @param index the index of the domain to remove
     */
    public void removeDomain(int index) {
        // An index at or past the end is ignored. Removing from both lists keeps them
        // index-aligned.
        if (index < mDomainsList.size()) {
            mDomainsList.remove(index);
            mDisplayListItems.remove(index);
            notifyDataSetChanged();
        }
    }

    /** Base class for the display items */
    private static abstract class DisplayListItem {
        public abstract View getView(int position, View convertView,
                                     ViewGroup parent);
    }

    /**
     * Display list item for domain names
     */
    private class DomainDisplayListItem extends DisplayListItem {

        private String mDisplayName;

        /**
         * Constructor
         *
         * @param domainName the domain name
         */
        public DomainDisplayListItem(String domainName) {
            this.mDisplayName = domainName;
        }

        /** Gets the view */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DomainViewHolder viewHolder = null;
            DomainDisplayListItem item = (DomainDisplayListItem) mDisplayListItems
                    .get(position);

            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.bulk_domain_search_results_list_item, null);
            } else {
                // A recycled view's tag may not hold a holder yet. The null check below then
                // builds and attaches one.
                viewHolder = (DomainViewHolder) convertView.getTag();
            }
            // The holder caches the TextView lookup, so findViewById runs only once per inflated
            // view.
            if (viewHolder == null) {
                // Create an instance of the view holder
                viewHolder = new DomainViewHolder();
                // Cache fields
                viewHolder.mTvDomainName = (TextView) convertView
                        .findViewById(R.id.tv_domain_name);
                convertView.setTag(viewHolder);
            }
            // Set content of cached fields
            viewHolder.mTvDomainName.setText(item.mDisplayName);

            return convertView;
        }

        private class DomainViewHolder {
            private TextView mTvDomainName;
        }
    }

}
