/*
 * Describes one mail attachment by key, URI string, name, size, MIME type, progress and file ID,
 * and lets it pass between Android components as a Parcelable. The thumbnail is held only weakly,
 * so the bitmap can be reclaimed whenever nothing else keeps it. The upload task is kept in memory
 * alone and is never written to the parcel. writeToParcel and readFromParcel must handle the same
 * fields in the same order.
 */
package com.landeto.mobile.android.mail.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.landeto.mobile.android.mail.AttachmentListActivity;

import java.lang.ref.WeakReference;

public class MailAttachment implements Parcelable {

    private String mKey;
    private String mUri;
    private String mFilename;
    private long mFilesize;
    private String mFilesizeString;
    private String mMimeType;
    private int mAttachProgress;
    private String mOFFFileId;
    /**
     * A weak reference lets the bitmap be garbage collected, so getThumbnail may return null even
     * after setThumbnail.
     */
    private WeakReference<Bitmap> mThumbnail;
    /**
     * Not parcelled, so after a parcel round trip this field is null.
     */
    private AttachmentListActivity.UploadFileTask mUploadFileTask;

    /**
     * Progress sentinels: -1 marks an error, -2 marks a queued upload, and 1000 marks a finished
     * attachment, while the Uri constructor starts at 0.
     */
    public static final int PROGRESS_ERROR = -1;
    public static final int PROGRESS_QUEUED = -2;
    public static final int PROGRESS_ATTACHED = 1000;


    public MailAttachment() {

    }

    /**
     * Starts from a URI alone, with size -1 and every other field unset until they are filled in
     * later.
     */
    public MailAttachment(Uri uri) {
        mKey = null;
        mUri = uri.toString();
        mFilename = null;
        mFilesize = -1;
        mFilesizeString = null;
        mMimeType = null;
        mAttachProgress = 0;
        mOFFFileId = null;
    }


    public MailAttachment(Parcel in) {
        readFromParcel(in);
    }

    public void setKey(String key) {
        mKey = key;

    }

    public String getKey() {
        return mKey;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilesize(long filesize) {
        mFilesize = filesize;
    }

    public long getFilesize() {
        return mFilesize;
    }

    public void setFilesizeString(String filesizeString) {
        mFilesizeString = filesizeString;
    }

    public String getFilesizeString() {
        return mFilesizeString;
    }

    /**
     * Lowercases the type, so "Image/PNG" is stored as "image/png"; a null argument leaves the
     * previous value in place.
     */
    public void setMimeType(String mimeType) {
        if (mimeType != null) {
            mMimeType = mimeType.toLowerCase();
        }
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setAttachProgress(int progress) {
        mAttachProgress = progress;
    }

    public int getAttachProgress() {
        return mAttachProgress;
    }

    public void setOFFFileId(String offFileId) {
        mOFFFileId = offFileId;
    }

    public String getOFFFileId() {
        return mOFFFileId;
    }

    public void setThumbnail(Bitmap thumbnail) {
        mThumbnail = new WeakReference<Bitmap>(thumbnail);
    }

    public Bitmap getThumbnail() {
        return (mThumbnail != null) ? mThumbnail.get() : null;
    }

    public void setUploadFileTask(AttachmentListActivity.UploadFileTask uploadFileTask) {
        mUploadFileTask = uploadFileTask;
    }

    public AttachmentListActivity.UploadFileTask getUploadFileTask() {
        return mUploadFileTask;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString((mUri != null) ? mUri.toString() : null);
        dest.writeString(mFilename);
        dest.writeLong(mFilesize);
        dest.writeString(mFilesizeString);
        dest.writeString(mMimeType);
        dest.writeInt(mAttachProgress);
        dest.writeString(mOFFFileId);
        dest.writeParcelable((mThumbnail != null) ? mThumbnail.get() : null, 0);
    }

    public void readFromParcel(Parcel in) {
        mKey = in.readString();
        mUri = in.readString();
        mFilename = in.readString();
        mFilesize = in.readLong();
        mFilesizeString = in.readString();
        mMimeType = in.readString();
        mAttachProgress = in.readInt();
        mOFFFileId = in.readString();
        // Only the weak reference holds the bitmap read from the parcel, so it can be collected
        // soon after reading unless a caller keeps it.
        mThumbnail = new WeakReference<Bitmap>((Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
    }

    public static final Parcelable.Creator<MailAttachment> CREATOR = new Parcelable.Creator<MailAttachment>() {
        public MailAttachment createFromParcel(Parcel in) {
            return new MailAttachment(in);
        }

        public MailAttachment[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };
}
