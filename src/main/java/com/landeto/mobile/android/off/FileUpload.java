/*
 * Plain holder for a file to upload, given as a stream or a File plus name and size.
 */
package com.landeto.mobile.android.off;

import java.io.File;
import java.io.InputStream;

public class FileUpload {
    public InputStream inputStream;
    public File file;
    public String filename;
    public long size;

    public FileUpload() {
    }

}
