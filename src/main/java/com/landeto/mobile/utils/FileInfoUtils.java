package com.landeto.mobile.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Utilities for working with mime types of files
 */
public class FileInfoUtils {

	static final int KiB_SIZE = 1024;
	static final int MiB_SIZE = (int)Math.pow(KiB_SIZE, 2);
	/**
	 * 1000 MiB, i.e. 1,048,576,000 bytes. The int product stays below Integer.MAX_VALUE, so it is
	 * exact before it is widened to long.
	 */
	static final long OFF_GB_SIZE = (long)(MiB_SIZE * 1000); //1GiB equivalent in the commercial world
    /**
     * Indexed by the 1024-power group: 0 bytes, 1 kilobytes, 2 megabytes, 3 gigabytes. The strings
     * are read once at class load, so the app instance must exist by then.
     */
    static final String[] FILESIZE_UNITS = {GDAndroidApp.getInstance().getResources().getString(R.string.filesize_bytes),GDAndroidApp.getInstance().getResources().getString(R.string.filesize_kilobytes),
    	GDAndroidApp.getInstance().getResources().getString(R.string.filesize_megabytes),GDAndroidApp.getInstance().getResources().getString(R.string.filesize_gigabytes)};
	/**
	 * Returns a file size string for the provided filesize. Caps at GB.
	 *
	 * Note: Uses binary prefixes below 1000 MiB; from there on the size is divided by 1000 MiB for gigabytes.
	 *
	 * @param filesize
	 * @return String containing the filesize
	 */
	public static String offFilesizeToString (long filesize) {
		String bigSizeStr;
		// Zero and negative sizes both print as "0" with the bytes unit.
		if (filesize <= 0)
		{
			bigSizeStr = "0" + GDAndroidApp.getInstance().getResources().getString(R.string.filesize_bytes);	
		}
		else
		{
			DecimalFormat formatter = new DecimalFormat("#0.00");
			StringBuilder filesizeBuilder;
			// From 1000 MiB up the size is divided by OFF_GB_SIZE, so 1,572,864,000 bytes prints
			// as "1.50" plus the gigabyte unit.
			if (filesize >= OFF_GB_SIZE)
			{
				filesizeBuilder = new StringBuilder(formatter.format(filesize/(double)OFF_GB_SIZE));
				filesizeBuilder.append(GDAndroidApp.getInstance().getResources().getString(R.string.filesize_gigabytes));
			}
			else
			{
				// Floor of log base 1024: 1,536,000 bytes gives group 2 and prints "1.46"
				// megabytes. Sizes from 1000 to 1023 bytes stay in group 0 and print as bytes.
				int digitGroup = (int) (Math.log10( filesize )/Math.log10( KiB_SIZE));
				filesizeBuilder = new StringBuilder(formatter.format(filesize/Math.pow(KiB_SIZE, digitGroup)));
				if (digitGroup < FILESIZE_UNITS.length)
				{
					filesizeBuilder.append(FILESIZE_UNITS[digitGroup]);
				}
			}
			bigSizeStr = filesizeBuilder.toString();
		}
		return bigSizeStr;
	}
	
	/**Returns a file size string for the provided filesize.  Caps at GB.
	 * @param filesize
	 * @return String containing the filesize
	 */
	private static String binaryFileSizeToString (long filesize) {
		String bigSizeStr;
		if (filesize <= 0)
		{
			bigSizeStr = "0" + GDAndroidApp.getInstance().getResources().getString(R.string.filesize_bytes);	
		}
		else
		{
			int digitGroup = (int) (Math.log10( filesize )/Math.log10( KiB_SIZE));
			// At most one decimal: 1536 bytes prints "1.5" kilobytes and 2048 prints "2".
			DecimalFormat formatter = new DecimalFormat("#0.#");
			StringBuilder filesizeBuilder = new StringBuilder(formatter.format(filesize/Math.pow(KiB_SIZE, digitGroup)));
			// Sizes of 1024^4 bytes or more give group 4 or above and print the number with no
			// unit.
			if (digitGroup < FILESIZE_UNITS.length)
			{
				filesizeBuilder.append(FILESIZE_UNITS[digitGroup]);
			}
			bigSizeStr = filesizeBuilder.toString();
		}
		return bigSizeStr;
	}

	/**
	 * Returns a file type icon dependent on the fileMimeType
	 * 
	 * @param fileMimeType
	 * @return int drawable
	 */
	public static int getFileIcon(String fileMimeType) {

		if (fileMimeType != null) {

			fileMimeType = fileMimeType.toLowerCase();

			if (fileMimeType.startsWith("image")) {
				return R.drawable.mime_img;
			}
			else if (fileMimeType.startsWith("audio")) {
				return R.drawable.mime_audio;
			}
			else if (fileMimeType.startsWith("application")) {

				// Subtypes are matched in this order and the first hit wins. Other application
				// types fall through to the generic icon.
				if (fileMimeType.endsWith("pdf")) {
					return R.drawable.mime_pdf;
				}
				else if (fileMimeType.contains("word")) {
					return R.drawable.mime_doc;
				}
				else if (fileMimeType.contains("excel")) {
					return R.drawable.mime_xls;
				}
				else if (fileMimeType.contains("powerpoint")) {
					return R.drawable.mime_ppt;
				}
				else if (fileMimeType.contains("project")) {
					return R.drawable.mime_proj;
				}
				else if (fileMimeType.contains("zip")) {
					return R.drawable.mime_zip;
				}
			}
			else if (fileMimeType.startsWith("text")) {
				//This steps by things that aren't text/plain and have another 
				//subtype, like html, javascript, css, etc.  We could expand this
				//list to other subtypes as they show up
				return fileMimeType.endsWith("html") ? R.drawable.mime_html :
						fileMimeType.endsWith("javascript") ? R.drawable.mime_js: 
						fileMimeType.endsWith("css") ? R.drawable.mime_css: 
						R.drawable.mime_txt;
			}
		}

		// Return default file mime icon, when icon for fileMimeType isn't found.
		return R.drawable.mime_file;
	}

	/**
	 * Renaming fails across filesystems, so copying is the fallback. If the copy fails, the
	 * partial destination is removed and the original file is returned, so callers can detect
	 * failure by comparing the result with the argument.
	 */
	public static File storeFile(File file, String pathPart, String name) {
		File dest = getUniqueFile(pathPart, name);
		if (!file.renameTo(dest)) {
			if (!copyFile(file, dest)) {
				dest.delete();
				return file;
			}
			file.delete();
		}
		return dest;
	}

	private static boolean copyFile(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// Closing inside the try makes a failing close count as a failed copy. Setting it to
			// null keeps finally from closing it twice.
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Returns a free path, adding or incrementing a "-N" before the extension: "report.pdf"
	 * becomes "report-1.pdf" and "report-3.pdf" becomes "report-4.pdf".
	 */
	private static File getUniqueFile(String pathPart, String name) {
		File dest = getStoragePath(pathPart, name);
		if (dest.exists()) {
			String ext = null;
			int i = name.lastIndexOf('.');
			int n = 0;
			// A dot at index 0 is not treated as an extension, so ".profile" becomes ".profile-1".
			if (i > 0) {
				n = i;
				ext = name.substring(i + 1);
			} else {
				n = name.length();
			}

			name = name.substring(0, n);
			//Parse the name and if it's of the form -xx, strip it 
			int dashIndex = name.lastIndexOf("-");
			int v = -1;
			if (dashIndex != -1) {
				String vStr = name.substring(dashIndex + 1);
				// A suffix with a leading zero such as "-07" is kept, and "-1" is appended after
				// it.
				if (vStr.length() > 0 && vStr.charAt(0)!='0') {
					try {
						v = Integer.parseInt(vStr);
					} catch (NumberFormatException nfe) {
						//Just leave v = -1, it will be incremented until it is unique
					}
				}
			}
			
			if (v > -1) {
				name = name.substring(0, dashIndex);
			} else {
				v = 0;
			}
			
			StringBuilder newName = new StringBuilder();
			do {
				newName.setLength(0);
				newName.append(name);
				newName.append('-');
				newName.append(++v);
				if (!TextUtils.isEmpty(ext)) {
					newName.append('.');
					newName.append(ext);
				}
				String proposed = newName.toString();
				dest = getStoragePath(pathPart, proposed);
			} while (dest.exists());
		}
		return dest;
	}
	
	public static File getStoragePath(String pathPart, String name) {
		File dir = getStorageDir(pathPart, true);
		return new File(dir, name);
	}

	public static File getStorageDir(String pathPart, boolean create) {
		File root = Environment.getExternalStorageDirectory();
		File storageDir = new File(root, pathPart);
		if (!storageDir.exists() && create) {
			storageDir.mkdirs();
		}
		return storageDir;
	}

	public static String mimeType(String filename) {
		if(filename == null) {
			return null;
		}
		// Without a dot the whole name is used as the extension. "Photo.JPG" looks up "jpg".
		// Unknown extensions return null.
		int indexLastDot = filename.lastIndexOf('.');
		String ext = filename.substring(indexLastDot + 1).toLowerCase();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return mimeType;
	}
}
