/*
 * Pairs a MessageHeader with a list index and a selection flag so all three can travel together in
 * one Parcel. writeToParcel writes the int index, then a one-element boolean array, then the
 * nested header. The Parcel constructor reads those three items back in that same order.
 */
package com.landeto.mobile.android.mail.core;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageHeaderOption implements Parcelable {
	
	/**
	 * Stays -1 until setIndex is called.
	 */
	private int mIndex = -1;
	private boolean mIsSelected = false;
	private MessageHeader mMessageHeader = null;
	
	public MessageHeaderOption() {}
	
	public MessageHeaderOption(Parcel parcel) {
		mIndex = parcel.readInt();
		boolean[] booleans = new boolean[1];
		parcel.readBooleanArray(booleans);
		mIsSelected = booleans[0];
		// The class loader of this class is used to find MessageHeader's CREATOR, which sits in
		// the same package.
		mMessageHeader = (MessageHeader)parcel.readParcelable(MessageHeaderOption.class.getClassLoader());
	}
	
	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setIsSelected(boolean selected) {
		this.mIsSelected = selected;
	}

	public MessageHeader getMessageHeader() {
		return mMessageHeader;
	}
	
	public void setMessageHeader(MessageHeader messageHeader) {
		mMessageHeader = messageHeader;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeInt(mIndex);dest.writeBooleanArray(new boolean[]{mIsSelected});
		dest.writeParcelable(mMessageHeader, 0);
	}
	
	public static final Parcelable.Creator<MessageHeaderOption> CREATOR = 
		new Parcelable.Creator<MessageHeaderOption>() {
		
		@Override
		public MessageHeaderOption createFromParcel(Parcel source) {
			return new MessageHeaderOption(source);
		}

		@Override
		public MessageHeaderOption[] newArray(int size) {
			// Arrays of this type cannot be built through the creator; newArray throws.
			throw new UnsupportedOperationException();
		}
	};
}
