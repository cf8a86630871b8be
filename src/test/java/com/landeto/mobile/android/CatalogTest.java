/*
 * Drives the product catalog through its navigation list. The test goes from the slide-out menu
 * into Domains, down one category level within the same screen, and then to a product page opened
 * in the web activity. The helpers read row labels through the list adapter and click rows by
 * label.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.landeto.mobile.android.model.NavigationListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(StandInTestRunner.class)
public class CatalogTest {

    /**
     * Every adapter item is cast to NavigationListItem, so a list holding another item type throws
     * ClassCastException.
     */
    static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((NavigationListItem) list.getAdapter().getItem(i)).mLabelText);
        }
        return labels;
    }

    static ListView list(ProductCatalogActivity catalog) {
        return (ListView) catalog.findViewById(android.R.id.list);
    }

    static void tap(ListView list, String label) {
        // The label must be present, and its index is used as both the position and the id of the
        // click.
        int position = labels(list).indexOf(label);
        list.performItemClick(null, position, position);
    }

    @Test
    public void catalogListsTheStandInsCategoriesAndATapOpensAProduct() throws Exception {
        GoDaddyMainActivity home = LauncherTest.launch();
        home.toggle();
        tap(LauncherTest.navList(home), "Domains");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductCatalogActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<ProductCatalogActivity> controller = Robolectric.buildActivity(ProductCatalogActivity.class, opened).setup();
        ProductCatalogActivity catalog = controller.get();
        // Idling the main looper lets posted work fill the list before its labels are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Domain Names", "Domain Tools"), labels(list(catalog)));

        // a category opens in the same screen with its sub-categories
        tap(list(catalog), "Domain Names");
        // The category tap starts a new intent for the same activity. Delivering it through
        // newIntent reloads the list in place instead of building a second screen.
        controller.newIntent(shadowOf(catalog).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Register a Domain", "Transfer Domains", "Privacy Protection"), labels(list(catalog)));

        tap(list(catalog), "Transfer Domains");
        Intent product = shadowOf(catalog).getNextStartedActivity();
        assertEquals(GDWebActivity.class.getName(), product.getComponent().getClassName());
        // Only the part of the URL before the query string is compared.
        assertEquals("https://www.vendor.example/domains/transfer", product.getStringExtra("url").split("\\?")[0]);
    }
}
