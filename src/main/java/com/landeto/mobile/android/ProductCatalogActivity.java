/*
 * Catalog screen that adds nothing to CategoryListActivity except its own class name.
 */
package com.landeto.mobile.android;

public class ProductCatalogActivity extends CategoryListActivity {
}
