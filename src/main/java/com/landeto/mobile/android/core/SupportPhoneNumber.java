/*
 * Mutable holder pairing a support phone number with its source string.
 */
package com.landeto.mobile.android.core;

public class SupportPhoneNumber
{

	public String	number;
	public String	source;

}
