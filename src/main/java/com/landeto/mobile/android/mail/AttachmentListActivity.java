/*
 * Runs the attachment screen of a mail being composed, listing its attachments and uploading new
 * ones one at a time. New attachments come from Uris in the launch intent's EXTRA_STREAM, from the
 * device content chooser, or from a chosen online file folder (OFF) file. Each one becomes a
 * MailAttachment that enqueueNewAttachment adds to the adapter and to mAttachmentQueue.
 * startNextUpload polls that queue, checks the 20 MB limits and starts an UploadFileTask, whose
 * onPostExecute stores the returned key, refreshes the result intent and calls startNextUpload
 * again. mActiveUpload, the queue, mAttachmentSizeTotal and mAttachedCount are shared by the
 * tasks, the dialogs and the remove listener.
 */
package com.landeto.mobile.android.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.mail.adapters.AttachmentListAdapter;
import com.landeto.mobile.android.mail.core.MailAttachment;
import com.landeto.mobile.android.off.OFFTourActivity;
import com.landeto.mobile.android.off.OFFUI;
import com.landeto.mobile.android.off.tasks.AbstractGetOFFAccountsTask;
import com.landeto.mobile.android.ws.GDMSAClient;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shows a list of attachments for the email and handles adding attachments to the email.
 */
public class AttachmentListActivity extends GDSlidingListActivity implements View.OnCreateContextMenuListener, View.OnClickListener {

    /**
     * The same key carries two lists: the attachments passed in when the screen starts, and the
     * completed attachments returned in the result intent after each successful upload or removal.
     */
    protected static final String EXTRA_ATTACHMENTS = "extra_attachments";

    /**
     * Size in density-independent pixels; getThumbnail converts it, so density 2.0 gives (int)(60
     * × 2.0 + 0.5) = 120 px per side.
     */
    private static final int THUMBNAIL_DIMENSION = 60;

    /**
     * Returned by enqueueNewAttachment(Uri); callers compare against the failure value only and
     * show the security alert for it.
     */
    private static final int ENQUEUE_ATTACHMENT_RESULT_SUCCESS = 0;
    /**
     * Also returned when a file Uri points into the application's data directory, so that refusal
     * shows the same alert as a SecurityException.
     */
    private static final int ENQUEUE_ATTACHMENT_RESULT_FAILURE_SECURITY_EXCEPTION = -1;

    /**
     * Non-null only while an upload task has been started and not yet handed over; startNextUpload
     * clears it first, and enqueueing starts an upload only when it is null, which keeps uploads
     * serial.
     */
    private UploadFileTask mActiveUpload;
    private TextView mAttachmentCount;
    private AttachmentListAdapter mAttachmentListAdapter;
    /**
     * FIFO of attachments waiting to upload; each queued item is also in the adapter, and removing
     * an item from the list also removes it here.
     */
    private ConcurrentLinkedQueue<MailAttachment> mAttachmentQueue;
    /**
     * Bytes already in the mail: sizes of the passed-in attachments plus each successful upload,
     * minus removed attached ones; startNextUpload rejects a file that would push this over 20 MB.
     */
    private long mAttachmentSizeTotal;
    /**
     * Count last shown by updateAttachmentCount; the remove listener decrements it directly.
     */
    private int mAttachedCount;
    
    /**
     * Finishes the screen; hidden while an upload task starts so the user cannot leave through it
     * mid-upload.
     */
    private Button doneAdding;

    /**
     * Single-column projections, so each column index below is 0.
     */
    private static final String[] PROJECTION_FILENAME = {MediaStore.MediaColumns.DISPLAY_NAME};
    private static final int COLUMN_DISPLAY_NAME = 0;
    private static final String[] PROJECTION_FILESIZE = {MediaStore.MediaColumns.SIZE};
    private static final int COLUMN_SIZE_FILESIZE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_list_view);

        mAttachmentListAdapter = new AttachmentListAdapter(this);
        // Must exist before the EXTRA_STREAM loop below, since enqueueing adds to it.
        mAttachmentQueue = new ConcurrentLinkedQueue<MailAttachment>();

        mAttachmentCount = (TextView)findViewById(R.id.tv_attachment_count);
        doneAdding = (Button)findViewById(R.id.done_adding_att);
        Intent intent = getIntent();
        if (intent != null) {
            // Passed-in attachments are shown and counted toward the size total but never
            // enqueued, so they are not uploaded again.
            ArrayList<MailAttachment> attachments = intent.getParcelableArrayListExtra(EXTRA_ATTACHMENTS);
            if (attachments != null) {
                mAttachmentListAdapter.setAttachments(attachments);
                for (MailAttachment attachment: attachments) {
                    mAttachmentSizeTotal += attachment.getFilesize();
                }
            }

            // Determine if there is an attachment passed as extra in the intent.
            ArrayList<Parcelable> mUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Each Uri in the stream extra is enqueued in order; other Parcelable entries are
            // skipped silently.
            if (mUriList != null) {
                // Collects failures so that several refused Uris produce one alert instead of one
                // per item.
                boolean hasEnqueueFailureSecurityException = false;
                for (Parcelable parcelable : mUriList) {
                    if (parcelable instanceof Uri) {
                        if (enqueueNewAttachment((Uri) parcelable) == ENQUEUE_ATTACHMENT_RESULT_FAILURE_SECURITY_EXCEPTION) {
                            hasEnqueueFailureSecurityException = true;
                        }
                    }
                }
                if (hasEnqueueFailureSecurityException) {
                    UIUtil.alert(this, getString(R.string.dialog_title_error_generic),
                            getString(R.string.dialog_message_error_add_single_attachment_security_exception));
                }
            }
        }

        // Only the done button is routed to onClick, which finishes the activity.
        doneAdding.setOnClickListener(this);
        // Both listeners read the row position from the clicked view's tag.
        mAttachmentListAdapter.setOnClickRemoveListener(mOnClickRemoveListener);
        mAttachmentListAdapter.setOnClickPreviewListener(mOnClickPreviewListener);
        setListAdapter(mAttachmentListAdapter);

        // The first count includes every passed-in attachment; after an upload it is replaced by
        // the number of completed attachments.
        updateAttachmentCount(mAttachmentListAdapter.getCount());
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.EMAIL_MODE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_adding_att:
                finish();
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.attachment_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledEvent = true;

        switch (item.getItemId()) {
            case R.id.ic_menu_add_attachment:
                // Records an analytics event before the source-choice dialog opens.
                EasyTracker.getInstance(AttachmentListActivity.this).send(
                        MapBuilder.createEvent("MW", "Click Email", "Attach Local", Long.valueOf(1)).build());
                showAttachmentChooseFromDialog();
                break;
            default:
                handledEvent = super.onOptionsItemSelected(item);
                break;
        }
        return handledEvent;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        // The result code is not consulted here; a non-null data intent is enough, and its
        // getData() Uri goes through the same enqueue path as shared Uris.
        case GDMailConstants.REQUEST_CODE_CHOOSE_ATTACHMENT: {
                if (data != null) {
                    int result = enqueueNewAttachment(data.getData());
                    if (result == ENQUEUE_ATTACHMENT_RESULT_FAILURE_SECURITY_EXCEPTION) {
                        UIUtil.alert(this, getString(R.string.dialog_title_error_generic),
                                getString(R.string.dialog_message_error_add_single_attachment_security_exception));
                    }
                }
            }
            break;
        case GDMailConstants.REQUEST_CODE_CHOOSE_FILE_FROM_OFF:
            // An OFF file needs no local Uri: the attachment is built from the returned id, name
            // and size extras, with size -1 when absent, and it gets no thumbnail or metadata
            // query.
            if (resultCode == OFFUI.RESULT_CODE_OFF_FILE_ID_CHOSEN) {
                if (data != null) {
                    String offId = data.getStringExtra("offid");
                    if (offId != null) {
                        MailAttachment attachment = new MailAttachment();
                        attachment.setOFFFileId(offId);
                        attachment.setFilename(data.getStringExtra("offname"));
                        attachment.setFilesize(data.getLongExtra("offsize", -1));
                        // A size of -1 passes both 20 MB checks in startNextUpload, since neither
                        // -1 nor total + -1 exceeds the limit.
                        enqueueNewAttachment(attachment);
                    }
                }
            }
            break;
        case GDMailConstants.REQUEST_CODE_OFF_TOUR:
            // Reached after GetOFFAccountsTask opens the tour; the success alert appears only when
            // a plan was set.
            if (resultCode == OFFUI.RESULT_CODE_OFF_PLAN_SET) {
                UIUtil.alert(this, getString(R.string.dialog_title_success),
                        getString(R.string.dialog_message_set_off_account_finished));
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handledEvent;
        // confirm if back pressed if any of the following is true:
        // upload in progress
        // attachments in the queue
        if ((keyCode == KeyEvent.KEYCODE_BACK) && ((mActiveUpload != null) || (mAttachmentQueue.size() > 0))) {

            DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (mActiveUpload != null) {
                        mActiveUpload.cancel(true);
                    }
                    finish();
                }
            };

            // Listeners pair with button texts by position; the No button gets no listener.
            List<DialogInterface.OnClickListener> listeners = Arrays.asList(yesClickListener, null);
            List<String> buttonText = Arrays.asList(getString(R.string.btn_yes), getString(R.string.btn_no));

            UIUtil.alert(this, getString(R.string.dialog_title_warning_generic),
                    getString(R.string.dialog_message_warning_attachments_in_progress), listeners, buttonText);

            handledEvent = true;
        } else {
            handledEvent = super.onKeyDown(keyCode, event);
        }

        return handledEvent;
    }

    /**
     * Picks the singular string only for exactly 1 and the plural one otherwise, including 0, then
     * formats the count into it.
     */
    private void updateAttachmentCount(int attCount) {
        mAttachedCount = attCount;
        int rid = attCount == 1 ? R.string.tv_attachment_count_single_suffix
                : R.string.tv_attachment_count_multi_suffix;
        mAttachmentCount.setText(getString(rid, attCount));
    }

    /**
     * Populates metadata associated with the attachment object passed in. It queries the attachment to populate
     * filename,
     * filesize, etc.
     * 
     * @param attachment MailAttachment object to be filled in with metadata
     * @param uri URI of the attachment to query the metadata from
     */
    private void populateMetadata(MailAttachment attachment, Uri uri) throws SecurityException {
        // Null and -1 mark name and size as unknown until one of the steps below fills them.
        String filename = null;
        long filesize = -1;

        ContentResolver cr = getContentResolver();

        // Only content Uris are queried through the resolver; each query reads column 0 of the
        // first row, and a SecurityException from either query goes up to enqueueNewAttachment.
        if (uri.getScheme().equalsIgnoreCase("content")) {

            // filename
            Cursor cursor = cr.query(uri, PROJECTION_FILENAME, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    filename = cursor.getString(COLUMN_DISPLAY_NAME);
                } finally {
                    cursor.close();
                }
            }

            // filesize
            cursor = cr.query(uri, PROJECTION_FILESIZE, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        filesize = cursor.getLong(COLUMN_SIZE_FILESIZE);
                    }
                } finally {
                    cursor.close();
                }
            }

        }

        if (filename == null) {
            // If the uri was not a content provider or the provider did not have the file name, we get
            // filename
            // from the uri segment.
            filename = uri.getLastPathSegment();
        }

        // A size of 0 or less is treated as unknown. The Uri path is tried as a file, then the
        // filename itself as a path; if neither exists the size stays as it was.
        if (filesize <= 0) {
            // The provider did not support the file size so we manually inspect it.
            // This works only when the uri is a file path.
            String filepath = uri.getPath();
            File file = new File(filepath);
            if (!file.exists()) {
                // if filepath does not exist, then the uri is likely a content path.
                // in that case we use the filename as the path.
                file = new File(filename);
            }

            if (file.exists()) {
                filesize = file.length();
            }
        }

        // Keeps only the part after the last '/', so a name like dir/photo.jpg becomes photo.jpg.
        int sepLoc = filename.lastIndexOf('/');
        if (sepLoc != -1) {
            filename = filename.substring(sepLoc + 1);
        }

        attachment.setFilename(filename);
        attachment.setFilesize(filesize);
        // The display string is derived from the final size, so an unknown size reaches the
        // formatter as -1 or 0.
        attachment.setFilesizeString(AttachmentManager.filesizeToString(filesize));
        // The MIME type comes from the resolver for the original Uri, not from the filename.
        attachment.setMimeType(cr.getType(uri));
    }

    /**
     * Builds a titleless, cancelable dialog with three buttons; both choice buttons close it after
     * starting their flow.
     */
    private void showAttachmentChooseFromDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.attachment_list_choose_from_dialog);
        dialog.setCancelable(true);

        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_choose_from_online_file_folder: {
                        // Sub-flow for alerting the user if they don't have an OFF account
                        // and sending them to the OFF app, or launching the choose-from-OFF dialog

                        AccountManager am = AccountManager.getInstance();
                        // An OFF account counts as associated only when the home folder is
                        // non-empty and the user number differs from the none constant.
                        String offHomeFolder = am.getOFFHomeFolder();
                        int assocUserNum = am.getAssociatedOFFUserNum();

                        if (TextUtils.isEmpty(offHomeFolder) || assocUserNum == GDMailConstants.OFF_USER_NUM_ID_NONE) {
                            // No associated OFF account yet.
                            List<ShopperAccount> shopperList = ShopperMgr.getShopperList();

                            // Check if the user has an account to work with.
                            if (shopperList == null || ShopperMgr.getCurrentShopper() == null
                                    || ShopperMgr.getCurrentShopper().getShopperToken() == null) {
                                // They don't have an account. Direct them to the OFF app for setup.
                                Intent intent = new Intent(AttachmentListActivity.this, OFFTourActivity.class);
                                startActivity(intent);
                            } else {
                                // Load the OFF accounts so the user can set one.
                                GetOFFAccountsTask getOFFAccountsTask =
                                        new GetOFFAccountsTask(AttachmentListActivity.this);
                                getOFFAccountsTask.execute();
                            }
                        } else {
                            // With an association the file chooser opens for a result, handled
                            // under REQUEST_CODE_CHOOSE_FILE_FROM_OFF; a null intent does nothing.
                            Intent intent =
                                    OFFUI.createFileChooserIntentForAssociatedOFFAccount(AttachmentListActivity.this,
                                            assocUserNum, offHomeFolder);

                            if (intent != null) {
                                startActivityForResult(intent, GDMailConstants.REQUEST_CODE_CHOOSE_FILE_FROM_OFF);
                            }
                        }
                        
                        break;
                    }
                    case R.id.btn_choose_from_content_on_device:
                        startAttachmentChooser();
                        break;
                }
                // Runs after either choice, so the dialog is gone before the launched screen
                // returns.
                dialog.cancel();
            }
        };

        dialog.findViewById(R.id.btn_choose_from_online_file_folder).setOnClickListener(btnListener);
        dialog.findViewById(R.id.btn_choose_from_content_on_device).setOnClickListener(btnListener);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }
    
    /**
     * Wraps the accounts fetch with a cancelable progress dialog. Cancelling the dialog cancels
     * the task, and completion opens the tour, whose result onActivityResult handles under
     * REQUEST_CODE_OFF_TOUR. As an inner class, its startActivityForResult call runs on this
     * activity.
     */
    public class GetOFFAccountsTask extends AbstractGetOFFAccountsTask {
        
        protected AlertDialog mProgressDialog;

        public GetOFFAccountsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            mProgressDialog =
                    UIUtil.createProgressDialog(mActivity, "", mActivity.getString(R.string.progress_msg_getting_off_accounts));
            mProgressDialog.setMessage(mActivity.getString(R.string.progress_msg_getting_off_accounts));
            mProgressDialog.setCancelable(true);
            // Backing out of the progress dialog cancels the task itself, not just the dialog.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    GetOFFAccountsTask.this.cancel(true);
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // The dialog is closed before the outcome is checked, so it never outlives the task.
            mProgressDialog.cancel();
            
            // The tour opens in every case except a cancelled task while the activity is still
            // running.
            if (!isCancelled() || mActivity.isFinishing()) {
                // We have the accounts. We can show the OFF app where the user can choose one.
                Intent intent = new Intent(mActivity, OFFTourActivity.class);
                startActivityForResult(intent, GDMailConstants.REQUEST_CODE_OFF_TOUR);
            }
        }
    }

    /**
     * CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which
     * UploadFileTask later does with openInputStream; the pick comes back as
     * REQUEST_CODE_CHOOSE_ATTACHMENT.
     */
    private void startAttachmentChooser() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.setType("*/*");
        target.addCategory(Intent.CATEGORY_OPENABLE);
        Intent intent = Intent.createChooser(target, getString(R.string.dialog_title_choose_attachment));
        startActivityForResult(intent, GDMailConstants.REQUEST_CODE_CHOOSE_ATTACHMENT);
    }

    private Bitmap getThumbnail(Uri uri) {
        Bitmap thumbImage = null;

        String uriString = uri.toString();
        // Thumbnails are made only for MediaStore external image or video Uris, matched by string
        // prefix; other Uris get null.
        boolean isExternalImage = uriString.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
        boolean isExternalVideo = uriString.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
        if (isExternalImage || isExternalVideo) {
            try {
                ContentResolver cr = getContentResolver();
                // The last path segment is taken as the MediaStore row id; a non-numeric segment
                // throws NumberFormatException, which is caught below, and the method returns
                // null.
                long id = Long.parseLong(uri.getLastPathSegment());

                if (isExternalImage) {
                    thumbImage = MediaStore.Images.Thumbnails.getThumbnail(cr, id,
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                } else if (isExternalVideo) {
                    thumbImage = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
                            MediaStore.Video.Thumbnails.MICRO_KIND, null);
                }

                if (thumbImage != null) {
                    float density = getResources().getDisplayMetrics().density;
                    // Rounds to the nearest pixel; density 1.5 gives (int)(90.5) = 90, and the
                    // micro thumbnail is scaled unfiltered to a 90 × 90 square.
                    int thumbSize = (int)(THUMBNAIL_DIMENSION * density + 0.5f);
                    thumbImage = Bitmap.createScaledBitmap(thumbImage, thumbSize, thumbSize, false);
                }
            } catch (Exception e) {
                Log.e("gdmail", Log.getStackTraceString(e));
            }
        }

        return thumbImage;
    }

    /**
     * Fills the given MailAttachment with information from the passed in URI for the file path, filesize, etc.
     * Enqueues the file for upload.
     * @param uri
     * @return ENQUEUE_ATTACHMENT_RESULT_SUCCESS, or ENQUEUE_ATTACHMENT_RESULT_FAILURE_SECURITY_EXCEPTION if the
     *         uri could not be queried
     */
    private synchronized int enqueueNewAttachment(Uri uri) {

        // The check runs before any query, so such a file never reaches the list or the upload
        // queue.
        if (isApplicationDataFile(uri)) {
            Log.w("gd", "Refusing to attach application data file " + uri);
            return ENQUEUE_ATTACHMENT_RESULT_FAILURE_SECURITY_EXCEPTION;
        }

        // Metadata is filled before the thumbnail; a SecurityException returns early with nothing
        // added to the adapter or queue.
        MailAttachment attachment = new MailAttachment(uri);
        try {
            populateMetadata(attachment, uri);
        } catch (SecurityException ex) {
            Log.w("gd", "Security exception trying to query " + uri);

            // This most likely means that we were trying to get to a file we shouldn't like the sms database
            // etc/hosts etc
            return ENQUEUE_ATTACHMENT_RESULT_FAILURE_SECURITY_EXCEPTION;
        }
        // build the small thumbnail image
        Bitmap thumbImage = getThumbnail(uri);
        attachment.setThumbnail(thumbImage);

        // Hands over to the overload that shows the attachment and queues it for upload.
        enqueueNewAttachment(attachment);
        return ENQUEUE_ATTACHMENT_RESULT_SUCCESS;
    }

    /**
     * Returns true if the uri is a file uri that points inside this application's own data directory.
     */
    private boolean isApplicationDataFile(Uri uri) {
        // Non-file schemes and Uris without a path are never treated as application data.
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            // Canonical paths resolve symlinks and .. segments, so a path that walks back into the
            // data directory is still caught.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // Adding the separator keeps a sibling such as /data/data/app2/f from matching a data
            // directory /data/data/app by plain prefix.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as application data, so the attachment is
            // refused.
            return true;
        }
    }

    /**
     * Marks the attachment queued, shows it in the list at once, adds it to the upload queue and
     * starts uploading only if nothing is active.
     */
    private synchronized void enqueueNewAttachment(MailAttachment attachment) {
        // -2: not started yet
        attachment.setAttachProgress(MailAttachment.PROGRESS_QUEUED);
        mAttachmentListAdapter.addItem(attachment);
        mAttachmentListAdapter.notifyDataSetChanged();

        // add file to the upload queue
        mAttachmentQueue.add(attachment);

        // if there isn't an active task already, start it up.
        if (mActiveUpload == null) {
            // When a task is already active, this attachment waits; the task's onPostExecute calls
            // startNextUpload to reach it.
            startNextUpload();
        }
    }

    /**
     * Starts the next upload.
     */
    private synchronized void startNextUpload() {
        // Cleared before anything else, so an empty queue or a rejected file leaves no active
        // upload and a later enqueue can start one.
        mActiveUpload = null;
        if (!mAttachmentQueue.isEmpty()) {
            // NO optimization like with AsyncTask serialExecutor as we always want this done serially.
            MailAttachment attachment = mAttachmentQueue.poll();

            // 20971520 = 20 × 1024 × 1024. A file over that alone is rejected first; otherwise the
            // running total is checked.
            long size = attachment.getFilesize();
            // limit is 20 MB
            if (size > 20971520L) {
                attachment.setAttachProgress(MailAttachment.PROGRESS_ERROR);
                final String message =
                        getString(R.string.dialog_message_error_attachment_filesize_exceeded,
                                20);

                // The queue advances only when the user presses OK, so rejected files are reported
                // one at a time.
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        startNextUpload();
                    }
                };

                // Set up the listeners and buttons
                List<DialogInterface.OnClickListener> listeners = Arrays.asList(okClickListener);
                List<String> buttonText = Arrays.asList(getString(R.string.btn_ok));

                UIUtil.alert(this, getString(R.string.dialog_title_error_generic), message,
                        listeners, buttonText);
            } else if (mAttachmentSizeTotal + size > 20971520L) {
                // make sure we don't exceed the total mail size so much that it fails.

                attachment.setAttachProgress(MailAttachment.PROGRESS_ERROR);

                final String message =
                        getString(R.string.dialog_message_error_message_size_exceeded,
                                20);
                // While finishing, no dialog is shown and no next upload is started for the rest
                // of the queue.
                if (!this.isFinishing()) {
                    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            startNextUpload();
                        }
                    };

                    // Set up the listeners and buttons
                    List<DialogInterface.OnClickListener> listeners = Arrays.asList(okClickListener);
                    List<String> buttonText = Arrays.asList(getString(R.string.btn_ok));

                    UIUtil.alert(this, getString(R.string.dialog_title_error_generic), message,
                            listeners, buttonText);
                }
            } else {
                // Only accepted files reach this branch; the new task becomes the single active
                // upload.
                mActiveUpload = new UploadFileTask(attachment);
                mActiveUpload.execute();
            }
        }
    }

    /**
     * One task per attachment, which registers itself on the attachment so the remove listener can
     * cancel it. The background step fetches a key, either from an OFF file id or by streaming a
     * local Uri; onPostExecute records success or error and advances the queue.
     */
    public class UploadFileTask extends AsyncTask<Void, Void, String> {

        /**
         * Each progress update adds 5, so reaching 100 takes 100 / 5 = 20 updates.
         */
        protected static final int PROGRESS_SIZE = 5;
        protected static final int PROGRESS_STEPS_ATTACHMENT_STREAM = 100 / PROGRESS_SIZE;

        private MailAttachment mAttachment;

        public UploadFileTask(MailAttachment attachment) {

            mAttachment = attachment;
            mAttachment.setUploadFileTask(this);
        }

        @Override
        protected void onPreExecute() {
            doneAdding.setVisibility(View.INVISIBLE);

            // Progress starts at 0, replacing the queued marker, and the list is redrawn at once.
            mAttachment.setAttachProgress(0);
            mAttachmentListAdapter.notifyDataSetChanged();
        }

        @Override
        protected String doInBackground(Void... notUsed) {
            String key = null;
            GDMSAClient gdmsa = GDMSAClient.instance();
            String offFileId = mAttachment.getOFFFileId();
            // An OFF file id takes priority over the Uri; the key comes from the service without
            // uploading bytes, and a WebServicesException leaves the key null.
            if (!TextUtils.isEmpty(offFileId)) {
                try {
                    // These values are set on the background thread with no list refresh, so they
                    // appear at the next redraw.
                    mAttachment.setAttachProgress(25);
                    key = gdmsa.getAttachmentKeyFromOff(null, offFileId);
                    mAttachment.setAttachProgress(75);
                } catch (WebServicesException wse1) {
                    Log.e("gdmail",
                            "Failed to get attachment key for OFF file \"" + offFileId + "\"");
                }
            } else {
                Uri uri = Uri.parse(mAttachment.getUri());

                // only upload if it's local (referenced by a uri)
                // TODO: what to do if there is no filesize
                String scheme = uri.getScheme().toLowerCase();
                // Only content and file Uris are uploaded; any other scheme, or any of the three
                // caught exceptions, returns a null key that onPostExecute treats as a failure.
                if (scheme.equals("content") || scheme.equals("file")) {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        // The filename is HTML-escaped before it is sent with the stream; the task
                        // itself is passed so the upload call can report progress through
                        // progress().
                        String finalFilename = StringUtil.escapeHTML(mAttachment.getFilename());
                        key = gdmsa.uploadFile(this, inputStream, finalFilename);
                    } catch (WebServicesException wse2) {
                        wse2.printStackTrace();
                    } catch (IOException ioe2) {
                        ioe2.printStackTrace();
                    } catch (SecurityException se) {
                        se.printStackTrace();
                    }
                }
            }
            return key;
        }

        @Override
        public void onProgressUpdate(Void... notUsed) {
            // Runs on the main thread for each progress() call; for example, 20 calls starting at
            // 0 reach 100.
            mAttachment.setAttachProgress(mAttachment.getAttachProgress() + PROGRESS_SIZE);
            mAttachmentListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty key marks the attachment as an error and adds nothing to the count
            // or size total.
            if (!TextUtils.isEmpty(result)) {
                mAttachment.setKey(result);
                // 1000: upload finished
                mAttachment.setAttachProgress(MailAttachment.PROGRESS_ATTACHED);
                // The result intent is rebuilt from every completed attachment each time, so the
                // caller always receives the full list, not only the new file.
                final ArrayList<MailAttachment> attachments = mAttachmentListAdapter.getCompletedAttachments();
                final Intent intent = new Intent();
                intent.putExtra(EXTRA_ATTACHMENTS, attachments);
                setResult(Activity.RESULT_FIRST_USER, intent);
                updateAttachmentCount(attachments.size());
                mAttachmentSizeTotal += mAttachment.getFilesize();
            } else {
                mAttachment.setAttachProgress(MailAttachment.PROGRESS_ERROR);
            }

            // Advances the queue before the attachment drops its task reference; startNextUpload
            // also clears mActiveUpload.
            startNextUpload();

            // Clearing the link means a later remove of this attachment does not try to cancel a
            // finished task.
            mAttachment.setUploadFileTask(null);

            mAttachmentListAdapter.notifyDataSetChanged();
            doneAdding.setVisibility(View.VISIBLE);
        }

        /**
         * publishProgress is protected, so this public method lets code that is handed the task
         * report progress.
         */
        public void progress() {
            publishProgress();
        }
    }

    /**
     * Asks for confirmation, then takes the attachment off the upload queue and the list. A
     * running task is cancelled, and since a cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, the queue is advanced here. A removed attachment that had finished uploading
     * is subtracted from the count, the result intent and the size total.
     */
    private View.OnClickListener mOnClickRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Captured for use in the confirmation callback
            final int index = (Integer)v.getTag();
            // The position is read from the tag at click time and reused in the callback, together
            // with the attachment fetched here.
            final MailAttachment attachment = mAttachmentListAdapter.getItem(index);

            DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    UploadFileTask task = attachment.getUploadFileTask();
                    // Harmless when the attachment is not queued, for example when it is already
                    // uploading or attached.
                    mAttachmentQueue.remove(attachment);
                    if (task != null) {
                        // Only a running task is cancelled; a task that has not started or has
                        // finished is left alone.
                        if (task.getStatus() == AsyncTask.Status.RUNNING) {
                            task.cancel(true);
                            doneAdding.setVisibility(View.VISIBLE);
                            startNextUpload();
                        }
                    }
                    mAttachmentListAdapter.removeItem(index);
                    mAttachmentListAdapter.notifyDataSetChanged();

                    // Queued, failed or in-progress attachments were never counted or added to the
                    // total, so only attached ones are subtracted.
                    if (attachment.getAttachProgress() == MailAttachment.PROGRESS_ATTACHED) {
                        // only finished uploads are counted as attached
                        updateAttachmentCount(--mAttachedCount);

                        final Intent intent = new Intent();

                        intent.putExtra(EXTRA_ATTACHMENTS,
                                mAttachmentListAdapter.getCompletedAttachments());
                        setResult(Activity.RESULT_FIRST_USER, intent);
                        mAttachmentSizeTotal -= attachment.getFilesize();
                    }
                }
            };

            UIUtil.alert(AttachmentListActivity.this,
                    attachment.getFilename(),
                    getString(R.string.dialog_confirm_remove_attachment),
                    Arrays.asList(yesClickListener, null), Arrays.asList(getString(R.string.btn_yes),
                            getString(R.string.btn_cancel)));
        }
    };

    private View.OnClickListener mOnClickPreviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row position comes from the view tag set by the adapter.
            int index = (Integer)v.getTag();
            MailAttachment attachment = mAttachmentListAdapter.getItem(index);
            String attachmentUri = attachment.getUri();

            if (attachment != null) {
                // OFF files have no local content to open, and attachments without a Uri cannot be
                // previewed, so each gets its own not-supported alert before a viewer is tried.
                if(!TextUtils.isEmpty(attachment.getOFFFileId())) {
                    UIUtil.alert(AttachmentListActivity.this,
                            getString(R.string.dialog_title_error_not_supported),
                            getString(R.string.dialog_message_error_os_attachments));
                } else if (TextUtils.isEmpty(attachmentUri)) {
                    UIUtil.alert(AttachmentListActivity.this,
                            getString(R.string.dialog_title_error_not_supported),
                            getString(R.string.dialog_message_error_draft_attachments));
                } else {
                    // Only the data Uri is set, with no type, so the system chooses the viewer
                    // from the Uri alone; when none matches, the error alert below is shown.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(attachmentUri));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException ae) {
                        // If we cannot open a file
                        UIUtil.alert(AttachmentListActivity.this, getString(R.string.dialog_title_error_generic),
                                getString(R.string.dialog_message_error_attachment_not_supported));
                        Log.w("gdmail", "No Activity found to open " + attachment.getFilename());
                    }
                }
            } else {
                //Attachment could not be found in list
                UIUtil.alert(AttachmentListActivity.this,
                        getString(R.string.dialog_title_error_not_supported),
                        getString(R.string.dialog_message_error_unable_to_open_attachment));
            }
        }
    };
}
