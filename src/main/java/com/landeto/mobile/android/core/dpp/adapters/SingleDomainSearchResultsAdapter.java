/*
 * Builds the rows of a single-domain search result screen and serves them to an Android ListView.
 * setResult walks a DomainSearchResult in a fixed order: available domains under a status header,
 * premium and similar domains each capped by a view-more row, unavailable domains, then an
 * optional disclaimer. Each section becomes DisplayListItem objects appended to mDisplayListItems.
 * The BaseAdapter methods hand each position to its item, which inflates its own layout and
 * reports its view type and whether it can be tapped. Items share the adapter's inflater, activity
 * and stored result, and a view-more row expands in place through onSelect.
 */
package com.landeto.mobile.android.core.dpp.adapters;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.SingleDomainSearchResultsActivity;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.dpp.DomainSearchResult;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleDomainSearchResultsAdapter
        extends BaseAdapter
{
    /**
     * Must exceed every VIEW_TYPE_* value below (0 to 4), because ListView requires
     * getItemViewType to return values in the range 0 to getViewTypeCount() - 1.
     */
    private static final int COUNT_VIEW_TYPE = 5;

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_DOMAIN = 1;
    private static final int VIEW_TYPE_VIEW_MORE_OPTION = 2;
    private static final int VIEW_TYPE_DOMAIN_DISCLAIMER = 3;
    private static final int VIEW_TYPE_HEADER_AVAILABLE_DOMAINS = 4;

    /**
     * Source of string, color and resource lookups for every row, and the context passed to the
     * premium info dialog.
     */
    private Activity activity;
    private LayoutInflater mInflater;
    /**
     * Rows in display order; getCount, getView, isEnabled and getItemViewType all index into this
     * list, and ViewMoreDisplayListItem.onSelect edits it in place.
     */
    private List<DisplayListItem> mDisplayListItems;
    private SingleDomainSearchResultsActivity.CheckboxClickListener mCheckboxClickListener;
    /**
     * Stored by setResult and read later by buildDomainDisplayListItem and
     * DisclaimerDisplayListItem, so rows built or bound afterwards reflect the last result passed
     * in.
     */
    private DomainSearchResult mDomainSearchResult;

    public SingleDomainSearchResultsAdapter(Activity context, SingleDomainSearchResultsActivity.CheckboxClickListener checkboxClickListener)
    {
        this.activity = context;
        // The inflater is taken once from the activity and shared by every row type's getView.
        mInflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        mDisplayListItems = new ArrayList<DisplayListItem>();
        mCheckboxClickListener = checkboxClickListener;
    }

    @Override
    public int getCount()
    {
        return mDisplayListItems.size();
    }

    @Override
    public DisplayListItem getItem(int i)
    {
        return mDisplayListItems.get(i);
    }

    /**
     * The id is just the position, so it is not stable once a view-more row inserts domains ahead
     * of later rows.
     */
    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DisplayListItem item = mDisplayListItems.get(position);
        return item.getView(position, convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        DisplayListItem item = mDisplayListItems.get(position);
        return item.isEnabled(position);
    }

    @Override
    public int getViewTypeCount()
    {
        return COUNT_VIEW_TYPE;
    }

    @Override
    public int getItemViewType(int position)
    {
        DisplayListItem item = mDisplayListItems.get(position);
        return item.getItemViewType(position);
    }

    /**
     * Appends rows to whatever mDisplayListItems already holds and then notifies the list; a null
     * result changes nothing and skips the notification. Sections with a null or empty list add no
     * header at all.
     */
    public void setResult(final DomainSearchResult result)
    {
        if (result != null)
        {
            mDomainSearchResult = result;

            if (mDomainSearchResult.availableDomains != null)
            {
                final int size = mDomainSearchResult.availableDomains.size();
                if (size > 0)
                {
                    // Only the first available domain decides the header text and color and is the
                    // one that may start checked; the rest are added unchecked in the loop below.
                    SearchedDomain domain = mDomainSearchResult.availableDomains.get(0);
                    boolean isAvailableHeader = false;
                    String label = "";
                    int availableColor = R.color.primary_green;
                    boolean isDefaultChecked = false;

                    // Case-insensitive match of the first domain against the searched label means
                    // the exact name asked for is free. For example, a search for "Example.com"
                    // with "example.com" first gives a green "available" header, or the premium
                    // variant for a premium domain, and a checked default row.
                    if (domain.name.toLowerCase().equals(mDomainSearchResult.mResultLabel.toLowerCase()))
                    {
                        int availableLabelId = R.string.domain_search_list_header_available;

                        if (domain.mDomainType == SearchedDomain.DomainType.Premium)
                        {
                            isAvailableHeader = true;
                            availableLabelId = R.string.domain_search_list_header_available_premium;
                        }

                        // The domain name is passed upper-cased as a format argument to the string
                        // resource.
                        label = String.format(activity.getString(availableLabelId, domain.name.toUpperCase()));
                        isDefaultChecked = true;
                    }
                    else
                    {
                        // Otherwise the searched name is taken: the header uses a grey background
                        // and the is-taken text built from the searched label, and the first
                        // domain is added unchecked.
                        availableColor = R.color.secondary_dark_grey;
                        label = activity.getString(R.string.domain_search_list_header_is_taken, mDomainSearchResult.mResultLabel.toUpperCase());
                    }

                    // availableColor is a color resource id, later applied as the header view's
                    // background resource; isAvailableHeader is true only for the premium case and
                    // enables the two-line label and the info icon.
                    mDisplayListItems.add(new AvailableDomainsHeaderDisplayListItem(label, availableColor, isAvailableHeader));
                    addDomainDisplayListItem(domain, isDefaultChecked);

                    for (int i = 1; i < size; i++)
                    {
                        domain = mDomainSearchResult.availableDomains.get(i);
                        addDomainDisplayListItem(domain);
                    }
                }
            }

            List<SearchedDomain> premiumDomains = mDomainSearchResult.premiumDomains;
            if (premiumDomains != null)
            {
                int size = premiumDomains.size();
                if (size > 0)
                {
                    boolean hasMoreDomains = false;
                    // Caps the visible premium rows. For example, 7 premium domains with
                    // mPremiumDefaultDisplayCount 3 show the first 3, and a view-more row holds
                    // subList(3, 7), the remaining 4.
                    if (size > mDomainSearchResult.mPremiumDefaultDisplayCount)
                    {
                        hasMoreDomains = true;
                        size = mDomainSearchResult.mPremiumDefaultDisplayCount;
                    }

                    mDisplayListItems.add(new HeaderDisplayListItem(activity.getString(R.string.domain_search_header_premium_domains)));

                    for (int i = 0; i < size; i++)
                    {
                        SearchedDomain domain = premiumDomains.get(i);
                        addDomainDisplayListItem(domain);
                    }

                    if (hasMoreDomains)
                    {
                        ViewMoreDisplayListItem viewMoreDisplayListItem = new ViewMoreDisplayListItem();
                        // subList is a view backed by premiumDomains, not a separate list.
                        viewMoreDisplayListItem.setMoreDomainsList(premiumDomains.subList(mDomainSearchResult.mPremiumDefaultDisplayCount, premiumDomains.size()));
                        mDisplayListItems.add(viewMoreDisplayListItem);
                    }
                }
            }

            List<SearchedDomain> additionalDomains = mDomainSearchResult.additionalDomains;
            if (additionalDomains != null)
            {
                int size = additionalDomains.size();
                if (size > 0)
                {
                    boolean hasMoreDomains = false;
                    // Same capping as the premium section, using mAdditionalDefaultDisplayCount
                    // for the similar-domains list.
                    if (size > mDomainSearchResult.mAdditionalDefaultDisplayCount)
                    {
                        hasMoreDomains = true;
                        size = mDomainSearchResult.mAdditionalDefaultDisplayCount;
                    }

                    mDisplayListItems.add(new HeaderDisplayListItem(activity.getString(R.string.domain_search_header_similar_domains)));

                    for (int i = 0; i < size; i++)
                    {
                        SearchedDomain domain = additionalDomains.get(i);
                        addDomainDisplayListItem(domain);
                    }

                    if (hasMoreDomains)
                    {
                        ViewMoreDisplayListItem viewMoreDisplayListItem = new ViewMoreDisplayListItem();
                        viewMoreDisplayListItem.setMoreDomainsList(additionalDomains.subList(mDomainSearchResult.mAdditionalDefaultDisplayCount, additionalDomains.size()));
                        mDisplayListItems.add(viewMoreDisplayListItem);
                    }
                }
            }

            // Unavailable domains are never capped and get no view-more row.
            if (mDomainSearchResult.unavailableDomains != null)
            {
                int size = mDomainSearchResult.unavailableDomains.size();
                if (size > 0)
                {
                    mDisplayListItems.add(new HeaderDisplayListItem(activity.getString(R.string.domain_search_header_unavailable_domains)));

                    for (int i = 0; i < size; i++)
                    {
                        SearchedDomain domain = mDomainSearchResult.unavailableDomains.get(i);
                        addDomainDisplayListItem(domain);
                    }
                }
            }

            // One disclaimer row is added when either message is non-empty; the row itself decides
            // which of the two labels to show.
            if (!TextUtils.isEmpty(mDomainSearchResult.mPriceMessageLabel) ||
                !TextUtils.isEmpty(mDomainSearchResult.mIcannMessageLabel))
            {
                mDisplayListItems.add(new DisclaimerDisplayListItem());
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts at a given index for view-more expansion; an index outside 0 to size is silently
     * ignored. Inserted rows are never the default row.
     */
    private void addDomainDisplayListItem(final int position, final SearchedDomain domain)
    {
        if (position >= 0 && position <= mDisplayListItems.size())
        {
            DomainDisplayListItem domainDisplayListItem = buildDomainDisplayListItem(domain);
            domainDisplayListItem.mIsDefault = false;
            mDisplayListItems.add(position, domainDisplayListItem);
        }
    }

    private void addDomainDisplayListItem(final SearchedDomain domain)
    {
        addDomainDisplayListItem(domain, false);
    }

    /**
     * isChecked sets both the default flag and the initial checked state, so only the first
     * available domain in setResult starts checked.
     */
    private void addDomainDisplayListItem(final SearchedDomain domain, boolean isChecked)
    {
        DomainDisplayListItem domainDisplayListItem = buildDomainDisplayListItem(domain);
        domainDisplayListItem.mIsDefault = isChecked;
        domainDisplayListItem.mIsChecked = isChecked;
        mDisplayListItems.add(domainDisplayListItem);
    }

    /**
     * Derives the name, side text and price shown for one domain. Example: with a result SLD
     * "example", an available domain "example.net" without a premium price shows as ".net", and a
     * promo "SALE" with display price "$9.99" gives the price "SALE $9.99".
     */
    private DomainDisplayListItem buildDomainDisplayListItem(final SearchedDomain domain)
    {
        String displayName = domain.name;
        String priceText;
        String text = null;

        // The name shrinks to its TLD only when the SLD matches the search case-insensitively, the
        // domain is not unavailable and it has no premium price; otherwise the full name is kept.
        if (mDomainSearchResult.mSld.toLowerCase().equals(domain.sld.toLowerCase()) &&
            domain.mDomainType != SearchedDomain.DomainType.Unavailable &&
            domain.mPremiumPrice == null)
        {
            displayName = String.format(".%s", domain.tld);
        }

        // Unavailable domains get no price, which hides the price view in getView, and get the
        // not-available text instead.
        if (domain.mDomainType != SearchedDomain.DomainType.Unavailable)
        {
            StringBuilder priceBuilder = new StringBuilder();

            if (!TextUtils.isEmpty(domain.promoMessage))
            {
                // The promo message, if any, precedes the price separated by a space.
                priceBuilder.append(domain.promoMessage).append(' ');
            }

            priceBuilder.append(domain.displayPrice);

            priceText = priceBuilder.toString();
        }
        else
        {
            priceText = null;
            text = activity.getString(R.string.domain_search_list_label_not_available);
        }

        // Runs after the price step, so a premium domain keeps its price and its text becomes the
        // premium-price label.
        if (domain.mDomainType == SearchedDomain.DomainType.Premium)
        {
            text = activity.getString(R.string.domain_search_list_label_premium_price);
        }

        return new DomainDisplayListItem(displayName, text, priceText, domain);
    }

    /**
     * Base for every row type: each supplies its own view, tappability, view type and, for domain
     * rows only, the underlying SearchedDomain. onSelect and onDeselect do nothing unless a row
     * overrides them.
     */
    public static abstract class DisplayListItem
    {
        public abstract View getView(int position, View convertView, ViewGroup parent);
        public abstract boolean isEnabled(int position);
        public abstract int getItemViewType(int position);
        public abstract SearchedDomain getSearchedDomain();

        public void onSelect()
        {
            // default do nothing.
        }

        public void onDeselect()
        {
            // default do nothing.
        }
    }

    /**
     * Plain, untappable section title row using VIEW_TYPE_HEADER.
     */
    private class HeaderDisplayListItem extends DisplayListItem
    {
        protected String mLabel;

        public HeaderDisplayListItem(final String label)
        {
            mLabel = label;
        }

        @Override
        public SearchedDomain getSearchedDomain()
        {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reads the label from the list entry at this position; when the list and position
            // agree, that entry is this same object.
            HeaderDisplayListItem item = (HeaderDisplayListItem) mDisplayListItems.get(position);
            HeaderViewHolder viewHolder = null;

            if (convertView == null)
            {
                // Inflated without a parent; a new view has no tag, so the holder is created and
                // stored below.
                convertView = mInflater.inflate(R.layout.single_domain_search_results_header_item, null);
            }
            else
            {
                viewHolder = (HeaderViewHolder) convertView.getTag();
            }

            // A recycled view of this type carries its holder in its tag, so the label lookup
            // happens once per view and only the text is rebound.
            if (viewHolder == null)
            {
                viewHolder = new HeaderViewHolder();
                viewHolder.mTvLabel = (TextView) convertView.findViewById(R.id.tv_label);
                convertView.setTag(viewHolder);
            }

            viewHolder.mTvLabel.setText(item.mLabel);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        @Override
        public int getItemViewType(int position)
        {
            return VIEW_TYPE_HEADER;
        }

        protected class HeaderViewHolder
        {
            private TextView mTvLabel;
        }

    }

    /**
     * Status header for the available-domains section, with its own layout and view type so it is
     * never recycled as a plain header.
     */
    private class AvailableDomainsHeaderDisplayListItem extends HeaderDisplayListItem
    {
        private int mBackgroundResource;
        private boolean mIsPremium;

        public AvailableDomainsHeaderDisplayListItem(String label, int backgroundResource, boolean isPremium)
        {
            super(label);
            mBackgroundResource = backgroundResource;
            mIsPremium = isPremium;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Unlike the plain header, text, line limits, info icon and background are set only
            // while building a new holder; a recycled view with a holder is returned as it is.
            AvailableDomainsHeaderDisplayListItem item = (AvailableDomainsHeaderDisplayListItem) mDisplayListItems.get(position);
            HeaderViewHolder viewHolder = null;

            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.single_domain_search_results_header_item_available_domains, null);
            }
            else
            {
                viewHolder = (HeaderViewHolder) convertView.getTag();
            }

            if (viewHolder == null)
            {
                viewHolder = new HeaderViewHolder();
                viewHolder.mTvLabel = (TextView) convertView.findViewById(R.id.tv_label);
                viewHolder.mIvInfoIcon = (ImageView) convertView.findViewById(R.id.iv_info);
                // The label is parsed as HTML, so markup in the string resource is rendered in the
                // header.
                viewHolder.mTvLabel.setText(Html.fromHtml(item.mLabel));
                boolean isSingleLine = true;
                int maxLines = 1;
                // Only the premium header wraps to two lines and shows the info icon, whose tap
                // opens an alert explaining premium domain names.
                if (mIsPremium)
                {
                    isSingleLine = false;
                    maxLines = 2;
                    viewHolder.mIvInfoIcon.setVisibility(View.VISIBLE);
                    viewHolder.mIvInfoIcon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            UIUtil.alert(activity, activity.getString(R.string.dialog_title_what_is_a_premium_domain_name),
                                         activity.getString(R.string.dialog_message_what_is_a_premium_domain_name));
                        }
                    });
                }
                viewHolder.mTvLabel.setSingleLine(isSingleLine);
                viewHolder.mTvLabel.setMaxLines(maxLines);

                // mBackgroundResource holds the color resource chosen in setResult: green when the
                // searched name is available, dark grey when it is taken.
                convertView.setBackgroundResource(mBackgroundResource);

                convertView.setTag(viewHolder);
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position)
        {
            return VIEW_TYPE_HEADER_AVAILABLE_DOMAINS;
        }

        protected class HeaderViewHolder
        {
            private TextView mTvLabel;
            private ImageView mIvInfoIcon;
        }
    }

    /**
     * Footer row showing the price and ICANN messages from the stored result; it is untappable.
     */
    private class DisclaimerDisplayListItem extends DisplayListItem
    {
        @Override
        public SearchedDomain getSearchedDomain()
        {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Labels are filled only on inflation; each one is shown when its message is non-empty
            // and hidden with GONE otherwise, so it takes no space.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.single_domain_search_results_list_item_domain_disclaimer, null);
                TextView tvPriceLabel = (TextView) convertView.findViewById(R.id.tv_price_label);
                TextView tvIcannLabel = (TextView) convertView.findViewById(R.id.tv_icann_label);

                int visibility = View.GONE;
                if (!TextUtils.isEmpty(mDomainSearchResult.mPriceMessageLabel))
                {
                    visibility = View.VISIBLE;
                    tvPriceLabel.setText(mDomainSearchResult.mPriceMessageLabel);
                }

                tvPriceLabel.setVisibility(visibility);

                visibility = View.GONE;
                if (!TextUtils.isEmpty(mDomainSearchResult.mIcannMessageLabel))
                {
                    visibility = View.VISIBLE;
                    tvIcannLabel.setText(mDomainSearchResult.mIcannMessageLabel);
                }

                tvIcannLabel.setVisibility(visibility);

            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        @Override
        public int getItemViewType(int position)
        {
            return VIEW_TYPE_DOMAIN_DISCLAIMER;
        }
    }

    /**
     * Tappable row that stands in for the domains cut off by a section's display cap until it is
     * selected.
     */
    private class ViewMoreDisplayListItem extends DisplayListItem
    {
        private List<SearchedDomain> mMoreDomainsList;

        @Override
        public SearchedDomain getSearchedDomain()
        {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The layout needs no binding, so a recycled view is returned unchanged.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.single_domain_search_results_list_item_view_more, null);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public int getItemViewType(int position)
        {
            return VIEW_TYPE_VIEW_MORE_OPTION;
        }

        /**
         * Expands the hidden domains in place. The index is found before inserting, and inserts go
         * after this row, so viewIndex still points at this row when it is removed. Example: at
         * index 10 with 4 hidden domains, they go to 11 to 14, then removing 10 moves them to 10
         * to 13.
         */
        @Override
        public void onSelect()
        {
            if (mMoreDomainsList != null)
            {
                int size = mMoreDomainsList.size();
                if (size > 0)
                {
                    int viewIndex = mDisplayListItems.indexOf(this);
                    int insertIndex = viewIndex + 1;
                    for (int i =0; i<size; i++)
                    {
                        addDomainDisplayListItem(insertIndex++, mMoreDomainsList.get(i));
                    }

                    mDisplayListItems.remove(viewIndex);
                    notifyDataSetChanged();
                }
            }
        }

        public void setMoreDomainsList(final List<SearchedDomain> moreDomainsList)
        {
            this.mMoreDomainsList = moreDomainsList;
        }
    }

    /**
     * Row for one domain, holding its display strings and checked state; the checkbox reflects
     * mIsChecked each time the row is bound.
     */
    private class DomainDisplayListItem extends DisplayListItem
    {
        private String mDisplayName;
        private String mDisplayText;
        private String mDisplayPrice;
        private SearchedDomain mSearchedDomain;
        private boolean mIsChecked;
        /**
         * Marks the row checked by default in setResult.
         */
        private boolean mIsDefault;

        public DomainDisplayListItem(String displayName, String displayText, String displayPrice, SearchedDomain domain)
        {
            mDisplayName = displayName;
            mDisplayText = displayText;
            mDisplayPrice = displayPrice;
            mSearchedDomain = domain;
            mIsDefault = false;
        }

        @Override
        public SearchedDomain getSearchedDomain()
        {
            return mSearchedDomain;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The name comes from the list entry at this position, while price, text and checked
            // state come from this object; the two are the same item when position matches.
            DomainDisplayListItem item = (DomainDisplayListItem) mDisplayListItems.get(position);
            SearchedDomain domain = item.mSearchedDomain;

            DomainViewHolder viewHolder = null;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.single_domain_search_results_list_item, null);
            }
            else
            {
                viewHolder = (DomainViewHolder) convertView.getTag();
            }

            if (viewHolder == null)
            {
                viewHolder = new DomainViewHolder();
                viewHolder.mTvDomainName = (TextView) convertView.findViewById(R.id.tv_domain_name);
                viewHolder.mCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                // Every checkbox shares the single listener passed to the adapter, so the listener
                // is attached once per new holder.
                viewHolder.mCheckbox.setOnClickListener(mCheckboxClickListener);

                viewHolder.mTvText = (TextView) convertView.findViewById(R.id.tv_text);
                viewHolder.mTvPrice = (TextView) convertView.findViewById(R.id.tv_price);

                convertView.setTag(viewHolder);
            }

            // The tag is reset on every bind, so whatever handles the click can read the current
            // DomainDisplayListItem from the recycled checkbox.
            viewHolder.mCheckbox.setTag(this);
            viewHolder.mCheckbox.setChecked(mIsChecked);

            // Zero is a fully transparent color, clearing any background on the row.
            convertView.setBackgroundColor(0);


            viewHolder.mTvDomainName.setText(item.mDisplayName);

            // Unavailable domains show no checkbox, so they cannot be selected through it.
            int visibility = domain.mDomainType != SearchedDomain.DomainType.Unavailable ? View.VISIBLE : View.GONE;
            viewHolder.mCheckbox.setVisibility(visibility);

            visibility = View.GONE;

            // The price shows only when non-empty, which never happens for unavailable domains
            // because their price is null. It is dark grey by default and red when the promo is
            // exactly "SALE" on a non-premium domain.
            if (!TextUtils.isEmpty(mDisplayPrice))
            {
                visibility = View.VISIBLE;
                viewHolder.mTvPrice.setText(mDisplayPrice);

                int priceColor = activity.getResources().getColor(R.color.secondary_dark_grey);

                if (domain.mDomainType == SearchedDomain.DomainType.Premium)
                {
                    // Premium rows get smaller sizes here, but the size block after this one also
                    // sets the price and name sizes.
                    viewHolder.mTvText.setTextSize(11);
                    viewHolder.mTvPrice.setTextSize(12);
                    viewHolder.mTvDomainName.setTextSize(14);
                }
                else if (domain.promoMessage != null && domain.promoMessage.equals("SALE"))
                {
                    priceColor = activity.getResources().getColor(R.color.secondary_red);
                }

                viewHolder.mTvPrice.setTextColor(priceColor);
            }

            viewHolder.mTvPrice.setVisibility(visibility);

            // A name starting with "." is the TLD-only form from buildDomainDisplayListItem: it
            // gets size 16 for name and price and keeps its text size, while full names use 14 for
            // all three views.
            if (!mDisplayName.startsWith("."))
            {
                viewHolder.mTvPrice.setTextSize(14);
                viewHolder.mTvDomainName.setTextSize(14);
                viewHolder.mTvText.setTextSize(14);
            }
            else
            {
                viewHolder.mTvPrice.setTextSize(16);
                viewHolder.mTvDomainName.setTextSize(16);
            }

            visibility = View.GONE;
            // The side text is red for unavailable domains ("not available") and dark grey
            // otherwise, such as the premium-price label; it is hidden when empty.
            if (!TextUtils.isEmpty(mDisplayText))
            {
                visibility = View.VISIBLE;
                viewHolder.mTvText.setText(mDisplayText);

                int textColor = activity.getResources().getColor(R.color.secondary_dark_grey);

                if (domain.mDomainType == SearchedDomain.DomainType.Unavailable)
                {
                    textColor = activity.getResources().getColor(R.color.secondary_red);
                }

                viewHolder.mTvText.setTextColor(textColor);

            }

            viewHolder.mTvText.setVisibility(visibility);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public int getItemViewType(int position)
        {
            return VIEW_TYPE_DOMAIN;
        }

        private class DomainViewHolder
        {
            private TextView mTvDomainName;
            private CheckBox mCheckbox;
            private TextView mTvText;
            private TextView mTvPrice;
        }

        /**
         * Only the flag changes; the checkbox shows the new state the next time getView binds this
         * row.
         */
        @Override
        public void onSelect()
        {
            mIsChecked = true;
        }

        @Override
        public void onDeselect()
        {
            mIsChecked = false;
        }
    }
}
