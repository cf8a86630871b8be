/*
 * Remote folder record whose constructor sets its type to the folder value; callers set the
 * remaining public fields.
 */
package com.landeto.mobile.android.off;

import java.util.Date;

/**
 * Represents a remote folder
 */
public class FolderObject extends AbstractFolderObject
{
    public String publicHash;

    public Date lastBackupDate;

    public Date lastSyncDate;

    public String permission;

    public int usedCount;

    public FolderObject()
    {
        super();
        this.type = OFFRestApi.FolderObjectType.folder;
    }
}
