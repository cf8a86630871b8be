package com.landeto.mobile.android.off.response;

import com.landeto.mobile.android.off.sax.CopiedFile;

/**
 * represent the 'copy_file' xml response 
 */
public class CopyFileResult extends AbstractOFFResult {
    /**
     * Null until a 'file' element is parsed; each later one replaces it.
     */
    public CopiedFile copied;
}
