package com.landeto.mobile.android.off;

import java.io.File;

/**
 * Holds one file's download data: its file object, where it lives locally, how it is fetched, and
 * its download state.
 */
public class OFFHostedFile {
    /**
     * Value of file object (can be null)
     */
    public FileObject fileObject;

    /**
     * Handle for local file to use
     */
    public File localFile;

    /**
     * Identifies how files should be downloaded
     */
    public OFFFileManager.DownloadMode mDownloadMode;

    /**
     * Original name of the downloaded file
     */
    public String mOriginalFilename;

    /**
     * Reflects whether the file has been downloaded
     */
    public OFFFileManager.DownloadState mDownloadState = OFFFileManager.DownloadState.NULL;

    @Override
    public String toString() {
        return "originalFilename: " + mOriginalFilename + " file path: " + localFile.getAbsolutePath();
    }
}
