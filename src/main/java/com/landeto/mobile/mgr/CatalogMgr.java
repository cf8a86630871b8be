/*
 * Holds the catalog document through the shared loading logic and fetches it from the catalog web
 * service. It also keeps the section and category currently chosen in static fields that any
 * caller can read or replace.
 */
package com.landeto.mobile.mgr;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.core.catalog.Category;
import com.landeto.mobile.android.core.catalog.Section;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.CatalogHandler;

public class CatalogMgr extends CSADocManager<Catalog> {

	private static final String CATALOG_MD5 = "CatalogMD5";
	public static Category currentCategory;
	public static Section currentSection;

	private static CatalogMgr instance = new CatalogMgr();

	static {
		instance.loadStore(new CatalogHandler(), "Catalog.xml");
	}

	@Override
	protected boolean shouldCheckUpdate() {
		return GDAndroidConstants.UPDATE_CATALOG;
	}

	public static void setCurrentSection(Section aCurrentSection) {
		currentSection = aCurrentSection;
		// Choosing a section resets the category, so a category picked under an earlier section
		// does not carry over.
		currentCategory = null;
	}

	public static Section getCurrentSection() {
		return currentSection;
	}

	public static void setCurrentCategory(Category aCurrentCategory) {
		currentCategory = aCurrentCategory;
	}

	public static Category getCurrentCategory() {
		return currentCategory;
	}

	public static void clear() {
		// Unlike clearInstanceData, this leaves docState unchanged; the next load reads the
		// catalog again from storage.
		instance.csaObject = null;
	}

	@Override
	protected String getWSResponse() throws WebServicesException {
		return GDCSAClient.instance().getXMLWs("catalog");
	}

	@Override
	protected String getMD5Key() {
		return CATALOG_MD5;
	}

	public static CatalogMgr getInstance() {
		return instance;
	}
}
