package com.landeto.mobile.android.off;

/**
 * When we rename something, we pass these params to the rename rest call.
 */
public abstract class RenameParams {

  public String newName;
  /**
   * This defaults to fail, and a different option has to be set explicitly.
   */
  public OFFRestApi.OverwriteOption overwriteOption = OFFRestApi.OverwriteOption.fail;

}
