/*
 * Abstract base for catalog navigation screens built around a list. It keeps the same startup,
 * resume and menu handling as the non-list sliding base. It adds a small list layer that finds the
 * ListView by android.R.id.list and turns item clicks into onListItemClick calls for subclasses to
 * override.
 */
package com.landeto.mobile.android.activity.base;

import android.graphics.PixelFormat;
import android.os.Bundle;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.landeto.mobile.android.CatalogNavActivity;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.catalog.Catalog;

/**.
 * Basic list class that extends CatalogNavActivity.
 * Sets homeButtonEnabled
 *  
 */

public abstract class GDSlidingListActivity extends CatalogNavActivity implements AdapterView.OnItemClickListener {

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
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar(); // cache result of getSupportActionBar
        // The support action bar can be null, for example under a theme without one, so the home
        // button is only enabled when the bar exists.
        if(actionBar!=null) {
            actionBar.setHomeButtonEnabled(true);
        }
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Records the subclass's mode each time the screen comes to the front, then enables the
	    // home button again.
	    GDAndroidApp.getInstance().saveAppMode(getAppMode());
	    ActionBar actionBar = getSupportActionBar(); // cache result of getSupportActionBar 
	    if(actionBar!=null) {
	        actionBar.setHomeButtonEnabled(true);
	    }
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        GDAndroidApp.getInstance().getActionBarHelper().setAsCurrent(GDSlidingListActivity.this);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onAttachedToWindow() {
        this.getWindow().setFormat(PixelFormat.RGBA_8888); 
    }
	
	protected void setListAdapter(BaseAdapter adapter) {
	    getListView().setAdapter(adapter);
	}
	
	/**
	 * The lookup runs on every call, so the content layout must contain a ListView with id
	 * android.R.id.list or callers get null.
	 */
	protected ListView getListView() {
	    return (ListView) findViewById(android.R.id.list);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // This is reached only if this activity is set as a click listener, and the cast requires
	    // the parent to be a ListView.
	    onListItemClick((ListView) parent, view, position, id);
	}
}
