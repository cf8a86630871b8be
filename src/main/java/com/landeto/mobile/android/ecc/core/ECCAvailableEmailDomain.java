/*
 * Holds one available email domain and orders domains by domain name.
 */
package com.landeto.mobile.android.ecc.core;

/**
 * ECCAvailableEmailDomain class holds information about ECC subscriptions email available domains.
 */
public class ECCAvailableEmailDomain implements Comparable<ECCAvailableEmailDomain> {
	public String mParentResourceType;
	public String mParentResourceID;
	public String mIsForeign;
	public String mDomainName;

	public int compareTo(ECCAvailableEmailDomain another) {
		if(another == null) {
			throw new NullPointerException();
		}

		// A null name is overwritten with an empty string on both compared objects, so compareTo
		// changes them, and such domains sort before named ones.
		if(this.mDomainName == null) {
			this.mDomainName = "";
		}

		if(another.mDomainName == null) {
			another.mDomainName = "";
		}

		return this.mDomainName.compareTo(another.mDomainName);
	}
}
