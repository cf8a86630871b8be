/*
 * Serializable catalog of sections with marketing info and an MD5 string returned by getMD5;
 * sections start as an empty list.
 */
package com.landeto.mobile.android.core.catalog;

import com.landeto.mobile.CSADocObject;

import java.io.Serializable;
import java.util.ArrayList;

public class Catalog implements Serializable, CSADocObject {
    public String md5;
    public ArrayList<Section> sections;
    public CatalogMarketingInfo marketing;

    public Catalog() {
        sections = new ArrayList<Section>();
    }

    public String getMD5() {
        return this.md5;
    }
}
