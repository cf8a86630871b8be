/*
 * Adds a hidden, fixed-width side panel on the left of the window's content and puts the
 * navigation list fragment in it, once per content view, since onContentChanged drops and re-adds
 * it whenever setContentView replaces the content. toggle() rebuilds the list from CatalogMgr's
 * current catalog object just before opening, then flips the panel's visibility. The home button
 * and the back key both go through toggle(), and back closes an open panel before it leaves the
 * screen. Subclasses run their setup in initOnCreate(), which is called once the panel exists.
 */
package com.landeto.mobile.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.landeto.mobile.android.activity.GDNavActivity;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.fragments.NavigationListFragment;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.CatalogMgr;

/**
 * Base of the launcher and the sliding screens: hosts the slide-out navigation list
 * (NavigationListFragment) in a side panel over the screen's content, opened and closed by toggle().
 */
public abstract class CatalogNavActivity extends SherlockFragmentActivity
    implements GDNavActivity, CSAUpdateListener<Catalog> {

    private static final int NAV_PANEL_WIDTH_DP = 280;

    private FrameLayout navPanel;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(GDAndroidConstants.QUITAPP, false)) {
            // "quit" from another screen clears the stack down to here
            finish();
        }
        addNavPanel();
        initOnCreate();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView clears the content view's children, so the old panel is already gone;
        // forgetting it lets addNavPanel add a new one instead of returning early.
        navPanel = null;
        addNavPanel();
    }

    /** Hook for initialization once the screen and its navigation panel are set up. */
    protected void initOnCreate() { }

    private void addNavPanel() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // setContentView calls onContentChanged before onPostCreate runs, so the later call from
        // onPostCreate usually finds a panel and does nothing.
        if (navPanel != null || content == null) {
            return;
        }
        navPanel = new FrameLayout(this);
        navPanel.setId(R.id.nav_panel);
        navPanel.setBackgroundColor(0xFF222222);
        navPanel.setVisibility(View.GONE);
        // dp to pixels: 280 dp at a density of 2.0 gives a panel 560 pixels wide.
        int width = (int) (NAV_PANEL_WIDTH_DP * getResources().getDisplayMetrics().density);
        content.addView(navPanel, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        // A fragment restored by the fragment manager into this container is reused, so no second
        // list is added.
        NavigationListFragment navFragment =
            (NavigationListFragment) getSupportFragmentManager().findFragmentById(R.id.nav_panel);
        if (navFragment == null) {
            navFragment = new NavigationListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.nav_panel, navFragment).commitAllowingStateLoss();
        }
        // Set on every call, since a restored or newly created fragment starts without this
        // listener.
        navFragment.setCatalogUpdateListener(this);
    }

    public void toggle() {
        if (navPanel != null) {
            // Only when opening, so the list shows the current shopper's sections and counts each
            // time it appears.
            if (!navShowing()) {
                // opening: show the current shopper's section and counts
                ((NavigationListFragment) getSupportFragmentManager().findFragmentById(R.id.nav_panel))
                    .buildNavigationList(CatalogMgr.getInstance().getCSAObject());
            }
            // navShowing() is read before the change, so it decides the direction; bringToFront
            // keeps the panel above the content's other children.
            navPanel.setVisibility(navShowing() ? View.GONE : View.VISIBLE);
            navPanel.bringToFront();
        }
    }

    public boolean navShowing() {
        return navPanel != null && navPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        if (navShowing()) {
            toggle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            toggle();
            return true;
        }
        return GDAndroidApp.getInstance().getActionBarHelper().onMenuItemClick(item) || super.onOptionsItemSelected(item);
    }
}
