/*
 * Loads the config document and keeps it only in memory. loadConfig also records the result as the
 * default config.
 */
package com.landeto.mobile.mgr;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.ConfigData;
import com.landeto.mobile.sax.ConfigHandler;

public class ConfigDocManager extends CSADocManager<ConfigData> {

	private static ConfigDocManager instance = new ConfigDocManager();
	private ConfigData defaultConfig;
	
	static {
		instance.loadStore(new ConfigHandler(), "Config.xml");
	}
	
	public ConfigData getDefaultConfig() {
		return defaultConfig;
	}
	
	public static ConfigDocManager getInstance() {
		return instance;
	}
	
	@Override
	protected boolean shouldCheckUpdate() {
		return GDAndroidConstants.UPDATE_CONFIG;
	}

	@Override
	protected boolean shouldAlwaysUpdate() {
		// Uses the same flag as shouldCheckUpdate, so when checks are on the service copy is
		// always fetched, with no MD5 comparison.
		return GDAndroidConstants.UPDATE_CONFIG;
	}
	
	@Override
	protected String getWSResponse() throws WebServicesException {
		String response = GDCSAClient.instance().getXMLWs("config");
		return response;
	}

	@Override
	protected String getMD5Key() {
		// There is no MD5 key; while shouldAlwaysUpdate is true it is never looked up.
		return null;
	}
	
	@Override
	protected boolean shouldStoreDocs() {
		// Nothing is read from or written to local storage, so each load starts from the bundled
		// defaults.
		return false;
	}

	public ConfigData loadConfig() {
		// Returns the default or earlier-held copy at once; a later service update replaces
		// csaObject but leaves defaultConfig as it is.
		ConfigData loadedDefaultDoc = loadCSAObject(null, null);
		defaultConfig = loadedDefaultDoc;
		return defaultConfig;
	}

	@Override
	public void clearInstanceData() {
		super.clearInstanceData();
		defaultConfig = null;
	}


}
