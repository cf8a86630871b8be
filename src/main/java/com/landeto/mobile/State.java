/*
 * Serializable record for one state: name, code, numeric id and an int country field.
 */
package com.landeto.mobile;

import java.io.Serializable;

public class State implements Serializable {
	private static final long serialVersionUID = -6208436813652658334L;
	public String name;
	public String code;

	public int id;

	public int country;

}
