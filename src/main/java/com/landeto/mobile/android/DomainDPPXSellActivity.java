/*
 * Shows a cross-sell list of pricing and add-on options for the domains in the current
 * DomainSearchMgr result, then sends those domains to the cart on a background thread and opens
 * the cart in a web view. onCreate fills the adapter with header strings, each followed by an
 * option holder: options shared by all domains (only when there are several), activated products,
 * and then one section per domain. The two inner handlers copy a choice made on the shared-options
 * row to every desired domain and refresh the list. The cart thread reports its steps as messages
 * to a Handler that drives a progress dialog. The thread is kept across configuration changes and
 * rebound in onPostCreate.
 */
package com.landeto.mobile.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AbstractPricableOptionHolder;
import com.landeto.mobile.android.core.AddDomainsToCartThread;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.PricingHandler;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.core.dpp.AbstractOptionProductHolder;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.DomainSearchResult;
import com.landeto.mobile.android.core.dpp.DomainSearchResultOption;
import com.landeto.mobile.android.core.dpp.OptionCheckedHandler;
import com.landeto.mobile.android.core.dpp.TldProductInfo;
import com.landeto.mobile.android.core.dpp.ui.DPPUI;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.mgr.TldProductInfoMgr;
import com.landeto.mobile.sax.DisplayError;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.UIUtil;

import java.util.Iterator;

public class DomainDPPXSellActivity extends GDActivity {

    /**
     * The running add-to-cart thread; it is handed to the next instance by
     * onRetainCustomNonConfigurationInstance and picked up again in onPostCreate.
     */
    private AddDomainsToCartThread cartThread;
    /**
     * Set when ADD_TO_CART_DONE arrives; it decides whether leaving the cart web view starts a
     * fresh domain search.
     */
    protected boolean addedToCart;
    private DPPUI.DomainListAdapter pricingOptionsAdapter;
    private Handler handler;
    private Handler defaultHandler;
    ListView domainListView;
    /**
     * Message codes that the handler receives but deliberately does nothing with.
     */
    protected static final int LAYOUT_DOMAIN_PRICING_OPTIONS_BEGIN = 9990;
    protected static final int LAYOUT_DOMAIN_PRICING_OPTIONS_END = 9980;
    protected static final int LAYOUT_TLD_PRICING_OPTIONS_END = 9960;
    protected static final int LAYOUT_TLD_PRICING_OPTIONS_BEGIN = 9970;

    /**
     * Passed to the list adapter so that edits on the shared-options row reach every desired
     * domain.
     */
    private PricingHandler tldPricingHandler = new DPPPricingHandler();
    private OptionCheckedHandler tldOptionHandler = new DPPOptionCheckedHandler();

    private ProgressDialog progressDlg;
    /**
     * The last progress step shown; it is saved in the instance state so that a dialog recreated
     * after rotation shows the same text.
     */
    private String currentProgress;
    private static final String EXTRA_CURRENT_PROGRESS = "extra_current_progress";
    
    /**
     * Static, so the URL read when ADD_TO_CART_DONE is handled is still available when NAV_TO_CART
     * is handled.
     */
    protected static String cartURL;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setGoBackNotUp(true);
        setContentView(R.layout.bulk_domain_xsell_view);
        // Created before onPostCreate runs, because a retained cart thread is rebound to this
        // handler there.
        handler = createMsgHandler();

        View header = getLayoutInflater().inflate(R.layout.domain_search_details_header, null);
        domainListView = (ListView) findViewById(R.id.xsellDomainList);
        // The header is added before setAdapter, which older platform versions require.
        domainListView.addHeaderView(header);
        domainListView.setDividerHeight(0);
        pricingOptionsAdapter = new DPPUI.DomainListAdapter(this, 0, tldPricingHandler, tldOptionHandler, null);
        domainListView.setAdapter(pricingOptionsAdapter);

        // With no results the list stays empty and the add button gets no listener.
        if (DomainSearchMgr.hasResults()) {
            DomainSearchResult dsr = DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.currentSearchType);
            // Shared options are offered only for two or more domains; they are computed once and
            // cached on the result, so later visits reuse them.
            if (dsr.desiredDomains.size() > 1) {
                if (dsr.universalOptions == null)
                    dsr.universalOptions = TldProductInfoMgr.getInstance().getCSAObject().getUniversalDomainOptions(dsr.desiredDomains);
                if (!dsr.universalOptions.isEmpty()) {
                    pricingOptionsAdapter.add(String.format(getString(R.string.dpp_options_for), getString(R.string.all_domains)));
                    pricingOptionsAdapter.add(dsr.universalOptions);
                }
            }

            // Unlike universalOptions, activated products are recomputed on every create.
            dsr.activatedProducts = TldProductInfoMgr.getInstance().getCSAObject().getActivatedProductsForDomains(dsr.desiredDomains);
            if (!dsr.activatedProducts.isEmpty()) {
                // The heading wording follows the domain count: one domain uses the singular
                // string, two or more the plural.
                String string = getString(R.string.dpp_activate_domain_with);
                if (dsr.desiredDomains.size() > 1)
                    string = getString(R.string.dpp_activate_domains_with);
                pricingOptionsAdapter.add(string);
                pricingOptionsAdapter.add(dsr.activatedProducts);
            }

            // Each domain gets a header with its name in upper case, then its own row; its
            // products are cleared and loaded again from its TLD before the list draws.
            for (SearchedDomain sd : dsr.desiredDomains) {
                pricingOptionsAdapter.add(String.format(getString(R.string.dpp_options_for), sd.name.toUpperCase()));
                pricingOptionsAdapter.add(sd);

                sd.clearProducts();
                TldProductInfoMgr.getInstance().getCSAObject().setProductsFromTld(sd);
            }

            findViewById(R.id.xsellAddBtn).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The result is looked up again at click time; a null means the results are
                    // gone, so the user sees an error alert instead.
                    DomainSearchResult dsr = DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.currentSearchType);
                    if (dsr != null) {
                        // The thread reports back only through this handler, so every progress
                        // step arrives on the main thread.
                        cartThread = new AddDomainsToCartThread(handler, dsr.desiredDomains);
                        cartThread.start();
                        QAModeUtil.toasty("sending domains to cart (" + TrackingInfo.determineCurrentITC() + ")");
                    } else {
                        // Alert user that add to cart failed
                        UIUtil.alert(DomainDPPXSellActivity.this, getString(R.string.dialog_title_error_generic),
                                getString(R.string.dialog_message_error_unable_to_add_domains_to_cart));
                    }
                }
            });
        }
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.SHOPPER_MODE;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the text is saved here; the thread itself survives through the non-configuration
        // instance.
        outState.putString(EXTRA_CURRENT_PROGRESS, currentProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onPostCreate runs after this, so a dialog it recreates for a still-running thread picks
        // up the restored text.
        currentProgress = savedInstanceState.getString(EXTRA_CURRENT_PROGRESS);
        if (progressDlg != null)
            progressDlg.setMessage(currentProgress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is closed so it does not outlive the destroyed window; failures here are only
        // printed.
        if (progressDlg != null) {
            try {
                progressDlg.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The thread from the previous instance, if any, is given this instance's handler; the
        // dialog is shown again only while the thread is still running.
        cartThread = (AddDomainsToCartThread) getLastCustomNonConfigurationInstance();
        if (cartThread != null) {
            cartThread.setHandler(handler);
            if (cartThread.isAlive()) {
                progressDlg = createAndShowProgressDlg();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return cartThread;
    }

    public String getDefaultTitle() {
        return getString(R.string.navDomainSearch);
    }    
    /**
     * Expected flow: ADD_TO_CART_BEGIN shows the dialog, the shopper-token, domain-XML and sending
     * steps update its text, ADD_TO_CART_DONE reads the cart URL and posts NAV_TO_CART back to
     * this handler, and then the web view's load messages finish and close the dialog.
     */
    private Handler createMsgHandler() {
        Handler handlr = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DomainSearchMgr.ADD_TO_CART_BEGIN) {
                    progressDlg = createAndShowProgressDlg();
                } else if ((msg.what == LAYOUT_DOMAIN_PRICING_OPTIONS_BEGIN) || (msg.what == LAYOUT_DOMAIN_PRICING_OPTIONS_END)) {
                    // pricing layout markers need no handling
                } else if (msg.what == DomainSearchMgr.CREATE_DOMAIN_XML) {
                    // For this step msg.obj carries the domain being added, and its name goes into
                    // the progress text.
                    AbstractOptionProductHolder domain = (AbstractOptionProductHolder) msg.obj;
                    updateProgress("adding " + domain.name);
                } else if (msg.what == DomainSearchMgr.CREATING_SHOPPER_TOKEN) {
                    updateProgress("Initializing shopper");
                } else if ((msg.what == LAYOUT_TLD_PRICING_OPTIONS_BEGIN) || (msg.what == LAYOUT_TLD_PRICING_OPTIONS_END)) {
                    // pricing layout markers need no handling
                } else if (msg.what == DomainSearchMgr.ADD_TO_CART_SENDING) {
                    updateProgress("Adding Domains to Cart");
                } else if (msg.what == DomainSearchMgr.ADD_TO_CART_DONE) {
                    addedToCart = true;
                    updateProgress("Initializing cart loader");
                    try {
                        // If the config has not been fetched yet, the default carried by the
                        // exception is used instead.
                        cartURL = Config.getConfigValue("CartURL");
                    } catch (final ConfigNotFetchedException e) {
                        DomainDPPXSellActivity.cartURL = e.defaultValue;
                    }
                    // Navigation is posted as a separate message, so it runs after this one
                    // returns.
                    Message.obtain(this, DomainSearchMgr.NAV_TO_CART).sendToTarget();
                } else if (msg.what == DomainSearchMgr.ADD_TO_CART_ERROR) {
                    // The error object from the thread is shown, then the progress dialog is
                    // closed.
                    UIUtil.displayError(DomainDPPXSellActivity.this, (DisplayError) msg.obj);
                    try{
                        progressDlg.dismiss();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } else if (msg.what == DomainSearchMgr.NAV_TO_CART) {
                    updateProgress("Moving to cart");
                    GDWebViews.loadWebView(DomainDPPXSellActivity.this, DomainDPPXSellActivity.cartURL);
                } else if (msg.what == GDWebViews.START_FIRST_WEB_LOAD){ 
                    updateProgress(getString(R.string.loading_cart));
                } else if (msg.what == GDWebViews.FINISH_FIRST_WEB_LOAD) {
                    updateProgress(getString(R.string.done));
                    progressDlg.dismiss();
                } else if (msg.what == GDWebViews.DISMISS || msg.what == DomainSearchMgr.ADD_TO_CART_DUPLICATE_ERROR) {
                    try {
                        if (progressDlg != null) {
                            progressDlg.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == GDWebViews.WEB_VIEW_BACK_BTN_DISMISSED) {
                    // Backing out of the cart clears the results and restarts the search only
                    // after a successful add; otherwise the event is just logged.
                    if (addedToCart) {
                        DomainSearchMgr.clearResultsForCurrentSearchType();
                        DomainSearchMgr.launchDomainSearch(DomainDPPXSellActivity.this);
                        finish();
                    } else {
                        Log.w("gd", "default handler would've handled this");
                    }
                }
            }

            // Creates the dialog when needed, so steps that arrive without a prior
            // ADD_TO_CART_BEGIN, such as after rotation, are still shown.
            private void updateProgress(String string) {
                currentProgress = string;
                if (progressDlg == null) progressDlg = createAndShowProgressDlg();
                progressDlg.setMessage(currentProgress);
            }
        };
        return handlr;
    }    
    /**
     * "Adding Domains to Cart" is the text used when no step has been reported yet; the dialog is
     * cancelable so the user can close it.
     */
    protected ProgressDialog createAndShowProgressDlg() {
        if (currentProgress == null)
            currentProgress = "Adding Domains to Cart";
        ProgressDialog dlg = ProgressDialog.show(this, getString(R.string.progress_title), currentProgress, true);
        dlg.setCancelable(true);
        return dlg;
    }
    /**
     * The standard pricing handler, used for every holder that is not the shared-options row.
     */
    private static PricingHandler prcing = new DPPUI.DomainPricingHandler();
    private class DPPPricingHandler implements PricingHandler {

        /**
         * A term picked on the shared row is copied to every desired domain, and .co domains are
         * capped at 5. For example, picking a 10-year option sets .com to 10 and .co to 5. Picking
         * the index that is already selected returns before the loop and the refresh.
         */
        public void pricingSet(AbstractPricableOptionHolder priceOptionHolder, DropDownProduct ddp) {
            if (priceOptionHolder instanceof TldProductInfo.UniversalDomainOptions) {
                if (priceOptionHolder.selectedIndex == ddp.position)
                    return;

                priceOptionHolder.selectedIndex = ddp.position;
                priceOptionHolder.selectedLength = ddp.product.numPeriods;
                for (SearchedDomain sd : DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.currentSearchType).desiredDomains) {
                    sd.selectedIndex = priceOptionHolder.selectedIndex;
                    sd.selectedLength = priceOptionHolder.selectedLength;

                    // .co domains are capped at a 5 year term
                    if (sd.tld != null && sd.tld.toLowerCase().compareTo("co") == 0 && sd.selectedLength > 5)
                        sd.selectedLength = 5;
                }
                pricingOptionsAdapter.notifyDataSetChanged();
            } else {
                prcing.pricingSet(priceOptionHolder, ddp);
            }
        }
    }

    private class DPPOptionCheckedHandler implements OptionCheckedHandler {

        /**
         * The option's enabled state is set, and on the shared row the first option of the same
         * type in each desired domain gets the same state before the list redraws.
         */
        public void optionChecked(AbstractOptionProductHolder optionHolder, DomainSearchResultOption option, boolean isChecked) {
            option.enabled = isChecked;
            if (optionHolder instanceof TldProductInfo.UniversalDomainOptions) {
                Iterator<SearchedDomain> i = DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.currentSearchType).desiredDomains.iterator();
                while (i.hasNext()) {
                    boolean foundIt = false;
                    AbstractOptionProductHolder domain = i.next();
                    Iterator<DomainSearchResultOption> iterOption = domain.getOptions().iterator();
                    while (iterOption.hasNext()) {
                        DomainSearchResultOption _domainOption = iterOption.next();
                        if (_domainOption.type.equals(option.type)) {
                            _domainOption.enabled = isChecked;
                            foundIt = true;
                            break;
                        }
                    }
                }

            } else if (optionHolder instanceof TldProductInfo.ActivatedProducts) {
            }
            pricingOptionsAdapter.notifyDataSetChanged();
        }

        /**
         * Works like optionChecked, but matches products by name instead of options by type.
         */
        public void productChecked(AbstractOptionProductHolder priceOptionHolder, TldProductInfo.TldProduct product, boolean isChecked) {
            product.enabled = isChecked;

            if (priceOptionHolder instanceof TldProductInfo.UniversalDomainOptions) {
                Iterator<SearchedDomain> i = DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.currentSearchType).desiredDomains.iterator();
                while (i.hasNext()) {
                    boolean foundIt = false;
                    AbstractOptionProductHolder domain = i.next();
                    Iterator<TldProductInfo.TldProduct> iterProduct = domain.getProducts().iterator();
                    while (iterProduct.hasNext()) {
                        TldProductInfo.TldProduct _domainProduct = iterProduct.next();
                        if (_domainProduct.name.equals(product.name)) {
                            _domainProduct.enabled = isChecked;
                            foundIt = true;
                            break;
                        }
                    }
                }
            } else if (priceOptionHolder instanceof TldProductInfo.ActivatedProducts) {
            }
            pricingOptionsAdapter.notifyDataSetChanged();
        }

    }
}
