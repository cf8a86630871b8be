package com.landeto.mobile.android.off;

import android.os.Environment;
import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.off.response.FileViewResult;
import com.landeto.mobile.utils.FileInfoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/** Local file manager which downloads files hosted on OFF server for viewing.
 * Besides downloading files, it also manages the local files in temp files and managed
 * files directories
 */
public class OFFFileManager {
	
	private static final String OFF_DIR_PATH = "/Android/data/com.landeto.mobile.android.off/files";
	private static final String OFF_SHARE_PATH = "/Android/data/com.landeto.mobile.android.off/share";
	private static final String OFF_SAVE_DIR_PATH = "/Download";
	
	/**
	 * With ten stream steps, a download counts 1 + 10 + 1 = 12 progress steps, and a cached file
	 * reports all 12 at once.
	 */
	private static final int PROGRESS_STEPS_ATTACHMENT_STREAM = 10;
	/** number of progress steps taken to download an attachment */
	protected static final int ATTACHMENT_MANAGER_PROGRESS_STEPS_DOWNLOAD_ATTACHMENT = 1 + PROGRESS_STEPS_ATTACHMENT_STREAM + 1;
	
	public static enum DownloadState {NULL, COMPLETE, ERROR_MISSING_SESSION_COOKIE, 
		ERROR_BAD_URL, ERROR_FILE_CREATE_FAILED, ERROR_IO,
		ERROR_EXTERNAL_MEDIA_UNMOUNTED};

	/** Modes to download files. In VIEW mode, files are downloaded to temp files
	 * and are to be viewed temporarily; In SAVE mode, the file downloaded 
	 * are considered to be managed files which are safe to be stored on a more permanent basis
	 */
	public static enum DownloadMode {VIEW, SAVE};
	
	public OFFFileManager(){
		mapHostedFiles = new HashMap<String, OFFHostedFile>();
	}
	
	/**
	 * 2^16, so each read moves up to 65536 bytes.
	 */
	private static final int BUFFERSIZE = (int)Math.pow(2,16);
	
	private HashMap<String, OFFHostedFile> mapHostedFiles;	
	private static OFFFileManager instance;
	/**
	 * Created on first use. Every caller shares one map of hosted files keyed by server file id.
	 */
	public static OFFFileManager getInstance(){
		if (instance == null){
			instance = new OFFFileManager();
		}
		return instance;
	}	

	
	/**
	 * Main routine to download files from the OFF server
	 * <p>
	 * We host files in local purge-able cache and permanent files which can be moved
	 * between these two directories
	 * @param task The AsyncTask that is downloading the file
	 * @param modeRequested Which directory to store the file
	 * @param file The OFF file to download
	 * @return A HostedOFFFile object, or null when task is cancelled
	 * @throws OFFClientException
	 */
	public OFFHostedFile downloadOFFFile(GDOFFTask<?, DownloadUpdate, ?> task, DownloadMode modeRequested, FileObject file) throws OFFClientException 
	{		
		OFFHostedFile offFile;
		
		if (task != null && task.isCancelled()) return null;
    	task.onProgressUpdate(DownloadUpdate.instance(0)); // 1	
    	
    	task.onProgressUpdate(DownloadUpdate.instance(GDAndroidApp.getInstance().getString(R.string.off_msg_check_temp))); // 2
        
        //  The first step: check if the file been downloaded
        offFile = mapHostedFiles.get(file.id);

        
        // ONE: Already in the expected location
        if (offFile != null && offFile.localFile.exists())
        {
	        	// The mismatch DownloadMode case. Need to change from temp file into managed file system
	        if (modeRequested == DownloadMode.SAVE && 								// if passing this in to be saved long-term
	        				offFile.mDownloadMode == DownloadMode.VIEW)		// and, we had it in temp only
	        {
	        	// A cached VIEW copy requested in SAVE mode moves to the download directory, so
	        	// clearOFFFileCache no longer deletes it.
	        	offFile.localFile = FileInfoUtils.storeFile(offFile.localFile, OFF_SAVE_DIR_PATH, localFileName(offFile.mOriginalFilename));
	        	offFile.mDownloadMode = DownloadMode.SAVE; // mark it as long storage now
	        }
        	
	    	// A cache hit reports every progress step at once, so progress totals match a real
	    	// download.
	    	if (task != null && !task.isCancelled())        	
	    	{
		        	// it's there already, just fast-track the progress
	    		    for (int i = 0; i < ATTACHMENT_MANAGER_PROGRESS_STEPS_DOWNLOAD_ATTACHMENT; i++)
            {
            	task.onProgressUpdate(DownloadUpdate.instance(true, GDAndroidApp.getInstance().
            			getString(R.string.off_msg_found_temp)));
            }
      }
    		
	    	return offFile;
        }

    	
    	// TWO: Not in directory yet - 	so, we need to get it from server
        // Step Two: Prepare object

    	offFile = new OFFHostedFile();
    	offFile.mOriginalFilename = file.name;
    	
    	offFile.mDownloadMode = modeRequested;
    	offFile.fileObject = file;	// keep the original
    	
    	DownloadUpdate.instance(GDAndroidApp.getInstance().getString(R.string.off_msg_creating_temp)); 
		        	
    	// TWO/A: let's check for absense of the SD card
    	if(!isExternalStorageAvailable())
    	{
	    	// Failures are returned in the object's state rather than thrown. localFile stays null
	    	// and the object is not cached.
	    	offFile.mDownloadState = DownloadState.ERROR_EXTERNAL_MEDIA_UNMOUNTED;
    	}
    	else
    	{
	    	// TWO/B: Let's try to create the temp file
	    	File newFile = getTempFile();      	
	    	if (newFile == null){
	    		offFile.mDownloadState = DownloadState.ERROR_IO;
	    	}
	    	else
	    	{
	    		offFile.localFile = newFile;
	        	// Cached before the download starts. The catch block removes the entry again if
	        	// the download fails.
	        	mapHostedFiles.put(file.id, offFile);	// cache it
		    	if (task != null)
		    	{
		    		if (task.isCancelled())
		    		{
		    			// Cancelled before any bytes were requested, so only the empty path needs
		    			// removing.
		    			newFile.delete();
		    			return null;
		    		}
		    		else // it's good to go...
		    		{
		    			task.onProgressUpdate(DownloadUpdate.instance(GDAndroidApp.getInstance().getString(R.string.off_msg_created_temp))); 
		    		}
		    	}	
		    	
		    	// TWO/C - The server reply is coming back now...
		        FileOutputStream fos = null;
		        FileViewResult res = null;
		        
		        // The auth token comes from the current account, so a logged-in current account
		        // must exist here.
		        try{
		        	task.onProgressUpdate(DownloadUpdate.instance(
		        			GDAndroidApp.getInstance().getString(R.string.off_msg_requesting_file))); 
		        	
		        	//download the file
			        res = OFFRestClient.downloadFile(OFFAccountManager.getInstance().getCurrentAccount().loginResult.authToken, file);
			        	
        		task.onProgressUpdate(DownloadUpdate.instance(GDAndroidApp.getInstance().getString(R.string.off_msg_reading_file))); 
			        // Step Three: Read the file
		            fos = new FileOutputStream(newFile);
		            
		            // pump the data from the server input stream to the local file
		            int numRead = 0;
			        int pumpCounter = 0;
			        int overallCounter = 0;
			        byte[] buffer = new byte[BUFFERSIZE];
			        // The loop ends at the first read that returns no bytes; read returns -1 at
			        // end of stream.
			        while((numRead = res.inputStream.read(buffer))>0)
			        {
			        	pumpCounter ++;
			        	overallCounter += numRead;
			        	
			        	// support for task cancellation, test and report
				    	if (task != null)
				    	{
				    		if (task.isCancelled())
				    		{
				    			// delete the file; the stream is closed below
				    			newFile.delete();
				    			// Returning here still runs the finally block, which closes both
				    			// streams.
				    			return null; 	// abandon work...		    			
				    		}
				    	}
			        
			            fos.write(buffer, 0, numRead);	// write it out
			            
				    	if (task != null)
				    	{				    		
		    			// Bytes are reported every third buffer, as the count since the last
		    			// report. For example, five full buffers give one report of 196608 bytes
		    			// after the third. The last 131072 bytes are not sent as a byte count
		    			// before the done message.
		    			if (pumpCounter > 2) 
		    			{
		    				// this sends a block of overallCounter bytes that's be read since the last time
				            	pumpCounter = 0;
				            	task.onProgressUpdate(DownloadUpdate.instance(overallCounter)); 
				            	
				            	overallCounter = 0;
		    			}
				    	}
		            }	// while not EOS                        

	            task.onProgressUpdate(DownloadUpdate.instance(true, 
	            		GDAndroidApp.getInstance().getString(R.string.off_msg_done_reading))); 
        }catch(Exception e){
            // Any failure deletes the partial file, drops the cache entry and marks ERROR_IO. The
            // object is still returned, so callers must check its state.
            e.printStackTrace();
            newFile.delete();
            mapHostedFiles.remove(file.id);
            offFile.mDownloadState = DownloadState.ERROR_IO;
            offFile.localFile = null;
        }finally{
        	if (fos != null){
        		try{
	        		fos.close();
        		}catch(IOException e){
        			e.printStackTrace();
        		}
        	}
        	if (res != null && res.inputStream != null){
        		try{
	        		res.inputStream.close();
        		}catch(IOException e){
        			e.printStackTrace();
        		}
        	}
        }
        	// discard the file if the task was cancelled meanwhile
        	if (task != null)
        	{
        		if (task.isCancelled())
        		{
        			newFile.delete();
					task.onProgressUpdate(DownloadUpdate.instance(
							GDAndroidApp.getInstance().getString(R.string.canceled))); 
					offFile = null;		// return null on cancel
        		}
        	}
        	// keep files requested for saving out of the purgeable directory
        	if (offFile != null && offFile.mDownloadState != DownloadState.ERROR_IO && modeRequested == DownloadMode.SAVE)
        	{
        		offFile.localFile = FileInfoUtils.storeFile(offFile.localFile, OFF_SAVE_DIR_PATH, localFileName(offFile.mOriginalFilename));
        	}
    	}
    	}
    	    	
    	return offFile;
	}
	
	/**
	 * Clear all files cached in the OFF file directories.
	 */
	public void clearOFFFileCache()
	{
		// Only the temp and share directories are cleared; saved downloads are kept. The map is
		// emptied so no entry points at a deleted file.
		clearDir(FileInfoUtils.getStorageDir(OFF_DIR_PATH, false));
		clearDir(FileInfoUtils.getStorageDir(OFF_SHARE_PATH, false));
		mapHostedFiles.clear();
	}
	
	protected void clearDir(File dir)
	{
		if (dir.exists())
		{
			// Only one level is removed. A non-empty subdirectory fails to delete and is only
			// logged.
			File[] purgeables = dir.listFiles(); 	// get all the files
			for (File f : purgeables)
			{
				boolean success = f.delete();
               
	            if (!success) {
	                Log.w("gdmail", "Unable to delete " + f.getAbsolutePath() + " while clearing viewing files");
	            }
			}
		}
	}
	
	/** Generates a temp file path name in the temp file directory.
	 * When this is called, it's assumed that the temp file is to be reloaded
	 * with the results of a reqeust. But, this file needn't be "nulled" out at the 
	 * start of the process, this should be a "new" file.
	 *
	 * @return File object that has a new name to load fresh. null if I/O problem
	 */
	private File getTempFile(){
    	File f;
      String filename;
      
      // Random UUID names are tried until one is unused. A null path from getStoragePath ends the
      // loop and the method returns null.
      do 
      { 
      	filename = UUID.randomUUID().toString();
      	f = FileInfoUtils.getStoragePath(OFF_DIR_PATH, filename);
      	if (f == null)
      	{
      		f = null;
      		break;
      	}
      }
      while (f.exists()); // ensure file is unique
    	
    	return f;
	}
	
	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageAvailable() {
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
	    if (state.equals(Environment.MEDIA_MOUNTED)) {
	        return true;
	    } else {
	    	return false;
	    }
	}

	/**
	 * Stores a local file in the OFF share folder
	 * @param original The original file we're sharing
	 */
	public void moveToShare(OFFHostedFile original) 
	{
		// localFile is replaced by whatever storeFile returns for the new location.
		File f = FileInfoUtils.storeFile(original.localFile, OFF_SHARE_PATH, localFileName(original.mOriginalFilename));
		
		original.localFile = f;
	}

	/**
	 * Returns the last path component of a remote file name, so that the
	 * stored file stays inside the target directory
	 * @param name The remote file name
	 * @return The file name without any directory part
	 */
	private static String localFileName(String name)
	{
		if (name == null)
		{
			return null;
		}
		// Keeps only the last name component. For example, "a/b/c.pdf" gives "c.pdf" and "../x"
		// gives "x".
		return new File(name).getName();
	}
}
