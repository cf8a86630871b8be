/*
 * Serializable CSADocObject holding a Vector of countries that starts empty, plus an md5 string
 * returned by getMD5; toString reports only the country count.
 */
package com.landeto.mobile;

import java.io.Serializable;
import java.util.Vector;

public class World implements Serializable, CSADocObject {

	public Vector countries = new Vector();
	
	public String md5;

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("World!  Num of countries: "); sb.append(countries.size());
		return sb.toString();
	}
	
	public String getMD5(){
		return md5;
	}
}
