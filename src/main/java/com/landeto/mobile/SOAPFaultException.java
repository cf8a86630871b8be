/*
 * Checked exception carrying the text of a SOAP fault reported by a service.
 */
package com.landeto.mobile;

public class SOAPFaultException extends Exception {
	public SOAPFaultException(String sMsg) {
		super(sMsg);
	}
}
