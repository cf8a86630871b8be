package com.landeto.mobile.android.off.response;

import java.util.Date;

/**
 * Store the result of the user_info response given back by many
 * requests / responses.
 */
public class UserInfoResult extends AbstractOFFResult {

    /**
     * The login handler leaves these at 0 when the element is missing or unparseable.
     */
    public long usedBytes;

    public long quotaBytes;

    public String accountType;

    public String resellerId;

    public String wordOfTheDay;

    public String homeFolderId;

    public Date lastUpdate;
}
