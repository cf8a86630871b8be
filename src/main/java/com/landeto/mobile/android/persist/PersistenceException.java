/*
 * A checked exception wrapping whatever failure Persist hit while writing or reading.
 */
package com.landeto.mobile.android.persist;

public class PersistenceException extends Exception {
	
	  public PersistenceException(Exception e) {
	    super(e);
	  }
	}
