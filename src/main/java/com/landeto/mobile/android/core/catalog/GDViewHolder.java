/*
 * Lets catalog nodes carry a GDView that is set and read back.
 */
package com.landeto.mobile.android.core.catalog;

import com.landeto.mobile.android.core.GDView;

public interface GDViewHolder {
	public void setGDView (GDView gdview);
	public GDView getGDView();
}
