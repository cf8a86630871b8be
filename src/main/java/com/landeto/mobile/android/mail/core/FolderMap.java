/*
 * Keeps mail folders in a concurrent map keyed by each folder's name, so adding a folder replaces
 * any earlier folder of the same name, and also offers a lookup by folder number.
 */
package com.landeto.mobile.android.mail.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class FolderMap extends ConcurrentHashMap<String, MailFolder> {
	
	public FolderMap() {
		super();
	}

	public void add(MailFolder mailFolder) {
		// ConcurrentHashMap rejects null keys, so a folder whose name is null makes this put throw
		// a NullPointerException.
		this.put(mailFolder.getFolderName(), mailFolder);
	}
	
	public Collection<MailFolder> getFolders() {
		return this.values();
	}
	
	public MailFolder getFolder(String key) {
		return this.get(key);
	}
	
	/**
	 * Scans all folders linearly and returns the first whose number matches, or null if none does;
	 * iteration order is unspecified, so with duplicate numbers any of them may come back.
	 */
	public MailFolder getFolderByNum(int folderNum) {
		MailFolder mailFolder = null;
		MailFolder retFolder = null;
		Iterator<MailFolder> mailFolderIter = this.values().iterator();
		
		while(mailFolderIter.hasNext()) {
			mailFolder = mailFolderIter.next();
			if(mailFolder.getFolderNum() == folderNum) {
				retFolder = mailFolder;
				break;
			}
		}
		
		return retFolder;
	}
	
	public boolean authExpired = false;
}
