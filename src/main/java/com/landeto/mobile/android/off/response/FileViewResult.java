package com.landeto.mobile.android.off.response;

import java.io.InputStream;

/**
 * contains stuff gd-sync client is interested in for a given file view
 */
public class FileViewResult extends AbstractOFFResult {
    
    /**
     * The file's content, exposed as a stream for the caller to read.
     */
    public InputStream inputStream;
}
