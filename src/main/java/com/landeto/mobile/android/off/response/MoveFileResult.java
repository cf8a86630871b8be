package com.landeto.mobile.android.off.response;

/**
 * output representation of an http response to OFF's "move_file" command
 */
public class MoveFileResult extends AbstractOFFResult {

    /**
     * the successfully moved file
     */
    public MovedFile moved;
}
