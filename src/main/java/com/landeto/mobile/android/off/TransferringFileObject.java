/*
 * A file entry that also tracks its transfer direction or end state and its percent progress.
 */
package com.landeto.mobile.android.off;

public class TransferringFileObject extends FileObject {

  TransferType transferType;
  int percentProgress;

  public TransferringFileObject(TransferType uploading) {
    transferType = uploading;
  }

  enum TransferType {
    uploading, downloading, done, canceled
  }

}
