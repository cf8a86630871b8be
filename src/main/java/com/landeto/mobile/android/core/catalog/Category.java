/*
 * Catalog category built from the attributes of a SAX element, holding child categories,
 * subcategories, a reference to its section and an attached GDView. Attribute values come from
 * Utils.xml().getOptionalAttribute, and both child lists start empty so they can be filled without
 * null checks.
 */
package com.landeto.mobile.android.core.catalog;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class Category implements Serializable, GDViewHolder {
    /** NS web Category Code */
    public String                  mCiCode;
    public String                   m_sName;
    public String                   m_sImgURL;
    public String                   m_sDesc;
    public String                   m_sId;
    
    /**
     * Not set by the constructor, so null until setSection is called.
     */
    private Section                  section;
    public  ArrayList<Category>     m_oVecCategory;
    /** lower level product categories */
    public  ArrayList<SubCategory>  m_oVecSubCategory;
    private GDView m_gdview;

    /**
     * Reads the attributes name, imgURL, desc, id and nsCICode and stores whatever
     * getOptionalAttribute returns for each, missing ones included.
     */
    public Category(Attributes attributes) {
        // Get the Category attributes
        this.m_sName = Utils.xml().getOptionalAttribute(attributes, "name");
        this.m_sImgURL = Utils.xml().getOptionalAttribute(attributes, "imgURL");
        this.m_sDesc = Utils.xml().getOptionalAttribute(attributes, "desc");
        this.m_sId = Utils.xml().getOptionalAttribute(attributes, "id");
        this.mCiCode =  Utils.xml().getOptionalAttribute(attributes, "nsCICode");
        this.m_oVecCategory = new ArrayList<Category>();
        this.m_oVecSubCategory = new ArrayList<SubCategory>();
    }

    /**
     * The image URL is written twice, under URL and ImgURL; id, code, section, children and view
     * are left out, and values are concatenated unescaped, so an unset field prints as null.
     */
    public String toString() {
        return "<Category>" + "<Name>" + this.m_sName + "</Name>" + "<URL>" + this.m_sImgURL + "</URL>" + "<Desc>" + this.m_sDesc + "</Desc>"
                + "<ImgURL>" + this.m_sImgURL + "</ImgURL>" + "</Category>";
    }

    @Override
    public void setGDView(GDView gdview) {
        this.m_gdview = gdview;
    }

    @Override
    public GDView getGDView() {
        return this.m_gdview;
    }
    
    /**
     * Links this category to its section; the section's own category list is not touched here.
     */
    public void setSection(Section section) {
        this.section = section;
    }
    public Section getSection() {
        return section;
    }
}
