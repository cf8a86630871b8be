/*
 * Creates a folder on the remote storage service off the UI thread and reports the outcome.
 * onPreExecute adds the task to the shared FolderListComponents task list and opens a progress
 * dialog. onPostExecute removes the task and closes the dialog. It then shows a generic failure
 * alert for a null result or the service error if one is present, and otherwise hands the result
 * to the subclass's onSuccess. The constructor never sets folderName, so it stays null unless
 * assigned before the task runs.
 */
package com.landeto.mobile.android.off;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.off.response.CreateFolderResult;
import com.landeto.mobile.utils.UIUtil;

public abstract class AbstractCreateFolderTask extends AsyncTask<Void, Void, CreateFolderResult> {
	protected FolderObject destFolder;
	protected String folderName;
	protected AlertDialog progressDialog;
	protected final FolderListComponents foldersListComponents;
	public AbstractCreateFolderTask(FolderListComponents fc, FolderObject dest){
		foldersListComponents = fc;
		destFolder = dest;
	}
	
	@Override
    protected void onPostExecute(CreateFolderResult result){
		// Unregistering first and dismissing the dialog happens on every outcome, so neither the
		// task list nor the dialog outlives the task.
		foldersListComponents.tasks.remove(this);
		progressDialog.dismiss();
		if (result == null) {
            UIUtil.alert(foldersListComponents.activity, GDAndroidApp.getInstance().getString(R.string.off_create_failure), OFF.TRY_AGAIN_LATER);
		} else if (result.getError() != null) {
	        OFFUI.offErrorAlert(foldersListComponents.activity, result.getError());
		} else {
	        onSuccess(result);
		}
    }
	
	@Override
	protected CreateFolderResult doInBackground(Void... params) {
        CreateFolderResult result = null;
        try {
            result = OFFRestClient.createFolder(OFFAccountManager.getInstance().getCurrentAccount().loginResult.authToken, folderName, destFolder.id);
        } catch (OFFClientException e) {
            // The client exception is only logged and result stays null, which onPostExecute turns
            // into the generic failure alert.
            Log.e("gd", "Error creating folder '"+folderName+"' in folder #"+(destFolder != null ? destFolder.id : "(null ID)"),e);
        }
		return result;
	}

	@Override
	protected void onPreExecute(){
        foldersListComponents.tasks.add(this);
		progressDialog = OFFUI.createTaskProgressDialog(foldersListComponents.activity.getString(R.string.online_storage), foldersListComponents.activity.getString(R.string.progress_creating_folder), this, foldersListComponents.activity);
	}
	
	protected abstract void onSuccess(CreateFolderResult result);

}
