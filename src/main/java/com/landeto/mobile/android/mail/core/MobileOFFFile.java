/*
 * Plain data holder for one file entry: its number, its parent's number, name, size, and folder
 * and read-only flags.
 */
package com.landeto.mobile.android.mail.core;

public class MobileOFFFile {
    
    public String mParentFileNum;
    public String mFileNum;
    public String mFileName;
    public boolean mIsFolder;
    public double mFileSize;
    public boolean mReadOnly;

}
