/*
 * Holds the catalogue of tld add-on products and derives the options, products and prices that a
 * group of searched domains share. Products form a tree: each TldProduct owns TldPlans, each plan
 * owns TldOptions, an option may own child options, and options own TldDurations. The add methods
 * set back-references so that a duration can walk up to its product. Callers register products
 * with addProduct and tlds with addTld, then call resolveTldProducts to turn each tld's product
 * ids into product objects. Selections are stored at each level and are restored to the flagged
 * defaults by resetDefaultSelections.
 */
package com.landeto.mobile.android.core.dpp;

import android.util.Log;

import com.landeto.mobile.CSADocObject;
import com.landeto.mobile.OrderedItem;
import com.landeto.mobile.android.core.AbstractPricableOptionHolder;
import com.landeto.mobile.android.core.DomainProduct;
import com.landeto.mobile.android.core.OrderedItemComparator;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.mgr.TldProductInfoMgr;
import com.landeto.mobile.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tld info.
 */
public class TldProductInfo implements CSADocObject {

    /**
     * One purchasable length of an option with its price and pf_id, linked to its option through
     * parentOption.
     */
    public class TldDuration implements OrderedItem, Serializable {
        public String length;
        public String price;
        public String promo;
        public int pf_id;
        public int lengthMonths = 0;
        public boolean defaultDuration = false;
        public TldOption parentOption;
        /**
         * Set only by the constructors and read by isDefault; resetProductSelections reads
         * defaultDuration instead.
         */
        private boolean default_;
        public int order;

        public TldDuration(boolean isDefault) {
            default_ = isDefault;
        }

        /**
         * Copies the values but not parentOption, which the receiving option sets in addDuration.
         */
        public TldDuration(TldDuration duration) {
            default_ = duration.isDefault();
            order = duration.order;

            length = duration.length;
            price = duration.price;
            promo = duration.promo;
            pf_id = duration.pf_id;
            lengthMonths = duration.lengthMonths;
            defaultDuration = duration.defaultDuration;
        }

        public int getOrder() {
            return order;
        }

        public boolean isDefault() {
            return default_;
        }

        /**
         * Shows the promo in place of the price when the promo is non-blank, e.g. length "12",
         * price "9.99", promo "" gives "12:   9.99".
         */
        public String toString() {
            return length + ":   " + (StringUtil.isBlank(promo) ? price : promo);
        }

        /**
         * Delegates to the owning option, so the duration must first be attached with addDuration.
         */
        public TldProduct findProduct() {
            return parentOption.findProduct();
        }
    }

    public class TldOption implements OrderedItem, Serializable {
        public String name;
        public String description;
        public String detail;
        public OptionType type;

        /**
         * Children and durations are kept in the order given by OrderedItemComparator rather than
         * in insertion order.
         */
        public TreeSet<TldOption> options = new TreeSet<TldOption>(new OrderedItemComparator());
        public TreeSet<TldDuration> durations = new TreeSet<TldDuration>(new OrderedItemComparator());

        public boolean defaultOption = false;

        public TldOption parentOption;

        private TldOption selectedOption;

        private TldDuration selectedDuration;
        public int order;

        public TldPlan parentPlan;

        public TldOption() {
        }

        /**
         * Deep-copies child options and durations, but leaves selectedOption and selectedDuration
         * unset, so a copy starts with no selection.
         */
        public TldOption(TldOption option) {
            for(TldOption tldOption : option.options) {
                addChild(new TldOption(tldOption));
            }
            description = option.description;
            detail = option.detail;
            name = option.name;
            type = option.type;
            // For a nested child this is overwritten right away by the parent's addChild; a
            // top-level option keeps the source's value.
            parentOption = option.parentOption;
            order = option.order;
            defaultOption = option.defaultOption;
            for(TldDuration duration : option.durations) {
                addDuration(new TldDuration(duration));
            }
        }

        /**
         * Keeps the parent link in step with the set, which findProduct relies on.
         */
        public void addChild(TldOption option) {
            options.add(option);
            option.setParent(this);
        }

        private void setParent(TldOption option) {
            parentOption = option;
        }

        public int getOrder() {
            return order;
        }

        public void addDuration(TldDuration duration) {
            durations.add(duration);
            duration.parentOption = this;
        }

        public TldDuration selectedDuration() {
            return selectedDuration;
        }

        public void select(TldDuration duration) {
            selectedDuration = duration;
        }

        /**
         * Matches on lengthMonths rather than identity, so an equal-length duration from a copied
         * tree also counts as selected.
         */
        public boolean isSelected(TldDuration duration) {
            return this.selectedDuration != null && duration.lengthMonths == this.selectedDuration.lengthMonths;
        }

        public String toString() {
            return name;
        }

        /**
         * Matches by name, so an option taken from a copied tree still counts as selected.
         */
        public boolean isSelected(TldOption optionOption) {
            return selectedOption != null && optionOption.name.compareTo(this.selectedOption.name) == 0;
        }

        public TldOption selectedOption() {
            return selectedOption;
        }

        public void select(TldOption option) {
            selectedOption = option;
        }

        /**
         * Reaches the product from a top-level option through parentPlan, or from a child option
         * through its parent's parentPlan. Only these two depths are handled, and it returns null
         * when no plan is found.
         */
        public TldProduct findProduct() {
            TldPlan plan = null;
            TldProduct prod = null;
            if (parentPlan != null) {
                plan = parentPlan;
            }
            // A parent option takes precedence, because child options are not given a parentPlan
            // of their own.
            if (parentOption != null) {
                plan = parentOption.parentPlan;
            }
            if (plan != null) {
                prod = plan.parentProduct;
            }
            return prod;
        }
    }

    /**
     * A named plan of a product, holding top-level options and the plan's selected option.
     */
    public class TldPlan implements OrderedItem, Serializable {
        public String name;
        public String detail;
        public String mDescription;
        public String disclaimer;
        public TreeSet<TldOption> options = new TreeSet<TldOption>(new OrderedItemComparator());
        private TldOption selectedOption = null;

        public boolean defaultPlan = false;

        public TldProduct parentProduct;
        public int order;

        public TldPlan() {
        }

        /**
         * Deep-copies the options through addOption so that their parentPlan points at the copy;
         * the selected option is not carried over.
         */
        public TldPlan(TldPlan plan) {
            order = plan.order;
            name = plan.name;
            detail = plan.detail;
            disclaimer = plan.disclaimer;
            mDescription = plan.mDescription;
            defaultPlan = plan.defaultPlan;
            for(TldOption option : plan.options) {
                addOption(new TldOption(option));
            }
        }

        public int getOrder() {
            return order;
        }

        public String toString() {
            return name;
        }

        public void addOption(TldOption option) {
            options.add(option);
            option.parentPlan = this;
        }

        /**
         * Null-safe on both sides, and compares by name.
         */
        public boolean isSelected(TldOption opt) {
            return opt != null && selectedOption != null && opt.name.compareTo(selectedOption.name) == 0;
        }

        public TldOption selectedOption() {
            return selectedOption;
        }

        public void select(TldOption option) {
            selectedOption = option;
        }
    }

    /**
     * Top-level add-on product keyed by id in productMap; price is the fallback when no selected
     * duration supplies one.
     */
    public class TldProduct implements OrderedItem, Serializable {
        public Integer id;
        public String name;
        public DisplayType displayType;
        public DisplayFrequency displayFrequency;
        public String imgURL;
        public String description;
        public String detail;
        public boolean enabled;
        public boolean detailShown = false;
        public CharSequence price;
        public Integer pf_id;
        public String type;
        public boolean defaultEnabled;
        public int order;

        private TldPlan selectedPlan;

        public TreeSet<TldPlan> plans = new TreeSet<TldPlan>(new OrderedItemComparator());

        public TldProduct() {
        }

        /**
         * Deep-copies the plans; selectedPlan and detailShown start at their defaults rather than
         * being copied.
         */
        public TldProduct(TldProduct product) {
            id = product.id;
            order = product.order;
            name = product.name;
            displayType = product.displayType;
            displayFrequency = product.displayFrequency;

            imgURL = product.imgURL;
            description = product.description;
            detail = product.detail;
            enabled = product.enabled;
            price = product.price;
            pf_id = product.pf_id;
            type = product.type;
            defaultEnabled = product.defaultEnabled;

            for(TldPlan plan : product.plans) {
                addPlan(new TldPlan(plan));
            }
        }

        public int getOrder() {
            return order;
        }

        public void addPlan(TldPlan currentPlan) {
            plans.add(currentPlan);
            currentPlan.parentProduct = this;
        }

        public boolean isSelected(TldPlan plan) {
            return selectedPlan != null && plan.name.compareTo(this.selectedPlan.name) == 0;
        }

        public void select(TldPlan plan) {
            selectedPlan = plan;
        }

        public TldPlan selectedPlan() {
            return selectedPlan;
        }

        /**
         * A product-level pf_id wins. Otherwise the id comes from the selected plan's selected
         * option: a SIMPLE option uses its own selected duration, and a COMPLEX option uses the
         * duration of its selected child option.
         */
        public int getSelectedPfid() {
            Integer pfid = null;
            try {
                if (pf_id != null) {
                    pfid = pf_id;
                }
                else if (selectedPlan.selectedOption.type == OptionType.SIMPLE) {
                    pfid = selectedPlan.selectedOption.selectedDuration.pf_id;
                }
                else if (selectedPlan.selectedOption.type == OptionType.COMPLEX) {
                    pfid = selectedPlan.selectedOption.selectedOption.selectedDuration.pf_id;
                }
            }
            catch(RuntimeException e) {
                // Any exception raised while walking the chain, for instance when a selection is
                // unset, is logged with the product name and plan and then rethrown.
                Log.e("gd", "product: " + name + " selected plan: " + selectedPlan);
                throw e;
            }
            return pfid;
        }

        /**
         * Walks the selection chain in the same way as getSelectedPfid but tolerates gaps. For
         * example, with no plan selected, or with a selected duration whose price is null, it
         * returns the product's own price.
         */
        public CharSequence determinePrice() {
            CharSequence foundPrice = null;
            if (selectedPlan != null && selectedPlan.selectedOption != null) {
                // A selected child option takes priority over the option's own duration, matching
                // the COMPLEX case above.
                TldDuration duration = selectedPlan.selectedOption.selectedOption != null
                                       ? selectedPlan.selectedOption.selectedOption.selectedDuration
                                       : selectedPlan.selectedOption.selectedDuration;

                if (duration != null) {
                    foundPrice = duration.price;
                }
            } 
            if (foundPrice == null) {
            	foundPrice = price;
            }
            return foundPrice;
        }

        /**
         * Gathers the durations of top-level options and their direct children only. The set
         * relies on TldDuration's default identity equality, so distinct but equal-looking
         * durations are all kept.
         */
        public Set<TldDuration> allDurations() {
            Set<TldDuration> durations = new HashSet<TldDuration>();
            for(TldPlan plan : plans) {
                for(TldOption option1 : plan.options) {
                    for(TldOption option2 : option1.options) {
                        durations.addAll(option2.durations);
                    }
                    durations.addAll(option1.durations);
                }
            }
            return durations;
        }
    }

    /**
     * Options, products and year pricing common to a group of domains, built by
     * getUniversalDomainOptions.
     */
    public class UniversalDomainOptions extends AbstractPricableOptionHolder {
        public void addCommonOptions(Set<DomainSearchResultOption> commonOptions) {
            addOptions(commonOptions);
        }

        /**
         * Empty only when options, year pricing and products are all empty.
         */
        public boolean isEmpty() {
            return getOptions().isEmpty() && m_hashYearPricing.isEmpty() && getProducts().isEmpty();
        }

        /**
         * Replaces the pricing map with the given one rather than merging into it.
         */
        public void addCommonDomainPrices(HashMap<Integer, DomainProduct> domainPricings) {
            m_hashYearPricing = domainPricings;
        }
    }

    /**
     * Wraps the ACTIVATE-type products that every domain in a group shares.
     */
    public class ActivatedProducts extends AbstractOptionProductHolder {

        private List<TldProduct> activatedProducts;

        public ActivatedProducts(List<TldProduct> activatedForAll) {
            activatedProducts = activatedForAll;
        }

        public boolean isEmpty() {
            return activatedProducts.isEmpty();
        }

        /**
         * Returns a fresh list each call, so callers can change it without touching the stored
         * list.
         */
        public List<TldProduct> getProducts() {
            return new ArrayList<TldProduct>(activatedProducts);
        }
    }

    /**
     * A tld with its raw product ids and, after resolveTldProducts, the matching product objects.
     */
    public class Tld extends AbstractPricableOptionHolder implements OrderedItem, Serializable {
        public String name;
        /**
         * Filled by addProductId and resolved into products by resolveTldProducts.
         */
        List<Integer> productIds = new ArrayList<Integer>();
        public int order;
        public int defaultLength;
        public TreeSet<TldProduct> products = new TreeSet<TldProduct>(new OrderedItemComparator());
        public boolean mIsSelected;

        public Tld() {
        }

        public Tld(String name, int order, int defaultLength) {
            this.name = name;
            this.order = order;
            this.defaultLength = defaultLength;
        }

        public int getOrder() {
            return order;
        }

        public void addProductId(int id) {
            productIds.add(id);
        }
    }

    /**
     * Catalogue of products by id; addProduct replaces any earlier product with the same id.
     */
    private Map<Integer, TldProduct> productMap = new HashMap<Integer, TldProduct>();
    public List<Tld> tlds = new ArrayList<Tld>();
    /**
     * Keyed by lower-cased tld name so that lookups from domains ignore case; tlds keeps insertion
     * order.
     */
    private Map<String, Tld> tldMap = new HashMap<String, Tld>();
    /**
     * Both the logged-in and the anonymous preferred length are one year; the selected index is
     * the fallback key when neither is priced.
     */
    private static final int DEFAULT_UNIVERSAL_DOMAIN_DURATION_SHOPPER_LOGGED_IN_YEARS = 1;
	private static final int DEFAULT_UNIVERSAL_DOMAIN_DURATION_YEARS = 1;
	private static final int UNIVERSAL_DOMAIN_DURATION_SELECTED_INDEX = 0;

    public String md5;

    private static boolean loading;

    public TldProductInfo() {
    }

    /**
     * Must be called for every product before resolveTldProducts, or that product's id is dropped
     * from each tld.
     */
    public void addProduct(TldProduct prod) {
        productMap.put(prod.id, prod);
    }

    /**
     * A second tld with the same lower-cased name replaces the map entry but stays in the list.
     */
    public void addTld(Tld tld) {
        tlds.add(tld);
        tldMap.put(tld.name.toLowerCase(), tld);
    }

    /**
     * Ids with no registered product are skipped silently, and calling this again adds the same
     * products to the ordered sets again.
     */
    public void resolveTldProducts() {
        for(Tld tld : tlds) {
            for(int productId : tld.productIds) {
                TldProduct product = productMap.get(productId);
                if(product != null) {
                    tld.products.add(product);
                }
            }
        }
    }


    public enum DisplayFrequency {
        ONCE, ALL;
    }


    /**
     * Case-insensitive; null or unrecognised text yields null rather than a default.
     */
    public static DisplayFrequency deriveDisplayFrequency(String df) {
        DisplayFrequency ret = null;
        if (df != null) {
            if (df.toLowerCase().compareTo("all") == 0) {
                ret = DisplayFrequency.ALL;
            } else if (df.toLowerCase().compareTo("once") == 0) {
                ret = DisplayFrequency.ONCE;
            }
        }
        return ret;
    }

    public enum DisplayType {
        ACTIVATE, OFF, ALL;
    }

    /**
     * Case-insensitive; null or any other value yields null.
     */
    public static DisplayType deriveDisplayType(String dt) {
        DisplayType ret = null;
        if (dt != null) {
            if (dt.toLowerCase().compareTo("activate") == 0) {
                ret = DisplayType.ACTIVATE;
            } else if (dt.toLowerCase().compareTo("all") == 0) {
                ret = DisplayType.ALL;
            } else if (dt.toLowerCase().compareTo("off") == 0) {
                ret = DisplayType.OFF;
            }
        }
        return ret;
    }

    public enum OptionType {
        COMPLEX, SIMPLE
    }

    /**
     * Anything other than "complex", in any case, including null, yields SIMPLE.
     */
    public static OptionType deriveOptionType(String type) {
        OptionType ret = OptionType.SIMPLE;
        if (type != null) {
            if (type.toLowerCase().compareTo("complex") == 0) {
                ret = OptionType.COMPLEX;
            }
        }
        return ret;
    }

    public Tld tld(SearchedDomain domain) {
        return tldMap.get(domain.tld.toLowerCase());
    }

    /**
     * Keeps only the ACTIVATE products that are present on every domain's tld.
     */
    public ActivatedProducts getActivatedProductsForDomains(List<SearchedDomain> domains) {
        List<TldProduct> activatedForAll = extractProducts(domains, new DisplayType[] { DisplayType.ACTIVATE }, true);
        ActivatedProducts activated = new ActivatedProducts(activatedForAll);
        return activated;
    }


    /**
     * Collects the products of the given display types from the domains' tlds.
     *
     * @param onlyCommon if true, keep only products shared by all domains; otherwise keep all of them
     */
    private List<TldProduct> extractProducts(List<SearchedDomain> domains, DisplayType[] types, boolean onlyCommon) {
        // Ids are intersected or merged across domains, so an empty domain list yields an empty
        // result.
        Set<Integer> commonProductIds = new HashSet<Integer>();
        boolean firstPass = true;
        for(SearchedDomain domain : domains) {
            Set<Integer> currentProductIds = new HashSet<Integer>();
            Tld tld = tldMap.get(domain.tld.toLowerCase());
            for(TldProduct product : tld.products) {
                // Each caller passes a one-element array, for which the binary search reduces to
                // an equality test.
                if(Arrays.binarySearch(types, product.displayType) >= 0) {
                    currentProductIds.add(product.id);
                }
            }
            // The first domain seeds the set. For example, domains with ids {1,2} and {2,3} give
            // {2} when onlyCommon is true and {1,2,3} otherwise.
            if(firstPass) {
                commonProductIds.addAll(currentProductIds);
                firstPass = false;
            } else {
                if(onlyCommon) {
                    commonProductIds.retainAll(currentProductIds);
                } else {
                    commonProductIds.addAll(currentProductIds);
                }
            }
        }
        List<TldProduct> common = new ArrayList<TldProduct>();
        // The result follows the hash set's iteration order, not product order, and ids missing
        // from productMap are dropped.
        for(final int productId : commonProductIds) {
            TldProduct product = productMap.get(productId);
            if(product != null) {
                common.add(product);
            }
        }
        return common;
    }


    /**
     * Combines the common option types, the union of ALL-display products and the intersection of
     * year-pricing keys, then picks which pricing key starts selected.
     */
    public UniversalDomainOptions getUniversalDomainOptions(List<SearchedDomain> domains) {
        UniversalDomainOptions udo = new UniversalDomainOptions();
        udo.addCommonOptions(commonOptions(domains));
        udo.addProducts(commonNonActivatedProducts(domains));
        commonDomainPricings(udo, domains);
        // Overwritten only when a pricing map exists; both constants are currently one year.
        int durationSelected = DEFAULT_UNIVERSAL_DOMAIN_DURATION_YEARS;
        int selectedIndex = -1;
        HashMap<Integer, DomainProduct> yearPricing = udo.m_hashYearPricing;
        if (yearPricing != null && yearPricing.keySet() != null) {
            if (ShopperMgr.isCurrentShopperLoggedIn()) {
                durationSelected = DEFAULT_UNIVERSAL_DOMAIN_DURATION_SHOPPER_LOGGED_IN_YEARS;
            }
            // Stores the map key, not the length, of the first entry in hash order whose length
            // matches. For example, entries 3 (two years) and 5 (one year) give selectedIndex 5.
            Iterator<Integer> yearIter = yearPricing.keySet().iterator();
            int key;
            DomainProduct dp;
            while (yearIter.hasNext()) {
                key = yearIter.next();
                dp = yearPricing.get(key);
                if (dp != null && dp.length == durationSelected) {
                    selectedIndex = key;
                    break;
                }
            }
        }
        if (selectedIndex == -1) {
        	// no pricing for the default duration... fall back to the first entry
        	selectedIndex = UNIVERSAL_DOMAIN_DURATION_SELECTED_INDEX;
        }
        // Set after the search, so the fallback key is used whenever no entry matched.
        udo.selectedIndex = selectedIndex;
        return udo;
    }

    /**
     * Keeps only the pricing keys that every domain has.
     */
    private void commonDomainPricings(UniversalDomainOptions udo, List<SearchedDomain> domains) {
        HashMap<Integer, DomainProduct> domainPricings = new HashMap<Integer, DomainProduct>();

        HashMap<Integer, DomainProduct> domainPricingsMap = new HashMap<Integer, DomainProduct>();
        Set<Integer> commonDomainPricingDurations = new HashSet<Integer>();
        boolean firstPass = true;
        // The intersection is refined domain by domain, and for each key still common the current
        // domain's DomainProduct is stored, so the last domain's entry for a key wins.
        for (SearchedDomain domain : domains) {
            if (firstPass) {
                commonDomainPricingDurations.addAll(domain.m_hashYearPricing.keySet());
                firstPass = false;
            }
            else {
                commonDomainPricingDurations.retainAll(domain.m_hashYearPricing.keySet());
            }

            DomainProduct dp;
            for (int duration : commonDomainPricingDurations) {
                dp = domain.m_hashYearPricing.get(duration);
                if (dp != null) {
                    domainPricingsMap.put(duration, dp);
                }
            }
        }

        DomainProduct dp;
        // Rebuilds the map from the final key set, which drops keys that a later domain removed
        // from the intersection.
        for (int duration : commonDomainPricingDurations) {
            dp = domainPricingsMap.get(duration);
            if (dp != null) {
                new DomainProduct(dp);
                domainPricings.put(duration, dp);
            }
        }

        udo.addCommonDomainPrices(domainPricings);
    }

    /**
     * Unlike the activated list, this merges the products across domains instead of intersecting
     * them.
     */
    private List<TldProduct> commonNonActivatedProducts(List<SearchedDomain> domains) {
        return extractProducts(domains, new DisplayType[] { DisplayType.ALL }, false);
    }

    /**
     * Intersects option types across domains, and returns one option object per surviving type.
     */
    private Set<DomainSearchResultOption> commonOptions(List<SearchedDomain> domains) {
        Map<String, DomainSearchResultOption> optionMap = new HashMap<String, DomainSearchResultOption>();
        Set<String> commonOptionTypeSet = new HashSet<String>();
        boolean buildingFirstSet = true;
        for (SearchedDomain domain : domains) {
            Set<String> currentOptionTypeSet = new HashSet<String>();
            if (!domain.getOptions().isEmpty()) {
                for (DomainSearchResultOption option : domain.getOptions()) {
                    currentOptionTypeSet.add(option.type);
                    // A later domain's option replaces an earlier one of the same type, so the
                    // last domain's option represents that type.
                    optionMap.put(option.type, option);
                }
            }
            // After the first domain, a domain with no options empties the common set.
            if (buildingFirstSet) {
                buildingFirstSet = false;
                commonOptionTypeSet.addAll(currentOptionTypeSet);
            } else {
                commonOptionTypeSet.retainAll(currentOptionTypeSet);
            }
        }

        Set<DomainSearchResultOption> commonOptions = new HashSet<DomainSearchResultOption>();
        // Types without a stored option are logged and skipped rather than added as null.
        for (String optionType : commonOptionTypeSet) {
            DomainSearchResultOption option = optionMap.get(optionType);
            if (option == null) {
                Log.w("gd", " null common option.. domains: " + domains);
                continue;
            }
            commonOptions.add(option);
        }
        return commonOptions;
    }

    /**
     * Gives the domain its own deep copies of the ALL-display products, so selections made on the
     * domain do not change the catalogue's instances.
     */
    public void setProductsFromTld(SearchedDomain domain)
    {
        Tld tld = tldMap.get(domain.tld.toLowerCase());
        for (TldProduct product : tld.products) {
            if (product.displayType == TldProductInfo.DisplayType.ALL) {
                domain.addProduct(new TldProduct(product));
            }
        }
    }

    /**
     * Restores enabled from defaultEnabled, collapses the detail, and selects the flagged default
     * plan, options, child options and durations at each level. If several items at one level are
     * flagged, the last one in iteration order wins; if none is flagged, the earlier selection
     * stays.
     */
    private void resetProductSelections(TldProduct product)
    {
        product.enabled = product.defaultEnabled;
        product.detailShown = false;
        if (product.plans != null) {
            for (TldPlan plan : product.plans)
            {
                if (plan.defaultPlan)
                {
                    product.select(plan);
                }
                if (plan.options != null)
                {
                    for (TldOption option : plan.options)
                    {
                        if (option.defaultOption)
                        {
                            plan.select(option);
                        }
                        if (option.options != null)
                        {
                            for (TldOption optOption : option.options)
                            {
                                if (optOption.defaultOption)
                                {
                                    option.select(optOption);
                                }
                                if (optOption.durations != null)
                                {
                                    // Child option durations are handled before the parent
                                    // option's own durations, but each selects only on its own
                                    // option.
                                    for (TldDuration duration : optOption.durations)
                                    {
                                        if (duration.defaultDuration)
                                        {
                                            optOption.select(duration);
                                        }
                                    }
                                }
                            }
                        }
                        if (option.durations != null)
                        {
                            for (TldDuration duration : option.durations)
                            {
                                if (duration.defaultDuration)
                                {
                                    option.select(duration);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the catalogue held by TldProductInfoMgr, and does nothing when none is loaded;
     * per-domain copies from setProductsFromTld are untouched.
     */
    public static void resetDefaultSelections()
    {
        if (TldProductInfoMgr.getInstance().getCSAObject() != null)
        {
            for (TldProduct product : TldProductInfoMgr.getInstance().getCSAObject().productMap.values())
            {
                TldProductInfoMgr.getInstance().getCSAObject().resetProductSelections(product);
            }
        }
    }

    /**
     * Returns the public md5 field, which callers assign directly.
     */
    @Override
    public String getMD5()
    {
        return md5;
    }

}
