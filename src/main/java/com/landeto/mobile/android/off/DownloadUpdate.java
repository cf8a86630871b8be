/*
 * Progress message for downloads, carrying a status text, a completion flag and a byte count. The
 * static instance methods mutate one shared object and return it, so every caller receives the
 * same object. Fields a call does not set keep earlier values; for example, instance(str) leaves
 * completed as it was last set.
 */
package com.landeto.mobile.android.off;

public class DownloadUpdate {
	String status = "";
	static DownloadUpdate instance = new DownloadUpdate();
	boolean completed = false;
	int newBytesRead = 0;
	
	public DownloadUpdate() {}
	public DownloadUpdate(boolean bo) {
		this.completed = bo;
	}
	public DownloadUpdate(String str) {
		this.status = str;
	}
	public DownloadUpdate(boolean bo, String str) {
		this.completed = bo;
		this.status = str;
	}
	public static DownloadUpdate instance(String str) {
		instance.status = str;
		return instance;
	}
	public static DownloadUpdate instance(boolean bo, String str) {
		instance.status = str;
		instance.completed = bo;
		return instance;
	}
	/**
	 * The argument is stored as newBytesRead, and completed and status are reset, so a byte update
	 * never carries an older message or completion flag.
	 */
	public static DownloadUpdate instance(int totalBytesRead) {
		instance.newBytesRead = totalBytesRead;
		instance.completed = false;
		instance.status = "";
		return instance;
	}

}
