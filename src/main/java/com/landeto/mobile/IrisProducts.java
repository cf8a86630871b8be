/*
 * Collects IrisProduct entries in a list that starts empty, and returns its md5 string through
 * getMD5 for CSADocObject.
 */
package com.landeto.mobile;

import java.util.ArrayList;
import java.util.List;

public class IrisProducts implements CSADocObject {
	
	
	public String md5;
	
	public List<IrisProduct> products = new ArrayList<IrisProduct>();

	/**
	 * @return the md5
	 */
	public String getMD5() {
		return md5;
	}
	
}
