/*
 * Holds a local file for one attachment together with its original filename and its download mode
 * and state, all as public fields; a new instance starts in the NULL download state.
 */
package com.landeto.mobile.android.mail.core;

import com.landeto.mobile.android.mail.AttachmentManager;

import java.io.File;

public class FileAttachment {
    public FileAttachment () {
        mDownloadState = AttachmentManager.DownloadState.NULL;
    }

    //////////////////////////////////////////////////
    // * Public Class Members
    //////////////////////////////////////////////////
    public String mOriginalFilename;
    public File mFile;
    public AttachmentManager.DownloadMode mDownloadMode;
    public AttachmentManager.DownloadState mDownloadState;
}
