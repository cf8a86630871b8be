/*
 * A mutable holder for an outgoing message: the to, cc, bcc and from addresses, subject, body, an
 * attachment key, a file name, a copy-to value and a revision number. Every field is read and
 * written only through its getter and setter. The setters store values as given, with no checks,
 * so null and any int or long value are accepted.
 */
package com.landeto.mobile.android.mail.core;

import com.landeto.mobile.android.mail.GDMailConstants;

public class OutgoingMailMessage {
    
    private String mToField;
    private String mCCField;
    private String mBccField;
    
    private String mFromField;
    private String mSubjectField;
    private String mBodyField;
    
    private String mAttachKey;
    private String mFileName;
    /**
     * Starts at 0 and has no range check.
     */
    private int mCopyTo;
    /**
     * Starts at GDMailConstants.REVISION_NUMBER_NONE until setRevisionNum is called, while the
     * other fields start null or 0.
     */
    private long mRevisionNum = GDMailConstants.REVISION_NUMBER_NONE;
    
    // Accessor methods
    public String getToField() {
        return mToField;
    }
    
    public void setToField(String toField) {
        mToField = toField;
    }
    
    public String getCCField() {
        return mCCField;
    }
    
    /**
     * The setter is spelled setCcField but the getter is getCCField, so search for both spellings
     * when renaming or looking for callers.
     */
    public void setCcField(String ccField) {
        mCCField = ccField;
    }
    
    public String getBccField() {
        return mBccField;
    }
    
    public void setBccField(String bccField) {
        mBccField = bccField;
    }
    
    public String getFromField() {
        return mFromField;
    }
    
    public void setFromField(String fromField) {
        mFromField = fromField;
    }
    
    public String getSubjectField() {
        return mSubjectField;
    }
    
    public void setSubjectField(String subjectField) {
        mSubjectField = subjectField;
    }
    
    public String getBodyField() {
        return mBodyField;
    }
    
    public void setBodyField(String bodyField) {
        mBodyField = bodyField;
    }
    
    public String getAttachKey() {
        return mAttachKey;
    }
    
    public void setAttachKey(String attachKey) {
        mAttachKey = attachKey;
    }
    
    public String getFileName() {
        return mFileName;
    }
    
    public void setFileName(String fileName) {
        mFileName = fileName;
    }
    
    public int getCopyTo() {
        return mCopyTo;
    }
    
    public void setCopyTo(int copyTo) {
        mCopyTo = copyTo;
    }
    
    public long getRevisionNum() {
        return mRevisionNum;
    }
    
    public void setRevisionNum(long revisionNum) {
        mRevisionNum = revisionNum;
    }
}
