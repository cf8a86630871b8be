package com.landeto.mobile.android.marketing;

import com.landeto.mobile.OrderedItem;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.catalog.GDViewHolder;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * Base class for CSA/iPhoneServices objects used to display marketing
 * advertisement content in the GD app.
 */
@SuppressWarnings("serial")
public abstract class AbstractAd implements Serializable, OrderedItem, GDViewHolder {
    
    /** 'order' is CSA nomenclature */
    protected int order = 0; 
    
    /**
     * Stays null until setGDView is called; CatalogMarketingAd sets it only when its view type is
     * non-blank.
     */
    protected GDView view;
    
    /**
     * Set the 'order' attribute for ordering this banner
     */
    public AbstractAd(Attributes atts) {
        // Integer.parseInt throws NumberFormatException for null as well as for bad text, so an
        // absent 'order' attribute also falls to MAX_VALUE and sorts after every parsed order.
        try {
            order = Integer.parseInt(atts.getValue("order"));
        } catch (NumberFormatException e) {
            order = Integer.MAX_VALUE; // missing or unparseable order goes last
        }
    }
    
    /**
     * Interface impl - inherited ads order themselves by their 'order' attribute
     */
    public int getOrder() {
        return order;
    }

    /**
     * Interface impl
     */
    public void setGDView(GDView view) {
        this.view = view;
    }

    /**
     * Interface impl
     */
    public GDView getGDView() {
        return view;
    }
}
