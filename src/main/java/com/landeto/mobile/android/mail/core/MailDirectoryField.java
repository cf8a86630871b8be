/*
 * Holds a directory field's ID, type ID and name as public fields.
 */
package com.landeto.mobile.android.mail.core;

public class MailDirectoryField {
	public int mFieldID;
	public int mTypeID;
	public String mFieldName;
	
	public MailDirectoryField () {
		// empty constructor
	}
}
