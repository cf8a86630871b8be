package com.landeto.mobile.android.off.response;

/**
 * the 'copied' object in the copy folder response
 */
public class CopiedFolder extends FileActionInfo {
}
