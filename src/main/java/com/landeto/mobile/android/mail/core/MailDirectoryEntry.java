/*
 * Represents one directory person with an ID, first and last names, a display name and an email,
 * and can be parcelled. Sorting uses first name, then last name, then email, then ID, while
 * equality checks only the display name and email. The static helpers fill the display name from
 * the first and last names.
 */
package com.landeto.mobile.android.mail.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MailDirectoryEntry implements Comparable<MailDirectoryEntry>, Parcelable {
	public int mEntryID;
	public String mFirstName;
	public String mLastName;
	public String mDisplayName;
	public String mEmail;
	
	public MailDirectoryEntry () {
		// empty constructor
	}
	
	public MailDirectoryEntry (Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public String toString() {
		return mEmail;
	}
	
	/**
	 * Compares case-sensitively by first name, last name, email and finally entry ID; for "Ann
	 * Lee" against "Ann Moe" the first names tie and "Lee" sorts before "Moe", so the result is
	 * negative. As a side effect, any null field it reaches is set to "" on both entries.
	 */
	public int compareTo(MailDirectoryEntry another) {
		int ret;
		
		if (another == null) {
			throw new NullPointerException();
		}
		  
		if (mFirstName == null) {
			mFirstName = "";
		}
		
		if (another.mFirstName == null) {
			another.mFirstName = "";
		}
		
		ret = mFirstName.compareTo(another.mFirstName);
		
		if (ret == 0) {
			// mFirstName == another.mFirstName, so compare last names...
			
			if (mLastName == null) {
				mLastName = "";
			}
			
			if (another.mLastName == null) {
				another.mLastName = "";
			}
			
			ret = mLastName.compareTo(another.mLastName);
			
			if (ret == 0) {
				// mLastName == another.mLastName, so compare email...
				
				if (mEmail == null) {
					mEmail = "";
				}
				
				if (another.mEmail == null) {
					another.mEmail = "";
				}
				
				ret = mEmail.compareTo(another.mEmail);
				
				// if email addresses are equal, then just compare by entry ID
				
				if (ret == 0) {
					ret = mEntryID - another.mEntryID;
				} // end if
			} // end if				
		} // end if
		  
		return ret;
	}

	/**
	 * Two entries are equal when their display names and emails match exactly; IDs and first and
	 * last names are ignored, and null fields on both objects are set to "".
	 */
	public boolean equals(Object object) {
		boolean ret = false;
		
		if (this == object) {
			ret = true;
		} else if (object instanceof MailDirectoryEntry) {
			MailDirectoryEntry another = (MailDirectoryEntry) object;
			
			if (mDisplayName == null) {
				mDisplayName = "";
			}
			
			if (another.mDisplayName == null) {
				another.mDisplayName = "";
			}
			
			if (mDisplayName.equals(another.mDisplayName)) {
				if (mEmail == null) {
						mEmail = "";
				}
					
				if (another.mEmail == null) {
					another.mEmail = "";
				}
					
				ret = mEmail.equals(another.mEmail);
			}
			  
		}
		  
		return ret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mEntryID);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mDisplayName);
		dest.writeString(mEmail);
	}
	
	public void readFromParcel(Parcel in) {
		mEntryID = in.readInt();
		mFirstName = in.readString();
		mLastName = in.readString();
		mDisplayName = in.readString();
		mEmail = in.readString();
	}
	
	   
	public static final Parcelable.Creator<MailDirectoryEntry> CREATOR = new Parcelable.Creator<MailDirectoryEntry>() {
		public MailDirectoryEntry createFromParcel(Parcel in) {
			return new MailDirectoryEntry(in);
		}

		public MailDirectoryEntry[] newArray(int size) {
			throw new UnsupportedOperationException();
		}
	};
	
	/**
	 * Clears the builder, then joins the first and last names with one space and skips empty
	 * parts, so "Ann" and "Lee" give "Ann Lee", "Ann" alone gives "Ann", and two empty names give
	 * "". Reusing one builder avoids allocating a new one for each entry.
	 */
	public static final void buildDisplayName(StringBuilder stringBuilder, MailDirectoryEntry mailDirectoryEntry) {
		if (stringBuilder == null) {
			stringBuilder = new StringBuilder();
		}
		
		stringBuilder.setLength(0);
		
		if (!TextUtils.isEmpty(mailDirectoryEntry.mFirstName)) {
			stringBuilder.append(mailDirectoryEntry.mFirstName);
		}
		
		if (!TextUtils.isEmpty(mailDirectoryEntry.mLastName)) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(' ');
			}
			
			stringBuilder.append(mailDirectoryEntry.mLastName);
		}
		
		mailDirectoryEntry.mDisplayName = stringBuilder.toString();
	}
	
	public static final void buildDisplayName(MailDirectoryEntry mailDirectoryEntry) {
		buildDisplayName(null, mailDirectoryEntry);
	}
} // end class
