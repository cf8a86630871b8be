package com.landeto.mobile.android.off;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the user information of an OFF account. Uses Android parcels.
 */
public class UserOFFAccount implements Parcelable {

  /** Required static factory used to create new instances. */
  public static final Parcelable.Creator<UserOFFAccount> CREATOR = new Parcelable.Creator<UserOFFAccount>() {

    /** {@inheritDoc} */
    public UserOFFAccount createFromParcel(final Parcel sourceParcel) {
      // All fields are filled through readFromParcel.
      return new UserOFFAccount(sourceParcel);
    }

    /** {@inheritDoc} */
    public UserOFFAccount[] newArray(final int size) {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Name of the OFF product this account represents.
   */
  public String mProductName;

  /**
   * UID for the OFF account
   */
  public String mAccountUid;

  /**
   * Username for the OFF account.
   */
  public String mUserId;

  /**
   * Email address the OFF account is linked to, if any.
   */
  public String mEmail;

  /**
   * Creates a new empty user account.
   */
  public UserOFFAccount() {
    // Nothing to do
  }

  /**
   * Creates a new user account and initializes it from the specified parcel.
   *
   * @param sourceParcel parcel from which to create the account.
   */
  public UserOFFAccount(final Parcel sourceParcel) {
    readFromParcel(sourceParcel);
  }

  /**
   * Describes the kinds of special objects contained in this Parcelable's marshaled
   * representation.
   *
   * @return integer representing a bitmask of special object features.
   */
  public int describeContents() {
    // No file descriptors are written, so there are no special contents to flag.
    return 0;
  }

  /**
   * Flattens this object into a {@code Parcel}.
   *
   * @param destParcel The Parcel in which the object should be written.
   * @param flags Additional flags about how the object should be written. May be 0 or
   *        PARCELABLE_WRITE_RETURN_VALUE.
   */
  public void writeToParcel(final Parcel destParcel, final int flags) {
    // The write order must match readFromParcel exactly: userId, productName, accountUid, email.
    // All four are strings, so a mismatch silently swaps values instead of failing.
    destParcel.writeString(mUserId);
    destParcel.writeString(mProductName);
    destParcel.writeString(mAccountUid);
    destParcel.writeString(mEmail);
  }

  /**
   * Initializes this account from the specified source.
   *
   * @param sourceParcel source parcel
   */
  public void readFromParcel(final Parcel sourceParcel) {
    // Reads follow the same order writeToParcel uses. A change to one method must be made in the
    // other as well.
    mUserId = sourceParcel.readString();
    mProductName = sourceParcel.readString();
    mAccountUid = sourceParcel.readString();
    mEmail = sourceParcel.readString();
  }

}
