/*
 * Shows the contents of one remote folder for the account held by OFFAccountManager, and lets the
 * user browse, create, upload, rename, delete, move, copy, view and share its entries. Each server
 * call runs in an AsyncTask inner class. In onPreExecute the task adds itself to
 * folderComponents.tasks, then calls OFFRestClient or OFFFileManager with the login auth token off
 * the UI thread. In onPostExecute it removes itself and then shows an alert or updates the
 * adapter. Navigation goes through loadFolder, which sets the current folder and starts a
 * GetFoldersTask; tapping a folder first pushes the current folder on folderComponents.ancestry,
 * which Back pops. Move and copy take two steps: the item is stored in targetedFolderItem, a
 * folder chooser is launched, and onActivityResult starts a task that reads that field together
 * with the chosen destination.
 */
package com.landeto.mobile.android.off;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import com.actionbarsherlock.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landeto.mobile.android.mail.AccountScreenActivity;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.Accounts;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.off.OFFRestApi.FolderObjectType;
import com.landeto.mobile.android.off.TransferringFileObject.TransferType;
import com.landeto.mobile.android.off.response.BooleanSuccessResult;
import com.landeto.mobile.android.off.response.CopyFileResult;
import com.landeto.mobile.android.off.response.CreateFolderResult;
import com.landeto.mobile.android.off.response.FileActionInfo;
import com.landeto.mobile.android.off.response.FolderContentsResult;
import com.landeto.mobile.android.off.response.MoveFileResult;
import com.landeto.mobile.android.off.response.MoveFolderResult;
import com.landeto.mobile.android.off.response.UploadFileResult;
import com.landeto.mobile.utils.FileInfoUtils;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the click listener for the inline file action buttons and the upload cancel button that
 * the adapter binds in decorateFile, so onClick below serves every row.
 */
public class FoldersListActivity extends GDSlidingListActivity implements View.OnClickListener {

    private static int OFF_VIEW_NOTIFICATION = 95222;
    /**
     * Shared state for the screen and all its tasks: the current folder, the ancestry stack popped
     * by Back, the row chosen for an action (targetedFolderItem), and the list of running tasks
     * that recoverFileTransfers scans.
     */
    private FolderListComponents folderComponents;
    /**
     * The adapter subclass below keeps an ID set in step with its rows, which recoverFileTransfers
     * uses to skip finished uploads that the server listing already contains.
     */
    private FilesFoldersListAdapter adapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no current account the activity finishes right away, and folderComponents and
        // adapter stay null, so none of the later setup runs.
        GDOFFAccount loggedAccount = OFFAccountManager.getInstance().getCurrentAccount();

        // Make sure we have the credentials we need to go to the server.
        if (loggedAccount == null) {
            this.finish();
        } else {
            this.setContentView(R.layout.off_folder_list);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Navigation triggered from inside the folder components is routed back to loadFolder,
            // so it takes the same path (set folder, update UI, fetch) as a tap in the list.
            this.folderComponents = new FolderListComponents(this,
                    new FolderNavListener() {
                        @Override
                        public void navTo(FolderObject fob) {
                            FoldersListActivity.this.loadFolder(fob);
                        }
                    });
            
            // The current folder must be set before the GetFoldersTask below, because that task is
            // built from folderComponents.getCurrentFolder().id.
            FolderObject currentFolder = OFFUI.getFolderFromIntent(this
                    .getIntent());
            this.folderComponents.setCurrentFolder(currentFolder);
            this.folderComponents.updateCurrentFolderUI(currentFolder);
    
            this.adapter = new FilesFoldersListAdapter(this);
    		final TextView tvUsername = (TextView) findViewById(R.id.username);
            if(loggedAccount != null) {
                tvUsername.setText(loggedAccount.getUsername());
            }
    
            setListAdapter(adapter);
    
            this.getListView().setOnItemClickListener(this);
            // Long-pressing a row opens the menu that onCreateContextMenu builds and
            // onContextItemSelected handles.
            this.registerForContextMenu(getListView());
    
            // First fetch of the folder listing; later loads go through loadFolder or refresh.
            GetFoldersTask getFoldersTask = new GetFoldersTask(
                    folderComponents.getCurrentFolder().id);
            getFoldersTask.execute();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so a logout that happened elsewhere while this
		// activity sat in the back stack sends the user back to the launch screen.
		finishIfAccountGone();
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.OFF_MODE;
	}
    
    protected void finishIfAccountGone(){
        // Things can happen between activities to log out. If we went to the background and then come back after being logged out, the account should be gone.
        if (OFFAccountManager.getInstance().getCurrentAccount() == null) {
            // Bounce to beginning.
            Intent startOver = new Intent(this, OffLaunchActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an OffLaunchActivity already in the task is brought
            // forward and the activities above it are closed.
            startOver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(startOver);
            this.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing separates leaving this screen for good from being sent to the background, so
        // unremembered logins are only logged off in the first case.
        if (this.isFinishing()) {
            OFFUI.logoffUnremembered();
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        // The base class gets the first chance at the item, and the OFFUI menu ids below are only
        // checked when it declines.
        handled = super.onOptionsItemSelected(item);
        if (!handled) {
            switch (item.getItemId()) {
                case OFFUI.MENU_ADD_NEW: // add new
                    FolderFileDialog folderFileDlg = new FolderFileDialog(this);
                    folderFileDlg.show();
                    break;
                case OFFUI.MENU_REFRESH: // refresh
                    this.refresh();
                    break;
                case OFFUI.MENU_GO_HOME: // home
                    // Going home clears the ancestry, so Back from the home folder leaves the
                    // screen instead of walking back into the earlier path.
                    this.folderComponents.ancestry.clear();
                    FolderObject homeFolder = new FolderObject();

                    // The home folder is rebuilt from the login result's homeFolderId and the
                    // localized "home" label; launchFolderChooser uses the same construction.
                    homeFolder.id = OFFAccountManager.getInstance()
                            .getCurrentAccount().loginResult.homeFolderId;
                    homeFolder.name = getString(R.string.home);
                    this.loadFolder(homeFolder);
                    break;
                case OFFUI.MENU_ACCOUNTS: // account screen
                    Intent accountScreenIntent = new Intent(this, AccountScreenActivity.class);
                    accountScreenIntent.putExtra("_accTyp", Accounts.AccountType.OFF);
                    this.startActivityForResult(accountScreenIntent, Accounts.REQUEST_CODE_ACCOUNT_SCREEN);
                    break;
                case OFFUI.MENU_LOGOUT: // log out
                	// The account is cleared before the launch screen starts, and finish then
                	// makes onPause see isFinishing and call OFFUI.logoffUnremembered.
                	OFFAccountManager am = OFFAccountManager.getInstance();
                	am.logoutAndClear();
    				am.deleteTransitoryOFFAccounts();
                	Intent i = new Intent(this, OffLaunchActivity.class);
                    startActivity(i);
                    finish();
                    return true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each item passes its own id as the order value, so the menu is sorted by the OFFUI
        // constant values.
        menu.add(0, OFFUI.MENU_REFRESH, OFFUI.MENU_REFRESH,
                R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(0, OFFUI.MENU_ADD_NEW, OFFUI.MENU_ADD_NEW, R.string.add_new).setIcon(
                android.R.drawable.ic_menu_add);
        menu.add(0, OFFUI.MENU_GO_HOME, OFFUI.MENU_GO_HOME, R.string.home).setIcon(
                android.R.drawable.ic_menu_revert);
        menu.add(0, OFFUI.MENU_ACCOUNTS, OFFUI.MENU_ACCOUNTS, R.string.menu_title_account_screen)
        .setIcon(R.drawable.ic_menu_account_screen);
        menu.add(0, OFFUI.MENU_LOGOUT, OFFUI.MENU_LOGOUT, R.string.menu_title_log_out)
        .setIcon(R.drawable.ic_menu_log_out);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed row is found through the adapter position in AdapterContextMenuInfo,
        // and its name becomes the menu header.
        AbstractFolderObject ob = adapter.getItem(info.position);
        menu.setHeaderTitle(ob.name);

        // The third argument sets display order: view 0, rename 1, delete 2, move 3, copy 4, share
        // 5, so a file shows all six entries and a folder shows rename, delete, move, copy.
        menu.add(0, GDAndroidConstants.CTX_MENU_DELETE_ID, 2, this.getString(R.string.off_delete));
        menu.add(0, GDAndroidConstants.CTX_MENU_EDIT_ID, 1, this.getString(R.string.off_rename));
        menu.add(0, GDAndroidConstants.CTX_MENU_MOVE_ID, 3, this.getString(R.string.off_move));
        menu.add(0, GDAndroidConstants.CTX_MENU_COPY_ID, 4, this.getString(R.string.off_copy));

        // View and share are added only for file rows, which is why onContextItemSelected can cast
        // to FileObject for those two ids.
        if (FolderObjectType.file.equals(ob.type)) {
            menu.add(0, GDAndroidConstants.CTX_MENU_VIEW_ID, 0, this.getString(R.string.off_view));
            menu.add(0, GDAndroidConstants.CTX_MENU_SHARE_ID, 5,  this.getString(R.string.off_share));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        AbstractFolderObject ob = adapter.getItem(info.position);
        // The item is stored before dispatch because move and copy finish later in
        // onActivityResult, where the tasks read targetedFolderItem rather than a parameter.
        this.folderComponents.targetedFolderItem = ob;

        switch (item.getItemId()) {
            case GDAndroidConstants.CTX_MENU_DELETE_ID: // delete
                QAModeUtil.toasty("del:" + ob.id + " " + ob.name);
                this.delete(ob);
                break;
            case GDAndroidConstants.CTX_MENU_EDIT_ID: // rename
                QAModeUtil.toasty("edit:" + ob.id + " " + ob.name);
                this.rename(ob);
                break;
            case GDAndroidConstants.CTX_MENU_VIEW_ID: // view
                this.view((FileObject)ob);
                break;
            case GDAndroidConstants.CTX_MENU_MOVE_ID: // move
                this.move(ob);
                break;
            case GDAndroidConstants.CTX_MENU_COPY_ID: // copy
                this.copy(ob);
                break;
            case GDAndroidConstants.CTX_MENU_SHARE_ID: // share
                this.share((FileObject) ob);
                break;
            default:
                // Ids not added in onCreateContextMenu go to the base class and return its answer;
                // the handled ids return true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back first walks up the folder history. Example: Home, then A, then B leaves ancestry as
        // [Home, A]; Back in B pops A and loads it, leaving [Home]. Only when the stack is empty
        // does the key go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && !folderComponents.ancestry.isEmpty()) {
            FolderObject parentFolder = folderComponents.ancestry.pop();
            handled = true;
            // loadFolder does not push, so the popped parent is not re-added to the history.
            this.loadFolder(parentFolder);
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                QAModeUtil.toasty("Canceling an upload!!");
                // decorateFile tags the cancel button with its TransferringFileObject. A cancel
                // only marks the object and drops its row; the upload keeps running, and
                // UploadFileTask.onPostExecute deletes the uploaded file when it sees the canceled
                // state.
                if (v.getTag() instanceof TransferringFileObject) {
                    TransferringFileObject tfo = (TransferringFileObject) v
                            .getTag();
                    // A finished upload is left alone, so cancel has no effect once the transfer
                    // is done.
                    if(tfo.transferType != TransferType.done) {
                        tfo.transferType = TransferType.canceled;
                        this.adapter.remove(tfo);
                        this.adapter.notifyDataSetChanged();
                    }
                }
                break;
                
            case R.id.iv_off_action_view:
            case R.id.tv_off_action_view:
                // The inline action buttons act on targetedFolderItem, which onListItemClick sets
                // when a file row is tapped.
                if (FolderObjectType.folder
                        .equals(folderComponents.targetedFolderItem.type)) {
                    this.loadFolder((FolderObject) folderComponents.targetedFolderItem);
                } else if (FolderObjectType.file
                        .equals(folderComponents.targetedFolderItem.type)) {
                    this.view((FileObject) folderComponents.targetedFolderItem);
                }
                break;
            case R.id.iv_off_action_rename:
            case R.id.tv_off_action_rename:
                this.rename(folderComponents.targetedFolderItem);
                break;
            case R.id.iv_off_action_share:
            case R.id.tv_off_action_share:
                this.share((FileObject) folderComponents.targetedFolderItem);
                break;
            case R.id.iv_off_action_move:
            case R.id.tv_off_action_move:
                // Only files open MoveCopyDialog, which then offers both move and copy for
                // targetedFolderItem.
                if (FolderObjectType.file
                        .equals(folderComponents.targetedFolderItem.type)) {
                    MoveCopyDialog dlg = new MoveCopyDialog(this);
                    dlg.show();
                }
                break;
            case R.id.iv_off_action_delete:
            case R.id.tv_off_action_delete:
                this.delete(folderComponents.targetedFolderItem);
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AbstractFolderObject ob = this.adapter.getItem(position);
        // A folder tap records the current folder on the ancestry before loading the new one, so
        // Back can return to it.
        if (FolderObjectType.folder.equals(ob.type)) {
            folderComponents.ancestry.push(this.folderComponents
                    .getCurrentFolder());
            this.loadFolder((FolderObject) ob);
        } else if (FolderObjectType.file.equals(ob.type)) {
            View fileActionsView = v.findViewById(R.id.off_file_actions);
            // Tapping a file toggles its selection: a different file becomes targetedFolderItem
            // and its action row grows in, while tapping the selected file again clears the field
            // and uses the slide-up animation.
            if (!ob.equals(folderComponents.targetedFolderItem)) {
                folderComponents.targetedFolderItem = ob;
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.grow_fade_in_from_bottom);
                anim.setDuration(200);
                // setAnimation only attaches the animation to the row's action view; it plays when
                // that view is next drawn.
                fileActionsView.setAnimation(anim);
            } else {
                folderComponents.targetedFolderItem = null;
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.slide_up_in);
                anim.setDuration(200);
                fileActionsView.setAnimation(anim);
            }
            // Redrawing the rows lets decorateFile show the action row for the selected file and
            // hide it everywhere else.
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        
        case Accounts.REQUEST_CODE_ACCOUNT_SCREEN: // account screen
            // Logging out or deleting the current account on the account screen clears the stored
            // accounts and closes this screen; selecting or adding an account restarts from
            // OffLaunchActivity.
            if(resultCode == OFFUI.RESULT_CODE_CURRENT_ACCOUNT_DELETED || resultCode == OFFUI.RESULT_CODE_LOGGED_OUT){
            	OFFAccountManager.getInstance().logoutAndClear();
				OFFAccountManager.getInstance().deleteTransitoryOFFAccounts();
                finish();
            } else if (resultCode == OFFUI.RESULT_CODE_NEW_ACCOUNT_SELECTED || resultCode == OFFUI.RESULT_CODE_NEW_ACCOUNT_SUCCESS) {
            	Intent intent = new Intent(this, OffLaunchActivity.class);
            	finish();
            	startActivity(intent);
            }
        	break;
        
        case OFFUI.CREATE_FOLDER: // add folder
            if (data != null) {
                // The folder returned by the chooser becomes the parent for the new folder; the
                // task is handed to OFFUI.createFolderAlert rather than executed here.
                FolderObject chosenFolder = OFFUI.getFolderFromIntent(data);
                if (chosenFolder != null) {
                    CreateFolderTask task = new CreateFolderTask(
                            this.folderComponents, chosenFolder);
                    OFFUI.createFolderAlert(task);
                }
            }
            break;
        case OFFUI.FILE_CHOOSING: // file chosen for upload
            if (data != null) {
                // A result coded as ready for share is only logged; any other result with data is
                // treated as a picked file to upload.
                if (resultCode == OFFUI.RESULT_CODE_OFF_FILE_READY_FOR_SHARE) {
                    Log.i("gd", "off file chosen: " + data.getData());
                } else {
                    List<FileUpload> uploads = new ArrayList<FileUpload>();
                    // Only one file is picked per chooser, so the upload list holds a single
                    // entry; when its info cannot be extracted the user sees the upload error with
                    // the URI.
                    FileUpload fileUpload = OFF
                            .extractFileUploadInfo(data.getData(), this);
                    if (fileUpload != null) {
                        uploads.add(fileUpload);
                        UploadFileTask task = new UploadFileTask(uploads);
                        task.execute();
                    } else {
                        UIUtil.alert(
                                this,
                                this.getString(R.string.off_upload_error)
                                        + "\n\n" + data.getData());
                    }
                }

            }
            break;
        case OFFUI.FILE_MOVING: // move file
            if (data != null) {
                // The destination comes from the chooser; the item being moved or copied is
                // folderComponents.targetedFolderItem, set before the chooser was launched, and
                // the four cases below differ only in the task they start.
                FolderObject chosenFolder = OFFUI.getFolderFromIntent(data);
                MoveFileTask task = new MoveFileTask(chosenFolder);
                task.execute();
            }
            break;
        case OFFUI.FOLDER_MOVING: // move folder
            if (data != null) {
                FolderObject chosenFolder = OFFUI.getFolderFromIntent(data);
                MoveFolderTask task = new MoveFolderTask(chosenFolder);
                task.execute();
            }
            break;
        case OFFUI.FILE_COPYING: // copy file
            if (data != null) {
                FolderObject chosenFolder = OFFUI.getFolderFromIntent(data);
                CopyFileTask task = new CopyFileTask(chosenFolder);
                task.execute();
            }
            break;
        case OFFUI.FOLDER_COPYING: // copy folder
            if (data != null) {
                FolderObject chosenFolder = OFFUI.getFolderFromIntent(data);
                CopyFolderTask task = new CopyFolderTask(chosenFolder);
                task.execute();
            }
            break;
        }
    }

    private void chooseFileForUpload() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // These flags keep the picker out of the recent apps list and drop it when the task is
        // reset.
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        Intent i2 = Intent.createChooser(i,
                getString(R.string.dialog_title_choose_file));
        startActivityForResult(i2, OFFUI.FILE_CHOOSING);
    }

    private void share(FileObject file) {
        ShareOFFFileTask task = new ShareOFFFileTask(this, file);
        task.execute();
    }

    private void view(FileObject fileObject) {
        ViewOFFFileTask view = new ViewOFFFileTask(this, fileObject);
        view.execute();
    }

    void refresh() {
        // Reloads the folder already shown and leaves the ancestry untouched.
        GetFoldersTask task = new GetFoldersTask(this.folderComponents
                .getCurrentFolder().id);
        task.execute();
    }

    private void move(AbstractFolderObject ob) {
        // Items whose type is neither file nor folder fall through with no action; copy, delete
        // and rename dispatch the same way.
        if (FolderObjectType.file.equals(ob.type)) {
            this.moveFile((FileObject) ob);
        } else if (FolderObjectType.folder.equals(ob.type)) {
            this.moveFolder((FolderObject) ob);
        }
    }

    private void moveFolder(FolderObject ob) {
        // The folder parameter is not read here; MoveFolderTask later takes the source from
        // targetedFolderItem and the destination from the chooser result.
        this.launchFolderChooser(OFFUI.FOLDER_MOVING,
                getString(R.string.move_folder_here));
    }

    private void moveFile(FileObject fob) {
        this.launchFolderChooser(OFFUI.FILE_MOVING,
                getString(R.string.move_file_here));
    }

    private void copy(AbstractFolderObject ob) {
        if (FolderObjectType.file.equals(ob.type)) {
            this.copyFile((FileObject) ob);
        } else if (FolderObjectType.folder.equals(ob.type)) {
            this.copyFolder((FolderObject) ob);
        }
    }

    private void copyFolder(FolderObject ob) {
        this.launchFolderChooser(OFFUI.FOLDER_COPYING,
                getString(R.string.copy_folder_here));
    }

    private void copyFile(FileObject ob) {
        this.launchFolderChooser(OFFUI.FILE_COPYING,
                getString(R.string.copy_file_here));
    }

    private void delete(AbstractFolderObject ob) {
        if (FolderObjectType.file.equals(ob.type)) {
            this.deleteFile((FileObject) ob, false);
        } else if (FolderObjectType.folder.equals(ob.type)) {
            this.deleteFolder((FolderObject) ob);
        }
    }

    private void deleteFolder(final FolderObject folder) {
        // The listeners and labels lists pair up by position: OK runs DeleteFolderTask, and Cancel
        // has a null listener, so it only closes the dialog.
        DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DeleteFolderTask task = new DeleteFolderTask(folder);
                task.execute();
            }
        };
        UIUtil.alert(this, getString(R.string.off_dialog_delete_folder_title), folder.name,
                Arrays.asList(posList, null),
                Arrays.asList(getString(R.string.btn_ok),
                        getString(R.string.btn_cancel)));

    }

    // Let cancel ops launch delete without confirmation. Use hideProgress.
    private void deleteFile(final FileObject file, boolean hideProgress) {

        // A file with a blank id is skipped entirely, which covers an upload row that never
        // received a server id.
        if (!StringUtil.isBlank(file.id)) {
            // The hideProgress path runs without asking the user and without a progress dialog;
            // hideProgress(true) is called before execute so that onPreExecute never creates the
            // dialog.
            if(hideProgress){
                DeleteFileTask task = new DeleteFileTask(file);
                task.hideProgress(true);
                task.execute();
            }
            else {
                DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DeleteFileTask task = new DeleteFileTask(file);
                        task.execute();
                    }
                };
                UIUtil.alert(this,
                        getString(R.string.off_dialog_delete_folder_title),
                        file.name, Arrays.asList(posList, null),
                        Arrays.asList(getString(R.string.btn_ok),
                                getString(R.string.btn_cancel)));
            }

        }
    }

    private void rename(AbstractFolderObject ob) {
        if (FolderObjectType.file.equals(ob.type)) {
            this.renameFile((FileObject) ob);
        } else if (FolderObjectType.folder.equals(ob.type)) {
            this.renameFolder((FolderObject) ob);
        }
    }

    private void renameFolder(final FolderObject folder) {
        // The field starts with the current name; OK with a blank value does nothing and leaves
        // the name as it was.
        final EditText input = new EditText(this);
        input.setText(folder.name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.off_dialog_rename_folder_title))
                .setMessage(getString(R.string.off_rename_folder_msg))
                .setView(input)
                .setPositiveButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Editable value = input.getText();
                                QAModeUtil.toasty("value: " + value);
                                if (value != null
                                        && StringUtil.isNotBlank(value
                                                .toString())) {
                                    // The soft keyboard is hidden with the input's window token
                                    // before the task starts, since the dialog is closing.
                                    UIUtil.hideSoftKeys(
                                            FoldersListActivity.this,
                                            input.getWindowToken());
                                    RenameFolderTask task = new RenameFolderTask(
                                            folder, value.toString());
                                    task.execute();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
        // Called after show so the keyboard opens for the input already on screen.
        UIUtil.showSoftKeys(this, input);
    }

    private void renameFile(final FileObject file) {
        // Same flow as renameFolder, except it runs RenameFileTask, which also sends the file's
        // parent folder id.
        final EditText input = new EditText(this);
        input.setText(file.name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.off_dialog_rename_file_title))
                .setMessage(getString(R.string.off_rename_file_msg))
                .setView(input)
                .setPositiveButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Editable value = input.getText();
                                QAModeUtil.toasty("value: " + value);
                                if (value != null
                                        && StringUtil.isNotBlank(value
                                                .toString())) {
                                    UIUtil.hideSoftKeys(
                                            FoldersListActivity.this,
                                            input.getWindowToken());
                                    RenameFileTask task = new RenameFileTask(
                                            file, value.toString());
                                    task.execute();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
        UIUtil.showSoftKeys(this, input);

    }

    private void viewFile(OFFHostedFile offHostedFile) {
        // ActivityNotFoundException means no installed app handles this file type, so the user
        // gets the unsupported attachment alert instead of a crash.
        Intent i = createViewIntent(offHostedFile);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            UIUtil.alert(FoldersListActivity.this,
                    FoldersListActivity.this.getString(R.string.dialog_title_error_generic),
                    FoldersListActivity.this.getString(R.string.dialog_message_error_attachment_not_supported));
        }
    }

    protected Intent createViewIntent(OFFHostedFile offHostedFile) {
        // The MIME type is derived from the file name, and the intent points at the downloaded
        // local copy through a file URI.
        String mimeType = FileInfoUtils.mimeType(offHostedFile.fileObject.name);
        QAModeUtil.toasty("mimeType: " + mimeType);

        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uriFromFile = Uri.fromFile(offHostedFile.localFile);
        i.setDataAndType(uriFromFile, mimeType);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return i;
    }

    private void createFolder() {
        // Creates the folder inside the folder on screen, whereas the CREATE_FOLDER result path
        // uses a folder picked in the chooser.
        CreateFolderTask task = new CreateFolderTask(this.folderComponents,
                folderComponents.getCurrentFolder());
        OFFUI.createFolderAlert(task);
    }

    protected void launchFolderChooser(int requestCode, String chooseBtnTxt) {
        // The chooser always starts at the account's home folder. The button label travels in the
        // intent, and the chosen folder comes back to onActivityResult under the given request
        // code.
        Intent intent = new Intent(this, FolderFileChooserActivity.class);
        FolderObject homeFolder = new FolderObject();
        homeFolder.id = OFFAccountManager.getInstance().getCurrentAccount()
                .loginResult.homeFolderId;
        homeFolder.name = getString(R.string.home);
        intent.putExtra(OFF.FOLDER_KEY, homeFolder);
        OFFUI.setChooseButtonTextInIntent(intent, chooseBtnTxt);
        this.startActivityForResult(intent, requestCode);
    }

    private void loadFolder(FolderObject folderObject) {
        // OFFUI.chosenAncestry is a static hand-off: when set, it replaces this screen's history
        // and is cleared so it is used only once.
        if (OFFUI.chosenAncestry != null) {
            this.folderComponents.ancestry = OFFUI.chosenAncestry;
            OFFUI.chosenAncestry = null;
        }
        folderComponents.setCurrentFolder(folderObject);
        folderComponents.updateCurrentFolderUI(folderObject);
        // The new folder's listing replaces the adapter contents, because GetFoldersTask clears
        // the adapter in onPreExecute.
        GetFoldersTask getFoldersTask = new GetFoldersTask(folderObject.id);
        getFoldersTask.execute();
    }

    /**
     * Add-new dialog without a title: button1 creates a folder in the current folder, button2
     * opens the file picker for upload, and button3 only closes.
     */
    class FolderFileDialog extends Dialog implements View.OnClickListener {

        public FolderFileDialog(Context context) {
            super(context);
            this.setOwnerActivity(FoldersListActivity.this);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.off_add_file_folder_dlg);
            findViewById(android.R.id.button1).setOnClickListener(this);
            findViewById(android.R.id.button2).setOnClickListener(this);
            findViewById(android.R.id.button3).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case android.R.id.button1:
                    FoldersListActivity.this.createFolder();
                    this.dismiss();
                    break;
                case android.R.id.button2:
                    FoldersListActivity.this.chooseFileForUpload();
                    this.dismiss();
                    break;
                case android.R.id.button3:
                    this.dismiss();
                    break;
            }
        }
    }

    /**
     * Shows the name of targetedFolderItem; button1 moves and button2 copies it, both through the
     * folder chooser, and button3 only closes.
     */
    class MoveCopyDialog extends Dialog implements View.OnClickListener {

        public MoveCopyDialog(Context context) {
            super(context);
            this.setOwnerActivity(FoldersListActivity.this);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setTitle(R.string.dialog_title_move_file);
            setContentView(R.layout.off_move_copy_dlg);
            TextView filename = (TextView) findViewById(R.id.off_file_name);
            filename.setText(FoldersListActivity.this.folderComponents.targetedFolderItem.name);

            findViewById(android.R.id.button1).setOnClickListener(this);
            findViewById(android.R.id.button2).setOnClickListener(this);
            findViewById(android.R.id.button3).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case android.R.id.button1: //Move
                    FoldersListActivity.this
                            .move(FoldersListActivity.this.folderComponents.targetedFolderItem);
                    this.dismiss();
                    break;
                case android.R.id.button2: //Copy
                    FoldersListActivity.this
                            .copy(FoldersListActivity.this.folderComponents.targetedFolderItem);
                    this.dismiss();
                    break;
                case android.R.id.button3: //Cancel
                    this.dismiss();
                    break;
            }
        }

    }

    /**
     * Fetches both folders and files of one folder (ListType.both). onPreExecute registers the
     * task, creates its progress dialog and clears the adapter, which also empties the adapter's
     * ID set.
     */
    private class GetFoldersTask extends FolderFetchTask {
        private AlertDialog progressDialog;

        public GetFoldersTask(String folderID) {
            super(folderID, OFFRestApi.ListType.both);
        }

        @Override
        protected void onPostExecute(FolderContentsResult result) {
            // The task leaves the shared list first, before recoverFileTransfers scans it for
            // UploadFileTasks.
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            if (result != null) {
                if (result.getError() == null) {
                    int folderCount = 0;
                    int fileCount = 0;
                    // An empty listing shows the empty-folder message; any entry hides it.
                    if (result.folderObjects.isEmpty()) {
                        FoldersListActivity.this.folderComponents
                                .setOffMsg(R.string.empty_folder);
                    } else {
                        FoldersListActivity.this.folderComponents
                                .hideOffMsg();
                    }
                    for (AbstractFolderObject fob : result.folderObjects) {
                        FoldersListActivity.this.adapter.add(fob);
                        if (FolderObjectType.file.equals(fob.type)) {
                            fileCount++;
                        } else if (FolderObjectType.folder.equals(fob.type)) {
                            folderCount++;
                        }
                        // The progress text is rebuilt after each entry, with a plural suffix
                        // chosen by count. Example: one folder and two files give the arguments
                        // "1", "", "2", "s".
                        progressDialog.setMessage(FoldersListActivity.this
                                .getResources().getString(
                                        R.string.off_folder_list_progress,
                                        Integer.toString(folderCount),
                                        folderCount == 1 ? "" : "s",
                                        Integer.toString(fileCount),
                                        fileCount == 1 ? "" : "s"));
                    }
                    // Runs after the listing is in the adapter, so a finished upload the server
                    // already lists is found in fileFolderIDSet and not added twice.
                    FoldersListActivity.this.recoverFileTransfers();
                } else if (result.getError() != null) {
                    OFFUI.offErrorAlert(FoldersListActivity.this,
                            result.getError());
                }
            } else {
                // A null result means the call itself failed: Try again calls refresh, and Cancel
                // finishes the activity because there is no listing to show.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        FoldersListActivity.this)
                        .setMessage(R.string.off_folder_list_error_msg)
                        .setPositiveButton(
                                FoldersListActivity.this
                                        .getString(R.string.try_again),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        FoldersListActivity.this.refresh();
                                    }
                                })
                        .setTitle(R.string.off_folder_list_error)
                        .setNegativeButton(
                                FoldersListActivity.this
                                        .getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // If we can't see files, bail.
                                        FoldersListActivity.this.finish();
                                    }
                                });
                builder.show();

            }
            // Exceptions from dismiss are swallowed, so a dialog that can no longer be dismissed
            // does not end this callback with a crash.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // Ignore
            }
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            this.progressDialog = OFFUI
                    .createTaskProgressDialog(
                            FoldersListActivity.this
                                    .getString(R.string.online_storage),
                            FoldersListActivity.this
                                    .getString(R.string.progress_msg_fetching_folder),
                            this, FoldersListActivity.this);

            FoldersListActivity.this.adapter.clear();
        }
    }

    /**
     * After the folder is created on the server, the current folder is reloaded so the new entry
     * appears.
     */
    class CreateFolderTask extends AbstractCreateFolderTask {

        public CreateFolderTask(FolderListComponents fc, FolderObject dest) {
            super(fc, dest);
        }

        @Override
        protected void onSuccess(CreateFolderResult result) {
            QAModeUtil.toasty("Success creating folder! " + this.folderName);
            FoldersListActivity.this.refresh();

        }
    }

    class RenameFileTask extends AsyncTask<Void, Void, RenameFileResult> {
        private AlertDialog progressDialog;
        private FileObject file;
        private String newName;

        RenameFileTask(FileObject file, String newName) {
            this.file = file;
            this.newName = newName;
        }

        @Override
        protected RenameFileResult doInBackground(Void... params) {
            // A file rename sends the file id, its parent folder id and the new name; an
            // OFFClientException is printed and turned into a null result.
            RenameFileParams fcp = new RenameFileParams(file.id,
                    file.parentFolderID, newName);
            RenameFileResult res = null;
            try {
                res = OFFRestClient.renameFile(OFFAccountManager.getInstance()
                        .getCurrentAccount().loginResult.authToken, fcp);
            } catch (OFFClientException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(RenameFileResult result) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            progressDialog.dismiss();
            // A null result means the call failed and the user is told to try again later. On
            // success only the local name is changed and the rows are redrawn, with no refetch.
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_rename_failure),
                        OFF.TRY_AGAIN_LATER);
            } else if(result.success) {
                file.name = newName;
                adapter.notifyDataSetChanged();
                }
            // This error check is separate from the success branch, so a result that carries an
            // error is reported whichever branch ran above.
            if(result != null && result.getError() != null){
                OFFUI.offErrorAlert(FoldersListActivity.this, result.getError());
            }
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            this.progressDialog = OFFUI.createTaskProgressDialog(
                    FoldersListActivity.this.getString(R.string.online_storage),
                    FoldersListActivity.this.getString(R.string.progress_renaming), this,
                    FoldersListActivity.this);
        }
    }

    class RenameFolderTask extends AsyncTask<Void, Void, RenameFolderResult> {
        private AlertDialog progressDialog;
        private FolderObject folder;
        private String newName;

        RenameFolderTask(FolderObject folder, String newName) {
            this.folder = folder;
            this.newName = newName;
        }

        @Override
        protected RenameFolderResult doInBackground(Void... params) {
            // Unlike the file rename, a folder rename sends only the folder id and the new name.
            RenameFolderParams fcp = new RenameFolderParams(folder.id, newName);
            RenameFolderResult res = null;
            try {
                res = OFFRestClient.renameFolder(OFFAccountManager
                        .getInstance().getCurrentAccount().loginResult.authToken,
                        fcp);
            } catch (OFFClientException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(RenameFolderResult result) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            progressDialog.dismiss();
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_rename_failure),
                        OFF.TRY_AGAIN_LATER);
            } else if(result.success){
                // The FolderObject in the adapter is renamed in place, so the redraw shows the new
                // name without reloading the folder.
                folder.name= newName;
                adapter.notifyDataSetChanged();
            }
            if(result != null && result.getError() != null){
                OFFUI.offErrorAlert(FoldersListActivity.this, result.getError());
            }
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            this.progressDialog = OFFUI.createTaskProgressDialog(
                    FoldersListActivity.this.getString(R.string.online_storage),
                    FoldersListActivity.this.getString(R.string.progress_renaming), this,
                    FoldersListActivity.this);
        }
    }

    class DeleteFileTask extends AsyncTask<Void, Void, BooleanSuccessResult> {
        private boolean hideProgress;
        private AlertDialog progressDialog;
        private FileObject file;

        /**
         * Must be called before execute to keep onPreExecute from creating the dialog; called
         * later, it only hides a dialog that is already showing.
         */
        public void hideProgress(boolean hide){
            this.hideProgress = hide;
            if(hide == true) {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.hide();
                }
            }
        }

        public DeleteFileTask(FileObject file) {
            this.file = file;
        }

        @Override
        protected BooleanSuccessResult doInBackground(Void... params) {
            BooleanSuccessResult res = null;
            try {
                res = OFFRestClient.deleteFile(OFFAccountManager.getInstance()
                        .getCurrentAccount().loginResult.authToken, file.id);
            } catch (OFFClientException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(BooleanSuccessResult result) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            // When the progress dialog was skipped, progressDialog was never assigned, so dismiss
            // is not called.
            if(!hideProgress) {
                progressDialog.dismiss();
            }
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_delete_failure),
                        OFF.TRY_AGAIN_LATER);
            } else if(result.getError() != null) {
                OFFUI.offErrorAlert(FoldersListActivity.this, result.getError());
            } else {
                QAModeUtil.toasty("Success deleting file " + file.name);
                // Removing the row through the adapter also drops its id from fileFolderIDSet.
                adapter.remove(file);
            }
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);
            if(!hideProgress) {
                this.progressDialog = OFFUI.createTaskProgressDialog(
                        FoldersListActivity.this
                       .getString(R.string.online_storage),
                       FoldersListActivity.this.getString(R.string.progress_deleting), this,
                       FoldersListActivity.this);
            }
        }
    }

    class DeleteFolderTask extends
            AsyncTask<Void, Void, BooleanSuccessResult> {
        private AlertDialog progressDialog;
        private FolderObject folder;

        public DeleteFolderTask(FolderObject folder) {
            this.folder = folder;
        }

        @Override
        protected BooleanSuccessResult doInBackground(Void... params) {
            BooleanSuccessResult res = null;
            try {
                res = OFFRestClient.deleteFolder(OFFAccountManager.getInstance()
                        .getCurrentAccount().loginResult.authToken,
                        folder.id);
            } catch (OFFClientException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(BooleanSuccessResult result) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            progressDialog.dismiss();
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_delete_failure),
                        OFF.TRY_AGAIN_LATER);
            } else if(result.getError() != null) {
                OFFUI.offErrorAlert(FoldersListActivity.this, result.getError());
            } else {
                QAModeUtil.toasty("Success deleting folder " + folder.name);
                // On success the folder row is removed locally; the folder is not reloaded.
                adapter.remove(folder);
            }
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            this.progressDialog = OFFUI.createTaskProgressDialog(
                    FoldersListActivity.this.getString(R.string.online_storage),
                    FoldersListActivity.this.getString(R.string.progress_deleting), this,
                    FoldersListActivity.this);
        }
    }

    public class ViewOFFFileTask extends
            GDOFFTask<Void, DownloadUpdate, OFFHostedFile> {
        /**
         * The progress bar runs from 0 to MAX, so progress is the percentage of file.size read so
         * far.
         */
        private static final int MAX = 100;
        protected ProgressDialog progressDialog;
        private int progress;
        private long downloaded = 0;
        private FileObject file;
        private String loadingStr;

        public ViewOFFFileTask(Activity activity, FileObject fileObject) {
            super(activity);
            this.file = fileObject;
            this.loadingStr = FoldersListActivity.this.getString(R.string.progress_loading);
        }

        @Override
        protected OFFHostedFile doInBackground(Void... params) {
            OFFHostedFile file;
            try {
                // The download runs in VIEW mode and receives this task for progress reporting;
                // any exception is printed and yields null, which onPostExecute reports as a view
                // error.
                file = OFFFileManager
                        .getInstance()
                        .downloadOFFFile(this, OFFFileManager.DownloadMode.VIEW,
                                this.file);
            } catch (Exception e) {
                e.printStackTrace();
                file = null;
            }
            return file;
        }

        @Override
        public void onProgressUpdate(final DownloadUpdate... downloadUpdates) {
            // A completed update sets the bar to full. Otherwise new bytes are added to the
            // running total. Example: file.size 2,000,000 and two reads of 500,000 give downloaded
            // 1,000,000 and progress (1,000,000 / 2,000,000) * 100 = 50.
            if (downloadUpdates[0].completed) {
                progressDialog.setProgress(MAX);
            } else if (downloadUpdates[0].newBytesRead > 0) {
                downloaded += downloadUpdates[0].newBytesRead;
                // The float cast keeps the division from truncating to 0 in integer arithmetic
                // before the multiply by 100.
                progress = (int) (((float) downloaded) / this.file.size * 100);
                progressDialog.setProgress(progress);
            }
            if (StringUtil.isNotBlank(downloadUpdates[0].status)) {
                // A non-blank status text from the download replaces the dialog message.
                FoldersListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.setMessage(downloadUpdates[0].status);
                    }
                });
            }

        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);
       
            this.progressDialog = OFFUI.createTaskProgressDialog(
                    FoldersListActivity.this.getString(R.string.online_storage),
                    loadingStr, MAX, this,
                    FoldersListActivity.this);
        }

        @Override
        protected void onPostExecute(OFFHostedFile file) {
             FoldersListActivity.this.folderComponents.tasks.remove(this);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
            progressDialog.setProgress(0);
            // The file is handed to viewFile only when the download produced a local file;
            // otherwise the view error alert is shown.
            if (file != null && file.localFile != null) {
                FoldersListActivity.this.viewFile(file);
            } else {
                UIUtil.alert(FoldersListActivity.this,
                        FoldersListActivity.this
                                .getString(R.string.dialog_title_error_generic),
                        FoldersListActivity.this
                                .getString(R.string.off_view_error));
            }

        }
    }

    /**
     * Reuses the download and progress handling of ViewOFFFileTask, but replaces onPostExecute to
     * send the downloaded file to another app instead of opening it.
     */
    public class ShareOFFFileTask extends ViewOFFFileTask {

        public ShareOFFFileTask(Activity activity, FileObject fileObject) {
            super(activity, fileObject);
        }

        @Override
        protected void onPostExecute(OFFHostedFile file) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            progressDialog.dismiss();
            if (file == null || file.localFile == null) {
                UIUtil.alert(FoldersListActivity.this,
                        FoldersListActivity.this.getString(R.string.dialog_title_error_generic),
                        FoldersListActivity.this.getString(R.string.off_view_error));
                return;
            }
            // The share URI is built after moveToShare, from whatever localFile holds at that
            // point.
            OFFFileManager.getInstance().moveToShare(file);
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            String mimeType = FileInfoUtils.mimeType(file.mOriginalFilename);
            if (mimeType == null) {
                mimeType = "*/*";
            }
            share.setType(mimeType);

            share.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("file://" + file.localFile.getPath()));
            FoldersListActivity.this.startActivity(Intent.createChooser(share,
                    FoldersListActivity.this.getString(R.string.dialog_title_share_file)));

        }
    }

    public class UploadFileTask extends
            AsyncTask<Void, Void, UploadFileResult> {
        /**
         * Placeholder rows for this upload batch. They stay reachable from folderComponents.tasks
         * while the task runs, which lets recoverFileTransfers put them back after a reload.
         */
        private List<TransferringFileObject> uploading = new ArrayList<TransferringFileObject>();
        private List<FileUpload> uploads;

        UploadFileTask(List<FileUpload> up) {
            this.uploads = up;
        }

        @Override
        protected UploadFileResult doInBackground(Void... params) {
            UploadFileResult result;
            try {
                // Passes this task to uploadFile together with the token, the files and the id of
                // the folder current when this line runs; an OFFClientException becomes a null
                // result.
                result = OFFRestClient.uploadFile(this, OFFAccountManager
                        .getInstance().getCurrentAccount().loginResult.authToken,
                        this.uploads, FoldersListActivity.this.folderComponents
                                .getCurrentFolder().id);
            } catch (OFFClientException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            // Add files to the list.
            for (FileUpload upload : this.uploads) {
                // One placeholder per file, in the uploading state, recording the current folder
                // as its parent so recoverFileTransfers only re-adds it in that folder.
                TransferringFileObject newFile = new TransferringFileObject(
                        TransferType.uploading);
                newFile.name = upload.filename;
                newFile.size = upload.size;
                newFile.parentFolderID = FoldersListActivity.this.folderComponents
                        .getCurrentFolder().id;
                FoldersListActivity.this.adapter.add(newFile);
                this.uploading.add(newFile);
            }
            // Scrolls to the last row, where the new placeholders were appended.
            FoldersListActivity.this.getListView().setSelection(
                    FoldersListActivity.this.getListView().getCount() - 1);
            FoldersListActivity.this.getListView().setSelected(false);
        }

        @Override
        protected void onPostExecute(UploadFileResult result) {

            // A null result or a server error marks every placeholder done, which hides its upload
            // section and turns off its cancel button.
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_upload_error), FoldersListActivity.this
                        .getString(R.string.off_upload_app_error));
                this.markTransfersDone();
            } else if (result.getError() != null) {
                OFFUI.offErrorAlert(FoldersListActivity.this,
                        result.getError());
                this.markTransfersDone();
            } else {
                for (TransferringFileObject ob : this.uploading) {
                    // Placeholders are matched to server results by file name. Only when the name
                    // finds no match and the batch has exactly one file is the single uploaded
                    // entry used, and then its server name also replaces the local one.
                    FileActionInfo uploaded = result.getUploaded(ob.name);
                    if (uploaded != null) {
                        assignUploadedInfo(ob, uploaded, false);

                    } else if (this.uploading.size() == 1) {
                        uploaded = result.getSingleUploadedFile();
                        if (uploaded != null) {
                            assignUploadedInfo(ob, uploaded, true);
                        }
                    }
                    // A row canceled during upload is deleted from the server without a prompt;
                    // deleteFile skips it when no id was assigned above.
                    if (ob.transferType == TransferType.canceled) {
                        QAModeUtil.toasty("Canceled upload: " + ob.name);
                        FoldersListActivity.this.deleteFile(ob, true);
                    } else {
                        ob.transferType = TransferType.done;
                    }
                }
            }
            // The task leaves the shared list only after all placeholders have their final state.
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            FoldersListActivity.this.adapter.notifyDataSetChanged();
        }

        protected void assignUploadedInfo(TransferringFileObject ob,
                FileActionInfo uploaded, boolean overwriteName) {
            // The server id is what lets a later delete or move act on this placeholder, and what
            // recoverFileTransfers compares against fileFolderIDSet.
            ob.id = uploaded.id;

            if (overwriteName) {
                ob.name = uploaded.name;
            }

            Toast toast = Toast.makeText(FoldersListActivity.this,
                    FoldersListActivity.this.getString(R.string.off_toast_uploaded, uploaded.name),
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        protected void markTransfersDone() {
            for (TransferringFileObject ob : this.uploading) {
                ob.transferType = TransferType.done;
            }

        }
    }

    public class MoveFolderTask extends
            AsyncTask<Void, Void, MoveFolderResult> {
        private AlertDialog progressDialog;
        private FolderObject destinationFolder;

        public MoveFolderTask(FolderObject chosenFolder) {
            this.destinationFolder = chosenFolder;
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            this.progressDialog = OFFUI.createTaskProgressDialog(
                    FoldersListActivity.this.getString(R.string.online_storage),
                    FoldersListActivity.this.getString(R.string.progress_moving), this,
                    FoldersListActivity.this);
        }

        @Override
        protected MoveFolderResult doInBackground(Void... params) {
            MoveFolderResult result = null;
            try {
                // The source id is read from targetedFolderItem here in the background, and
                // OverwriteOption.unique is passed for name clashes in the destination.
                result = OFFRestClient.moveFolder(OFFAccountManager
                        .getInstance().getCurrentAccount().loginResult.authToken,
                        FoldersListActivity.this.folderComponents.targetedFolderItem.id,
                        this.destinationFolder.id,
                        OFFRestApi.OverwriteOption.unique);
            } catch (OFFClientException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(MoveFolderResult result) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            this.progressDialog.dismiss();
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_move_failure),
                        OFF.TRY_AGAIN_LATER);
            } else if(result.getError() != null) {
                OFFUI.offErrorAlert(FoldersListActivity.this, result.getError());
            } else if (result.getError() == null) {
                // On success the moved row is removed, and the screen then loads the destination
                // folder without pushing the old folder on the ancestry.
                FoldersListActivity.this.adapter
                        .remove(FoldersListActivity.this.folderComponents.targetedFolderItem);
                loadFolder(destinationFolder);
            }

        }
    }

    public class MoveFileTask extends AsyncTask<Void, Void, MoveFileResult> {
        private AlertDialog progressDialog;
        private FolderObject destinationFolder;

        public MoveFileTask(FolderObject chosenFolder) {
            this.destinationFolder = chosenFolder;
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            this.progressDialog = OFFUI.createTaskProgressDialog(
                    FoldersListActivity.this.getString(R.string.online_storage),
                    FoldersListActivity.this.getString(R.string.progress_moving), this,
                    FoldersListActivity.this);
        }

        @Override
        protected MoveFileResult doInBackground(Void... params) {
            MoveFileResult result = null;
            try {
                result = OFFRestClient.moveFile(OFFAccountManager.getInstance()
                        .getCurrentAccount().loginResult.authToken,
                        FoldersListActivity.this.folderComponents.targetedFolderItem.id,
                        this.destinationFolder.id,
                        OFFRestApi.OverwriteOption.unique);
            } catch (OFFClientException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(MoveFileResult result) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            progressDialog.dismiss();
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_move_failure),
                        OFF.TRY_AGAIN_LATER);
            } else if(result.getError() != null) {
                OFFUI.offErrorAlert(FoldersListActivity.this, result.getError());
            } else if (result.getError() == null) {
                FoldersListActivity.this.adapter
                        .remove(FoldersListActivity.this.folderComponents.targetedFolderItem);
                loadFolder(destinationFolder);
            }
        }
    }

    public class CopyFolderTask extends AsyncTask<Void, Void, CopyFolderResult> {
        private AlertDialog progressDialog;
        private FolderObject destinationFolder;

        public CopyFolderTask(FolderObject chosenFolder) {
            this.destinationFolder = chosenFolder;
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            this.progressDialog = OFFUI.createTaskProgressDialog(
                    FoldersListActivity.this.getString(R.string.online_storage),
                    FoldersListActivity.this.getString(R.string.progress_copying), this,
                    FoldersListActivity.this);
        }

        @Override
        protected CopyFolderResult doInBackground(Void... params) {
            CopyFolderResult result = null;
            try {
                result = OFFRestClient.copyFolder(OFFAccountManager
                        .getInstance().getCurrentAccount().loginResult.authToken,
                        FoldersListActivity.this.folderComponents.targetedFolderItem.id,
                        this.destinationFolder.id,
                        OFFRestApi.OverwriteOption.unique);
            } catch (OFFClientException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(CopyFolderResult result) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            this.progressDialog.dismiss();
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_copy_failure),
                        OFF.TRY_AGAIN_LATER);
            } else if(result.getError() != null) {
                OFFUI.offErrorAlert(FoldersListActivity.this, result.getError());
            } else if (result.getError() == null) {
                // A copy leaves the source in place, so success only switches the screen to the
                // destination folder.
                loadFolder(destinationFolder);
            }

        }
    }

    public class CopyFileTask extends AsyncTask<Void, Void, CopyFileResult> {
        private AlertDialog progressDialog;
        private FolderObject destinationFolder;

        public CopyFileTask(FolderObject chosenFolder) {
            this.destinationFolder = chosenFolder;
        }

        @Override
        protected void onPreExecute() {
            FoldersListActivity.this.folderComponents.tasks.add(this);

            this.progressDialog = OFFUI.createTaskProgressDialog(
                    FoldersListActivity.this.getString(R.string.online_storage),
                    FoldersListActivity.this.getString(R.string.progress_copying), this,
                    FoldersListActivity.this);
        }

        @Override
        protected CopyFileResult doInBackground(Void... params) {
            CopyFileResult result = null;
            try {
                result = OFFRestClient.copyFile(OFFAccountManager.getInstance()
                        .getCurrentAccount().loginResult.authToken,
                        FoldersListActivity.this.folderComponents.targetedFolderItem.id,
                        this.destinationFolder.id,
                        OFFRestApi.OverwriteOption.unique);
            } catch (OFFClientException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(CopyFileResult result) {
            FoldersListActivity.this.folderComponents.tasks.remove(this);
            this.progressDialog.dismiss();
            if (result == null) {
                UIUtil.alert(FoldersListActivity.this, FoldersListActivity.this
                        .getString(R.string.off_copy_failure),
                        OFF.TRY_AGAIN_LATER);
            } else if(result.getError() != null) {
                OFFUI.offErrorAlert(FoldersListActivity.this, result.getError());
            } else if (result.getError() == null) {
                // Same as CopyFolderTask: on success the destination folder is loaded, and
                // failures or server errors are shown as alerts.
                loadFolder(destinationFolder);
            }

        }
    }

    // Re-adds pending and finished uploads of the current folder to the list.
    protected void recoverFileTransfers() {
        String currentFolderID = folderComponents.getCurrentFolder().id;
        // Only upload tasks that are still listed and not cancelled are scanned, and rows belong
        // here only when their parentFolderID matches the current folder id under String.matches,
        // which reads that id as a regular expression.
        for (AsyncTask task : folderComponents.tasks) {
            if (!task.isCancelled() && task instanceof UploadFileTask) {
                for (TransferringFileObject transfer : ((UploadFileTask) task).uploading) {
                    if (transfer.parentFolderID.matches(currentFolderID)) {
                        // Rows still uploading are always re-added. A finished row is added only
                        // if its server id is missing from the fresh listing, and canceled rows
                        // are never re-added.
                        if (TransferType.uploading == transfer.transferType) {
                            adapter.add(transfer);
                        } else if (TransferType.done == transfer.transferType &&
                                !adapter.fileFolderIDSet.contains(transfer.id)) {
                            adapter.add(transfer);
                        }
                    }
                }
            }
        }
    }

    protected void doNotification(Context context, CharSequence tickerText,
            CharSequence contentTitle, CharSequence contentText,
            Intent notificationIntent, int notificationID) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(ns);

        long when = System.currentTimeMillis();

        // Builds a notification with the app icon, the ticker text and the current time;
        // FLAG_AUTO_CANCEL removes it when the user taps it, and it is posted under
        // notificationID.
        Notification notification = new Notification(R.drawable.icon,
                tickerText, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        mNotificationManager.notify(notificationID, notification);
    }

    class FilesFoldersListAdapter extends AbstractFilesFoldersListAdapter {
        /**
         * Mirrors the ids of the rows in the adapter. Placeholders added before their upload
         * finishes contribute a null id, and removing any row drops its id even if another row
         * shares it.
         */
        HashSet<String> fileFolderIDSet = new HashSet<String>();

        public FilesFoldersListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public void add(AbstractFolderObject object) {
            super.add(object);
            fileFolderIDSet.add(object.id);
        }

        @Override
        public void remove(AbstractFolderObject object) {
            super.remove(object);
            fileFolderIDSet.remove(object.id);
        }

        @Override
        public void clear() {
            super.clear();
            fileFolderIDSet.clear();
        }

        @Override
        protected int getListItemLayout() {
            return R.layout.off_folder_list_item;
        }

        @Override
        protected void decorate(View view, AbstractFolderObject folderOb) {
            // Upload and action sections are hidden and the description colour reset before the
            // base decoration, so a row never keeps state from an earlier item drawn into the same
            // view.
            view.findViewById(R.id.off_upload_section).setVisibility(View.GONE);
            view.findViewById(R.id.off_file_actions).setVisibility(View.GONE);
            TextView desc = (TextView) view.findViewById(R.id.list_row_desc);
            desc.setTextColor(view.getContext().getResources()
                    .getColor(R.color.off_default_desc));

            super.decorate(view, folderOb);
        }

        @Override
        protected void decorateFile(View view, FileObject filey) {
            baseDecorateFile(view, filey);

            // The selected file shows its action row. The ten icon and label listeners are bound
            // once per row view, and a tag records that this was done.
            if (filey.equals(folderComponents.targetedFolderItem)) {
                view.findViewById(R.id.off_file_actions).setVisibility(
                        View.VISIBLE);
                if (!areListenersSet(view)) {
                    // Icons here
                    view.findViewById(R.id.iv_off_action_rename)
                            .setOnClickListener(FoldersListActivity.this);
                    view.findViewById(R.id.iv_off_action_view)
                            .setOnClickListener(FoldersListActivity.this);
                    view.findViewById(R.id.iv_off_action_delete)
                            .setOnClickListener(FoldersListActivity.this);
                    view.findViewById(R.id.iv_off_action_share)
                            .setOnClickListener(FoldersListActivity.this);
                    view.findViewById(R.id.iv_off_action_move)
                            .setOnClickListener(FoldersListActivity.this);
                    // Text labels
                    view.findViewById(R.id.tv_off_action_rename)
                            .setOnClickListener(FoldersListActivity.this);
                    view.findViewById(R.id.tv_off_action_view)
                            .setOnClickListener(FoldersListActivity.this);
                    view.findViewById(R.id.tv_off_action_delete)
                            .setOnClickListener(FoldersListActivity.this);
                    view.findViewById(R.id.tv_off_action_share)
                            .setOnClickListener(FoldersListActivity.this);
                    view.findViewById(R.id.tv_off_action_move)
                            .setOnClickListener(FoldersListActivity.this);
                    // avoid re-binding listeners as they move.
                    this.listenersAreSet(view);
                }
            }
            // The cancel button is bound on every file row, while only transfer rows tag it;
            // onClick ignores a cancel whose tag is not a TransferringFileObject.
            view.findViewById(R.id.btn_cancel).setOnClickListener(
                    FoldersListActivity.this);
            TextView desc = (TextView) view.findViewById(R.id.list_row_desc);
            if (filey instanceof TransferringFileObject) {
                TransferringFileObject tfiley = (TransferringFileObject) filey;
                view.findViewById(R.id.btn_cancel).setTag(tfiley);

                // A finished transfer looks like a normal file: the upload section is hidden and
                // actions show only when selected. An active transfer shows the upload section,
                // hides the actions, and appends its transfer type in brackets in the active
                // colour.
                if (tfiley.transferType.equals(TransferType.done)) {
                    view.findViewById(R.id.off_upload_section).setVisibility(
                            View.GONE);
                    if (filey.equals(folderComponents.targetedFolderItem)) {
                        view.findViewById(R.id.off_file_actions)
                                .setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.off_file_actions).setVisibility(
                                View.GONE);
                    }
                    desc.setTextColor(view.getContext().getResources()
                            .getColor(R.color.off_default_desc));
                } else {
                    view.findViewById(R.id.off_upload_section).setVisibility(
                            View.VISIBLE);
                    view.findViewById(R.id.off_file_actions).setVisibility(
                            View.GONE);
                    desc.append(" [" + tfiley.transferType + "]");
                    desc.setTextColor(view.getContext().getResources()
                            .getColor(R.color.off_active_desc));
                }
            }

        }

        /**
         * Marks the row view so the file action listeners are bound only once.
         */
        protected void listenersAreSet(View view) {
            view.setTag(R.id.off_file_actions, true);
        }

        /**
         * A row view with no tag counts as not yet bound; the tag is set only by listenersAreSet.
         */
        protected boolean areListenersSet(View view) {
            boolean set = false;
            if (view.getTag(R.id.off_file_actions) != null) {
                set = (Boolean) view.getTag(R.id.off_file_actions);
            }
            return set;
        }

        @Override
        protected void decorateFolder(View view, FolderObject foldy) {
            baseDecorateFolder(view, foldy);
        }

        protected void setTheFolderIcon(View view, FolderObject foldy) {
            ((ImageView) view.findViewById(R.id.list_row_thumb))
                    .setImageResource(R.drawable.icon_folder);
        }
    }
}
