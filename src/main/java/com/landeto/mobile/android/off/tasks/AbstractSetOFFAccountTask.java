package com.landeto.mobile.android.off.tasks;

import android.app.Activity;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.GDTask;
import com.landeto.mobile.android.off.UserOFFAccount;
import com.landeto.mobile.android.ws.GDCSAClient;

/**
 * The Class AbstractSetOFFAccountTask.
 */
public class AbstractSetOFFAccountTask extends GDTask<Void, Void, Boolean> {

  /** The selected account. */
  private UserOFFAccount mSelectedAccount;

  /** The password. */
  private String mPassword;

  /**
   * Number of progress updates this task reports itself, one before the call and one after it.
   */
  private static final int PROGRESS_STEPS = 2;

  /**
   * Instantiates a new abstract set off account task.
   * 
   * @param activity
   *          the activity
   * @param selectedAccout
   *          the selected accout
   * @param password
   *          the password
   */
  public AbstractSetOFFAccountTask(Activity activity, UserOFFAccount selectedAccout,
      String password) {
    super(activity);
    mSelectedAccount = selectedAccout;
    mPassword = password;
  }

  /*
   * @see android.os.AsyncTask#onPreExecute()
   */
  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    mGDProgressBar.setText(mActivity.getString(R.string.progress_msg_associating_account));
    // The bar is sized to PROGRESS_STEPS + 3 = 5 steps, although this class advances only 2 of
    // them.
    mGDProgressBar.setSteps(PROGRESS_STEPS + 3);
    mGDProgressBar.show(true);
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  protected Boolean doInBackground(Void... unused) {
    boolean success = false;

    if (!isCancelled()) {
      onProgressUpdate();
      try {
        // The task passes itself in. An exception leaves success false.
        success = GDCSAClient.instance().setOFFAccount(this, mSelectedAccount, mPassword);
      } catch (WebServicesException e) {
        e.printStackTrace();
      }

      if (!isCancelled()) {
        onProgressUpdate();
      }
    }

    // False when the task was cancelled before starting, when the call threw, or when it reported
    // failure.
    return success;
  }
}
