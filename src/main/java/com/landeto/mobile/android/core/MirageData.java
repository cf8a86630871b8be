package com.landeto.mobile.android.core;

import java.util.Set;
import java.util.TreeSet;

/**
 * This is the data structure that holds the result of a WS call to load data
 * from CSA about the "mirage" which is the visual that overlays the products
 * that a customer has thru an Accounts call.
 */
public class MirageData {
	
	/**
	 * MirageObjects kept sorted by their order in this Set 
	 */
	TreeSet<MirageObject> mirageObjects = new TreeSet<MirageObject>(new OrderedItemComparator());

	/**
	 * Milliseconds since the epoch, set by MirageController after a successful load. It is 0 until
	 * then.
	 */
	private long loadedTimestamp;
	
	public Set<MirageObject> getMirageObjects() {
		return mirageObjects;
	}

	/**
	 * Add a mirageOb to the proper place in the sorted set
	 */
	public void add(MirageObject mirageOb){
		// The comparator never returns 0, so add never rejects an item as a duplicate, even the
		// same object added twice.
		mirageObjects.add(mirageOb);
	}
	/**
	 * The timestamp in millis that we loaded this data
	 */
	public void setLoadedTimestamp(long loadedTimestamp) {
		this.loadedTimestamp = loadedTimestamp;
	}

	public long getLoadedTimestamp() {
		return loadedTimestamp;
	}
	

}
