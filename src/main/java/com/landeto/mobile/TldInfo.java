/*
 * Holds a parsed list of top-level domains with its MD5 key. tlds stays null until assigned.
 */
package com.landeto.mobile;

import java.io.Serializable;
import java.util.List;

public class TldInfo implements Serializable, CSADocObject {
	public String md5;
	public List<String> tlds;

	public String getMD5() {
		return md5;
	}

}
