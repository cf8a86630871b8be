package com.landeto.mobile.android.off;

import com.landeto.mobile.android.off.response.BooleanSuccessResult;

/**
 * When a folder is renamed. it may fail. Returns a result.
 */
public class RenameFolderResult extends BooleanSuccessResult {
  
  /**
   * This is the folder name carried back with the success result.
   */
  public String folderName;

}
