/*
 * Abstract base for catalog navigation screens that calls GDAndroidApp.waitOnAppInit during
 * creation, records the subclass's app mode on every resume, enables the action-bar home button
 * after creation, and resets the options menu each time it is prepared.
 */
package com.landeto.mobile.android.activity.base;

import android.graphics.PixelFormat;
import android.os.Bundle;
import com.actionbarsherlock.view.Menu;

import com.landeto.mobile.android.CatalogNavActivity;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.catalog.Catalog;

/**.
 * Basic class that extends CatalogNavActivity.
 * Sets homeButtonEnabled
 * 
 */

public abstract class GDSlidingActivity extends CatalogNavActivity {

	/**
	 * The mode saved as the app's current mode each time this activity resumes.
	 */
	protected abstract AppMode getAppMode();
	
    @Override
    public void updatedFromWS(Catalog csaObj) { /* Intentional no-op - reload should be overridden if actually needed */ }
    
    @Override
    public void noUpdateFromWS(Catalog csaObj) { /* Intentional no-op - reload should be overridden if actually needed */ }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GDAndroidApp.waitOnAppInit(this);
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    GDAndroidApp.getInstance().saveAppMode(getAppMode());
	}
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Each prepare starts from an empty menu, so items cannot pile up before the action-bar
	    // helper and the superclass act.
	    menu.clear();
	    GDAndroidApp.getInstance().getActionBarHelper().setAsCurrent(GDSlidingActivity.this);
	    return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onAttachedToWindow() {
        // Requests a 32-bit RGBA window surface.
        this.getWindow().setFormat(PixelFormat.RGBA_8888); 
    }
}
