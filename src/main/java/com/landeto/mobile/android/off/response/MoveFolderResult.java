package com.landeto.mobile.android.off.response;

/**
 * represent the 'move_folder' xml response 
 */
public class MoveFolderResult extends AbstractOFFResult {
    /**
     * Null until a 'folder' element is parsed; each later one replaces it.
     */
    public MovedFolder moved;
}
