/*
 * Checked exception for OFF client failures, wrapping either a cause exception or an OFFError;
 * error stays null otherwise.
 */
package com.landeto.mobile.android.off;

import com.landeto.mobile.android.off.response.OFFError;

public class OFFClientException extends Exception {
	public OFFError error;
	
	public OFFClientException(Exception e) {
		super(e);
	}

	public OFFClientException(OFFError error) {
		super();
		this.error = error;
	}
}
