/*
 * Declares the single operation that navigation activities expose: toggle.
 */
package com.landeto.mobile.android.activity;

public interface GDNavActivity {
	public void toggle();
}
