package com.landeto.mobile;

import java.io.Serializable;

/**
 * Any CSA xml packet that can be parsed to an object can have an Binary object
 * for business logic for it along with an MD5 key.
 */
public interface CSADocObject extends Serializable {
  /**
   * Implicitly public static final, as all interface fields are.
   */
  static final String MD5 = "MD5";

  String getMD5();

}
