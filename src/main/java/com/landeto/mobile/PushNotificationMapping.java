/*
 * Indexes views by their mappingID detail so that an ID from a push notification can be resolved
 * to a GDView. The MD5 key of the mapping packet is kept alongside.
 */
package com.landeto.mobile;

import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.utils.StringUtil;

import java.util.HashMap;

public class PushNotificationMapping implements CSADocObject {

  private static final long serialVersionUID = 756168374819520905L;
  
  private static final String MAPPING_ID = "mappingID";
  
  public String md5;
  
  private HashMap<String, GDView> viewMap;
  
  public PushNotificationMapping() {
    this.viewMap = new HashMap<String, GDView>();
  }
  
  public String getMD5() {
    return this.md5;
  }
  
  /**
   * Views whose mappingID is blank are skipped, and a repeated ID replaces the view stored
   * earlier. getView returns null for an ID that was never mapped.
   */
  public void mapView(GDView view) {
    String mappingID = view.getDetail(MAPPING_ID);
    
    if (StringUtil.isNotBlank(mappingID)) {
      this.viewMap.put(mappingID, view);
    }
  }

  public GDView getView(String viewID) {
    return this.viewMap.get(viewID);
  }

}
