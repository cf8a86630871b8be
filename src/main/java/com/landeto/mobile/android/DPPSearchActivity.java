package com.landeto.mobile.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.landeto.mobile.Validator;
import com.landeto.mobile.android.core.dpp.DPPSearchView;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.TldDialog;
import com.landeto.mobile.android.core.dpp.async.BulkDomainSearchThread;
import com.landeto.mobile.android.core.dpp.async.BulkDomainSearchThreadHandler;
import com.landeto.mobile.android.core.dpp.async.SingleDomainSearchThread;
import com.landeto.mobile.android.core.dpp.async.SingleDomainSearchThreadHandler;
import com.landeto.mobile.android.marketing.AdManager;
import com.landeto.mobile.android.tracking.BatchTrackingManager;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A view controller responsible for batch domain availability and WHOIS functions using a tab-based layout.
 */
public class DPPSearchActivity extends SherlockActivity implements View.OnClickListener, View.OnKeyListener {

    public static final String EXTRA_ACTIVITY_SOURCE = "extra_activity_source";
    public static final String EXTRA_DEFAULT_TAB_TAG = "extra_default_tab";
    public static final String EXTRA_ALT_SINGLE_SEARCH_HINT = "extra_alt_single_search_hint";

    // Tab tags - used for identifying/setting tabs
    public static final String TAB_TAG_BULK_SEARCH = "tag_bulk_search";
    public static final String TAB_TAG_WHOIS = "tag_whois";
    public static final String TAB_TAG_SINGLE_DOMAIN = "tag_single_domain";

    // EditText fields from the various tabs that will launch actions
    private EditText mETSingleDomainSearch;
    private EditText mETBulkDomainSearch;
    private EditText mETWHOISSearch;

    // Progress dialog used for single and bulk searches
    private ProgressDialog mProgressDialog;

    // Bulk domain search thread
    private BulkDomainSearchThread mBulkDomainSearchThread;

    // Do-search thread. Responsible for invoking a single domain search in its own
    // thread.
    private SingleDomainSearchThread mSingleDomainSearchThread;

    private LayoutInflater mLayoutInflater;
    private ImageView mIvBanner;
    private TabHost mTabHost;
    private DomainSearchTabManager mTabManager;
    private TldDialog mTldDialog;

    /**
     * The source of the current {@link DPPSearchActivity} caller.
     */
    private String mActivitySource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpp_search_view);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Give the DPPSearchView a reference to this activity
        DPPSearchView dppSearchView = (DPPSearchView) findViewById(R.id.dpp_search_view);
        dppSearchView.setActivity(this);

        // instantiate and get references
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIvBanner = (ImageView) findViewById(R.id.iv_banner);

        // Tab setup
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before any addTab call, because this TabHost is found by id rather than
        // hosted by a TabActivity.
        mTabHost.setup();
        // The tab manager inflates tab indicators through mLayoutInflater, and its banner code
        // uses mIvBanner, so both must be assigned above this line.
        mTabManager = new DomainSearchTabManager(mTabHost);
        // The first tab added becomes the current one, so the single domain tab is shown unless a
        // default tab extra is given. Once tabs exist, getCurrentTabTag() has a value for
        // onPrepareOptionsMenu and focusAndShowKeyboard.
        mTabManager.addTab(TAB_TAG_SINGLE_DOMAIN, R.string.tab_label_single_domain, R.id.single_search_area);
        mTabManager.addTab(TAB_TAG_BULK_SEARCH, R.string.tab_label_bulk_search, R.id.bulk_search_area);
        mTabManager.addTab(TAB_TAG_WHOIS, R.string.tab_label_whois, R.id.whois_search_area);

        // get references to tab EditTexts
        mETSingleDomainSearch = (EditText) findViewById(R.id.et_single_domain_search);
        mETBulkDomainSearch = (EditText) findViewById(R.id.et_bulk_domain_search);
        mETWHOISSearch = (EditText) findViewById(R.id.et_whois_search);

        // set click listeners on the tab buttons
        findViewById(R.id.btn_bulk_options).setOnClickListener(this);
        findViewById(R.id.btn_bulk_search).setOnClickListener(this);
        // Enter on the single domain and WHOIS tabs starts their search
        mETSingleDomainSearch.setOnKeyListener(this);
        mETWHOISSearch.setOnKeyListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            mActivitySource = intent.getStringExtra(EXTRA_ACTIVITY_SOURCE);
            // A passed domain takes precedence, and the alternate hint and default tab extras are
            // then ignored. The single domain tab stays current, which is where the text is
            // placed.
            if (intent.hasExtra("domain")) {
                // Preserve the given domain search text
                mETSingleDomainSearch.setText(intent.getStringExtra("domain"));
                // Removed from this Intent so a later read of getIntent() does not refill the
                // field.
                intent.removeExtra("domain");
            } else {
                // See if we have a non-default hint for the EditTextView on the single domain tab
                String altHint = intent.getStringExtra(EXTRA_ALT_SINGLE_SEARCH_HINT);
                if (!TextUtils.isEmpty(altHint)) {
                    mETSingleDomainSearch.setHint(altHint);
                }

                // See if we have a non-default tab.
                String defaultTabTag = intent.getStringExtra(EXTRA_DEFAULT_TAB_TAG);
                if (!TextUtils.isEmpty(defaultTabTag)) {
                    // The value should be one of the TAB_TAG_* constants.
                    mTabHost.setCurrentTabByTag(defaultTabTag);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        focusAndShowKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dismiss progress dialog since we're going bye-bye
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mSingleDomainSearchThread != null) {
            mSingleDomainSearchThread.interrupt();
            mSingleDomainSearchThread = null;
        }

        if (mBulkDomainSearchThread != null) {
            mBulkDomainSearchThread.interrupt();
            mBulkDomainSearchThread = null;
        }
    }

    @Override
    public void onClick(View v) {
        UIUtil.hideSoftKeys(this, v.getWindowToken());

        // based on the id of the view we create/show the proper view
        int resourceId = v.getId();
        switch (resourceId) {
            case R.id.btn_bulk_options:
                mTldDialog = new TldDialog(this);
                mTldDialog.show();
                break;
            case R.id.btn_bulk_search:
                runBulkDomainSearch();
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // onKey fires for both key down and key up. Acting only on the Enter key-up starts one
        // search per press, and returning false lets all other keys reach the EditText.
        if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        UIUtil.hideSoftKeys(this, v.getWindowToken());
        if (v == mETSingleDomainSearch) {
            runSingleDomainSearch();
        } else {
            runWhoisSearch();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-set the banner image for the current tab
        mTabManager.setBanner();
        focusAndShowKeyboard();
    }

    /**
     * Trims the domain string, removes spaces and a leading "www." and converts to lowercase.
     *
     * @param domainQueryInput The potential domain query string.
     * @return A cleaned domain String or null if the given argument is null.
     */
    private String cleanDomainString(String domainQueryInput) {
        if (domainQueryInput == null) {
            return null;
        }
        return domainQueryInput.trim().toLowerCase(Locale.US).replaceAll(" ", "").replaceAll("^www\\.", "");
    }
    
    private void runBulkDomainSearch() {
    	// The trim only decides whether the field is blank. extractDomains reads the raw field
    	// text itself.
    	String inputString = Utils.getTextFromEditText(mETBulkDomainSearch).trim();

        // make sure we have a valid string
        if (!TextUtils.isEmpty(inputString)) {
            final List<String> domainList = extractDomains(mETBulkDomainSearch);
            // The error shows when no line passes Validator.
            if (domainList != null && domainList.size() > 0) {
                mBulkDomainSearchThread = new BulkDomainSearchThread(this, domainList);
                mBulkDomainSearchThread.setHandler(new BulkDomainSearchThreadHandler(this));
                mBulkDomainSearchThread.start();
                BatchTrackingManager.getInstance().addCICodeEntry("61308");
            } else {
                UIUtil.alert(this, getString(R.string.dialog_title_error_generic),
                        getString(R.string.dialog_message_error_invalid_domains));
            }
        } else {
            // alert there should be some valid information in the domain name
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_error_generic)
                    .setMessage(R.string.enter_a_domain)
                    .setPositiveButton(R.string.btn_ok, null).show();
        }
    }
    
    private void runSingleDomainSearch() {
        // The normalized form is what goes into history, the search thread and its handler. Beyond
        // the non-empty check, it is not validated here.
        String inputString = cleanDomainString(Utils.getTextFromEditText(mETSingleDomainSearch));

        // make sure we have a valid string
        if (!TextUtils.isEmpty(inputString)) {
            // The input is recorded in history before the search starts.
            DomainSearchMgr.addToHistory(inputString);
            mSingleDomainSearchThread = new SingleDomainSearchThread(this, inputString,
                    new SingleDomainSearchThreadHandler(this, inputString));
            mSingleDomainSearchThread.start();
            // The tracking code depends on which screen opened this activity.
            BatchTrackingManager.getInstance().addCICodeEntry(getSingleDomainSearchCiCode());
        } else {
            // alert there should be some valid information in the domain name
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_invalid_domain)
                    .setMessage(R.string.dialog_message_error_invalid_domain_blank)
                    .setPositiveButton(R.string.btn_ok, null).show();
        }
    }

    private void runWhoisSearch() {
    	String inputString = Utils.getTextFromEditText(mETWHOISSearch).trim();

        // make sure we have a valid string
        if (!TextUtils.isEmpty(inputString)) {
            inputString = inputString.replaceAll(" ", "");

            Intent intent = new Intent(DPPSearchActivity.this,
                    WhoisActivity.class);
            intent.putExtra("whoisSearch", inputString);
            startActivity(intent);
            BatchTrackingManager.getInstance().addCICodeEntry("61309");
        } else {
            // alert there should be some valid information in the domain name
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_invalid_domain)
                    .setMessage(R.string.dialog_message_error_invalid_domain_blank)
                    .setPositiveButton(R.string.btn_ok, null).show();
        }
    }
    
    /**
     * Uses the given {@link EditText} to extract domain names separated by return(\n) characters and uses
     * {@link Validator} to make sure they are valid domains.
     * 
     * @param editText The field holding the domain names.
     * @return The valid, cleaned domain names; empty if there are none.
     */
    private List<String> extractDomains(EditText editText) {
        final List<String> domainList = new ArrayList<String>();
        final String text = editText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return domainList;
        }
        
        //Split into lines
        final String[] splits = text.split("\n"); 
        String cleaned = null;
        for (String val : splits) {
            // Blank lines in the middle of the text split into empty strings and are skipped.
            if (TextUtils.isEmpty(val)) {
                continue;
            }
            cleaned = cleanDomainString(val);
            if (Validator.validateDomain(cleaned)) {
                domainList.add(cleaned);
            }
        }
        return domainList;
    }

    private void createAndShowDomainSearchProgressDlg() {
        // open a cancelable progress dialog
        mProgressDialog = ProgressDialog.show(this, getString(R.string.progress_title), "", true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // When both thread references are set, only the bulk thread is told to stop.
                if (mBulkDomainSearchThread != null) {
                    mBulkDomainSearchThread.stopSearching();
                } else if (mSingleDomainSearchThread != null) {
                    mSingleDomainSearchThread.stopSearching();
                }
                Toast.makeText(DPPSearchActivity.this, getString(R.string.toast_domain_search_canceled),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.dpp_search, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is only shown on the single domain tab.
        return mTabHost.getCurrentTabTag().equals(TAB_TAG_SINGLE_DOMAIN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any view in this window gives the same window token, so the single domain field works
        // from every tab.
        UIUtil.hideSoftKeys(this, mETSingleDomainSearch.getWindowToken());

        boolean consume = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menu_history:
                intent = new Intent(this, DomainSearchHistoryActivity.class);
                // If the history screen is already in the back stack, the activities above it are
                // cleared instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                BatchTrackingManager.getInstance().addCICodeEntry("61298");
                consume = true;
                break;
        }

        // Items not handled here return false so default handling can still run.
        return consume;
    }

    /**
     * Determines based on which tab is selected which {@link EditText} should be focused on and have the soft keyboard
     * shown.
     */
    private void focusAndShowKeyboard() {
        EditText view = null;
        String currentTabTag = mTabHost.getCurrentTabTag();

        if (currentTabTag.equals(TAB_TAG_SINGLE_DOMAIN)) {
            view = mETSingleDomainSearch;
        } else if (currentTabTag.equals(TAB_TAG_BULK_SEARCH)) {
            view = mETBulkDomainSearch;
        } else if (currentTabTag.equals(TAB_TAG_WHOIS)) {
            view = mETWHOISSearch;
        }

        if (view != null) {
            view.requestFocus();
            UIUtil.showSoftKeys(this, view);
        }
    }

    private String getSingleDomainSearchCiCode() {
        String ciCode = null;
        if (!TextUtils.isEmpty(mActivitySource)) {
            // Each known EXTRA_ACTIVITY_SOURCE value maps to its own code. A null, empty or
            // unlisted source falls through to the default below.
            if (mActivitySource.equals("HomeView")) {
                ciCode = "61299";
            } else if (mActivitySource.equals("Menu")) {
                ciCode = "61301";
            } else if (mActivitySource.equals("CartView")) {
                ciCode = "61302";
            } else if (mActivitySource.equals("SingleDomainSearchResultsView")) {
                ciCode = "61303";
            } else if (mActivitySource.equals("CatalogView")) {
                ciCode = "61304";
            } else if (mActivitySource.equals("ContactUsView")) {
                ciCode = "61305";
            } else if (mActivitySource.equals("DomainSearchHistoryView")) {
                ciCode = "61306";
            }
        }

        // fall back to the default code when the source is unknown
        if (ciCode == null) {
            ciCode = "61307";
        }

        return ciCode;
    }

    /**
     * Responsible for managing the creation and rendering of each tab hosted by the {@link #mTabHost}.
     */
    private class DomainSearchTabManager implements TabHost.OnTabChangeListener {

        /**
         * This is the same TabHost instance as the activity's mTabHost.
         */
        private TabHost mTabHost;

        public DomainSearchTabManager(TabHost tabHost) {
            mTabHost = tabHost;
            // The listener is registered before any tab is added, so tab switches made during
            // setup also reach onTabChanged.
            mTabHost.setOnTabChangedListener(this);
        }

        @Override
        public void onTabChanged(String tabTag) {
            // Reset the showing banner for the new tab
            setBanner();
        }

        /**
         * Constructs a tab based on the given properties and adds it to the instance of {@link TabHost}.
         * 
         * @param tabTag The String used to identify the tab.
         * @param tabLabelResId The resource id used for the tabs label of the {@link View}.
         * @param tabContentResId The view used in the tab's content pane.
         */
        public void addTab(String tabTag, int tabLabelResId, int tabContentResId) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag).setIndicator(createTabIndicator(tabLabelResId));
            tabSpec.setContent(tabContentResId);
            mTabHost.addTab(tabSpec);
        }

        /**
         * Sets the appropriate banner for the current tab.
         */
        public void setBanner() {
            // The banner is cleared first so a tab with no banner of its own, such as bulk search,
            // does not keep the previous tab's image.
            mIvBanner.setImageDrawable(null);
            String currentTabTag = mTabHost.getCurrentTabTag();
            if (!TextUtils.isEmpty(currentTabTag)) {
                if (currentTabTag.equals(TAB_TAG_SINGLE_DOMAIN)) {
                    mIvBanner.setImageDrawable(null);
                    AdManager.loadImageViewForType(mIvBanner, "SearchDisplayImage", DPPSearchActivity.this);
                } else if (currentTabTag.equals(TAB_TAG_WHOIS)) {
                    mIvBanner.setImageResource(R.drawable.banner_whois);
                }
            }
        }

        private View createTabIndicator(int textResId) {
            // The indicator is inflated without a parent because the TabHost attaches it when the
            // tab is added.
            View tabIndicator = mLayoutInflater.inflate(R.layout.gd_holo_tab_indicator, null);
            TextView tv = (TextView) tabIndicator.findViewById(android.R.id.title);
            tv.setText(textResId);
            return tabIndicator;
        }
    }
}
