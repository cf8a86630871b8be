/*
 * Groups a named directory with its lists of entries and fields, and finds an entry by email
 * address.
 */
package com.landeto.mobile.android.mail.core;

import android.text.TextUtils;

import java.util.ArrayList;

public class MailDirectory {
	public int mDirectoryID;
	public String mDirectoryName;
	public ArrayList<MailDirectoryEntry> mDirectoryEntriesList;
	public ArrayList<MailDirectoryField> mDirectoryFieldsList;
	
	public MailDirectory () {
		// empty constructor
	}
	
	public MailDirectoryEntry findEntryWithEmail(String emailAddress) {
		
		if (TextUtils.isEmpty(emailAddress)) {
			return null;
		}
		
		if (mDirectoryEntriesList == null) {
			return null;
		}
		
		for (MailDirectoryEntry entry : mDirectoryEntriesList) {
			if (entry != null) {
				if (!TextUtils.isEmpty(entry.mEmail)) {
					if (entry.mEmail.equalsIgnoreCase(emailAddress)) {
						return entry;
					}
				}
			}
		}
		
		return null;
	}
}
