package com.landeto.mobile.android.off.response;

/**
 * for responses from xml of the form: <tag...id='f532hfieufe' name='sample.doc' />
 * where "tag" is a file, folder, etc... Seems to be basic parsing info about an off
 * file (copied_file, moved_file, etc...)
 */
public abstract class FileActionInfo {
    /**
     * if succeeeded, will name the full file of the action
     */
    public String name;
    /**
     * the unique OFF id of this file
     */
    public String id;
    /**
     * These two are read from the element's error_display and error_details attributes.
     */
    public String errorDisplay;
    public String errorDetails;
    public boolean succeeded;
}
