package com.landeto.mobile.android.off;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.StringUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Constants/methods for use throughout the Off package
 */
public class OFF
{
    /**
     * Evaluates to "com.landeto.mobile.android.off.", so FOLDER_KEY becomes
     * "com.landeto.mobile.android.off._fk".
     */
    public static final String PKGPFX = OFF.class.getPackage().getName() + ".";

    public static final String FOLDER_KEY = PKGPFX + "_fk";

    /**
     * One shared SimpleDateFormat, which is not thread-safe, so calls must not overlap across
     * threads. Parsing uses the default time zone and ignores text after the minutes.
     */
    static SimpleDateFormat FILE_DATE_PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Created once at class load, so a later locale change is not reflected.
     */
    static DateFormat FILE_DATE_DISPLAY_FORMAT = LocaleUtils.getDateTimeFormat(DateFormat.MEDIUM, DateFormat.MEDIUM);

    public static final String EXTRA_REQUEST_CODE = "extra_request_code";

    public static final String OFF_ACCOUNTS = "off.accounts";
    public static final String KEY_ASSOCIATED_USER_ACCOUNTS = "AssociatedUserAccountKey";
    public static final String KEY_UNASSOCIATED_USER_ACCOUNTS = "UnassociatedUserAccountKey";

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes.
     */
    public static final long SESSION_TIMEOUT_MILLIS = 20 * 60 * 1000;

    private static final String[] PROJ_FILESIZE = { OpenableColumns.SIZE };
    private static final String[] PROJ_FILE_DISPLAY_NAME = { OpenableColumns.DISPLAY_NAME };

	public static final String DEFAULT_OFF_LANDING_PAGE_URL = "http://m.vendor-site.example/Products/ApplicationLanding/OFF2.aspx";

    public static final String PROD_OFF_WS_URL = "https://www.files-service.example/rest_api.php";
	public static final String TEST_OFF_WS_URL = "https://www.test.files-service.example/rest_api.php";
    public static final String DEV_OFF_WS_URL = "https://www.dev.files-service.example/rest_api.php";

    public static final String FOLDER_CHOOSE_BTN_TXT = PKGPFX + "_fcbt";

    /**
     * Resolved at class load. GDAndroidApp must be initialized before OFF is first used, and the
     * text stays in the locale active at that moment.
     */
    public static final String TRY_AGAIN_LATER = GDAndroidApp.getInstance().getString(R.string.try_again_later);

    /**
     * Parses the string into a {@link java.util.Date} object using {@link #FILE_DATE_PARSE_FORMAT}.
     *
     * @param dateString A string containing the date time representation.
     * @return The parsed date, or null if the string is blank or cannot be parsed.
     */
	public static Date extractDate(String dateString)
	{
        Date date = null;

        if (StringUtil.isNotBlank(dateString))
        {
            // If the date is blank, return null, otherwise parse.
            try
            {
                // On a ParseException date stays null and the failure is only logged.
                date  = FILE_DATE_PARSE_FORMAT.parse(dateString);
            }
            catch (ParseException ignored) {}
            if (date == null)
            {
            	Log.i("gd", "Unable to parse date out of: " + dateString);
			}

        }
        return date;
	}

    /**
     * Formats the date into a displayable date/time string.
     *
     * @param date Date to format.
     * @return A string representing the date/time of this date object.
     */
	public static String formatDate(Date date)
	{
        // The date must not be null. extractDate returns null for blank or unparsable input.
        return FILE_DATE_DISPLAY_FORMAT.format(date);
	}

    /**
     * This parses the uri looking for details and assumptions about the File object that can be uploaded.
     *
     * If this returns null, inform the user of the error and
     * abort the upload.
     *
     * @param uri Uri of the content or file to upload.
     * @param ctx Context used to resolve content uris.
     * @return The upload info, or null if nothing readable was found.
     */
    public static FileUpload extractFileUploadInfo(Uri uri, Context ctx) {
        FileUpload filey = new FileUpload();
        try {
            // A URI with no scheme makes getScheme return null. The resulting exception is caught
            // below and reported as null.
            if (uri.getScheme().equalsIgnoreCase("content")) {
                ContentResolver contentResolver = ctx.getContentResolver();
                // Name and size are read by separate queries. A missing row leaves that field at
                // its default.
                Cursor cursor = contentResolver.query(uri, PROJ_FILE_DISPLAY_NAME, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            filey.filename = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                cursor = contentResolver.query(uri, PROJ_FILESIZE, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            filey.size = cursor.getLong(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // Opened last, so no earlier failure leaves it open. The caller owns the stream
                // and must close it.
                filey.inputStream = contentResolver.openInputStream(uri);
            } else if (uri.getScheme().equalsIgnoreCase("file")) {

                // The full URI string is tried as a path first. If it is absent, the path part of
                // the URI is tried.
                File file = new File(uri.toString());
                if (file.exists()) {
                    filey.file = file;
                    filey.size = file.length();
                    filey.filename = file.getName();
                } else {
                	Log.w("gd", " FILE doesn't exist!! " + file);
                    // try the path...
                    File pathFile = new File(uri.getPath());
                    if (pathFile.exists()) {
                        filey.file = pathFile;
                        filey.size = pathFile.length();
                        filey.filename = pathFile.getName();
                    } else {
                        Log.w("gd", " FILE still doesn't exist (tried path)!! " + pathFile);
                    }
                }
            }

            // Schemes other than content and file set nothing and end here with null. So does a
            // file that no longer exists.
            if ((filey.file == null || !filey.file.exists()) && filey.inputStream == null) {
                return null;
            }
        } catch (Exception e) {
            Log.e("gd", "Error getting upload info: " + e);
            e.printStackTrace();
            return null;
        }
        return filey;
    }

}
