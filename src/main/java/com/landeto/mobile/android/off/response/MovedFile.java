package com.landeto.mobile.android.off.response;

/**
 * the 'moved' object in the move_file response
 */
public class MovedFile extends FileActionInfo {
}
