/*
 * A background task that fetches the user's OFF accounts from the web service and hands them to
 * OFFAccountManager. It produces no result value.
 */
package com.landeto.mobile.android.off.tasks;

import android.app.Activity;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.core.GDTask;
import com.landeto.mobile.android.off.OFFAccountManager;
import com.landeto.mobile.android.off.UserOFFAccount;
import com.landeto.mobile.android.ws.GDCSAClient;

import java.util.List;

/**
 * The Class AbstractGetOFFAccountsTask.
 */
public class AbstractGetOFFAccountsTask extends GDTask<Void, Void, Void> {

  /**
   * Instantiates a new abstract get off accounts task.
   * 
   * @param activity
   *          the activity
   */
  public AbstractGetOFFAccountsTask(Activity activity) {
    super(activity);
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  protected Void doInBackground(Void... unused) {
    if (!isCancelled()) {
      List<UserOFFAccount> offAccounts = null;
      try {
        offAccounts = GDCSAClient.instance().getOFFAccounts(null);
      } catch (WebServicesException e) {
        e.printStackTrace();
      }

      // Cancellation is checked again because the web call can take a while. If the call threw,
      // offAccounts is still null, so the manager keeps its previous list.
      if (!isCancelled() && offAccounts != null) {
        OFFAccountManager.getInstance().setUserOffAccounts(offAccounts);
      }
    }

    return null;
  }
}
