/*
 * Serializable record for one country: name, numeric id, code, calling code, a support flag and a
 * Vector of State entries filled through addState.
 */
package com.landeto.mobile;

import java.io.Serializable;
import java.util.Vector;

public class Country implements Serializable {
	
	private static final long serialVersionUID = -6159169440445914303L;
	
	public String name;
	public int id;
	public String code;
	public boolean supported;
	public Vector states;
	public int callingCode;

	/**
	 * A new country starts with an empty state list and supported set to false.
	 */
	public Country() {
		states = new Vector();
		supported = false;
	}

	public void addState(State state) {
		states.addElement(state);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Country: ");
		sb.append(name);
		sb.append(" code:"); sb.append( code);
		sb.append(" callingCode: "); sb.append(callingCode);
		sb.append(" (id: "); sb.append(id);
		sb.append(")"); 
		// No separator precedes this text, so the output runs on, as in "(id: 7)Num of States: 3".
		sb.append("Num of States: ");
		sb.append(states.size());
		return sb.toString();
	}
}
