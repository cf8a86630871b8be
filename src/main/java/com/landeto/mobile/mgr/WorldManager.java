package com.landeto.mobile.mgr;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.World;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.CountryHandler;

/**
 * Manager for country data, responsible for the data persistance and data updates
 */
public class WorldManager extends CSADocManager<World> {
	
	//MD5 config propery for Web Service data
	private static final String COUNTRY_MD5 = "CountryMD5";
	
	//Single instance of this class
	private static WorldManager instance = new WorldManager();
	
	static
	{
		// Runs after the instance field above is assigned, loading the country cache into it.
		instance.loadStore(new CountryHandler(), "Country.xml");
	}
	
	/**
	 * Private constructor, we are making this a singleton since only 
	 * one should exist.
	 */
	private WorldManager()
	{
	}
	
	/**
	 * Retrieve the only existing instance 
	 * @return the only WorldManager
	 */
	public static WorldManager getInstance()
	{
		// Always the same object created at class initialization.
		return instance;
	}

	protected boolean shouldCheckUpdate()
	{
		// Constant switch for whether country data is refreshed from CSA.
		return GDAndroidConstants.UPDATE_WORLD_COUNTRIES;
	}

	protected String getWSResponse() throws WebServicesException
	{
		// Fetches country data from CSA; may throw WebServicesException.
		return GDCSAClient.instance().WorldWS();
	}
	
	/**
	 * Get the key for the CSA document
	 */
	@Override
	protected String getMD5Key()
	{
		// Configuration key under which the country data MD5 is stored.
		return COUNTRY_MD5;
	}
}
