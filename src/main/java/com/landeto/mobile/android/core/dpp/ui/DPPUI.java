package com.landeto.mobile.android.core.dpp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.landeto.mobile.android.DropDownProduct;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.AbstractPricableOptionHolder;
import com.landeto.mobile.android.core.DomainProduct;
import com.landeto.mobile.android.core.PricingHandler;
import com.landeto.mobile.android.core.dpp.AbstractOptionProductHolder;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.DomainSearchResultOption;
import com.landeto.mobile.android.core.dpp.OptionCheckedHandler;
import com.landeto.mobile.android.core.dpp.TldProductInfo;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldDuration;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldOption;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldPlan;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldProduct;
import com.landeto.mobile.android.core.dpp.async.DomainSearchThreadHandler;
import com.landeto.mobile.android.core.tldproduct.TldPlanArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * UI shared by the domain search (DPP) screens: the progress dialog of a running domain search and
 * the list of the x-sell screen, where the registration period, the options and the products of the
 * searched domains are chosen before they go to the cart.
 */
public class DPPUI {

    /**
     * Progress dialog of the running domain search. Its message is updated and it is dismissed by
     * {@link DomainSearchThreadHandler}.
     */
    public static ProgressDialog mProgressDialog;

    /**
     * Shows a cancelable progress dialog for a domain search that is starting. Canceling it sends
     * {@link DomainSearchMgr#DOMAIN_SEARCH_CANCELED} to the handler of the search.
     *
     * @param activity the activity the search runs for
     * @param handler the handler of the search
     */
    public static void createAndShowDomainSearchProgressDlg(Activity activity, final DomainSearchThreadHandler handler) {
        // Only one search dialog exists at a time. Dismissing the previous one may throw when its
        // window is already gone, so the exception is only logged.
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Log.w("gd", "unable to close previous domainSearchProgressDlg: " + e);
            }
            mProgressDialog = null;
        }

        // A finishing activity cannot show the dialog; mProgressDialog then stays null.
        if (activity.isFinishing()) {
            return;
        }

        // Indeterminate and cancelable. The message starts empty and is filled in by the search's
        // handler.
        mProgressDialog = ProgressDialog.show(activity, activity.getString(R.string.progress_title), "", true, true,
                new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        Message.obtain(handler, DomainSearchMgr.DOMAIN_SEARCH_CANCELED).sendToTarget();
                    }
                });
    }

    /**
     * Default pricing handler: the period chosen in the spinner becomes the selected registration
     * (row of m_hashYearPricing and its length) of the holder.
     */
    public static class DomainPricingHandler implements PricingHandler {

        public void pricingSet(AbstractPricableOptionHolder holder, DropDownProduct selectedProduct) {
            // position is the row key in m_hashYearPricing, not the spinner index; see
            // bindPeriodSpinner.
            holder.selectedIndex = selectedProduct.position;
            holder.selectedLength = selectedProduct.product.numPeriods;
        }
    }

    /**
     * List of the x-sell screen. An entry is either a header (a String) or an option/product holder
     * (the options of all domains, the products to activate the domains with, or one searched domain).
     * A holder is shown as the spinner of its registration periods, when it has pricing, followed by a
     * check row per option and per product. The holders are read when their row is shown, so options
     * and products added to a holder after it was added to the adapter are listed too.
     */
    public static class DomainListAdapter extends ArrayAdapter<Object> {

        /**
         * View types must lie in 0 to COUNT_VIEW_TYPE - 1.
         */
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_HOLDER = 1;
        private static final int COUNT_VIEW_TYPE = 2;

        // markers sent to the layout handler around the laying out of a period spinner
        private static final int LAYOUT_DOMAIN_PRICING_OPTIONS_BEGIN = 9990;
        private static final int LAYOUT_DOMAIN_PRICING_OPTIONS_END = 9980;
        private static final int LAYOUT_TLD_PRICING_OPTIONS_BEGIN = 9970;
        private static final int LAYOUT_TLD_PRICING_OPTIONS_END = 9960;

        private Activity mActivity;
        private LayoutInflater mInflater;
        private PricingHandler mPricingHandler;
        private OptionCheckedHandler mOptionCheckedHandler;
        private Handler mLayoutHandler;

        /**
         * @param activity the activity showing the list
         * @param textViewResourceId passed on to ArrayAdapter, the rows are built by this adapter
         * @param pricingHandler told when a registration period is chosen
         * @param optionCheckedHandler told when an option or a product is checked or unchecked
         * @param layoutHandler receives the LAYOUT_*_PRICING_OPTIONS_BEGIN/END markers around the
         *            laying out of a period spinner (the domain ones for a domain, the tld ones for the
         *            options of all domains); may be null
         */
        public DomainListAdapter(Activity activity, int textViewResourceId, PricingHandler pricingHandler,
                                 OptionCheckedHandler optionCheckedHandler, Handler layoutHandler) {
            super(activity, textViewResourceId);
            mActivity = activity;
            mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mPricingHandler = pricingHandler;
            mOptionCheckedHandler = optionCheckedHandler;
            mLayoutHandler = layoutHandler;
        }

        /**
         * Adds a header row.
         */
        public void add(String header) {
            super.add(header);
        }

        /**
         * Adds the rows of a holder: TldProductInfo.UniversalDomainOptions, TldProductInfo.ActivatedProducts
         * or SearchedDomain.
         */
        public void add(AbstractOptionProductHolder holder) {
            super.add(holder);
        }

        @Override
        public int getViewTypeCount() {
            return COUNT_VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {
            // Keeps a recycled convertView on the layout of its own kind, header or holder.
            return getItem(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_HOLDER;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Rows are not clickable, only their spinners and check boxes are.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof String) {
                return getHeaderView((String) item, convertView, parent);
            }
            // Every non-String item is cast, so only Strings and holders may be added.
            return getHolderView((AbstractOptionProductHolder) item, convertView, parent);
        }

        private View getHeaderView(String header, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.single_domain_search_results_header_item, parent, false);
            }
            TextView label = (TextView) convertView.findViewById(R.id.tv_label);
            label.setText(header);
            return convertView;
        }

        private View getHolderView(AbstractOptionProductHolder holder, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.xsell_pricing_options, parent, false);
            }

            bindPeriodSpinner((Spinner) convertView.findViewById(R.id.xsell_period_spinner), holder);

            LinearLayout optionList = (LinearLayout) convertView.findViewById(R.id.xsell_option_list);
            // A recycled row still holds the rows of its previous holder.
            optionList.removeAllViews();
            for (DomainSearchResultOption option : holder.getOptions()) {
                optionList.addView(createOptionRow(holder, option, optionList));
            }
            for (TldProduct product : holder.getProducts()) {
                optionList.addView(createProductRow(holder, product, optionList));
            }
            return convertView;
        }

        /**
         * Fills the spinner with the registration periods of the holder, in the order of their rows,
         * and selects the one of the holder. The spinner is hidden when the holder has no pricing.
         */
        private void bindPeriodSpinner(Spinner spinner, AbstractOptionProductHolder holder) {
            // Removed first so a recycled spinner can't report to the listener of its previous
            // holder while it is rebound.
            spinner.setOnItemSelectedListener(null);
            if (!(holder instanceof AbstractPricableOptionHolder)
                    || ((AbstractPricableOptionHolder) holder).m_hashYearPricing == null
                    || ((AbstractPricableOptionHolder) holder).m_hashYearPricing.isEmpty()) {
                spinner.setVisibility(View.GONE);
                return;
            }

            AbstractPricableOptionHolder pricableHolder = (AbstractPricableOptionHolder) holder;
            boolean allDomains = holder instanceof TldProductInfo.UniversalDomainOptions;
            sendLayoutMarker(allDomains ? LAYOUT_TLD_PRICING_OPTIONS_BEGIN : LAYOUT_DOMAIN_PRICING_OPTIONS_BEGIN);

            ArrayAdapter<DropDownProduct> periods = new ArrayAdapter<DropDownProduct>(mActivity, android.R.layout.simple_spinner_item);
            periods.setDropDownViewResource(R.layout.gd_spinner_dropdown_item);

            // Rows are sorted so periods appear in row order, e.g. keys {3, 1, 2} give 1, 2, 3.
            List<Integer> rows = new ArrayList<Integer>(pricableHolder.m_hashYearPricing.keySet());
            Collections.sort(rows);
            int selection = 0;
            for (Integer row : rows) {
                DomainProduct product = pricableHolder.m_hashYearPricing.get(row);
                // Skipped rows make spinner indexes differ from row keys. The selection is
                // therefore counted from the spinner, e.g. rows 0 to 2 with row 1 null and
                // selectedIndex 2 give selection 1.
                if (product == null) {
                    continue;
                }
                DropDownProduct ddp = new DropDownProduct(product, mPricingHandler, pricableHolder);
                ddp.position = row;
                // the period is common to all domains, their prices are not
                ddp.suppressPricing = allDomains;
                // When selectedIndex matches no row, the first period is shown.
                if (row == pricableHolder.selectedIndex) {
                    selection = periods.getCount();
                }
                periods.add(ddp);
            }

            spinner.setAdapter(periods);
            spinner.setSelection(selection);
            spinner.setVisibility(View.VISIBLE);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DropDownProduct ddp = (DropDownProduct) parent.getItemAtPosition(position);
                    // the spinner also reports the selection it was bound with: act only on a change
                    if (ddp.position != ddp.priceOptionHolder.selectedIndex) {
                        ddp.pricingHandler.pricingSet(ddp.priceOptionHolder, ddp);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            sendLayoutMarker(allDomains ? LAYOUT_TLD_PRICING_OPTIONS_END : LAYOUT_DOMAIN_PRICING_OPTIONS_END);
        }

        private View createOptionRow(final AbstractOptionProductHolder holder, final DomainSearchResultOption option, ViewGroup parent) {
            View row = mInflater.inflate(R.layout.single_domain_search_results_list_item, parent, false);
            String label = option.toggleName;
            String text = option.displayDesc;
            // Without a toggle name, the description becomes the label and there is no second
            // line.
            if (TextUtils.isEmpty(label)) {
                label = option.displayDesc;
                text = null;
            }
            bindCheckRow(row, label, text, null, option.enabled, new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mOptionCheckedHandler.optionChecked(holder, option, isChecked);
                }
            });
            return row;
        }

        private View createProductRow(final AbstractOptionProductHolder holder, final TldProduct product, ViewGroup parent) {
            // products copied for a domain carry no plan selection, which their pf_id comes from
            if (product.pf_id == null && product.selectedPlan() == null && !product.plans.isEmpty()) {
                selectPlan(product, product.plans.first());
            }

            View row = mInflater.inflate(R.layout.single_domain_search_results_list_item, parent, false);
            // The price is read after any plan selection above, so it matches the plan in use.
            bindCheckRow(row, product.name, product.description, product.determinePrice(), product.enabled,
                    new CompoundButton.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mOptionCheckedHandler.productChecked(holder, product, isChecked);
                        }
                    });

            // the plans of the options of all domains would not reach the domains: no choice there
            if (product.plans.size() > 1 && !(holder instanceof TldProductInfo.UniversalDomainOptions)) {
                // The plan spinner goes below the text, in the column holding tv_text.
                ViewGroup textColumn = (ViewGroup) row.findViewById(R.id.tv_text).getParent();
                textColumn.addView(createPlanSpinner(product));
            }
            return row;
        }

        private Spinner createPlanSpinner(final TldProduct product) {
            TldPlanArrayAdapter plans = new TldPlanArrayAdapter(mActivity, android.R.layout.simple_spinner_item);
            int selection = 0;
            for (TldPlan plan : product.plans) {
                // Spinner index of the product's selected plan, or 0 when none is selected.
                if (product.isSelected(plan)) {
                    selection = plans.getCount();
                }
                plans.add(plan);
            }

            Spinner spinner = new Spinner(mActivity);
            spinner.setAdapter(plans);
            spinner.setSelection(selection);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    TldPlan plan = (TldPlan) parent.getItemAtPosition(position);
                    // Ignores the spinner's report of the plan it was bound with.
                    if (!product.isSelected(plan)) {
                        selectPlan(product, plan);
                        // the price shown depends on the plan
                        notifyDataSetChanged();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            return spinner;
        }

        private void bindCheckRow(View row, CharSequence label, CharSequence text, CharSequence price, boolean checked,
                                  CompoundButton.OnCheckedChangeListener listener) {
            TextView tvLabel = (TextView) row.findViewById(R.id.tv_domain_name);
            tvLabel.setText(label);
            setOptionalText((TextView) row.findViewById(R.id.tv_text), text);
            setOptionalText((TextView) row.findViewById(R.id.tv_price), price);

            final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
            // Checked before the listener is set, so binding doesn't report a change to the
            // handler.
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(listener);
            // the whole row toggles its check box
            row.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Toggling fires the check box listener, just as tapping the box does.
                    checkBox.toggle();
                }
            });
        }

        private static void setOptionalText(TextView textView, CharSequence text) {
            // Null or empty hides the view. Setting visibility both ways undoes the state of a
            // reused row.
            if (TextUtils.isEmpty(text)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }

        private void sendLayoutMarker(int marker) {
            if (mLayoutHandler != null) {
                Message.obtain(mLayoutHandler, marker).sendToTarget();
            }
        }

        /**
         * Selects the plan of the product and, where the plan has none selected yet, its option,
         * the sub option of a complex option and the duration, so that the product has a pf_id.
         */
        private static void selectPlan(TldProduct product, TldPlan plan) {
            // Order matters: plan, option, sub option of a complex option, then duration. Each
            // step fills only what is still unselected, so earlier choices are kept.
            product.select(plan);

            if (plan.selectedOption() == null && !plan.options.isEmpty()) {
                plan.select(defaultOption(plan.options));
            }
            TldOption option = plan.selectedOption();
            if (option != null && option.type == TldProductInfo.OptionType.COMPLEX) {
                if (option.selectedOption() == null && !option.options.isEmpty()) {
                    option.select(defaultOption(option.options));
                }
                // For a complex option, the duration is picked on its sub option; with no sub
                // option, no duration is chosen.
                option = option.selectedOption();
            }
            if (option != null && option.selectedDuration() == null && !option.durations.isEmpty()) {
                option.select(defaultDuration(option));
            }
        }

        /**
         * The first option flagged as default, otherwise the first one; null for none.
         */
        private static TldOption defaultOption(Iterable<TldOption> options) {
            TldOption first = null;
            for (TldOption option : options) {
                if (option.defaultOption) {
                    return option;
                }
                if (first == null) {
                    first = option;
                }
            }
            return first;
        }

        /**
         * Called only with a non-empty durations (see selectPlan), so the fallback to the first
         * one has a value.
         */
        private static TldDuration defaultDuration(TldOption option) {
            for (TldDuration duration : option.durations) {
                if (duration.isDefault() || duration.defaultDuration) {
                    return duration;
                }
            }
            return option.durations.first();
        }
    }
}
