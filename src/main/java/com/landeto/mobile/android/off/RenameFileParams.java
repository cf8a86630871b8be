package com.landeto.mobile.android.off;

/**
 *
 * @see RenameParams
 * Added fileID to signify that this one refers to a file.
 */
public class RenameFileParams extends RenameParams {

  /**
   * fileID names the file to rename, and parentFolderID names the folder that holds it.
   */
  public String fileID;
  public String parentFolderID;
  
  /**
   * Creates an instance of RenameFileParams
   *
   * @param fileID the id of the file to rename
   * @param folderID the id of the folder containing the file
   * @param newName the new name of the file
   */
  public RenameFileParams(String fileID, String folderID, String newName) {
    this.fileID = fileID;
    this.parentFolderID = folderID;
    // newName is inherited, and overwriteOption keeps its default unless the caller changes it.
    this.newName = newName;
  }
}
