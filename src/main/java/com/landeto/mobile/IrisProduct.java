/*
 * Serializable holder for one product entry: id, text and order strings.
 */
package com.landeto.mobile;

import java.io.Serializable;

public class IrisProduct implements Serializable {
		
	public String id;
	
	public String text;
	
	public String order;

}
