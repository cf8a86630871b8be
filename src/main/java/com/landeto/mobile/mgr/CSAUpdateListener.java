/*
 * Callbacks a document manager uses to report the result of a service check.
 */
package com.landeto.mobile.mgr;

import com.landeto.mobile.CSADocObject;

public interface CSAUpdateListener<T extends CSADocObject> {
	void updatedFromWS(T csaObject);
	void noUpdateFromWS(T csaObject);
}
