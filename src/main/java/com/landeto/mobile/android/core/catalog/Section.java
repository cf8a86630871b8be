/*
 * Top-level catalog node built from SAX element attributes, holding its categories and an optional
 * GDView. Unlike Category and SubCategory it also reads a type, and its toString includes the
 * attached view.
 */
package com.landeto.mobile.android.core.catalog;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Section implements Serializable, GDViewHolder {
    /** NS web category code */
    public String                  mCiCode;
    /**
     * Raw value of the type attribute as returned by getOptionalAttribute.
     */
    public String                  mType;
    public String                   m_sName;
    public String                   m_sImgURL;
    public String                   m_sDesc;
    public String                   mId;
    
    public ArrayList<Category>     m_oVecCategory;
    private GDView gdview;

    /**
     * Reads name, imgURL, desc, nsCICode, type and id through getOptionalAttribute; no attribute
     * is required here.
     */
    public Section(Attributes attributes) {
        // Get the Section attributes
        this.m_sName = Utils.xml().getOptionalAttribute(attributes, "name");
        this.m_sImgURL = Utils.xml().getOptionalAttribute(attributes, "imgURL");
        this.m_sDesc = Utils.xml().getOptionalAttribute(attributes, "desc");
        this.mCiCode =  Utils.xml().getOptionalAttribute(attributes, "nsCICode");
        this.mType =  Utils.xml().getOptionalAttribute(attributes, "type");
        this.mId =  Utils.xml().getOptionalAttribute(attributes, "id");
        // Starts empty so categories can be appended without a null check.
        this.m_oVecCategory = new ArrayList<Category>();
    }

    /**
     * Builds an XML-like string such as
     * <Section><Name>Web</Name><URL>u</URL><Desc>d</Desc><ImgURL>u</ImgURL></Section>, with the
     * image URL under both URL and ImgURL. Values are appended unescaped, and the GDView's own
     * toString is added before the closing tag only when a view is attached.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("<Section>");
        buf.append("<Name>").append(this.m_sName).append("</Name>");
        buf.append("<URL>").append(this.m_sImgURL).append("</URL>");
        buf.append("<Desc>").append(this.m_sDesc).append("</Desc>");
        buf.append("<ImgURL>").append(this.m_sImgURL).append("</ImgURL>");
        if (this.gdview != null) {
            buf.append(this.gdview.toString());
        }
        buf.append("</Section>");
        return buf.toString();
    }

    @Override
    public void setGDView(GDView gdview) {
        this.gdview = gdview;
    }

    @Override
    public GDView getGDView() {
        return this.gdview;
    }
}
