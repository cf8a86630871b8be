/*
 * Builds two results from one XML stream: a TLD product catalog (TLDs, products, plans, nested
 * options, durations and prices) and a domain search result whose DomainInfo entries are sorted
 * into available, unavailable, premium and additional lists. startElement dispatches on the
 * element's local name, creates the matching object and hands the attributes to a parse method.
 * The "current" fields let child elements attach to the most recently opened parent. Nested Option
 * elements are tracked on a stack that is pushed when an Option opens and popped when it closes.
 * The catalog is handed to TldProductInfoMgr when its element closes, and endDocument attaches
 * product options to the search result's domains.
 */
package com.landeto.mobile.android.core.dpp.sax;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.DomainProduct;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.SearchedDomain.DomainType;
import com.landeto.mobile.android.core.dpp.DomainSearchResult;
import com.landeto.mobile.android.core.dpp.DomainSearchResultOption;
import com.landeto.mobile.android.core.dpp.TldProductInfo;
import com.landeto.mobile.android.core.dpp.TldProductInfo.Tld;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldOption;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldPlan;
import com.landeto.mobile.android.core.dpp.TldProductInfo.TldProduct;
import com.landeto.mobile.mgr.TldProductInfoMgr;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.Utils;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stateful across callbacks: every field keeps its value between elements, and none is reset by a
 * closing tag except the option stack, so element order in the XML decides where each child object
 * lands.
 */
public class DomainSearchSpinHandler extends DefaultHandler {
    /**
     * Stays null until a Domain element opens; a second Domain element replaces the first result,
     * together with its lists.
     */
    public DomainSearchResult mDomainSearchResult;
    /**
     * Emptied at every element start, so it only holds text that follows the most recently opened
     * element.
     */
    private StringBuilder mTextBuilder;
    private TldProductInfo mTldProductInfo;
    /**
     * The product, plan, option and TLD fields are set when their element opens and are never
     * cleared, so a later child element attaches to the last one opened, even after that element
     * has closed.
     */
    private TldProduct mCurrentProduct;
    private TldPlan mCurrentPlan;
    private TldOption mCurrentPlanOption;
    /**
     * Path of the currently open Option elements; the top is the innermost open option, which is
     * the parent for nested Options and the owner for Durations.
     */
    private Stack<TldOption> mCurrentOptionLine;
    private Tld mCurrentTld;
    private Context mContext;
    /**
     * Points at one of the four lists of mDomainSearchResult, chosen by the last Available,
     * Unavailable, Premium or Additional element; DomainInfo entries are appended to it.
     */
    private List<SearchedDomain> mCurrentDomainList;

    public DomainSearchSpinHandler(Context context) {
        // The context is only used to look up a string resource in addHardcodedOptions.
        mContext = context;
        mTextBuilder = new StringBuilder();
        mCurrentOptionLine = new Stack<TldOption>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
        mTextBuilder.setLength(0);

        // Opening TldProductInfo starts a new catalog; the Tld, TldProduct, Product, Plan, Option
        // and Duration branches do nothing while it is null.
        if (localName.equals("TldProductInfo")) {
            mTldProductInfo = new TldProductInfo();

        } else if (localName.equals("Tld")) {
            if (mTldProductInfo != null) {
                // Inner-class instances are created through the catalog object; the Tld is added
                // at once, so later TldProduct, Prices and Price elements update it through
                // mCurrentTld.
                mCurrentTld = mTldProductInfo.new Tld();
                parseTldAttributes(attrs);
                mTldProductInfo.addTld(mCurrentTld);
            }

        } else if (localName.equals("TldProduct")) {
            if (mTldProductInfo != null) {
                // TldProduct creates nothing of its own; it only records a product id on the
                // current Tld.
                parseTldProductAttributes(attrs);
            }

        } else if (localName.equals("Product")) {
            if (mTldProductInfo != null) {
                // Adding the product to the catalog happens inside parseProductAttributes, at the
                // start tag, before its Plans are read.
                mCurrentProduct = mTldProductInfo.new TldProduct();
                parseProductAttributes(attrs);
            }

        } else if (localName.equals("Plan")) {
            if (mTldProductInfo != null) {
                // Linking the plan to mCurrentProduct happens inside parsePlanAttributes.
                mCurrentPlan = mTldProductInfo.new TldPlan();
                parsePlanAttributes(attrs);
            }

        } else if (localName.equals("Option")) {
            if (mTldProductInfo != null) {
                // Where the option is attached, plan or parent option, is decided by the option
                // stack inside parseOptionAttributes.
                mCurrentPlanOption = mTldProductInfo.new TldOption();
                parseOptionAttributes(attrs);
            }

        } else if (localName.equals("Duration")) {
            if (mTldProductInfo != null) {
                // Default duration lets us know if it will default to this length later
                boolean isDefault = Utils.xml().getBooleanAttribute(attrs, "default", false);
                // The default flag is passed to the constructor and is also read again into
                // defaultDuration by parseDurationAttributes.
                TldProductInfo.TldDuration duration = mTldProductInfo.new TldDuration(isDefault);
                parseDurationAttributes(duration, attrs);
            }

        } else if (localName.equals("Prices")) {
            // Prices and Price are not checked against mTldProductInfo; they depend only on
            // mCurrentTld.
            parsePricesAttributes(attrs);

        } else if (localName.equals("Price")) {
            parsePriceAttributes(attrs);

        } else if (localName.equals("DomainInfo")) {

            // Each DomainInfo becomes one SearchedDomain whose type depends on which section list
            // is current.
            SearchedDomain domain = new SearchedDomain();
            // parse the node attributes before adding it to the current list
            parseDomainInfoNodeAttributes(domain, attrs);

            // Appended to whichever list the latest section element selected.
            mCurrentDomainList.add(domain);

        } else if (localName.equals("Domain")) {

            // Creating a new result here drops any earlier Domain result.
            mDomainSearchResult = new DomainSearchResult();
            parseDomainNodeAttributes(mDomainSearchResult, attrs);

        } else if (localName.equals("Available")) {

            // Just set the current domain list, and then accumulate DomainInfo nodes there.
            if (mDomainSearchResult != null) {
                mCurrentDomainList = mDomainSearchResult.availableDomains;
            }

        } else if (localName.equals("Unavailable")) {

            // Just set the current domain list, and then accumulate DomainInfo nodes there.
            if (mDomainSearchResult != null) {
                mCurrentDomainList = mDomainSearchResult.unavailableDomains;
            }

        } else if (localName.equals("Premium")) {

            // Reading the attributes comes before the null check below, because
            // parsePremiumNodeAttributes does its own null check.
            parsePremiumNodeAttributes(mDomainSearchResult, attrs);

            // Just set the current domain list, and then accumulate DomainInfo nodes there.
            if (mDomainSearchResult != null) {
                mCurrentDomainList = mDomainSearchResult.premiumDomains;
            }

        } else if (localName.equals("Additional")) {

            parseAdditionalNodeAttributes(mDomainSearchResult, attrs);

            // Just set the current domain list, and then accumulate DomainInfo nodes there.
            if (mDomainSearchResult != null) {
                mCurrentDomainList = mDomainSearchResult.additionalDomains;
            }
        }
    }

    /**
     * A parser may deliver one text node in several chunks, so the chunks are appended rather than
     * assigned.
     */
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        // Did the parser hit a chunk of node text? Append it to the builder
        mTextBuilder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("TldProductInfo")) {
            // We are done - the mTldProductInfo is fully parsed
            mTldProductInfo.resolveTldProducts();
            TldProductInfoMgr.getInstance().setTldProductInfo(mTldProductInfo);

        } else if (localName.equals("Tld")) {
            // Every Tld receives the auto-renew option when it closes, after its own content is
            // parsed.
            addHardcodedOptions(mCurrentTld);

        } else if (localName.equals("Option")) {
            // After adding the Option Node to the stack of options, we have to remove it.
            TldOption topLineOption = mCurrentOptionLine.pop();
        }
    }

    @Override
    public void endDocument() throws SAXException {

        // Now that all product options have been parsed,
        // attach them to each domain in mDomainSearchResult
        if (mDomainSearchResult != null) {
            // endDocument runs after the last element, so options from anywhere in the document
            // are present before they are attached.
            mDomainSearchResult.addProductOptionsToDomains();
        }
    }

    //
    // Attribute Parsing
    //

    private void parseDomainInfoNodeAttributes(SearchedDomain domainInfo, Attributes attrs) {

        // Null input leaves the domain with its constructor defaults, but the caller still adds it
        // to the list.
        if (domainInfo == null || attrs == null) {
            return;
        }

        domainInfo.sld = attrs.getValue("sld");
        domainInfo.tld = attrs.getValue("tld");

        // The full name is built only when both parts are present: sld "shop" and tld "com" give
        // "shop.com". Otherwise name keeps its default.
        if (!TextUtils.isEmpty(domainInfo.sld) && !TextUtils.isEmpty(domainInfo.tld)) {
            domainInfo.name = String.format("%s.%s", domainInfo.sld, domainInfo.tld);
        }

        domainInfo.icann = Utils.xml().getBooleanAttribute(attrs, "icann", false);

        domainInfo.displayPrice = Utils.xml().getOptionalAttribute(attrs, "display_price");
        domainInfo.mOriginalPrice = Utils.xml().getOptionalAttribute(attrs, "orig_price");
        domainInfo.promoMessage = attrs.getValue("promoMessage");

        domainInfo.mVendorId = attrs.getValue("vendor_id");
        domainInfo.mCommission = attrs.getValue("commission");
        domainInfo.mPremiumPrice = attrs.getValue("price");

        // Reference comparisons against the result's list fields work out which section the entry
        // sits in; if none matches, the type keeps its default.
        if (mCurrentDomainList == mDomainSearchResult.availableDomains) {
            domainInfo.mDomainType = DomainType.Available;
        } else if (mCurrentDomainList == mDomainSearchResult.unavailableDomains) {
            domainInfo.mDomainType = DomainType.Unavailable;
        } else if (mCurrentDomainList == mDomainSearchResult.premiumDomains) {
            domainInfo.mDomainType = DomainType.Premium;
        } else if (mCurrentDomainList == mDomainSearchResult.additionalDomains) {
            domainInfo.mDomainType = DomainType.Additional;
        }

        // A vendor id overrides the section type, so a vendor entry listed under Available still
        // becomes Premium.
        if (!TextUtils.isEmpty(domainInfo.mVendorId)) {
            // Domains with a vendor are treated as premium domains
            domainInfo.mDomainType = DomainType.Premium;
        }

        String spinSourceString = attrs.getValue("spin_source");
        // A missing or empty spin_source leaves the field untouched; a non-numeric value is logged
        // and becomes -1.
        if (!TextUtils.isEmpty(spinSourceString)) {

            try {
                domainInfo.mSpinSource = Integer.parseInt(spinSourceString);
            } catch (NumberFormatException e) {
                Log.w("gd", "Unexpected value for attribute \"spin_source\": " + spinSourceString);
                domainInfo.mSpinSource = -1;
            }
        }
    }

    private void parseDomainNodeAttributes(DomainSearchResult domainSearchResult, Attributes attrs) {
        if (attrs == null) {
            return;
        }

        String sld = attrs.getValue("sld");
        String tld = attrs.getValue("tld");

        // Missing parts become empty strings, and a present TLD gets a leading dot: sld "shop"
        // with tld "net" gives mTld ".net" and label "shop.net". With no tld the label is just the
        // sld.
        if (null == sld) {
            sld = "";
        }

        if (null == tld) {
            tld = "";
        } else {
            tld = "." + tld;
        }

        // Join the SLD and TLD into the result label
        String resultLabel = sld + tld;

        domainSearchResult.mSld = sld;
        domainSearchResult.mTld = tld;
        domainSearchResult.mResultLabel = resultLabel;

        domainSearchResult.mPriceMessageLabel = attrs.getValue("priceMessage");
        domainSearchResult.mIcannMessageLabel = attrs.getValue("icannMessage");
    }

    private void parsePremiumNodeAttributes(DomainSearchResult domainSearchResult, Attributes attrs) {

        if (domainSearchResult == null || attrs == null) {
            return;
        }

        // A missing or invalid count leaves mPremiumDefaultDisplayCount unchanged; an invalid one
        // is only logged.
        String defaultDisplayCountString = attrs.getValue("default_display_count");
        if (!TextUtils.isEmpty(defaultDisplayCountString)) {

            try {
                domainSearchResult.mPremiumDefaultDisplayCount = Integer.parseInt(defaultDisplayCountString);
            } catch (NumberFormatException e) {
                Log.e("gd", "Error parsing premium 'default_display_count' value: " + defaultDisplayCountString);
            }
        }
    }

    private void parseAdditionalNodeAttributes(DomainSearchResult domainSearchResult, Attributes attrs) {

        if (domainSearchResult == null || attrs == null) {
            return;
        }

        // Same rule as the premium count: an invalid value is logged and the field keeps its prior
        // value.
        String defaultDisplayCountString = attrs.getValue("default_display_count");
        if (!TextUtils.isEmpty(defaultDisplayCountString)) {

            try {
                domainSearchResult.mAdditionalDefaultDisplayCount = Integer.parseInt(defaultDisplayCountString);
            } catch (NumberFormatException e) {
                Log.e("gd", "Error parsing additional 'default_display_count' value: " + defaultDisplayCountString);
            }
        }
    }

    private void parseTldAttributes(Attributes attrs) {
        if (attrs == null || mCurrentTld == null) {
            return;
        }

        mCurrentTld.name = attrs.getValue("name"); // a short string

        // .com is selected by default
        if (mCurrentTld.name.toUpperCase().equals("COM")) {
            mCurrentTld.mIsSelected = true;
        }

        // For Tld, Product and Duration lengthMonths and pf_id, a parse failure leaves the field
        // at its prior value; Plan, Option and Duration order use 99999 instead.
        String orderString = attrs.getValue("order");
        if (orderString != null) {
            try {
                mCurrentTld.order = Integer.parseInt(orderString); // ordinal
            } catch (Exception e) {
                Log.e("gd", "Error parsing Tld 'order' value: '" + orderString + "'");
            }
        }

        // A later Prices element inside this Tld can overwrite defaultLength with its own
        // defaultLength attribute.
        String defaultLengthString = attrs.getValue("defaultLength");
        if (defaultLengthString != null) {
            try {
                mCurrentTld.defaultLength = Integer.parseInt(defaultLengthString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Tld 'defaultLength' value: '" + defaultLengthString + "'");
            }
        }
    }

    private void parseTldProductAttributes(Attributes attrs) {
        if (attrs == null || mCurrentTld == null) {
            return;
        }

        String idString = attrs.getValue("id");
        if (idString != null) {
            try {
                // Only the id is stored on the Tld; resolveTldProducts runs once the whole catalog
                // has been read.
                mCurrentTld.addProductId(Integer.parseInt(idString));
            } catch (Exception e) {
                Log.e("gd", "Error parsing TldProduct 'id' value: '" + idString + "'");
            }
        }
    }

    private void parseProductAttributes(Attributes attrs) {
        if (attrs == null || mCurrentProduct == null) {
            return;
        }

        mCurrentProduct.name = attrs.getValue("name");

        String pfidString = attrs.getValue("pf_id");
        if (pfidString != null) {
            try {
                mCurrentProduct.pf_id = Integer.parseInt(pfidString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing TldProduct 'pf_id' value: '" + pfidString + "'");
            }
        }

        String orderString = attrs.getValue("order");
        if (orderString != null) {
            try {
                mCurrentProduct.order = Integer.parseInt(orderString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing TldProduct 'order' value: '" + orderString + "'");
            }
        }

        String displayType = attrs.getValue("displayType");
        // Raw display strings are turned into the catalog's own values by the TldProductInfo
        // helpers.
        mCurrentProduct.displayType = TldProductInfo.deriveDisplayType(displayType);

        String displayFrequency = attrs.getValue("displayFrequency");
        mCurrentProduct.displayFrequency = TldProductInfo.deriveDisplayFrequency(displayFrequency);

        mCurrentProduct.imgURL = attrs.getValue("imgURL");
        mCurrentProduct.description = attrs.getValue("description");
        mCurrentProduct.detail = attrs.getValue("detail");
        mCurrentProduct.price = Utils.xml().getOptionalAttribute(attrs, "price");
        mCurrentProduct.type = attrs.getValue("productType");

        // Both the default and the current enabled state start from the same attribute, which is
        // false when it is absent.
        boolean enabledByDefault = Utils.xml().getBooleanAttribute(attrs, "enabled", false);
        mCurrentProduct.defaultEnabled = enabledByDefault;
        mCurrentProduct.enabled = enabledByDefault;

        String idString = attrs.getValue("id");

        if (idString != null) {
            try {
                mCurrentProduct.id = Integer.parseInt(idString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing TldProduct 'id' value: '" + idString + "'");
            }
        }

        // Added before its plans are parsed; later Plan elements change this same object through
        // mCurrentProduct.
        mTldProductInfo.addProduct(mCurrentProduct);
    }

    private void parsePlanAttributes(Attributes attrs) {
        if (attrs == null || mCurrentPlan == null) {
            return;
        }

        mCurrentPlan.name = attrs.getValue("name");
        mCurrentPlan.mDescription = attrs.getValue("description");

        mCurrentPlan.detail = attrs.getValue("detail");
        // Each text is read raw and then passed through StringUtil.cleanOutLiteralNewLineChars
        // before it is stored.
        mCurrentPlan.detail = StringUtil.cleanOutLiteralNewLineChars(mCurrentPlan.detail);

        mCurrentPlan.disclaimer = attrs.getValue("disclaimer");
        mCurrentPlan.disclaimer = StringUtil.cleanOutLiteralNewLineChars(mCurrentPlan.disclaimer);

        String orderString = attrs.getValue("order");
        // A missing order keeps the plan's default value; only an unparsable one is set to 99999.
        if (orderString != null) {
            try {
                mCurrentPlan.order = Integer.parseInt(orderString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Plan 'order' value: '" + orderString + "'");
                mCurrentPlan.order = 99999; // just really big
            }
        }

        // Default plan lets us know if the plan is selected by default
        mCurrentPlan.defaultPlan = Utils.xml().getBooleanAttribute(attrs, "default", false);

        // Plan always belongs to a current product
        if (mCurrentProduct != null) {
            // Without a current product the plan is parsed but attached to nothing.
            mCurrentProduct.addPlan(mCurrentPlan);

            // The first plan is selected, then any plan marked default takes over. With P1, P2
            // (default) and P3 the selection ends on P2, and if several plans are defaults the
            // last one wins.
            if (mCurrentProduct.selectedPlan() == null) {
                // No plan selected yet for the product, first added plan is selected as default
                mCurrentProduct.select(mCurrentPlan);

            } else if (mCurrentPlan.defaultPlan) {
                // The plan is set to default
                mCurrentProduct.select(mCurrentPlan);
            }
        }
    }

    private void parseOptionAttributes(Attributes attrs) {
        if (attrs == null || mCurrentPlanOption == null) {
            return;
        }

        String orderString = attrs.getValue("order");
        if (orderString != null) {
            try {
                mCurrentPlanOption.order = Integer.parseInt(orderString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Option 'order' value: '" + orderString + "'");
                mCurrentPlanOption.order = 99999; // just really big
            }
        }

        mCurrentPlanOption.name = attrs.getValue("name");
        mCurrentPlanOption.description = attrs.getValue("description");
        mCurrentPlanOption.detail = attrs.getValue("detail");

        // Default option lets us know if the option is selected by default
        mCurrentPlanOption.defaultOption = Utils.xml().getBooleanAttribute(attrs, "default", false);

        mCurrentPlanOption.type = TldProductInfo.deriveOptionType(attrs.getValue("type"));

        // A non-empty stack means an enclosing Option is still open, so this option nests under it
        // rather than under the plan.
        if (!mCurrentOptionLine.isEmpty()) {
            // The current option line is not empty, the option is a child and
            // top option in the stack is the parent option
            TldOption topOption = mCurrentOptionLine.peek();
            topOption.addChild(mCurrentPlanOption);

            // Children are selected by the same first-then-default rule used for plans.
            if (topOption.selectedOption() == null) {
                // No option selected yet, the first added option is selected as default
                topOption.select(mCurrentPlanOption);

            } else if (mCurrentPlanOption.defaultOption) {
                // The option is set to default
                topOption.select(mCurrentPlanOption);
            }

        } else {
            // The stack of options is empty, the option is the top option in the line
            mCurrentPlan.addOption(mCurrentPlanOption);

            // Top-level options follow the same rule: the first is selected and a later default
            // one replaces it.
            if (mCurrentPlan.selectedOption() == null) {
                // No option selected yet, the first added option is selected as default
                mCurrentPlan.select(mCurrentPlanOption);

            } else if (mCurrentPlanOption.defaultOption) {
                // The option is set to default
                mCurrentPlan.select(mCurrentPlanOption);
            }
        }

        // Push the option so nested options and durations attach to it
        mCurrentOptionLine.add(mCurrentPlanOption);
    }

    private void parseDurationAttributes(TldProductInfo.TldDuration duration, Attributes attrs) {
        if (duration == null || attrs == null) {
            return;
        }

        duration.defaultDuration = Utils.xml().getBooleanAttribute(attrs, "default", false);
        // Length is kept as raw text; the numeric month count comes separately from lengthMonths.
        duration.length = attrs.getValue("length"); // a short bit of text

        String lengthMonthsString = attrs.getValue("lengthMonths");
        if (lengthMonthsString != null) {
            try {
                duration.lengthMonths = Integer.parseInt(lengthMonthsString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Duration 'lengthMonths' value: '" + lengthMonthsString + "'");
            }
        }

        duration.price = Utils.xml().getOptionalAttribute(attrs, "price");

        String pfidString = attrs.getValue("pf_id");
        if (pfidString != null) {
            try {
                duration.pf_id = Integer.parseInt(pfidString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Duration 'pf_id' value: '" + pfidString + "'");
            }
        }

        // As with Plan and Option order, a present but unparsable value becomes 99999, while a
        // missing value leaves the field unchanged.
        String orderString = attrs.getValue("order");
        if (orderString != null) {
            try {
                duration.order = Integer.parseInt(orderString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Duration 'order' value: '" + orderString + "'");
                duration.order = 99999; // just really big
            }
        }

        duration.promo = Utils.xml().getOptionalAttribute(attrs, "promo");

        // Duration always belongs to a current option, created from the top of the option line stack
        TldOption currOption = mCurrentOptionLine.peek();
        currOption.addDuration(duration);

        // Durations use the same first-then-default rule, so the last duration marked default
        // stays selected.
        if (currOption.selectedDuration() == null) {
            // No duration selected yet for the option, first added is default.
            currOption.select(duration);

        } else if (duration.defaultDuration) {
            // the current duration requires to be selected
            currOption.select(duration);
        }
    }

    // Prices only means defaults contained in TLD so save them to the TLD to which they apply
    private void parsePricesAttributes(Attributes attrs) {
        // Prices carry defaults for the TLD that is open at that point.
        if (attrs == null || mCurrentTld == null) {
            return;
        }

        String defaultLengthString = attrs.getValue("defaultLength");
        if (defaultLengthString != null) {
            try {
                mCurrentTld.defaultLength = Integer.parseInt(defaultLengthString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Prices 'defaultLength' value: '" + defaultLengthString + "'");
            }
        }

        String defaultRowString = attrs.getValue("defaultRow");
        if (defaultRowString != null) {
            try {
                // The row index and the first-year row are stored as numbers on the Tld, next to
                // the pricing map built from the Price elements.
                mCurrentTld.defaultLengthRow = Integer.parseInt(defaultRowString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Prices 'defaultRow' value: '" + defaultRowString + "'");
            }
        }

        String firstYearRowString = attrs.getValue("firstYearRow");
        if (firstYearRowString != null) {
            try {
                mCurrentTld.firstYear = Integer.parseInt(firstYearRowString);
            } catch (Exception e) {
                Log.e("gd", "Error parsing Prices 'firstYearRow' value: '" + firstYearRowString + "'");
            }
        }

        // Set defaults
        mCurrentTld.selectedLength = mCurrentTld.defaultLength;
        mCurrentTld.selectedIndex = mCurrentTld.defaultLengthRow;
    }

    // Sequential set of Price entries - save with current TLD, keyed by position
    private void parsePriceAttributes(Attributes attrs) {
        if (attrs != null) {
            DomainProduct product = new DomainProduct(attrs);
            // The key is the map's current size, so Price entries get keys 0, 1, 2 in document
            // order. The map is not cleared, so a second Prices block in the same Tld continues
            // the count.
            int nPlace = mCurrentTld.m_hashYearPricing.size();
            mCurrentTld.m_hashYearPricing.put(new Integer(nPlace), product);
        }
    }

    /**
     * The parameter hides the field of the same name; the caller passes that field, so both refer
     * to the same Tld.
     */
    private void addHardcodedOptions(TldProductInfo.Tld mCurrentTld) {
        DomainSearchResultOption autoRenew = new DomainSearchResultOption();
        autoRenew.enabled = true;
        autoRenew.type = "autorenew";
        // The label comes from a string resource through the context stored by the constructor,
        // and the option is always added as enabled.
        autoRenew.toggleName = mContext.getString(R.string.spinner_auto_renew);
        mCurrentTld.addOption(autoRenew);
    }
}
