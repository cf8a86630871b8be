package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    /** Waits for a document manager to hold what the stand-in served. */
    static void awaitServiceLoad(com.landeto.mobile.mgr.CSADocManager<?> mgr) throws InterruptedException {
        for (int i = 0; i < 300 && mgr.getDocState() != DocStateEnum.LOADED_FROM_SERVICE; i++) {
            Thread.sleep(100);
        }
        assertEquals(DocStateEnum.LOADED_FROM_SERVICE, mgr.getDocState());
    }

    @Test
    public void applicationLoadsConfigAndCatalogFromTheStandIn() throws Exception {
        GDAndroidApp app = (GDAndroidApp) RuntimeEnvironment.getApplication();
        assertTrue(app.appInitialized);

        awaitServiceLoad(ConfigDocManager.getInstance());
        assertTrue(Config.getConfigValue("2FactorURL").startsWith("https://"));

        Catalog catalog = CatalogMgr.getInstance().loadCSAObject(Config.getConfigValues(), null);
        assertNotNull(catalog);
        awaitServiceLoad(CatalogMgr.getInstance());
        catalog = CatalogMgr.getInstance().getCSAObject();
        assertFalse(catalog.sections.isEmpty());
        assertEquals(Config.getConfigValue("CatalogMD5"), catalog.getMD5());
    }
}
