/*
 * Holds the copied folder returned by a folder copy call, alongside the base result fields.
 */
package com.landeto.mobile.android.off;

import com.landeto.mobile.android.off.response.AbstractOFFResult;
import com.landeto.mobile.android.off.response.CopiedFolder;

public class CopyFolderResult extends AbstractOFFResult {

    public CopiedFolder copied;
    
    public CopyFolderResult() {}
    
    
}
