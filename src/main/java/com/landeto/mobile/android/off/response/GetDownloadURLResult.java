package com.landeto.mobile.android.off.response;

import java.util.Date;

/**
 * A result from OFF for getting a download url for a given OFF item 
 */
public class GetDownloadURLResult extends AbstractOFFResult {
    public String downloadURL;
    /**
     * Local device time when parsing finished, not a timestamp from the server.
     */
    public Date responseDate;

}
