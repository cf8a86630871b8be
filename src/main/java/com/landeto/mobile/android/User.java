/*
 * Empty Serializable type whose fixed serialVersionUID pins its serialized form.
 */
package com.landeto.mobile.android;

import java.io.Serializable;

public class User implements Serializable
{
	private static final long serialVersionUID = 2555997430512143127L;
}
