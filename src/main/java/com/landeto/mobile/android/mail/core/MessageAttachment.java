package com.landeto.mobile.android.mail.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An attachment of an incoming (fetched) mail message.
 */
public class MessageAttachment implements Parcelable {

    /** display name of the attached file */
    public String mFilename;

    /** mail part number of the attachment (or its attachment key once fetched for forwarding) */
    public String mPart;

    /** human readable size of the attachment */
    public String mFilesize;


    public MessageAttachment() {

    }

    /**
     * Used by CREATOR to rebuild an attachment from the parcel.
     */
    public MessageAttachment(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFilename);
        dest.writeString(mPart);
        dest.writeString(mFilesize);
    }

    /**
     * Must read in the order writeToParcel writes: filename, part, size. Reordering one side
     * silently swaps the fields; null strings round-trip as null.
     */
    public void readFromParcel(Parcel in) {
        mFilename = in.readString();
        mPart = in.readString();
        mFilesize = in.readString();
    }

    public static final Parcelable.Creator<MessageAttachment> CREATOR = new Parcelable.Creator<MessageAttachment>() {
        public MessageAttachment createFromParcel(Parcel in) {
            return new MessageAttachment(in);
        }

        public MessageAttachment[] newArray(int size) {
            return new MessageAttachment[size];
        }
    };
}
