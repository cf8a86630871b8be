package com.landeto.mobile.android.mail.core;

/**
 * Plain data holder without behaviour. Numbers are kept as strings.
 */
public class MobileOFFFolder {
    
    public String mParentFolderNum;
    public String mFolderNum;
    public String mFolderName;
    public boolean mReadOnly;
    public boolean mWasRefreshed; // flag that indicates if this folder has been freshly updated.

}
