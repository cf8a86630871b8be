package com.landeto.mobile.android.model;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.catalog.GDViewHolder;

/**
 * One row of the slide-out navigation list: either a section header or an
 * item that launches its GDView.
 */
public class NavigationListItem implements GDViewHolder {

    /** the catalog id of the section or category this row was built from */
    public String id;

    /**
     * The row's text; tests find rows by it.
     */
    public String mLabelText;

    /** drawable resource of the row icon, 0 for none */
    public int mIconResId;

    private boolean mIsHeader;

    /**
     * Attached through GDViewHolder by the view parsers; null until one is set, and nothing here
     * requires headers to have none.
     */
    private GDView mGDView;

    public boolean isHeader() {
        return mIsHeader;
    }

    public void setHeader(boolean isHeader) {
        mIsHeader = isHeader;
    }

    @Override
    public void setGDView(GDView gdview) {
        mGDView = gdview;
    }

    @Override
    public GDView getGDView() {
        return mGDView;
    }
}
