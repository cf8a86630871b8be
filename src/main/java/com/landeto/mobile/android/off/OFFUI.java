package com.landeto.mobile.android.off;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.widget.EditText;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.off.response.OFFError;
import com.landeto.mobile.utils.FileInfoUtils;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;

import java.util.Stack;

/**
 * All the little stuff that makes the big stuff work
 */
public class OFFUI {

  // common constants for intent values and putExtra(Serializable)

  public static final String OFF_FILE_ID = "offid";
  public static final String OFF_FILE_NAME = "offname";
  public static final String OFF_FILE_SIZE = "offsize";
  public static final String TITLE = "_title";
  public static final String USER_NUM = "usrNum";

  /**
   * Every code from here to 7666 must stay unique, because menu ids and request/result codes are
   * compared by value alone.
   */
  static final int MENU_ADD_NEW = 7649;
  static final int MENU_REFRESH = 7650;
  static final int MENU_GO_HOME = 7651;
  static final int MENU_ACCOUNTS = 7652;
  public static final int RESULT_CODE_CURRENT_ACCOUNT_SELECTED = 7653;
  public static final int RESULT_CODE_LOGGED_OUT = 7654;
  public static final int RESULT_CODE_NEW_ACCOUNT_SUCCESS = 7655;
  public static final int RESULT_CODE_NEW_ACCOUNT_CANCEL = 7656;
  public static final int RESULT_CODE_NEW_ACCOUNT_SELECTED = 7657;
  public static final int RESULT_CODE_CURRENT_ACCOUNT_DELETED = 7658;
  public static final int REQUEST_CODE_ADD_NEW_ACCOUNT = 7659;
  public static final int RESULT_CODE_OFF_FILE_READY_FOR_SHARE = 7660;
  /**
   * RESULT_CODE_OFF_FILE_ID_CHOSEN
   *
   * result code for #startActivityForResult(Intent intent, int requestCode) whose result is the id
   * of the chosen file.
   */
  public static final int RESULT_CODE_OFF_FILE_ID_CHOSEN = 7661;
  public static final int REQUEST_CODE_CHOOSE_OFF_PLAN = 7662;
  public static final int RESULT_CODE_CHOOSE_OFF_PLAN_CHOSEN = 7663;
  public static final int RESULT_CODE_OFF_PLAN_SET = 7664;
  static final int MENU_LOGOUT = 7665;
  public static final int RESULT_CODE_CHOOSE_OFF_PLAN_CANCELED = 7666;
  /**
   * The folder and file operation codes use their own range, 33409-33414, apart from the 76xx
   * codes above.
   */
  public static final int CREATE_FOLDER = 33409;
  public static final int FILE_CHOOSING = 33410;
  public static final int FILE_MOVING = 33411;
  public static final int FOLDER_MOVING = 33412;
  public static final int FILE_COPYING = 33413;
  public static final int FOLDER_COPYING = 33414;
  /**
   * This is the extra key that isChoosingFiles and setChoosingFiles read and write.
   */
  public static final String CHOOSING_FILES = "_choofi";
  // ancestry of the chosen folder that the user wants to upload to
  public static Stack<FolderObject> chosenAncestry;

  public static FolderObject getFolderFromIntent(Intent intent) {
    FolderObject fob = null;
    // Any failure here is logged and turned into a null return, so callers must handle null.
    // Failures include a missing extra of the wrong type and a null intent.
    try {
      fob = (FolderObject) intent.getSerializableExtra(OFF.FOLDER_KEY);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return fob;
  }

  public static String getChooseButtonTextFromIntent(Intent intent) {
    // This returns null when the extra was never set.
    return intent.getStringExtra(OFF.FOLDER_CHOOSE_BTN_TXT);
  }

  public static void setChooseButtonTextInIntent(Intent intent, String txt) {
    intent.putExtra(OFF.FOLDER_CHOOSE_BTN_TXT, txt);
  }

  /**
   * createProgressDialog
   *
   * @param title title of the progress dialog
   * @param message message of the progress dialog
   *
   * @return AlertDialog newly created progress dialog
   */
  public static AlertDialog createTaskProgressDialog(String title, String message, final AsyncTask<?, ?, ?> task, Context ctx) {
    AlertDialog progressDialog = UIUtil.createProgressDialog(ctx, title, message);
    // Back or an outside tap only calls cancel(false). A running doInBackground is not interrupted
    // and must check isCancelled() itself.
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      public void onCancel(DialogInterface dialog) {
        task.cancel(false);
      }
    });
    return progressDialog;
  }

  /**
   * create and show a horizontal progress dialog
   *
   * @param title the title of the dialog
   * @param message the message of the dialog
   * @param maxProgress the maximum progress value
   * @param task the AsyncTask running the operation that the user wants to cancel by clicking
   *            close on this dialog
   *
   * @return the newly created and shown progress dialog
   */
  public static ProgressDialog createTaskProgressDialog(String title, String message, int maxProgress, final AsyncTask<?, ?, ?> task,
                                                         Context ctx) {
    // Unlike the other overload, this one shows the dialog before returning it.
    ProgressDialog progressDialog = new ProgressDialog(ctx);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setTitle(title);
    progressDialog.setMessage(message);
    progressDialog.setMax(maxProgress);
    // Cancelling uses cancel(false) here too, so the running work keeps going until the task
    // checks isCancelled().
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      public void onCancel(DialogInterface dialog) {
        task.cancel(false);
      }
    });
    progressDialog.show();
    return progressDialog;
  }

  /**
   * build and show an AlertDialog with the OFFError display message and error details.
   */
  public static void offErrorAlert(Activity ctx, OFFError error) {
    // The error must be non-null. Its displayMessage and errorDetails are passed through as they
    // are.
    UIUtil.alert(ctx, error.displayMessage, error.errorDetails);
  }

  /**
   * alert asking for a folder name and then execute the task with it if user continues w OK button
   *
   * @param task the task that will get executed with the entered folder name
   */
  public static void createFolderAlert(final AbstractCreateFolderTask task) {
    // The field is the dialog's only view, and its text is read when OK is pressed.
    final EditText input = new EditText(task.foldersListComponents.activity);
    new AlertDialog.Builder(task.foldersListComponents.activity).setTitle(task.foldersListComponents.activity.getString(R.string.off_create_folder))
        .setMessage(task.foldersListComponents.activity.getString(R.string.enter_folder_name)).setView(input)
        .setPositiveButton(GDAndroidApp.getInstance().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int whichButton) {
            Editable value = input.getText();
            QAModeUtil.toasty("create folder value: " + value);
            // A null, empty or whitespace-only name is ignored. The dialog still closes and the
            // task never runs. Accepted names are stored untrimmed.
            if (value != null && StringUtil.isNotBlank(value.toString())) {
              task.folderName = value.toString();
              // An AsyncTask instance can only be executed once, so a task passed here cannot be
              // reused for a second folder.
              task.execute();
            }
          }
        }).setNegativeButton(GDAndroidApp.getInstance().getString(R.string.btn_cancel), null).show();
  }

  /**
   * isChoosingFiles
   *
   * was this activity launched in order to choose files?
   *
   * @return true if we are calling the activity to choose files
   */
  public static boolean isChoosingFiles(Intent intent) {
    // This is false when the extra is absent.
    return intent.getBooleanExtra(CHOOSING_FILES, false);
  }

  /**
   * call this to let the activity know that we are launching it to choose files.
   */
  public static void setChoosingFiles(Intent intent, boolean choosingFiles) {
    intent.putExtra(CHOOSING_FILES, choosingFiles);
  }

  protected static Intent createFileChooserIntent(Context ctx) {
    // This needs a current account with a non-null loginResult, because the home folder id comes
    // from it.
    Intent intent = new Intent(ctx, FolderFileChooserActivity.class);
    OFFUI.setChoosingFiles(intent, true);
    FolderObject homeFolder = new FolderObject();
    homeFolder.id = OFFAccountManager.getInstance().getCurrentAccount().loginResult.homeFolderId;
    homeFolder.name = ctx.getString(R.string.home);
    intent.putExtra(OFF.FOLDER_KEY, homeFolder);
    OFFUI.setTitleInIntent(intent, ctx.getString(R.string.off_share_title));
    return intent;
  }

  /**
   * Intent to choose a file of the OFF account associated with the current email account.
   *
   * @param userNum the OFF user number of the associated account
   * @param homeFolderId the id of that account's home folder
   */
  public static Intent createFileChooserIntentForAssociatedOFFAccount(Context ctx, int userNum, String homeFolderId) {
    // This does not use the current account. The given userNum and homeFolderId are put in the
    // intent instead.
    Intent intent = new Intent(ctx, OFFAttachmentChooserActivity.class);
    OFFUI.setChoosingFiles(intent, true);
    intent.putExtra(USER_NUM, userNum);
    FolderObject homeFolder = new FolderObject();
    homeFolder.id = homeFolderId;
    homeFolder.name = ctx.getString(R.string.home);
    intent.putExtra(OFF.FOLDER_KEY, homeFolder);
    OFFUI.setTitleInIntent(intent, ctx.getString(R.string.off_share_title));
    return intent;
  }

  public static String getTitleFromIntent(Intent intent) {
    return intent.getStringExtra(TITLE);
  }

  public static void setTitleInIntent(Intent intent, String title) {
    intent.putExtra(TITLE, title);
  }

  /**
   * This returns null when there is no logged-in account or the formatted used size is blank.
   */
  public static String getOffCurrentAccountUsageSummary(Context ctx) {
    String ret = null;
    GDOFFAccount currentAccount = OFFAccountManager.getInstance().getCurrentAccount();
    if (currentAccount != null && currentAccount.loginResult != null) {
      String used = FileInfoUtils.offFilesizeToString(currentAccount.loginResult.usedBytes);
      String quota = null;
      // A quota of zero or less counts as no quota, so only the "used" text is produced.
      if (currentAccount.loginResult.quotaBytes > 0L)
        quota = FileInfoUtils.offFilesizeToString(currentAccount.loginResult.quotaBytes);
      if (StringUtil.isNotBlank(used)) {
        if (StringUtil.isNotBlank(quota))
          ret = ctx.getString(R.string.off_quota_used, used, quota == null ? "" : quota);
        else
          ret = ctx.getString(R.string.off_used, used);
      }
    }

    return ret;
  }

  /**
   * Only an account that does not store its login is logged out. Transitory accounts are deleted
   * after the logout.
   */
  public static void logoffUnremembered() {
    OFFAccountManager accountManager = OFFAccountManager.getInstance();
    GDOFFAccount account = accountManager.getCurrentAccount();
    if (account != null && !account.getStoreLogin()) {
      accountManager.logout();
      accountManager.deleteTransitoryOFFAccounts();
    }
  }
}
