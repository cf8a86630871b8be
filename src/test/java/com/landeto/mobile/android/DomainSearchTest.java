/*
 * Exercises domain search end to end: bulk search with chosen TLDs and its empty and over-limit
 * errors, single search with suggestions and WHOIS, and the WHOIS error for an unregistered name.
 * It also covers adding a domain to the basket twice and the search boxes with their history. Each
 * screen is reached the way the app reaches it: a GDView of a navigation type is launched from the
 * main activity, and next turns each recorded started intent into a set-up activity of the
 * expected class. Waits go through ShopperLoginTest.await because results can arrive after the
 * click that asks for them.
 */
package com.landeto.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.adapters.SingleDomainSearchResultsAdapter;

import com.landeto.mobile.utils.StringUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(StandInTestRunner.class)
public class DomainSearchTest {

    /** Opens the screen of a navigation view type from the launcher, as a catalog row does. */
    static <T extends Activity> T openFromNavigation(String viewType, Class<T> expected) throws Exception {
        GoDaddyMainActivity home = LauncherTest.launch();
        GDView view = new GDView();
        view.type = viewType;
        GDViewController.launchIntentForView(home, view);
        // The returned screen has already been created, started and resumed by setup.
        return next(home, expected);
    }

    /** The activity the app started next from this one, once it has. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // peek leaves the intent queued for the get below, and the wait covers launches that start
        // only after a background reply.
        ShopperLoginTest.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = shadowOf(from).getNextStartedActivity();
        // Fails the test if the app started any other activity first.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // The intent is passed on so the built activity sees the extras the app put in it.
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((SearchedDomain) adapter.getItem(i)).name);
        }
        return names;
    }

    static void enter(EditText edit, String text) {
        edit.setText(text);
        // Only the key-up of Enter is sent, and the search fields are expected to act on that
        // alone.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void bulkSearchWithChosenTldsShowsAvailableAndTakenNames() throws Exception {
        DPPSearchActivity search = openFromNavigation(GDViewController.DOMAIN_SEARCH_CONTROLLER, DPPSearchActivity.class);
        ((TabHost) search.findViewById(android.R.id.tabhost)).setCurrentTabByTag(DPPSearchActivity.TAB_TAG_BULK_SEARCH);

        // choose .net besides the default .com in the TLD dialog
        search.findViewById(R.id.btn_bulk_options).performClick();
        LinearLayout tlds = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.tld_list);
        // The dialog fills its TLD rows asynchronously, and the test expects exactly five of them.
        ShopperLoginTest.await(() -> tlds.getChildCount() == 5);
        for (int i = 0; i < tlds.getChildCount(); i++) {
            CheckBox box = (CheckBox) tlds.getChildAt(i).findViewById(R.id.tld_chk);
            // Each checkbox's tag holds its TLD in upper case, and every box except COM and NET is
            // cleared.
            box.setChecked(box.getTag().equals("COM") || box.getTag().equals("NET"));
        }

        ((EditText) search.findViewById(R.id.et_bulk_domain_search)).setText("Bakery\nquietmeadow\ncoffee.org");
        // The box holds three lines: a capitalized name, a bare name and a name with its own TLD.
        search.findViewById(R.id.btn_bulk_search).performClick();

        BulkDomainSearchResultsActivity results = next(search, BulkDomainSearchResultsActivity.class);
        List<String> available = names((ListView) results.findViewById(R.id.lv_available_domains));
        List<String> taken = names((ListView) results.findViewById(R.id.lv_unavailable_domains));
        // Sorting makes the assertions independent of the order in which results arrive.
        available.sort(null);
        taken.sort(null);
        // Each bare name is lower-cased and tried with both chosen TLDs, while coffee.org is
        // checked only as given. That makes 2 × 2 + 1 = 5 names, split here into 3 available and 2
        // taken.
        assertEquals("[bakery.net, quietmeadow.com, quietmeadow.net]", available.toString());
        assertEquals("[bakery.com, coffee.org]", taken.toString());
    }

    @Test
    public void bulkSearchOfAnEmptyBoxOrTooManyNamesGivesTheCodesMessage() throws Exception {
        BulkDomainSearchActivity bulk = openFromNavigation(GDViewController.BULK_DOMAIN_SEARCH_VIEW, BulkDomainSearchActivity.class);
        // An empty box is refused before any search starts.
        bulk.findViewById(R.id.btn_bulk_search).performClick();
        assertTrue(ShopperLoginTest.dialogShows(bulk.getString(R.string.enter_a_domain)));

        // The limit comes from an integer resource. The loop below writes max + 1 names, one more
        // than allowed, for example 21 lines for a limit of 20.
        int max = bulk.getResources().getInteger(R.integer.max_bulk_domain_count);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i <= max; i++) {
            names.append("name").append(i).append(".com\n");
        }
        ((EditText) bulk.findViewById(R.id.et_bulk_domain_search)).setText(names);
        bulk.findViewById(R.id.btn_bulk_search).performClick();
        // The expected message is the string resource followed by ': ' and the limit.
        ShopperLoginTest.await(() -> ShopperLoginTest.dialogShows(bulk.getString(R.string.exceededMaxBulkDomains) + ": " + max));
    }

    @Test
    public void singleSearchOffersOtherNamesAndATakenOneShowsItsWhoisRecord() throws Exception {
        DPPSearchActivity search = openFromNavigation(GDViewController.DOMAIN_SEARCH_CONTROLLER, DPPSearchActivity.class);
        // A bare name goes through the single search, which records it in the search history.
        enter((EditText) search.findViewById(R.id.et_single_domain_search), "coffee");
        SingleDomainSearchResultsActivity results = next(search, SingleDomainSearchResultsActivity.class);
        assertTrue(DomainSearchMgr.searchHistory().contains("coffee"));

        ListView list = (ListView) results.findViewById(android.R.id.list);
        StringBuilder shown = new StringBuilder();
        int takenCom = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built from the adapter so that all visible texts can be searched
            // as one string.
            shown.append(StartApp.texts(list.getAdapter().getView(i, null, list)));
            Object item = list.getAdapter().getItem(i);
            // Rows that are not DisplayListItems, or that carry no searched domain, are skipped
            // while looking for coffee.com.
            if (item instanceof SingleDomainSearchResultsAdapter.DisplayListItem
                    && ((SingleDomainSearchResultsAdapter.DisplayListItem) item).getSearchedDomain() != null
                    && ((SingleDomainSearchResultsAdapter.DisplayListItem) item).getSearchedDomain().name.equals("coffee.com")) {
                takenCom = i;
            }
        }
        String texts = shown.toString();
        assertTrue(texts, texts.contains("COFFEE.COM is taken"));
        // The TLD and its price sit on consecutive lines of one row's texts.
        assertTrue(texts, texts.contains(".info\n$2.99"));
        assertTrue(texts, texts.contains("coffeeshop.com"));
        assertTrue(texts, texts.contains("getcoffee.com"));

        // a taken name opens its WHOIS record
        list.performItemClick(null, takenCom, takenCom);
        WhoisActivity whois = next(results, WhoisActivity.class);
        WebView page = (WebView) whois.findViewById(R.id.webView);
        ShopperLoginTest.await(() -> shadowOf(page).getLastLoadData() != null);
        String record = shadowOf(page).getLastLoadData().data;
        assertTrue(record, record.contains("Domain Name: COFFEE.COM<br/>Registrant: Coffee Holdings LLC<br/>Created: "));
        // The number of ':</b>' marks is the count of split pieces minus one, and the test expects
        // exactly one.
        assertEquals(record, 1, record.split(":</b>").length - 1);

        // a record's text is decoded whole, however many entities it holds
        assertEquals("Café Crème Ltd", StringUtil.unescapeHTML("Caf&eacute; Cr&egrave;me Ltd"));
    }

    @Test
    public void whoisOfAnUnregisteredNameGivesTheServiceError() throws Exception {
        WhoisActivity whois = openFromNavigation(GDViewController.WHO_IS_VIEW, WhoisActivity.class);
        enter((EditText) whois.findViewById(R.id.whoisEdit), "quietmeadow.com");
        // The dialog shows the service's own error text for the name.
        ShopperLoginTest.await(() -> ShopperLoginTest.dialogShows("No match for quietmeadow.com"));
    }

    /** Searches the name in the bulk search and adds it from the cross-sell screen. */
    private static DomainDPPXSellActivity addToCart(String name) throws Exception {
        BulkDomainSearchActivity bulk = openFromNavigation(GDViewController.BULK_DOMAIN_SEARCH_VIEW, BulkDomainSearchActivity.class);
        ((EditText) bulk.findViewById(R.id.et_bulk_domain_search)).setText(name);
        bulk.findViewById(R.id.btn_bulk_search).performClick();
        BulkDomainSearchResultsActivity results = next(bulk, BulkDomainSearchResultsActivity.class);
        // Continuing from the results leads to the cross-sell screen, whose add button puts the
        // domain in the cart.
        results.findViewById(R.id.btn_continue_to_registration).performClick();
        DomainDPPXSellActivity xsell = next(results, DomainDPPXSellActivity.class);
        xsell.findViewById(R.id.xsellAddBtn).performClick();
        return xsell;
    }

    @Test
    public void addingAChosenDomainRaisesTheBasketCountAndAddingItAgainEndsTheProgress() throws Exception {
        // Signs in as a shopper whose basket already holds one item, as the count check below
        // confirms.
        ShopperLoginActivity login = ShopperLoginTest.signIn("rae.cart", "Cart-Ready-5");
        ShopperLoginTest.await(() -> login.isFinishing());
        // The basket summary is fetched after sign-in, so it can be null until then.
        ShopperLoginTest.await(() -> GDAndroidApp.getInstance().getBasketSummary() != null);
        assertEquals(1, GDAndroidApp.getInstance().getBasketSummary().count);

        // the cart page then shows the new count
        next(addToCart("riverstone.org"), GDWebActivity.class);
        // The test expects this single add to raise the count from 1 to 3.
        ShopperLoginTest.await(() -> GDAndroidApp.getInstance().getBasketSummary().count == 3);

        // the same domain again is a duplicate: the progress dialog goes away
        DomainDPPXSellActivity again = addToCart("riverstone.org");
        // Passes once the newest dialog belongs to the second cross-sell screen and is no longer
        // showing. The base context is compared because the dialog's context wraps the activity.
        ShopperLoginTest.await(() -> ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == again
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, GDAndroidApp.getInstance().getBasketSummary().count);
    }

    @Test
    public void searchBoxesOpenTheWebSearchAndKeepHistoryWhichCanBeCleared() throws Exception {
        GoDaddyMainActivity home = LauncherTest.launch();
        // The home screen's own search box opens the web search directly.
        enter((EditText) home.findViewById(R.id.et_single_domain_search), "sunnyday.com");
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(GDWebActivity.class.getName(), web.getComponent().getClassName());
        // The entered name fills the domain query parameter, and further parameters follow it.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith("https://www.vendor.example/domains/search?domain=sunnyday.com&"));

        // the action bar's search item expands into a search box of its own
        ViewGroup bar = (ViewGroup) home.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        ArrayList<View> item = new ArrayList<View>();
        // The collapsed search item is found by its content description within the platform action
        // bar.
        bar.findViewsWithText(item, home.getString(R.string.menu_domain_search), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        item.get(0).performClick();
        // The expanded item holds a field with the same id as the home box, so the lookup is
        // scoped to the bar.
        enter((EditText) bar.findViewById(R.id.et_single_domain_search), "bakery.co");
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("url").contains("domain=bakery.co&"));

        // The history screen lists the newest search first.
        DomainSearchHistoryActivity history = Robolectric.buildActivity(DomainSearchHistoryActivity.class).setup().get();
        ListAdapter shown = ((ListView) history.findViewById(android.R.id.list)).getAdapter();
        // The check expects bakery.co, entered last, first and sunnyday.com second.
        assertEquals("bakery.co sunnyday.com", shown.getItem(0) + " " + shown.getItem(1));
        history.findViewById(R.id.clear_history_btn).performClick();
        // Clearing asks for confirmation, which the positive button gives.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming empties the stored history and closes the screen.
        ShopperLoginTest.await(() -> DomainSearchMgr.searchHistory().isEmpty() && history.isFinishing());
    }
}
