/*
 * Models one mail folder: its name, display name, number, message counts, UID values, system and
 * dirty flags, nesting level and a map of message headers. Header lookups, counts and removals all
 * go through the MessageHeaderMap. Merging and update may take in another object's header map
 * itself instead of copying it, so that map is then shared with whoever supplied it. Sorting is
 * case-insensitive by folder name.
 */
package com.landeto.mobile.android.mail.core;

import android.content.Context;

import com.landeto.mobile.android.R;

public class MailFolder implements Comparable<MailFolder>{

    private String mFolderName;
    private String mDisplayName;
    private int mFolderNum;
    private int mExistsCount;
    private int mSeenCount;
    private String mUidNext;
    private int mUidValidity;
    private String mUserNum;
    /**
     * Starts as an empty map, so header queries work before any merge.
     */
    private MessageHeaderMap mMessageHeaderMap = new MessageHeaderMap();
    private boolean mSystemFolder;
    private boolean mDirty;
    private int mLevel;
    /**
     * Stored on its own and set only through setUnseenCount; it is not worked out from the exists
     * and seen counts and is not copied by update.
     */
    private int unseenCount;
	
    public MailFolder() {
        // empty constructor
    }
	
    public String getFolderName() {
        return mFolderName;
    }
	
    public void setFolderName(String folderName) {
        mFolderName = folderName;
    }
	
    public String getDisplayName() {
        return mDisplayName;
    }
	
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }
	
    public int getFolderNum() {
        return mFolderNum;
    }
	
    public void setFolderNum(int folderNum) {
        mFolderNum = folderNum;
    }
	
    public int getExistsCount() {
        return mExistsCount;
    }
	
    public void setExistsCount(int existsCount) {
        mExistsCount = existsCount;
    }
	
    public int getSeenCount() {
        return mSeenCount;
    }
	
    public void setSeenCount(int seenCount) {
        mSeenCount = seenCount;
    }
	
    public String getUidNext() {
        return mUidNext;
    }
	
    public void setUidNext(String uidNext) {
        mUidNext = uidNext;
    }
	
    public int getUidValidity() {
        return mUidValidity;
    }
	
    public void setUidValidity(int uidValidity) {
        mUidValidity = uidValidity;
    }
	
    public String getUserNum() {
        return mUserNum;
    }
	
    public void setUserNum(String userNum) {
        mUserNum = userNum;
    }
	
    public void setMessageHeaderMap(MessageHeaderMap messageHeaderMap) {
        mMessageHeaderMap = messageHeaderMap;
    }
	
    public MessageHeaderMap getMessageHeaderMap() {
        return mMessageHeaderMap;
    }
	
    public MessageHeader[] getMessageHeaders() {
        return mMessageHeaderMap.getMessageHeaders();
    }
	
    public int getMessageHeaderCount() {
        return mMessageHeaderMap.size();
    }
	
    public MessageHeader getMessageHeaderAtIndex(int index) {
        return mMessageHeaderMap.getMessageHeader(index);
    }
	
    public boolean isSystemFolder() {
        return mSystemFolder;
    }
	
    public void setSystemFolder(boolean systemFolder) {
        mSystemFolder = systemFolder;
    }
	
    public boolean isDirty() {
	
        return mDirty;
    }
	
    public void setDirty(boolean dirty) {
	
        mDirty = dirty;
    }
	
    public int getLevel() {
	
        return mLevel;
    }
	
    public void setLevel(int level) {
	
        mLevel = level;
    }
	
    public void removeMessageHeader(long uid) {
        mMessageHeaderMap.remove(uid);
    }
	
    public void removeAllMessageHeaders() {
        mMessageHeaderMap.clear();
    }
	
    /**
     * Counts headers whose isRead flag is false by scanning every header, so the cost grows with
     * the folder's size.
     */
    public int getUnreadCount() {

        int ret = 0;

        for(MessageHeader header : mMessageHeaderMap.getMessageHeaders()) {
            if (!header.isRead) {
                ret++;
            }
        }
		
        return ret;
    }
	
    /**
     * Synchronized so concurrent merges don't interleave. A null map is ignored. If clearing was
     * asked for, the current map is emptied first. An empty folder then adopts the passed map
     * object itself, so later changes to either one show in both. Otherwise putAll adds the new
     * entries and overwrites any with the same keys.
     */
    public synchronized void mergeMessageHeadersFromMap( boolean bClearAllMessageHeadersFirst, MessageHeaderMap header) {
	
        if (header != null) {
            if (bClearAllMessageHeadersFirst) {
                removeAllMessageHeaders();
            }

            if (mMessageHeaderMap.size()  == 0) {
                mMessageHeaderMap = header;
            } else {
                // update
                mMessageHeaderMap.putAll(header);
            }
        }
    }
	
    @Override
    public String toString() {
        String unreadCount = String.valueOf(mExistsCount - mSeenCount);
        String totalCount = String.valueOf(mExistsCount);
        StringBuilder folder = new StringBuilder(mDisplayName);
        folder.append(" (");
        folder.append(unreadCount);
        folder.append(" / ");
        folder.append(totalCount);
        folder.append(")");
        return folder.toString();
    }
	
    /**
     * Compares lowercased folder names and treats a null name as "", so "inbox" and "INBOX"
     * compare equal.
     */
    public int compareTo(MailFolder another) {
        int ret = 0;
		
        if (another == null) {
            throw new NullPointerException();
        }
		
        String folderName1 = "";
        String folderName2 = "";
		
        if (mFolderName != null) {
            folderName1 = mFolderName.toLowerCase();
        }
		
        if (another.getFolderName() != null) {
            folderName2 = another.getFolderName().toLowerCase();
        }
		
        ret = folderName1.compareTo(folderName2);
		
        return ret;
    }
	
    /**
     * Copies every field from the other folder except unseenCount. An incoming header map that is
     * null or empty leaves the current headers in place, and a non-empty one is adopted as the
     * same object, not copied.
     */
    public void update(MailFolder folder) {

        MessageHeaderMap messageHeaderMap;
		
        if (folder != null) {
            mFolderName = folder.getFolderName();
            mDisplayName = folder.getDisplayName();
            mFolderNum = folder.getFolderNum();
            mExistsCount = folder.getExistsCount();
            mSeenCount = folder.getSeenCount();
            mUidNext = folder.getUidNext();
            mUidValidity = folder.getUidValidity();
            mUserNum = folder.getUserNum();
			
            messageHeaderMap = folder.getMessageHeaderMap();
			
            if (messageHeaderMap != null) {
                if (!messageHeaderMap.isEmpty()) {
                    mMessageHeaderMap = messageHeaderMap;
                }
            }
			
            mSystemFolder = folder.isSystemFolder();
            mDirty = folder.isDirty();
            mLevel = folder.getLevel();
        }
    }

    /**
     * Clamps the unseen value at zero, so 10 existing and 12 seen report 0 unseen, then formats it
     * with the exists count through a string resource.
     */
    public String getUsageSummary(Context context) {

        int unseenValue = getExistsCount() - getSeenCount();

        if (unseenValue < 0) {
            unseenValue = 0;
        }

        return context.getString(R.string.tv_label_mobile_mail_summary, getExistsCount(), unseenValue);

    }

    public int getUnseenCount() {
        return unseenCount;
    }

    public void setUnseenCount(int unseenCount) {
        this.unseenCount = unseenCount;
    }

}
