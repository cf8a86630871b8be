package com.landeto.mobile.android.mail;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.core.FileAttachment;
import com.landeto.mobile.android.mail.tasks.GDMailTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.UUID;

/**
 * Downloads mail attachments to external storage and caches completed ones, keyed by the URL's
 * header and part parameters.
 */
public class AttachmentManager {
	private static AttachmentManager instance;

	private static final String FILENAME_NO_MEDIA_SCAN = ".nomedia";

	/**
	 * This is the divisor for stream progress and also the update count used when the stream size
	 * is unknown.
	 */
	private static final int PROGRESS_STEPS_ATTACHMENT_STREAM = 10;
	protected static final int ATTACHMENT_MANAGER_PROGRESS_STEPS_DOWNLOAD_ATTACHMENT = 12;

	private static final String ATTACHMENTS_DIR_PATH = 
			"/Android/data/com.landeto.mobile.android.mail/attachments";
	private static final String ATTACHMENTS_SAVE_DIR_PATH = "/Download";

	private HashMap<String,FileAttachment> mAttachments = 
			new HashMap<String,FileAttachment>();


	/**
	 * The unlocked check only skips the lock. initializeInstance() checks again under the class
	 * lock, so two first callers don't create two instances.
	 */
	public static AttachmentManager getInstance() {
		if (instance == null) {
			initializeInstance();
		}

		return instance;
	}	

	public static void initializeInstance() {
		synchronized(AttachmentManager.class) {
			if (instance == null) {
				instance = new AttachmentManager();
			}
		}
	}

	/*************************************************************
	 * downloadAttachment()
	 * @param task used to report progress and to check for cancellation
	 * @param downloadMode allows differentiation between view mode and save mode
	 * @param url is the content resource server address to retrieve the attachment from
	 * @param filename hints at what the file should be called
	 * @return Returns the attachment with its download state, or null if the task
	 * 		   was cancelled.
	 */
	public FileAttachment downloadAttachment(
			GDMailTask task, DownloadMode downloadMode, String url, String filename) {

		// If the task has been cancelled, don't download it.
		if (task != null && task.isCancelled()) {
			return null;
		}

		String headerPartKey = getHeaderPartKey(url);
		FileAttachment attachment = mAttachments.get(headerPartKey);

		// Check if we've already downloaded the attachment
		if (attachment != null && attachment.mFile.exists()) {
			// If a viewed file is now to be saved, move it out of the temporary storage
			if (downloadMode == DownloadMode.SAVE 
					&& attachment.mDownloadMode == DownloadMode.VIEW) {
				// The viewed copy is moved, not duplicated, so the cached entry now points into
				// the Download directory.
				attachment.mFile = storeFile(attachment.mFile, 
						ATTACHMENTS_SAVE_DIR_PATH, attachment.mOriginalFilename);
				attachment.mDownloadMode = DownloadMode.SAVE;
			}
			if (task != null && !task.isCancelled()) {
				// Fill in some fake progress since we're done
				for (int i = 0; i < ATTACHMENT_MANAGER_PROGRESS_STEPS_DOWNLOAD_ATTACHMENT; ++i) {
					task.onProgressUpdate();
				}
			}

			return attachment;
		}

		// Create a new attachment entry for this file
		attachment = new FileAttachment();
		attachment.mOriginalFilename = filename;
		attachment.mDownloadMode = downloadMode;

		// Check for external storage before attempting to save
		if (!isExternalStorageAvailable()) {
			// Errors before a successful download return an attachment with its state set but
			// leave it out of the cache.
			attachment.mDownloadState = DownloadState.ERROR_EXTERNAL_MEDIA_UNMOUNTED;
			return attachment;
		}

		// Get a handle to a new temp file
		File tempFile = getTempFile();

		if (tempFile == null) {
			// Can't create a temp file
			attachment.mDownloadState = DownloadState.ERROR_IO;
			return attachment;
		}

		// If the task has been cancelled, clean up and don't download it.
		if (task != null) {
			if (task.isCancelled()) {
				// The temp file has only been named, not created, so this delete has nothing to
				// remove yet.
				tempFile.delete();
				return null;
			}
			else {
				task.onProgressUpdate();
			}
		}

		// Setup the elements for reading in the data from the URL
		HttpURLConnection urlConnection = null;
		BufferedInputStream is = null;
		FileOutputStream fos = null;

		try {
			// Get the URL of the attachment
			URL attachmentUrl = new URL(url);

			// Session authentication cookie
			final String sessionCookie = CookieManager.getInstance().getCookie(attachmentUrl.getHost());

			// Abort the download process if the session cookie wasn't set properly.
			if (TextUtils.isEmpty(sessionCookie)) {
				// Nothing has been written yet, so there is no temp file to delete.
				attachment.mDownloadState = DownloadState.ERROR_MISSING_SESSION_COOKIE;
				Log.w("gdmail", "Tried to download attachment, session cookie not set.");
				return attachment;
			}

			// Try up to three times to get a response from the server
			int errorCode = -1;
			// Only a response code of -1 is retried. Any HTTP status ends the loop, and an error
			// status then surfaces from getInputStream as an exception, so a 404 arrives as
			// FileNotFoundException and is reported as ERROR_FILE_CREATE_FAILED.
			for (int i = 0; errorCode == -1 && i < 3; i++) {
				// Set up the connection request.
				urlConnection = (HttpURLConnection) attachmentUrl.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);

				// Assign the session cookie and run the network request
				urlConnection.addRequestProperty("Cookie", sessionCookie);
				urlConnection.connect();

				errorCode = urlConnection.getResponseCode();

				if (errorCode == -1) {
					if (i + 1 < 3) {
						Log.w("gdmail", "Unable to open connection to attachment, retrying...");
					}
					else {
						Log.w("gdmail", "Unable to open connection to attachment");
						break;
					}
				}
			}

			// Without a response nothing is written; the empty-file check below reports the error
			if (errorCode != -1) {
				/*
				 * Create the streams and write the file.
				 */
				is = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);		
				fos = new FileOutputStream(tempFile);

				// This is best-effort progress for when there's no content-length
				// since we won't necessarily know what step we're on.
				int progressStepSize = is.available() / PROGRESS_STEPS_ATTACHMENT_STREAM;
				int progressCount = 0;

				// Download the file
				byte buf[] = new byte[1024];

				for (int len = is.read(buf); len > 0; len = is.read(buf)) {
					// If the task has been cancelled, clean up and don't download it.
					if (task != null && task.isCancelled()) {
						tempFile.delete();
						return null;
					}
					else {
						fos.write(buf, 0, len);

						if (task != null && progressStepSize > 0) {
							progressCount++;
							if (progressCount == progressStepSize - 1) {
								task.onProgressUpdate();
								progressCount = 0;
							}
						}
					}
				}

				// Make sure we have some sort of progress movement even when no content-length
				if (task != null) {
					// This fallback guarantees PROGRESS_STEPS_ATTACHMENT_STREAM updates when the
					// in-loop updates were skipped.
					if (progressStepSize == 0) {
						for (int i = 0; i < PROGRESS_STEPS_ATTACHMENT_STREAM; ++i) {
							task.onProgressUpdate();
						}
					}

					// If the task has been cancelled, clean up and don't show progress
					if (task.isCancelled()) {
						tempFile.delete();
						return null;
					} 
					else {
						task.onProgressUpdate();
					}
				}
			}

		} catch (MalformedURLException e) {
			attachment.mDownloadState = DownloadState.ERROR_BAD_URL;
			e.printStackTrace();
			return attachment;
		} catch (FileNotFoundException e) {
			attachment.mDownloadState = DownloadState.ERROR_FILE_CREATE_FAILED;
			e.printStackTrace();
			return attachment;
		} catch (IOException e) {
			attachment.mDownloadState = DownloadState.ERROR_IO;
			e.printStackTrace();
			return attachment;
		} finally {
			/*
			 * Properly clean up the resources
			 */

			// Tell the network resources to disconnect when they can.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			try {
				if (fos != null) {
					fos.close();
				}

				if (is != null) {
					is.close();
				}				
			} catch (IOException e) {
				// Want to catch to avoid abend
				e.printStackTrace();
			} catch (NullPointerException e) {
				// Want to catch to avoid abend
				e.printStackTrace();
			}
		}

		// This check is also reached when all three attempts returned -1. In that case nothing was
		// written and the temp file was never created, so its length reads 0.
		if (tempFile.length() == 0) {
			// Clean up in the event the file downloaded is still zero-byte.
			tempFile.delete();
			attachment.mDownloadState = DownloadState.ERROR_IO;
			Log.w("gdmail", "Attachment download resulted in empty file.  Cleaning Up.");
		} 
		else {
			// VIEW files stay in the attachments directory, which is hidden from the media scanner
			// and emptied by clearInstance(). SAVE files go to the Download directory.
			tempFile = storeFile(tempFile, (downloadMode == DownloadMode.SAVE)? 
					ATTACHMENTS_SAVE_DIR_PATH : ATTACHMENTS_DIR_PATH,
							attachment.mOriginalFilename);

			// Update the attachment object with valid progress state
			attachment.mFile = tempFile;
			attachment.mDownloadState = DownloadState.COMPLETE;
			// Only completed downloads are cached, so a failed attempt is retried on the next
			// call.
			mAttachments.put(headerPartKey, attachment);

			if (task != null) {
				task.onProgressUpdate();
			}
		}

		return attachment;
	}

	/*************************************************************
	 * clearInstance()
	 * 		Deletes the files in the attachments directory and releases the instance.
	 */
	public static void clearInstance() {
		synchronized(AttachmentManager.class) {
			if (instance != null) {
				// Only files in the temporary attachments directory are removed, including
				// .nomedia. Files saved to Download are kept.
				instance.clearAttachments();
				instance = null;
			}
		}
	}

	public static int getFileIconForFilename(String filename) {
		String extension = null;

		// With no dot the index becomes 0, and with a trailing dot it equals the length, so both
		// cases fall through to the generic icon. For example, "a.PDF" gives "pdf".
		int extStartIndex = filename.lastIndexOf('.') + 1;
		if (extStartIndex > 0 && extStartIndex < filename.length()) {
			extension = filename.substring(extStartIndex).toLowerCase();
		}

		int drawable = R.drawable.mime_file;

		if (!TextUtils.isEmpty(extension)) {
			extension = extension.toLowerCase();
			if (extension.equals("zip")) {
				drawable = R.drawable.mime_zip;
			}
			else if (extension.equals("pdf")) {
				drawable = R.drawable.mime_pdf;
			}
			else if (extension.equals("css")) {
				drawable = R.drawable.mime_css;
			}
			else if (extension.equals("js")) {
				drawable = R.drawable.mime_js;
			}
			else if (extension.equals("proj")) {
				drawable = R.drawable.mime_proj;
			}
			else if (extension.equals("html") || extension.equals("htm")) {
				drawable = R.drawable.mime_html;
			}
			else if (extension.equals("txt") || extension.equals("rtf")) {
				drawable = R.drawable.mime_txt;
			}
			else if (extension.equals("xls") || extension.equals("xlsx")) {
				drawable = R.drawable.mime_xls;
			}
			else if (extension.equals("doc") || extension.equals("docx")) {
				drawable = R.drawable.mime_doc;
			}
			else if (extension.equals("ppt") || extension.equals("pptx")) {
				drawable = R.drawable.mime_ppt;
			}
			else if (extension.equals("jpeg") || extension.equals("jpg") || 
					extension.equals("bmp") || extension.equals("png") ||
					extension.equals("gif") || extension.equals("tiff")) {
				drawable = R.drawable.mime_img;
			}
			else if (extension.equals("mp3") || extension.equals("wav") || 
					extension.equals("aac") || extension.equals("aiff")) {
				drawable = R.drawable.mime_audio;
			}
		}

		return drawable;
	}

	public static int getFileIconForMimeType(String mimeType) {
		int drawable = R.drawable.mime_file;

		if (!TextUtils.isEmpty(mimeType)) {
			mimeType = mimeType.toLowerCase();
			// Matching is by prefix and substring, so "application/vnd.ms-excel" gives the
			// spreadsheet icon. Any text type not matched below falls back to the text icon.
			if (mimeType.startsWith("image")) {
				drawable = R.drawable.mime_img;
			}
			else if (mimeType.startsWith("audio")) {
				drawable = R.drawable.mime_audio;
			}
			else if (mimeType.startsWith("application")) {
				if (mimeType.endsWith("pdf")) {
					drawable = R.drawable.mime_pdf;
				}
				else if (mimeType.contains("word")) {
					drawable = R.drawable.mime_doc;
				}
				else if (mimeType.contains("excel")) {
					drawable = R.drawable.mime_xls;
				}
				else if (mimeType.contains("powerpoint")) {
					drawable = R.drawable.mime_ppt;
				}
				else if (mimeType.contains("project")) {
					drawable = R.drawable.mime_proj;
				}
				else if (mimeType.contains("zip")) {
					drawable = R.drawable.mime_zip;
				}
			}
			else if (mimeType.startsWith("text")) {
				if (mimeType.endsWith("html")) {
					drawable = R.drawable.mime_html;
				}
				else if (mimeType.endsWith("javascript")) {
					drawable = R.drawable.mime_js;
				}
				else if (mimeType.endsWith("css")) {
					drawable = R.drawable.mime_css;
				}
				else {
					drawable = R.drawable.mime_txt;
				}				
			}
		}

		return drawable;
	}

	public static String filesizeToString(long filesize) {
		if (filesize <= 0) return "0 B";

		final String[] FILESIZE_UNITS = { 
				GDAndroidApp.getInstance().getResources().getString(R.string.filesize_bytes),
				GDAndroidApp.getInstance().getResources().getString(R.string.filesize_kilobytes),
				GDAndroidApp.getInstance().getResources().getString(R.string.filesize_megabytes),
				GDAndroidApp.getInstance().getResources().getString(R.string.filesize_gigabytes) };
		// This is the floor of log base 1024. For example, 1536 gives group 1 and "1.5" plus the
		// kilobyte unit, while 1023 gives group 0. Sizes of 1024^4 or more get group 4, and no
		// unit is appended.
		int digitGroup = (int) (Math.log10(filesize)/Math.log10(1024));
		DecimalFormat formatter = new DecimalFormat("#0.#");

		StringBuilder filesizeBuilder = new StringBuilder(formatter.format(filesize / Math.pow(1024, digitGroup)));
		if (digitGroup < FILESIZE_UNITS.length) {
			filesizeBuilder.append(FILESIZE_UNITS[digitGroup]); 
		}

		return filesizeBuilder.toString();
	}

	/*************************************************************
	 * clearAttachments()
	 * 		Deletes all files in the attachments directory.
	 */
	private void clearAttachments() {
		File attachmentsDir = getAttachmentsDir(ATTACHMENTS_DIR_PATH, false);

		if (attachmentsDir.exists()) {

			File attachments[] = attachmentsDir.listFiles();

			for (File attachment : attachments) {
				boolean deleted = attachment.delete();

				if (!deleted) {
					Log.e("gdmail", "Unable to delete "+attachment.getAbsolutePath()+" while clearing attachments");
				}
			}
		}
	}

	/**
	 * Stores a File in a storage directory. If the filename supplied 
	 * 	already exists in the directory, it appends -(int) to it.
	 * @param storeFile File to be moved to the save directory.
	 * @param saveDir String path of the directory to move the file to.
	 * @param sugFilename String hint at what to call the file.
	 * @return File reference with a filename that doesn't clobber an 
	 * 		existing file.
	 */
	private static File storeFile(File storeFile, String saveDir, 
			String sugFilename) {
		File uniqueFile = getUniqueFile(saveDir, sugFilename);
		// If the rename fails, the original file is returned, so callers still hold a path to data
		// that exists, possibly under its UUID name.
		return storeFile.renameTo(uniqueFile) ? uniqueFile : storeFile;
	}

	/**
	 * Finds a filename that isn't taken yet by appending -(int) to the
	 * 	suggested filename. 
	 * @param saveDir String directory path that is to be checked for uniqueness.
	 * @param sugFilename String hint at what to call the file.
	 * @return File object with a filename that doesn't clobber an existing one.
	 */
	private static File getUniqueFile(String saveDir, String sugFilename) {
		// If the file doesn't already exist, just create an object for the attachment
		File newFile = getAttachmentPath(saveDir, sugFilename);

		// Worked example: if "report.pdf" exists, "report-1.pdf" is tried next; if "report-3.pdf"
		// exists, its "-3" is stripped and the search resumes at "report-4.pdf". A name whose only
		// dot is at index 0, such as ".hidden", counts as having no extension and becomes
		// ".hidden-1".
		if (newFile.exists()) {
			String extension = null;

			// Files can come with or without an extension
			int endIndex;
			int indexLastDot = sugFilename.lastIndexOf('.');
			if (indexLastDot > 0) {
				endIndex = indexLastDot;
				extension = sugFilename.substring(indexLastDot+1);					
			}
			else {
				endIndex = sugFilename.length();
			}

			// The start of the filename
			String baseFilename = sugFilename.substring(0, endIndex);

			// Check if a filename has already been modified.
			int appendedIndex = -1;
			int indexLastDash = sugFilename.lastIndexOf("-"); // int shared later
			if (indexLastDash != -1 && indexLastDash < endIndex) {
				// Because the last dash lies before endIndex, any dot found after it sits at or
				// before endIndex, so this substring stays inside baseFilename. For "a-2.txt" the
				// index string is "2".
				int indexNextDot = sugFilename.indexOf(".", indexLastDash);
				String indexString = baseFilename.substring(
						indexLastDash+1, indexNextDot != -1 ? indexNextDot : endIndex);

				// A leading zero or a value too large for an int is not taken as an earlier
				// suffix, so "a-01.txt" becomes "a-01-1.txt" rather than "a-2.txt".
				if (indexString.length() > 0 && indexString.charAt(0) != '0') {
					try {
						appendedIndex = Integer.parseInt(indexString);
					} catch (NumberFormatException e) {
						// Not a number, so the name wasn't modified before
					}
				}
			}

			// Strip the appended number from the filename
			if (appendedIndex > -1) {
				baseFilename = baseFilename.substring(0, indexLastDash);
			} 
			else {
				appendedIndex = 0;
			}

			// Build the new name with the appended number
			StringBuilder sb = new StringBuilder();
			do {
				sb.setLength(0);
				sb.append(baseFilename).append('-').append(++appendedIndex);

				if (!TextUtils.isEmpty(extension)) {
					sb.append('.').append(extension);
				}

				String newFilename = sb.toString();

				// Try the new filename
				newFile = getAttachmentPath(saveDir, newFilename);
			} while (newFile.exists());
		}

		return newFile;
	}

	/**
	 * 
	 * @param url String a fully-formed URL to an HTTP resource
	 * @return String a key built from the URL's "header" and "part"
	 * 		query parameters
	 */
	private static String getHeaderPartKey(String url) {
		Uri attachmentUri = Uri.parse(url);
		String key = "&%s=%s&%s=%s";
		// A missing query parameter formats as "null". Two URLs with equal header and part values
		// share one cache entry whatever their host or path; for example "?header=5&part=2" gives
		// "&header=5&part=2".
		String headerKey = String.format(key, "header", attachmentUri.getQueryParameter("header"), "part", attachmentUri.getQueryParameter("part"));
		return headerKey;
	}

	/*************************************************************
	 * getTempFile()
	 * 		Picks an unused temp file name on the SD card in the application's data dir.
	 * @return The temp file's File handle
	 */
	private static File getTempFile() {
		File tempFile;
		do {
			// A random name is drawn again on collision. As a side effect, this call creates the
			// attachments directory.
			tempFile = getAttachmentPath(ATTACHMENTS_DIR_PATH, UUID.randomUUID().toString());
			if (tempFile == null) return null;
		} while (tempFile.exists());
		return tempFile;
	}

	private static File getAttachmentPath(String saveDirPath, String filename) {
		File saveDirsFile = getAttachmentsDir(saveDirPath, true);
		File saveFile = new File(saveDirsFile, getBaseFilename(filename));
		return saveFile;
	}

	/**
	 * Reduces a filename to its last path segment so that it names an
	 * 	entry directly inside the directory it is stored in.
	 * @param filename String hint at what to call the file.
	 * @return String filename without any directory parts.
	 */
	private static String getBaseFilename(String filename) {
		// Only the last path segment is kept, so "../../x.txt" becomes "x.txt" and the file stays
		// inside the target directory. Null, empty, "." and ".." get a random UUID name instead.
		String name = (filename == null) ? "" : new File(filename).getName();
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			name = UUID.randomUUID().toString();
		}
		return name;
	}

	private static File getAttachmentsDir(String saveDirPath, boolean createIfNotExists) {
		File extStorageDir = Environment.getExternalStorageDirectory();
		File attachmentsDir = new File(extStorageDir, saveDirPath);

		if (!attachmentsDir.exists() && createIfNotExists) {
			attachmentsDir.mkdirs();

			// Only the temporary directory gets .nomedia, so saved files stay visible to the media
			// scanner. The marker is written only when the directory is newly created.
			if (saveDirPath.equals(ATTACHMENTS_DIR_PATH)) {
				// Keep the media scanner from indexing the temporary attachments
				File noMedia = new File(attachmentsDir, FILENAME_NO_MEDIA_SCAN);
				try {
					noMedia.createNewFile();
				} catch (IOException e) {
					Log.e("gdmail", "Couldn't create .nomedia file in attachments directory");
				}
			}
		}

		return attachmentsDir;	
	}
	
	private static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		// A read-only mount also counts as unavailable, because files must be written.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}

		return false;
	}

	public static enum DownloadMode {
		VIEW,
		SAVE
	}

	/**
	 * COMPLETE is the only state whose attachment is cached.
	 */
	public static enum DownloadState {
		NULL,
		COMPLETE,
		ERROR_MISSING_SESSION_COOKIE,
		ERROR_BAD_URL,
		ERROR_FILE_CREATE_FAILED,
		ERROR_IO,
		ERROR_EXTERNAL_MEDIA_UNMOUNTED
	}
}
