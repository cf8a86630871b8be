/*
 * A remote file entry; the constructor sets type to file so list code treats and casts it as a
 * file.
 */
package com.landeto.mobile.android.off;

import java.util.Date;

public class FileObject extends AbstractFolderObject {
    public long size;
    public boolean encrypted;
    public Date accessDate;
    public String md5;

    public FileObject() {
        type = OFFRestApi.FolderObjectType.file;
    }

}
