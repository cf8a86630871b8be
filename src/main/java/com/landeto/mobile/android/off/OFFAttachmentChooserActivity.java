/*
 * Lets the user browse a user's OFF folders and pick one file as an attachment. The user number
 * and starting folder come from the launching intent. Each folder load sets the current folder,
 * and then a background task fetches that folder's subfolders and files, converts them into list
 * objects and refills the adapter. Tapping a folder pushes the current one onto the ancestry stack
 * before loading it, and tapping a file returns its id, name and size as the result and finishes
 * the activity.
 */
package com.landeto.mobile.android.off;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.mail.core.MobileOFFFile;
import com.landeto.mobile.android.mail.core.MobileOFFFolder;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class OFFAttachmentChooserActivity extends GDSlidingListActivity implements View.OnClickListener{
	
	private FolderListComponents folderComponents;
	
	private FoldersFilesListAdapter adapter;
	
	/* Activity variables */
	private int userNum;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate( savedInstanceState );
		this.setContentView(R.layout.off_folder_chooser_list);
		
		folderComponents = new FolderListComponents(this, new FolderNavListener(){
			@Override
			public void navTo(FolderObject fob) {
				loadFolder(fob);
			}
		});
		
		Intent intent = this.getIntent();

		// Falls back to -1 when the launching intent carries no user number.
		userNum = intent.getIntExtra("usrNum", -1);
		folderComponents.setCurrentFolder(
				OFFUI.getFolderFromIntent(intent));

		// set folder title
		folderComponents.updateCurrentFolderUI(folderComponents.getCurrentFolder());
		
		// Set the title of the activity
		String title = OFFUI.getTitleFromIntent(intent);
		if(StringUtil.isNotBlank(title)){
			((TextView)this.findViewById(android.R.id.title)).setText(title);
		}
		
		adapter = new FoldersFilesListAdapter(this);
		this.setListAdapter(adapter);
		
		this.getListView().setOnItemClickListener(this);
		// button1 is hidden and onClick does nothing, so a selection is made only by tapping a
		// file in the list.
		this.findViewById(android.R.id.button1).setVisibility(View.GONE);
		this.loadFolder(folderComponents.getCurrentFolder());
	}
	
	@Override
	public void onClick(View v) {
	}
	
	protected void loadFolder(FolderObject folder){
		// The current folder must be set before the task starts, because doInBackground reads the
		// folder id from folderComponents.
		folderComponents.setCurrentFolder(folder);
		folderComponents.updateCurrentFolderUI(folder);
		GetFolderContentsTask contents = new GetFolderContentsTask(folder.id);
		contents.execute();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AbstractFolderObject ob = adapter.getItem(position);
		if(OFFRestApi.FolderObjectType.folder.equals(ob.type)) {
			// The folder being left is pushed onto the ancestry stack before the tapped folder
			// becomes current.
			folderComponents.ancestry.push(folderComponents.getCurrentFolder());
			this.loadFolder((FolderObject) ob);
		} else if(OFFRestApi.FolderObjectType.file.equals(ob.type)) {
			FileObject f = (FileObject)ob;
	        Intent data = new Intent();
	        data.putExtra( "offid", f.id );
	        data.putExtra( "offname", f.name );
	        data.putExtra( "offsize", f.size );
	        this.setResult( OFFUI.RESULT_CODE_OFF_FILE_ID_CHOSEN ,data );
	        this.finish();
		}
	}

	/**
	 * Copies the number, name and parent number of a service folder into a list item; this is
	 * called for each folder in a listing.
	 */
	FolderObject convert(MobileOFFFolder folder){
		FolderObject fob = new FolderObject();
		
		fob.id = folder.mFolderNum;
		fob.name = folder.mFolderName;
		fob.parentFolderID = folder.mParentFolderNum;
		
		return fob;
	}
	
	public FileObject convert(MobileOFFFile mobFile) {
		FileObject filey = new FileObject();
		filey.id = mobFile.mFileNum;
		filey.name = mobFile.mFileName;
		filey.parentFolderID = mobFile.mParentFileNum;
		// The file size is cast to long for the FileObject, and that value later becomes the
		// offsize extra.
		filey.size = (long) mobFile.mFileSize;
		
		return filey;
	}
	
	/**
	 * Fetches the folders first and then the files for the current folder, so folders always come
	 * before files in the list. A WebServicesException in either call discards both results and
	 * yields null.
	 */
	class GetFolderContentsTask extends GDMailTask<Void, Integer, List<AbstractFolderObject>> {
		 
		public GetFolderContentsTask(String folderID) {
			super(OFFAttachmentChooserActivity.this);
		}

		@Override 
		public void cancelTask(){
			super.cancelTask();
		}
		
		@Override
		protected void onPreExecute() {
	    	super.onPreExecute();
	    	
	    	mMailProgressBar.setText(OFFAttachmentChooserActivity.this.getString(R.string.progress_loading));
	    	
	    	mMailProgressBar.show(true);
		}

        @Override
		protected List<AbstractFolderObject> doInBackground(Void... params) {
        	List<AbstractFolderObject> fobs = null;
        	
        	try {
				List<MobileOFFFolder> mobFolders = GDMSAClient.instance().getOffFolderList(this,
						userNum, folderComponents.getCurrentFolder().id);
				
				// Starts empty, so a folder with no subfolders or files yields an empty list
				// rather than null.
				fobs = new ArrayList<AbstractFolderObject>(0);
				
				if(mobFolders != null) {
					for(MobileOFFFolder mobFolder : mobFolders) {
						fobs.add(convert(mobFolder));
					}
				}

				List<MobileOFFFile> mobFiles = GDMSAClient.instance().getOffFileList(this, userNum, 
						folderComponents.getCurrentFolder().id);
				
				if(mobFiles != null) {
					for(MobileOFFFile mobFile : mobFiles) {
						fobs.add(convert(mobFile));
					}
				}
			} catch (WebServicesException e) {
				e.printStackTrace();
				fobs = null;
			}
			
			return fobs;
		}
		
		@Override
		protected void onPostExecute(List<AbstractFolderObject> afobs) {
			super.onPostExecute(afobs);
			// super hides the progress bar. The adapter is cleared even on failure, so a failed
			// load shows an empty list rather than the previous folder.
			adapter.clear();
			if (afobs != null)
        	{
        	
				for(AbstractFolderObject afob : afobs){
					adapter.add(afob);
				}
			}
        }
    }
	
	/**
	 * Show an item in the Files and Folders list
	 */
	class FoldersFilesListAdapter extends AbstractFilesFoldersListAdapter {

		public FoldersFilesListAdapter(Context context) {
			// Passes 0 as the resource; the row layout comes from getListItemLayout.
			super(context, 0);
			
		}

		@Override
		protected int getListItemLayout() {
			return R.layout.off_folder_chooser_list_item;
		}

		@Override
		protected void decorateFile(View v, FileObject fileObject) {
			baseDecorateFile(v,fileObject);
		}

		@Override
		protected void decorateFolder(View v, FolderObject folderObject) {
			baseDecorateFolder(v,folderObject);
		}

	} // end FoldersFilesListAdapter
	
	@Override
	protected AppMode getAppMode(){
		return AppMode.OFF_MODE;
	}
}
