/*
 * Keeps message headers in insertion order under Long keys, along with folder and session validity
 * flags and an unread count that stays -1 until set. getMessageHeader copies the values into an
 * array in that order and returns the entry at a position, or null when the position is out of
 * range.
 */
package com.landeto.mobile.android.mail.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

public class MessageHeaderMap extends LinkedHashMap<Long, MessageHeader> {
	
	public boolean invalidFolder = false;
	public boolean invalidSession = false;
	public int folderUnreadCount = -1;
	
	public MessageHeaderMap() {}
	
	public MessageHeader getMessageHeader(int position) {
		MessageHeader mh = null;
		MessageHeader[] mhArray = getMessageHeaders();
		if (mhArray != null) {
			if (position >= 0 && position < mhArray.length) {
				mh = mhArray[position];
			}
		}
		return mh;
	}
	
	public MessageHeader[] getMessageHeaders() {
		Collection<MessageHeader> mhCollection = Collections.synchronizedCollection(values());
		return mhCollection.toArray(new MessageHeader[0]);
	}
}
