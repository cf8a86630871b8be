/*
 * Shows the bulk domain search results stored in DomainSearchMgr under SearchType.BULK in two
 * tabs, available and unavailable, each with its own adapter, list and empty view. Long-pressing
 * an available row offers Delete, which removes the domain from the shared availableDomains and
 * desiredDomains lists and from the adapter, then rewrites the available tab's count.
 * Long-pressing an unavailable row offers Whois, which opens WhoisActivity for that name. The
 * continue button opens DomainDPPXSellActivity. onCreate enables it when desiredDomains is
 * non-empty, and a delete that empties the list disables it.
 */
package com.landeto.mobile.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.dpp.AbstractOptionProductHolder;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.DomainSearchResult;
import com.landeto.mobile.android.core.dpp.adapters.BulkDomainSearchResultsAdapter;
import com.landeto.mobile.utils.UIUtil;

public class BulkDomainSearchResultsActivity extends GDActivity implements View.OnClickListener
{
    /**
     * These tags identify the tabs in the TabHost. TabManager.addTab also checks them to find
     * which indicator label to keep for later updates.
     */
    private static final String TAB_TAG_AVAILABLE_DOMAINS = "tag_available";
    private static final String TAB_TAG_UNAVAILABLE_DOMAINS = "tag_unavailable";
    private LayoutInflater mLayoutInflater;
    /**
     * Fetched once in onCreate; updateAvailableTabLabel recounts from this object.
     */
    private DomainSearchResult mDomainSearchResult;
    private BulkDomainSearchResultsAdapter mAvailableDomainsAdapter;
    private BulkDomainSearchResultsAdapter mUnavailableDomainsAdapter;
    private ListView mAvailableDomainsListView;
    private ListView mUnavailableDomainsListView;
    private TabHost mTabHost;
    private TabManager mTabManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bulk_domain_search_results_view);
        setGoBackNotUp(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // TabHost.setup() must run before tabs are added when the TabHost is found by id rather
        // than hosted by a TabActivity.
        mTabHost.setup();

        mTabManager = new TabManager(mTabHost);

        mDomainSearchResult = DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.BULK);

        // A null list counts as zero. With availableDomains null and three unavailable entries,
        // the labels are formatted with 0 and 3.
        int availableNumber = 0;

        if (mDomainSearchResult.availableDomains != null)
            availableNumber = mDomainSearchResult.availableDomains.size();

        int unavailableNumber = 0;
        if (mDomainSearchResult.unavailableDomains != null)
            unavailableNumber = mDomainSearchResult.unavailableDomains.size();

        String tabLabelAvailable = getString(R.string.tab_label_bulk_domains_available, Integer
                .valueOf(availableNumber));
        String tabLabelUnavailable = getString(R.string.tab_label_bulk_domains_unavailable, Integer
                .valueOf(unavailableNumber));

        // The available tab is added first, so it is the tab shown when the screen opens.
        mTabManager.addTab(TAB_TAG_AVAILABLE_DOMAINS, tabLabelAvailable, R.id.ll_available_domains);
        mTabManager.addTab(TAB_TAG_UNAVAILABLE_DOMAINS, tabLabelUnavailable, R.id.ll_unavailable_domains);

        mAvailableDomainsAdapter = new BulkDomainSearchResultsAdapter(BulkDomainSearchResultsActivity.this);
        mUnavailableDomainsAdapter = new BulkDomainSearchResultsAdapter(BulkDomainSearchResultsActivity.this);

        mAvailableDomainsAdapter.addDomains(mDomainSearchResult.availableDomains);
        mUnavailableDomainsAdapter.addDomains(mDomainSearchResult.unavailableDomains);

        mAvailableDomainsListView = (ListView) findViewById(R.id.lv_available_domains);
        mUnavailableDomainsListView = (ListView) findViewById(R.id.lv_unavailable_domains);

        mAvailableDomainsListView.setAdapter(mAvailableDomainsAdapter);
        mUnavailableDomainsListView.setAdapter(mUnavailableDomainsAdapter);

        // Each list shows its empty-view layout when its adapter has no rows.
        mAvailableDomainsListView.setEmptyView(findViewById(R.id.ll_empty_available_domains));
        mUnavailableDomainsListView.setEmptyView(findViewById(R.id.ll_empty_unavailable_domains));

        // A long press builds a context menu through these listeners, and onContextItemSelected
        // handles the chosen item.
        mAvailableDomainsListView
                .setOnCreateContextMenuListener(new AvailableDomainsOnItemLongClickListener());
        mUnavailableDomainsListView
                .setOnCreateContextMenuListener(new UnavailableDomainsOnItemLongClickListener());

        // The continue button gets its listener here only when there are desired domains.
        // Otherwise it keeps its state from the layout and has no listener.
        if (!DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.BULK).desiredDomains.isEmpty())
        {
            View continueBtn = findViewById(R.id.btn_continue_to_registration);
            continueBtn.setEnabled(true);
            continueBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resets the shared search type to BULK each time this screen returns to the foreground,
        // even if another screen changed it meanwhile.
        DomainSearchMgr.currentSearchType = DomainSearchMgr.SearchType.BULK;
    }

    @Override
    protected AppMode getAppMode()
    {
        return AppMode.SHOPPER_MODE;
    }

    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.btn_continue_to_registration:
                continueToRegistration();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        // info.position is the index of the long-pressed row within the list that built the menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        switch (id)
        {
            // The delete item is added only by the available list's menu, so the position indexes
            // mAvailableDomainsAdapter.
            case GDAndroidConstants.CTX_MENU_DELETE_ID:
                // Get the domain that was long pressed
                SearchedDomain domain = mAvailableDomainsAdapter.getItem(info.position);
                if (null != domain)
                {
                    // Remove the domain from the available and "desired" lists.
                    DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.BULK).availableDomains.remove(domain);
                    DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.BULK).desiredDomains.remove(domain);

                    // Remove the domain from the available list view.
                    mAvailableDomainsAdapter.removeDomain(info.position);

                    // Update Available Domains tab label.
                    mTabManager.updateAvailableTabLabel();

                    // Disable the purchase button if the last item was removed from the list.
                    if (DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.BULK).desiredDomains.isEmpty())
                    {
                        View continueBtn = findViewById(R.id.btn_continue_to_registration);
                        continueBtn.setEnabled(false);
                        continueBtn.setOnClickListener(this);
                    }
                }
                // The item is reported as handled even when no domain was found at that position.
                result = true;
                break;

            case GDAndroidConstants.CTX_MENU_WHOIS_ID:
                AbstractOptionProductHolder selectedDomain = mUnavailableDomainsAdapter.getItem(info.position);
                Intent whoisIntent = new Intent(this, WhoisActivity.class);
                // The selected name is passed under the "whoisSearch" extra.
                whoisIntent.putExtra("whoisSearch", selectedDomain.name);
                startActivity(whoisIntent);
            default:
                // Any item not matched above goes to the superclass.
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Three outcomes: missing result data shows an error that closes this screen, an empty
     * selection shows a prompt, and otherwise the cross-sell screen opens with no extras.
     */
    private void continueToRegistration()
    {
        DomainSearchResult result = DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.BULK);
        if (result == null || result.desiredDomains == null)
        {
            new AlertDialog.Builder(this).setTitle(R.string.dialog_title_error_generic)
            .setMessage(R.string.dialog_message_error_domain_add_to_cart_failed)
            .setCancelable(true)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int id)
                {
                    BulkDomainSearchResultsActivity.this.finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    BulkDomainSearchResultsActivity.this.finish();
                }
            })
            .show();
        }
        else if (result.desiredDomains.isEmpty())
        {
            UIUtil.alert(this,
                    getString(R.string.please_select_domain));
        }
        else
        {
            Intent intent = new Intent(this, DomainDPPXSellActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Wraps the TabHost and keeps the available tab's title TextView, so the count can be
     * rewritten without rebuilding the tabs.
     */
    private class TabManager
    {
        private TabHost mTabHost;
        private TextView mTvAvailableTabLabel;

        public TabManager(TabHost tabHost)
        {
            mTabHost = tabHost;
        }

        public void addTab(String tag, String label, int viewId)
        {
            View indicator = createTabIndicator(label);

            // Only the available tab's title is kept; nothing here changes the unavailable tab's
            // label after creation.
            if (tag.equals(TAB_TAG_AVAILABLE_DOMAINS))
                mTvAvailableTabLabel = (TextView) indicator.findViewById(android.R.id.title);

            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(indicator);
            // The tab content is a view already in this layout, found by its id.
            tabSpec.setContent(viewId);
            mTabHost.addTab(tabSpec);
        }

        private View createTabIndicator(String text)
        {
            // Each call inflates a new indicator, so no two tabs share a view.
            View v = mLayoutInflater.inflate(R.layout.gd_holo_tab_indicator, null);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            tv.setText(text);

            return v;
        }

        /**
         * mTvAvailableTabLabel is set only once addTab has run with the available tag, which
         * onCreate does before any context menu can appear.
         */
        private void updateAvailableTabLabel()
        {
            int availableNumber = 0;

            if (mDomainSearchResult.availableDomains != null)
                availableNumber = mDomainSearchResult.availableDomains.size();

            int unavailableNumber = 0;
            if (mDomainSearchResult.unavailableDomains != null)
                unavailableNumber = mDomainSearchResult.unavailableDomains.size();

            // Only the available count goes into the label text.
            String labelText = getString(R.string.tab_label_bulk_domains_available, availableNumber);

            mTvAvailableTabLabel.setText(labelText);
        }
    }

    private class AvailableDomainsOnItemLongClickListener implements View.OnCreateContextMenuListener
    {
        /* (non-Javadoc)
         * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
         */
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            menu.add(0, GDAndroidConstants.CTX_MENU_DELETE_ID, 1, R.string.context_menu_item_delete);

            // The cast relies on ListView supplying AdapterContextMenuInfo for a long-pressed row.
            // The menu header shows that row's domain name.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            AbstractOptionProductHolder selectedDomain = mAvailableDomainsAdapter.getItem(info.position);
            menu.setHeaderTitle(selectedDomain.name);
        }
    }

    private class UnavailableDomainsOnItemLongClickListener implements View.OnCreateContextMenuListener
    {
        /* (non-Javadoc)
         * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
         */
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Unavailable rows get only the Whois item. Its selection is handled in
            // onContextItemSelected using this list's adapter.
            menu.add(0, GDAndroidConstants.CTX_MENU_WHOIS_ID, 1, R.string.context_menu_item_whois);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            AbstractOptionProductHolder selectedDomain = mUnavailableDomainsAdapter.getItem(info.position);
            menu.setHeaderTitle(selectedDomain.name);
        }
    }
}
