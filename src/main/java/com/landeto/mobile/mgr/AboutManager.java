/*
 * Provides the single manager for the about document. It is backed by the local file About.xml and
 * refreshed from the about web service when the update flag is on.
 */
package com.landeto.mobile.mgr;

import com.landeto.mobile.AboutInfo;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.AboutHandler;

public class AboutManager extends CSADocManager<AboutInfo>{

	private static final String ABOUT_MD5 = "AboutMD5";
	private static AboutManager instance = new AboutManager();
	
	static {
		// Runs once at class load, after the instance field is set, so the store exists before
		// getInstance hands the instance out.
		instance.loadStore(new AboutHandler(), "About.xml");
	}
	
	public static AboutManager getInstance() {
		return instance;
	}
	
	@Override
	protected boolean shouldCheckUpdate() {
		return GDAndroidConstants.UPDATE_ABOUT;
	}

	@Override
	protected String getWSResponse() throws WebServicesException {
		return GDCSAClient.instance().aboutWS();
	}

	@Override
	protected String getMD5Key() {
		// Its config value is compared with the held document's MD5 to decide whether to refetch.
		return ABOUT_MD5;
	}

}
