/*
 * Screen for browsing remote folders and returning a pick to the caller via setResult. It starts
 * at the folder passed in the intent and loads contents with GetFoldersTask. Tapping a folder
 * pushes the current folder onto folderComponents.ancestry before loading the child, and Back pops
 * that stack. A chosen folder goes back in the result intent, while the ancestry is passed through
 * the static OFFUI.chosenAncestry. In file mode the select button and context entries are hidden,
 * and tapping a file downloads it and finishes with a share result code. The options menu creates
 * a folder, and a successful creation immediately selects it.
 */
package com.landeto.mobile.android.off;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import com.actionbarsherlock.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.off.response.CreateFolderResult;
import com.landeto.mobile.android.off.response.FolderContentsResult;
import com.landeto.mobile.utils.FileInfoUtils;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;

public class FolderFileChooserActivity extends GDActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private ChoosingFoldersListAdapter adapter;
	private Button chooseFolderBtn;
	/**
	 * Read from the launching intent. When true, the list includes files, the select button is
	 * hidden, the context menu stays empty and file taps start a download.
	 */
	private boolean chooseFiles = false;
	/**
	 * Label used for both the select button and the context menu's select entry.
	 */
	private String chooseBtnTxt;
	/**
	 * Shared with the tasks: it holds the current folder, the ancestry stack, the running task
	 * list and the empty-list message UI.
	 */
	private FolderListComponents folderComponents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.off_folder_chooser_list);

		// Our components for the widgets we have on screen.
		// Things like the Off message, loading progress UI etc.
		folderComponents = new FolderListComponents(this,new FolderNavListener() {
            @Override
            public void navTo(FolderObject fob) {
            	// Navigation from the components goes straight to loadFolder, which leaves the
            	// ancestry stack untouched.
            	loadFolder(fob);
            }
        });
		
		FolderObject folderFromIntent = OFFUI.getFolderFromIntent(getIntent());
		chooseFiles = OFFUI.isChoosingFiles(getIntent());
		chooseBtnTxt = OFFUI.getChooseButtonTextFromIntent(getIntent());
		String title = OFFUI.getTitleFromIntent(getIntent());
		if (StringUtil.isNotBlank(title)) {
			((TextView)findViewById(android.R.id.title)).setText(title);
		}
		
		folderComponents.setCurrentFolder(folderFromIntent);
		folderComponents.updateCurrentFolderUI(folderFromIntent);
		// Without a folder from the intent the screen finishes with no result set, so the caller
		// gets the default canceled result.
		if (folderComponents.getCurrentFolder() == null) {
			Log.w("gd", "No folder object for the chooser");
			finish();
			return;
		}
		QAModeUtil.toasty("FolderID: " + folderComponents.getCurrentFolder().id);
		adapter = new ChoosingFoldersListAdapter(this);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		chooseFolderBtn = (Button) findViewById(android.R.id.button1);
		// In folder mode the button returns the folder currently shown; in file mode only files
		// can be picked, so it is hidden.
		if (!chooseFiles) {
			chooseFolderBtn.setOnClickListener(this);
			chooseFolderBtn.setText(chooseBtnTxt);
		} else {
			chooseFolderBtn.setVisibility(View.GONE);
		}

		loadFolder(folderComponents.getCurrentFolder());

	}
	
	/**
	 * Sets the current folder before fetching, so the adapter's home-folder check, select and Back
	 * all see the new folder. File mode requests both types, and folder mode requests folders
	 * only. Callers handle the stack: onItemClick pushes and Back pops.
	 */
	protected void loadFolder(FolderObject folder) {
		folderComponents.setCurrentFolder(folder);
    	folderComponents.updateCurrentFolderUI(folder);
    	GetFoldersTask task = new GetFoldersTask(folder.id, chooseFiles ? OFFRestApi.ListType.both : OFFRestApi.ListType.folder);
    	task.execute(new Void[0]);
	}

	/**
	 * By nature, these go over the WAN, so be sure to do them in a separate thread so we don't lock up the UI
	 * 
	 */
	private class GetFoldersTask extends FolderFetchTask {
		private AlertDialog progressDialog;

		public GetFoldersTask(String folderID, OFFRestApi.ListType type) {
        	super(folderID, type);
        }

		@Override
		protected void onPostExecute(FolderContentsResult result) {
			// The dialog closes on every outcome, but on a null or error result the adapter keeps
			// its existing rows and no message is set.
			progressDialog.dismiss();
			if (result != null && result.getError() == null) {
	            // The adapter is cleared and refilled in server order, and an empty result shows
	            // the no_folders message instead of rows.
	            adapter.clear();
                if (result.folderObjects.isEmpty()) {
                    folderComponents.setOffMsg(R.string.no_folders);
                } else {
                    folderComponents.hideOffMsg();
                }
                for (AbstractFolderObject afob : result.folderObjects) {
                    adapter.add(afob);
                }
			}
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			progressDialog = OFFUI.createTaskProgressDialog(getString(R.string.online_storage), getString(R.string.progress_msg_fetching_folder), this, FolderFileChooserActivity.this);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast holds because the context menu is registered only on the list view.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		AbstractFolderObject ob = adapter.getItem(info.position);
		// In file mode nothing is added, so the context menu has no entries.
		if (!chooseFiles) {
			menu.setHeaderTitle(ob.name);
			menu.add(Menu.NONE, GDAndroidConstants.CTX_MENU_SELECT_ID, 2, chooseBtnTxt);
			menu.add(Menu.NONE, GDAndroidConstants.CTX_MENU_ADD_NEW_FOLDER_ID, 3, getString(R.string.add_new_folder));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		AbstractFolderObject ob = adapter.getItem(info.position);
        switch (item.getItemId()) {
        case GDAndroidConstants.CTX_MENU_SELECT_ID:
    		// The cast relies on folder mode listing only folders. Passing true appends the
    		// current folder to the ancestry, since the picked row is its child.
    		selectFolderAndFinish((FolderObject) ob, true);
            break;
        default:
        	handled = false;
        	break;
        }
        return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, OFFUI.MENU_ADD_NEW, OFFUI.MENU_ADD_NEW, R.string.add_new).setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case OFFUI.MENU_ADD_NEW:
			// The new folder is created inside the folder currently shown.
			AbstractCreateFolderTask task = new CreateFolderTask(folderComponents, folderComponents.getCurrentFolder());
			OFFUI.createFolderAlert(task);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	class CreateFolderTask extends AbstractCreateFolderTask {

		public CreateFolderTask(FolderListComponents fc, FolderObject dest) {
			super(fc, dest);
		}

		@Override
		protected void onSuccess(CreateFolderResult result) {
			QAModeUtil.toasty("Success creating folder! " + folderName);
			if (result != null && !(result.folders.isEmpty())) { 
				selectFolderAndFinish(result.folders.get(0), true);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every fetch and download reads the current account's auth token, so without an account
		// the screen hands off to the launch activity and closes.
		if (OFFAccountManager.getInstance().getCurrentAccount() == null) {
			Intent intent = new Intent(this, OffLaunchActivity.class);
			startActivity(intent);
			finish(); // Kill this
		} 
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.OFF_MODE;
	}

    public class ChoosingFoldersListAdapter extends AbstractFilesFoldersListAdapter {
        public ChoosingFoldersListAdapter(Context context) {
            super(context, 0);
        }
        @Override
        protected int getListItemLayout() {
            return R.layout.off_folder_chooser_list_item;
        }
        @Override
        protected void decorateFile(View view, FileObject filey) {
            // In folder mode file rows get no decoration beyond their name; such rows do not occur
            // anyway, because only folders are requested.
            if (chooseFiles) {
                baseDecorateFile(view, filey);
            }
        }
        @Override
        protected void decorateFolder(View view, FolderObject foldy) {
            baseDecorateFolder(view, foldy);
            // Rows in the home folder are indented by 15 and rows elsewhere by 5. A row whose id
            // is the same object as the current folder's id (==) gets 5. Padding is set on every
            // path so that a recycled row never keeps an old indent.
            if (isHomeFolder()) {
                if (foldy.id == folderComponents.getCurrentFolder().id) {
                    view.setPadding(5, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                } else {
                    view.setPadding(15, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                }
            } else {
                view.setPadding(5, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            }
            view.findViewById(R.id.iv_arrow_right).setVisibility(View.VISIBLE);
        }
    }

	/**
	 * The folder travels in the result intent under OFF.FOLDER_KEY. chosenAncestry refers to the
	 * same stack object, so the append also changes this screen's stack. Example: browsing Home
	 * then A, the stack is [Home]. Picking child B from the context menu appends A, giving [Home,
	 * A]. Pressing the button instead returns A with [Home].
	 */
	private void selectFolderAndFinish(FolderObject folder, boolean addCurrentFolderToAncestry) {
		Intent data = new Intent();
		data.putExtra(OFF.FOLDER_KEY, folder);

		// a bit of a hack to communicate the ancestry back to OFFUI...
		OFFUI.chosenAncestry = folderComponents.ancestry;
		if (addCurrentFolderToAncestry) {
			OFFUI.chosenAncestry.add(folderComponents.getCurrentFolder());
		}

		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			// false is passed because the folder being returned is the current folder itself and
			// must not appear among its own ancestors.
			selectFolderAndFinish(folderComponents.getCurrentFolder(), false);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back reloads the parent popped from the stack. For example, after Home then A, the stack
		// [Home] empties and Home is loaded. With an empty stack, the default Back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!folderComponents.ancestry.isEmpty()) {
				FolderObject parentFolder = folderComponents.ancestry.pop();
				handled = true;
				this.loadFolder(parentFolder);
			}
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	protected boolean isHomeFolder() {
		return folderComponents.getCurrentFolder().id.equals(OFFAccountManager.getInstance().getCurrentAccount().loginResult.homeFolderId);
	}
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AbstractFolderObject ob = adapter.getItem(position);
        // A folder tap records the current folder before navigating. A file tap only happens in
        // file mode, since folder mode lists only folders.
        if (OFFRestApi.FolderObjectType.folder.equals(ob.type)) {
    		folderComponents.ancestry.push(folderComponents.getCurrentFolder());
            loadFolder((FolderObject) ob);
        } else if (OFFRestApi.FolderObjectType.file.equals(ob.type)) {
        	DownloadToShareOFFFileTask task = new DownloadToShareOFFFileTask(this, (FileObject) ob);
        	task.execute(new Void[0]);
        }
        
    }
    
	public class DownloadToShareOFFFileTask extends GDOFFTask<Void, DownloadUpdate, OFFHostedFile> {

        protected ProgressDialog progressDialog;
        private String loadingStr;
		/**
		 * Maximum of the progress dialog; progress is reported as a percentage of file.size.
		 */
		private static final int MAX = 100;
		private FileObject file;
		/**
		 * Running byte total, summed from each update's newBytesRead.
		 */
		private long downloaded = 0;
		private int progress;

        public DownloadToShareOFFFileTask(Activity activity, FileObject fileObject) {
			super(activity);
            file = fileObject;
            loadingStr = getString(R.string.progress_loading);
        }

        @Override
        protected OFFHostedFile doInBackground(Void... params) {
            OFFHostedFile file = null;
            try {
                // The task passes itself to the file manager with VIEW mode; any exception is
                // printed and yields null, which onPostExecute treats as failure.
                file = OFFFileManager.getInstance().downloadOFFFile(this, OFFFileManager.DownloadMode.VIEW, this.file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file;
        }

		@Override
        public void onProgressUpdate(final DownloadUpdate... downloadUpdates) {
			// A completed update jumps the bar to 100 regardless of the bytes counted so far.
			if (downloadUpdates[0].completed) {
				progressDialog.setProgress(MAX);
			} else {
				if (downloadUpdates[0].newBytesRead > 0) {
					downloaded += downloadUpdates[0].newBytesRead;
					// The float cast keeps the division from truncating to 0. Example: with size
					// 2,000,000, two updates of 500,000 give 1,000,000 / 2,000,000 * 100 = 50.
					progress = (int) ((float) downloaded / file.size * 100);
					progressDialog.setProgress(progress);
				}
			}
			// The dialog message changes only for a non-blank status, so byte-only updates, whose
			// status is reset to empty, keep the last message.
			if (StringUtil.isNotBlank(downloadUpdates[0].status)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(downloadUpdates[0].status);
					}
				});
			}
        }

        @Override
        protected void onPreExecute() {
        	// Registered in the shared task list like the create-folder task, and removed again in
        	// onPostExecute.
        	folderComponents.tasks.add(this);
            progressDialog = OFFUI.createTaskProgressDialog(getString(R.string.online_storage), loadingStr, MAX, this, FolderFileChooserActivity.this);
        }

        @Override
        protected void onPostExecute(OFFHostedFile hostedFile) {
        	folderComponents.tasks.remove(this);
            progressDialog.dismiss();
            // Resetting the progress means a reused dialog does not start at the last percentage.
            progressDialog.setProgress(0);
            // the download failed; nothing to hand back
            if (hostedFile == null) {
                return;
            }
			Intent data = new Intent();
			// The caller gets a file Uri to the downloaded copy, the MIME type guessed from the
			// name, and a dedicated result code that tells it apart from a chosen folder.
			String mimeType = FileInfoUtils.mimeType(hostedFile.fileObject.name);
			data.setDataAndType(Uri.fromFile(hostedFile.localFile), mimeType);
			setResult(OFFUI.RESULT_CODE_OFF_FILE_READY_FOR_SHARE, data);
			finish();
        }
    }
    
}
