package com.landeto.mobile.android.off.response;

/**
 * for xml response fragments of the type:
 * <uploaded ......   />
 * and
 * <skipped_file ......   />
 */
public class UploadedFile extends FileActionInfo {
}
