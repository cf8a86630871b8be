/*
 * Callback interface whose implementers receive a BasketSummary through onBasketLoaded.
 */
package com.landeto.mobile.android;

import com.landeto.mobile.android.core.BasketSummary;

public interface BasketListener
{
    public void onBasketLoaded(BasketSummary basketSummary);
}
