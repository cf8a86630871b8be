package com.landeto.mobile.android.ui;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Specifies the interfaces that should be implemented for displaying menu items
 * in the application.
 */
public interface IGDMenu
{
    public void setup();
    public void refresh();
    public boolean createDefaultOptionsMenu(Menu menu);

    /**
     * Prepares the menu before it is shown
     * @param menu
     */
    public void prepMenu(Menu menu);
    /**
     * Returns true when the item was handled.
     */
    public boolean handleSelected(MenuItem item);
}
