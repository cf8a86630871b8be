/*
 * Declares two catalog callbacks: one receives a synchronously fetched catalog, the other supplies
 * an update listener.
 */
package com.landeto.mobile.android.ui;

import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.mgr.CSAUpdateListener;

public interface CatalogLoadHandler {
    void displaySyncFetchedCatalog(Catalog rawCatalog);
    CSAUpdateListener<Catalog> getCatalogUpdateListener();
}
