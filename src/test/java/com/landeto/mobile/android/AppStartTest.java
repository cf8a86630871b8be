/*
 * Checks application start-up. The app must report itself initialized, the config document must
 * arrive from the service, and the catalog it points to must load with the MD5 the config names.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CSADocManager.DocStateEnum;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.mgr.ConfigDocManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInTestRunner.class)
public class AppStartTest {

    /** Waits for the config, then the catalog, that the stand-in served (the bundled copies carry no MD5). */
    static Catalog awaitConfigAndCatalog() throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, and the assertion below then reports
        // the last state seen.
        for (int i = 0; i < 300 && ConfigDocManager.getInstance().getDocState() != DocStateEnum.LOADED_FROM_SERVICE; i++) {
            Thread.sleep(100);
        }
        assertEquals(DocStateEnum.LOADED_FROM_SERVICE, ConfigDocManager.getInstance().getDocState());
        String md5 = Config.getConfigValue("CatalogMD5");
        assertFalse(md5.isEmpty());
        // Starts a catalog load from the current config values. The returned catalog may still be
        // an older one, so the loop below re-reads it until its MD5 matches.
        Catalog catalog = CatalogMgr.getInstance().loadCSAObject(Config.getConfigValues(), null);
        for (int i = 0; i < 300 && !md5.equals(catalog.getMD5()); i++) {
            Thread.sleep(100);
            catalog = CatalogMgr.getInstance().getCSAObject();
        }
        assertEquals(md5, catalog.getMD5());
        return catalog;
    }

    @Test
    public void applicationLoadsConfigAndCatalogFromTheStandIn() throws Exception {
        GDAndroidApp app = (GDAndroidApp) RuntimeEnvironment.getApplication();
        assertTrue(app.appInitialized);

        Catalog catalog = awaitConfigAndCatalog();
        assertTrue(Config.getConfigValue("2FactorURL").startsWith("https://sso.vendor.example/"));
        // A loaded catalog must have at least one section.
        assertFalse(catalog.sections.isEmpty());
    }
}
