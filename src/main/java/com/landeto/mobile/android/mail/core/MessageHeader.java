/*
 * Holds one mail message's header fields, flags, bodies and attachments, and moves them across
 * Android Parcels. writeToParcel packs the fields into typed arrays in a fixed order (strings,
 * booleans, the int, longs, then the attachment list), and readFromParcel unpacks them in that
 * same order, so both methods and the COUNT_ constants must change together. getReplyToAllCC
 * builds a comma-joined, de-duplicated recipient list from to and cc, leaving out the sender and
 * the current account's address.
 */
package com.landeto.mobile.android.mail.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.GDMail;
import com.landeto.mobile.utils.QAModeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class MessageHeader implements Parcelable {

	public long headerNum;
	public long msgDate;
	public long msgUid;
	public long internalDate;
	public long msgSize;
	public long folderNum;
	public boolean isRead; /* Read Flag */
	public boolean isAnswered; /* Answered Flag */
	public boolean isForwarded; /* Forwarded Flag */
	public boolean isRecallable; /* Recallable Flag */
	public boolean hasAttachment; /* Attachment Flag */
	public boolean flagged;  /* Flagged */
	public boolean isDraft;  /* Drafted */
	public boolean isPreferred; /* Preferred */
	
	public String to;
	public String cc;
	public String bcc;
	public String subject;
	public String subjectSort;
	public String fromField;
	public String fromSort;
	public String replyTo;
	public String messageId; /* Unique identifier of the Message */
	public String filename;
	public String toSort;  
	public String modifiedDateStr; 
	public String body;
	public String textBody;
	public int priority;
	public ArrayList<MessageAttachment> mAttachments = null;

	@Override
	public String toString() {
		return subject;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		QAModeUtil.log("Write MessageHeader to parcel: " + dest);
		// The position of each string here is its index in readFromParcel: cc is index 0 and
		// textBody index 13, giving the 14 entries that COUNT_STRINGS expects.
		dest.writeStringArray(new String[]{cc, bcc, filename, fromField,
											fromSort, messageId, modifiedDateStr,
											replyTo, subject, subjectSort, to, toSort, body, textBody});
		// mIsNil goes first, so the reader takes booleans[0] as mIsNil; the 9 entries must equal
		// COUNT_BOOLEANS.
		dest.writeBooleanArray(new boolean[]{mIsNil, flagged, hasAttachment, isAnswered, isDraft, isForwarded, 
											 isPreferred, isRead, isRecallable});
		
		dest.writeIntArray(new int[]{priority});
		dest.writeLongArray(new long[]{internalDate, msgDate, folderNum, headerNum, msgSize, msgUid});
		// The attachment list is written after the longs, so readFromParcel must read it last.
		dest.writeTypedList(mAttachments);
	}
	
	/**
	 * Each count must equal the length of the matching array written in writeToParcel, because the
	 * array reads expect the written length and fail on a mismatch.
	 */
	private static final int COUNT_STRINGS = 14;
	private static final int COUNT_BOOLEANS = 9;
	private static final int COUNT_INTS = 1;
	private static final int COUNT_LONGS = 6;
	
	public void readFromParcel(Parcel in) {
		QAModeUtil.log("read from parcel: " + in);
		String[] strings = new String[COUNT_STRINGS];
		boolean[] booleans = new boolean[COUNT_BOOLEANS];
		long[] longs = new long[COUNT_LONGS];
		int[] ints = new int[COUNT_INTS];
		
		in.readStringArray(strings);
		in.readBooleanArray(booleans);
		in.readIntArray(ints);
		in.readLongArray(longs);

		int i = 0;
		cc = strings[i++];
		bcc = strings[i++];
		filename = strings[i++];
		fromField = strings[i++];
		fromSort = strings[i++];
		messageId = strings[i++];
		modifiedDateStr = strings[i++];
		replyTo = strings[i++];
		subject = strings[i++];
		subjectSort = strings[i++];
		to = strings[i++];
		toSort = strings[i++];
		body = strings[i++];
		textBody = strings[i++];
				
		i = 0;
		mIsNil = booleans[i++];
		flagged = booleans[i++];
		hasAttachment = booleans[i++];
		isAnswered = booleans[i++];
		isDraft = booleans[i++];
		isForwarded = booleans[i++];
		isPreferred = booleans[i++];
		isRead = booleans[i++];
		isRecallable = booleans[i++];
		
		i = 0;
		priority = ints[i++];
		
		i = 0;
		internalDate = longs[i++];
		msgDate = longs[i++];
		folderNum = longs[i++];
		headerNum = longs[i++];
		msgSize = longs[i++];
		msgUid = longs[i++];

		// readTypedList fills an existing list, so one is created first when none is held.
		if (mAttachments == null) {
			mAttachments = new ArrayList<MessageAttachment>();
		}
		in.readTypedList(mAttachments, MessageAttachment.CREATOR);
	}

	public static final Parcelable.Creator<MessageHeader> CREATOR = new Parcelable.Creator<MessageHeader>() {
		@Override
		public MessageHeader createFromParcel(Parcel source) {
			return new MessageHeader(source);
		}

		@Override
		public MessageHeader[] newArray(int size) {
			// Arrays of MessageHeader cannot be made through this creator; calling newArray
			// throws.
			throw new UnsupportedOperationException();
		}
	};

	public MessageHeader(Parcel p) {
		readFromParcel(p);
	}

	public MessageHeader() {}

	public boolean mIsNil = false;
	
	/**
	 * Splits to and cc on commas, turns each entry into an address with GDMail.getEmailAddress,
	 * and keeps the first occurrence of each in encounter order. Entries matching the sender or
	 * the current account are left out, and null is returned, not an empty string, when nothing is
	 * left. Example: with extracted addresses A, M, B, A, sender B and account M, the result is
	 * "A".
	 */
	public String getReplyToAllCC() {
		String retVal = null;
		
		ArrayList<String> allTo = new ArrayList<String>();
		String[] tokens = to != null ? to.split(",") : null;
		if (tokens != null && tokens.length > 0) {
			allTo.addAll(Arrays.asList(tokens));
		}
		if (cc != null && cc.length() > 0) {
			tokens = cc.split(",");
			if (tokens != null && tokens.length > 0) {
				allTo.addAll(Arrays.asList(tokens));
			}
		}
		
		final String fromAddr = GDMail.getEmailAddress(fromField);
		// The current account is dereferenced directly, so one must be set before this is called.
		final String acctEmail = AccountManager.getInstance().getCurrentAccount().getEmail();
		
		Set<String> finalSet = new LinkedHashSet<String>();
		for (String ea : allTo) {
			final String toAddr = GDMail.getEmailAddress(ea);
			if (toAddr != null) {
				if ((!toAddr.equals(fromAddr)) && (!finalSet.contains(toAddr))) {
					finalSet.add(toAddr);
				}
				// This runs for every occurrence, so the account's own address is removed even if
				// an earlier match added it.
				if (toAddr.equals(GDMail.getEmailAddress(acctEmail))) {
					finalSet.remove(toAddr);
				}
			}
		}
		
		if (finalSet.size() > 0) {
			final StringBuilder retValBuilder = new StringBuilder();
			for (Iterator<String> it = finalSet.iterator(); it.hasNext(); ) {
				retValBuilder.append(it.next());
				if (it.hasNext()) {
					retValBuilder.append(",");
				}
			}
			retVal = retValBuilder.toString();
		}
		
		return retVal;
	}
	
	public void addAttachment(MessageAttachment a) {
		if (mAttachments == null) {
			mAttachments = new ArrayList<MessageAttachment>();
		}
		mAttachments.add(a);
	}
}
