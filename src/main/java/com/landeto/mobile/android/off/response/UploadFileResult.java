/*
 * Indexes uploaded files by name in a HashMap, so a second file with the same name replaces the
 * first and the count reflects distinct names only.
 */
package com.landeto.mobile.android.off.response;

import java.util.HashMap;
import java.util.Set;

/**
 * a parsed representation of the upload result
 */
public class UploadFileResult extends AbstractOFFResult {

    private HashMap<String, UploadedFile> uploadedMap = new HashMap<String, UploadedFile>();

    public void addUploaded(UploadedFile uploaded) {
        uploadedMap.put(uploaded.name, uploaded);
    }

    public UploadedFile getUploaded(String name) {
        return uploadedMap.get(name);
    }

    public int getNumUploaded() { return uploadedMap.size(); }

    /**
     * The key set is a view backed by the map, so later additions show up in it.
     */
    public Set<String> getUploadedNames() { return uploadedMap.keySet(); }

    public UploadedFile getSingleUploadedFile() {
        // With zero or several uploads no single file can be chosen, so null is returned; for
        // exactly one, its only key fetches it.
        if(uploadedMap.size() == 1) {
            return uploadedMap.get(uploadedMap.keySet().iterator().next());
        } else {
            return null;
        }
    }
}
