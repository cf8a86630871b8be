/*
 * Base for screens without the sliding navigation. On each resume it records the screen's AppMode
 * with the app, and before the menu is used it makes this activity current in the app-wide
 * ActionBarHelper. Home is handled here, as a plain finish or an animated move up; every other
 * menu item goes to that helper.
 */
package com.landeto.mobile.android.activity.base;

import android.graphics.PixelFormat;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ui.ActionBarHelper;

/**
 * Basic class of the screens without the sliding navigation.
 * Up goes back up to the parent, or only back when setGoBackNotUp(true).
 */
public abstract class GDActivity extends SherlockFragmentActivity {

    private boolean goBackNotUp = false;

    protected abstract AppMode getAppMode();

    public void setGoBackNotUp(boolean goBackNotUp) {
        this.goBackNotUp = goBackNotUp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GDAndroidApp.waitOnAppInit(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume, so the saved mode follows whichever screen is back in front.
        GDAndroidApp.getInstance().saveAppMode(getAppMode());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The helper is shared app-wide and is pointed at this activity each time its menu is
        // prepared, before its items can be selected.
        GDAndroidApp.getInstance().getActionBarHelper().setAsCurrent(this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When true, home finishes this screen and returns to whatever started it; otherwise
            // the helper moves up with an animation.
            if (goBackNotUp) {
                finish();
            } else {
                ActionBarHelper.navAnimateBackUp(this);
            }
            return true;
        }
        // There is no fallback to super here: the helper's answer is returned as it is.
        return GDAndroidApp.getInstance().getActionBarHelper().onMenuItemClick(item);
    }

    @Override
    public void onAttachedToWindow() {
        // super is not called; the window is switched to 32-bit RGBA_8888 every time it is
        // attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
