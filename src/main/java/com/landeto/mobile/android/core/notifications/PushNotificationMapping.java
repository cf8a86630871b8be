package com.landeto.mobile.android.core.notifications;

import com.landeto.mobile.CSADocObject;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.utils.StringUtil;

import java.util.HashMap;

/**
 * Received as part of a CSA doc.
 */
public class PushNotificationMapping implements CSADocObject {

    private static final long serialVersionUID = 756168374819520905L;
    private static final String MAPPING_ID = "mappingID";

    public String md5;

    /**
     * Keyed by each view's mappingID detail, which is the view id sent in pushes.
     */
    private HashMap<String, GDView> viewMap = new HashMap<String, GDView>();

    @Override
    public String getMD5() {
        return md5;
    }

    /**
     * Add the view to this mapping; the mapping is determined from the view's detail called MAPPING_ID
     *
     * @param gdview The view being mapped.
     */
    public void mapView(GDView gdview) {
        // Views with a blank mapping ID are not mapped. A later view with the same ID replaces the
        // earlier one.
        String mappingID = gdview.getDetail(MAPPING_ID);
        if (StringUtil.isNotBlank(mappingID)) {
            viewMap.put(mappingID, gdview);
        }
    }

    /**
     * Get the GDView associated with the given mappingID.
     *
     * @param key The mapping ID for which we want to retrieve a view.
     * @return The view that's mapped against the mapping ID as indicated when mapView was called for a view.
     */
    public GDView getView(String key) {
        // Returns null for an ID that no view was mapped under.
        return viewMap.get(key);
    }

}
