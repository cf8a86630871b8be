package com.landeto.mobile.android.off;

/**
 * Instance of RenameParams when we are renaming a folder
 */
public class RenameFolderParams extends RenameParams {

  public String folderId;
  
  /**
   * Creates an instance of RenameFolderParams
   *
   * @param folderObjectID the id of the folder to rename
   * @param newName the new name of the folder
   */
  public RenameFolderParams(String folderObjectID, String newName) {
    // overwriteOption keeps the inherited default of fail unless the caller sets it.
    folderId = folderObjectID;
    this.newName = newName;
  }
}
