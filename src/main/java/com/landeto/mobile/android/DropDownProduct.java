/*
 * Holds one drop-down entry: a DomainProduct, its list position, and the pricing handler and
 * holder that act on a selection. Its label comes from toString.
 */
package com.landeto.mobile.android;

import com.landeto.mobile.android.core.AbstractPricableOptionHolder;
import com.landeto.mobile.android.core.DomainProduct;
import com.landeto.mobile.android.core.PricingHandler;

public class DropDownProduct {
    public int position;
    public boolean suppressPricing;
    public DomainProduct product;
    public PricingHandler pricingHandler;
    public AbstractPricableOptionHolder priceOptionHolder;

    public DropDownProduct(DomainProduct product, PricingHandler ph, AbstractPricableOptionHolder priceOptionHolder) {
        this.product = product;
        this.pricingHandler = ph;
        this.priceOptionHolder = priceOptionHolder;
    }

    /**
     * For example, 1 period gives "1 year  " followed by the display price, and 3 periods give "3
     * years  "; when suppressPricing is set, only the term is shown.
     */
    public java.lang.String toString() {
        String sYearText = " years  ";
        if (product.numPeriods == 1)
            sYearText = " year  ";
        if (!suppressPricing)
            return  product.numPeriods + sYearText + product.displayPrice;
        else
            return  product.numPeriods + sYearText;
    }
}
