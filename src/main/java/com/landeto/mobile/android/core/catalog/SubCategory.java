/*
 * Leaf catalog node built from the SAX attributes name, imgURL, desc and id, with an attachable
 * GDView and no children.
 */
package com.landeto.mobile.android.core.catalog;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.utils.Utils;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class SubCategory implements Serializable, GDViewHolder {
    public String m_sName;
    public String m_sImgURL;
    public String m_sDesc;
    public String id;
    private GDView m_gdview;
    
    /**
     * Each value is whatever getOptionalAttribute returns; no attribute is required.
     */
    public SubCategory(Attributes attributes) {
        // Get the SubCategory attributes
        this.m_sName = Utils.xml().getOptionalAttribute(attributes, "name");
        this.m_sImgURL = Utils.xml().getOptionalAttribute(attributes, "imgURL");
        this.m_sDesc = Utils.xml().getOptionalAttribute(attributes, "desc");
        this.id = Utils.xml().getOptionalAttribute(attributes, "id");
    }
    
    /**
     * Omits id and view; values are concatenated unescaped, so an unset field prints as null.
     */
    public String toString() 
    {
        return "<SubCategory>" + "<Name>" + this.m_sName + "</Name>" 
        + "<Desc>" + this.m_sDesc + "</Desc>"
        + "<ImgURL>" + this.m_sImgURL + "</ImgURL>"
        + "</SubCategory>";
    }

    @Override
    public void setGDView(GDView gdview) {
        this.m_gdview = gdview;
    }

    @Override
    public GDView getGDView() {
        return this.m_gdview;
    }
}
