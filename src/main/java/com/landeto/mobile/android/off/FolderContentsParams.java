/*
 * Options for listing one folder's contents. Its defaults are both files and folders, sorted by
 * name, no shares, no MD5, and offset and limit of 0. Each static isDefault check reports whether
 * a value equals the matching default. Callers can therefore tell which options differ from the
 * defaults.
 */
package com.landeto.mobile.android.off;

public class FolderContentsParams {
    public String folderID;
    public OFFRestApi.ListType listType = OFFRestApi.ListType.both;
    public OFFRestApi.SortBy sortBy = OFFRestApi.SortBy.name;
    public boolean includeShares = false;
    public boolean includeMD5 = false;
    public int offset = 0;
    /**
     * A limit of 0 is the default value, as isDefaultLimit confirms.
     */
    public int limit = 0;
    
    private static final int DEFAULT_LIMIT = 0;
	private static final int DEFAULT_OFFSET = 0;

    public FolderContentsParams(String folder_id) {
        folderID = folder_id;
    }

	public static boolean isDefaultOffset(int offset) {
		return (offset == DEFAULT_OFFSET);
	}

	/**
	 * equals is called on the constant, so a null list type is reported as not default rather than
	 * throwing.
	 */
	public static boolean isDefault(OFFRestApi.ListType listType) {
		return OFFRestApi.ListType.both.equals(listType);
	}
	
	public static boolean isDefault(OFFRestApi.SortBy sortBy) {
		return OFFRestApi.SortBy.name.equals(sortBy);
	}

	public static boolean isDefaultIncludeShares(boolean includeShares) {
		return !includeShares;
	}

	public static boolean isDefaultIncludeMD5(boolean includeMD5) {
		return !includeMD5;
	}
	
	public static boolean isDefaultLimit(int limit) {
		return (limit == DEFAULT_LIMIT);
	}
    
}
