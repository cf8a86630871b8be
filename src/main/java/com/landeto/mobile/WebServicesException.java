package com.landeto.mobile;

/**
 * Checked exception for web service failures, built either from a message or by wrapping a cause
 * exception.
 */
public class WebServicesException extends Exception {
	public Exception nestedException;

	public WebServicesException(String s) {
		super(s);
	}

	public WebServicesException(Exception ex) {
		super(ex);
	}
}
