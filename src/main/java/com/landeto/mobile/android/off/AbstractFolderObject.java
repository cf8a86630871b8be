/*
 * Shared fields of one remote file or folder entry; the type field tells list code which subclass
 * to cast to.
 */
package com.landeto.mobile.android.off;

import java.io.Serializable;
import java.util.Date;

public abstract class AbstractFolderObject implements Serializable {
    public OFFRestApi.FolderObjectType type;
    public String id;
    public String name;
    public String parentFolderID;
    public Date modifiedDate;

}
