/*
 * Manages the push notification mapping document. It is loaded from PushNotificationMapping.xml
 * and refreshed from the service of the same name when its update flag is on.
 */
package com.landeto.mobile.mgr;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.core.notifications.PushNotificationMapping;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.PushNotificationMappingHandler;

public class PushNotificationMappingMgr extends CSADocManager<PushNotificationMapping> {

	private static final String PUSH_NOTIFICATION_MAPPING_MD5 = "PushNotificationMappingMD5";
	
	private static PushNotificationMappingMgr instance = new PushNotificationMappingMgr();
	
	static {
		instance.loadStore(new PushNotificationMappingHandler(), "PushNotificationMapping.xml");
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the manager, and the store set up in the
	 * static block is shared by all callers.
	 */
	private PushNotificationMappingMgr() {
	}
		
	public static PushNotificationMappingMgr getInstance() {
		return instance;
	}

	@Override
	protected boolean shouldCheckUpdate() {
		return GDAndroidConstants.UPDATE_PUSH_NOTIFICATION_MAPPING;
	}

	@Override
	protected String getWSResponse() throws WebServicesException {
		return GDCSAClient.instance().getXMLWs("PushNotificationMapping");
	}

	@Override
	protected String getMD5Key() {
		// The config value under this key decides whether the held mapping is current.
		return PUSH_NOTIFICATION_MAPPING_MD5;
	}

}
