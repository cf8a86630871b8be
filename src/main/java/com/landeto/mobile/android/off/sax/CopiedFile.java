package com.landeto.mobile.android.off.sax;

import com.landeto.mobile.android.off.response.FileActionInfo;

/**
 * data that's relevant to the 'copied_file' xml received in the copyfile
 * operations (single and multiple files)
 */
public class CopiedFile extends FileActionInfo {
}
