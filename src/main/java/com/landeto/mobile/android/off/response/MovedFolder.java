package com.landeto.mobile.android.off.response;

/**
 * the 'moved' object in the move_folder response
 */
public class MovedFolder extends FileActionInfo {
}
