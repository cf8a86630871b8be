/*
 * Fetches one folder's contents in the background using the current account's auth token,
 * restricted to the given list type. It does not override onPostExecute, so subclasses consume the
 * result on the UI thread.
 */
package com.landeto.mobile.android.off;

import android.os.AsyncTask;

import com.landeto.mobile.android.off.response.FolderContentsResult;

public class FolderFetchTask extends AsyncTask<Void, Void, FolderContentsResult> {

    private OFFRestApi.ListType type = OFFRestApi.ListType.both;

    protected String folderID;
    
    public FolderFetchTask(String folderID, OFFRestApi.ListType type) {
        this.folderID = folderID;
        // The constructor argument replaces the field's default of both, so a null type passed
        // here reaches the request as null.
        this.type = type;
    }

    @Override
    protected FolderContentsResult doInBackground(Void... params) {
        FolderContentsParams fcp = new FolderContentsParams(folderID);
        fcp.listType = type;
        FolderContentsResult result = null;
        try {
            result = OFFRestClient.getFolderContents(OFFAccountManager.getInstance().getCurrentAccount().loginResult.authToken, fcp);
        } catch (OFFClientException e) {
            // A client failure is printed and null is returned, which subclasses must treat as a
            // failed fetch.
            e.printStackTrace();
        }
        return result;
    }

}
