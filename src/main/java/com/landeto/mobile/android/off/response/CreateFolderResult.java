/*
 * Carries any error from AbstractOFFResult plus a mutable FolderObject list that starts empty.
 */
package com.landeto.mobile.android.off.response;

import com.landeto.mobile.android.off.FolderObject;

import java.util.ArrayList;
import java.util.List;

public class CreateFolderResult extends AbstractOFFResult {

    public List<FolderObject> folders = new ArrayList<FolderObject>();
}
