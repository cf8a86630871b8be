package com.landeto.mobile.android.off;

import com.landeto.mobile.android.off.response.BooleanSuccessResult;

/**
 * When a file is renamed. it may fail. Returns a result.
 */
public class RenameFileResult extends BooleanSuccessResult {
  
  /**
   * This is the file name carried back with the success result.
   */
  public String fileName;

}
