/*
 * Holds the file and folder entries of a folder listing; add appends to a list that starts empty,
 * so entries keep the order they were added.
 */
package com.landeto.mobile.android.off.response;

import com.landeto.mobile.android.off.AbstractFolderObject;

import java.util.ArrayList;
import java.util.List;

public class FolderContentsResult extends AbstractOFFResult {

    public List<AbstractFolderObject> folderObjects = new ArrayList<AbstractFolderObject>();

    public void add(AbstractFolderObject afob) { folderObjects.add(afob); }
}
