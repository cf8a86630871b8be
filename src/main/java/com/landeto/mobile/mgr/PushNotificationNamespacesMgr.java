/*
 * Manages the push notification namespaces document. It is loaded from
 * PushNotificationNamespaces.xml and refreshed from the matching web service when its update flag
 * is on.
 */
package com.landeto.mobile.mgr;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.core.notifications.PushNotificationNamespaces;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.PushNotificationNamespacesHandler;

public class PushNotificationNamespacesMgr extends CSADocManager<PushNotificationNamespaces> {

	private static PushNotificationNamespacesMgr instance = new PushNotificationNamespacesMgr();
	
	static {
		// Runs right after the instance field in textual order, so the store is ready when
		// getInstance first returns.
		instance.loadStore(new PushNotificationNamespacesHandler(), "PushNotificationNamespaces.xml");
	}
		
	public static PushNotificationNamespacesMgr getInstance() {
		return instance;
	}

	@Override
	protected boolean shouldCheckUpdate() {
		return GDAndroidConstants.UPDATE_PUSH_NOTIFICATION_NAMESPACES;
	}

	@Override
	protected String getWSResponse() throws WebServicesException {
		return GDCSAClient.instance().getXMLWs("PushNotificationNamespaces");
	}

	@Override
	protected String getMD5Key() {
		// The config value under this key is compared with the document's MD5 to decide whether to
		// refetch.
		return "PushNotificationNamespacesMD5";
	}

}
