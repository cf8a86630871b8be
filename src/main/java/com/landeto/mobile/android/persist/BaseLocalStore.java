/*
 * Stores one CSADocObject type. load and save serialize it through Persist under a key built from
 * the default XML name and the locale. loadFromDefaultXML parses a bundled asset XML with the
 * supplied SAX handler to produce a starting document. That asset is looked up by full locale
 * first, then by language only, then in the folder without a locale.
 */
package com.landeto.mobile.android.persist;

import android.content.Context;
import android.util.Log;

import com.landeto.mobile.CSADocObject;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class BaseLocalStore<T extends CSADocObject> 
{
	private static final String XML_EXT = ".xml";
	protected Context context;
	private CSADocObjectHandler<T> handler;
	private String defaultXML;
	public String key;
	
	public BaseLocalStore(CSADocObjectHandler<T> handler, String defXML) 
	{
		context = GDAndroidApp.getInstance().getApplicationContext();
		
		this.handler = handler;
		defaultXML = defXML;
		
		// make key
		if(defXML.toLowerCase().contains(XML_EXT))
		{
			// get everything up to .xml
			key = defXML.substring(0,defXML.indexOf(XML_EXT));
		}
		else
		{
			key = defXML;
		}
		// For example, "settings.xml" with locale "en_US" gives the key "settings_en_US", so each
		// locale has its own stored copy.
		key = key+"_"+LocaleUtils.getLocaleString(); 
	}

	public BaseLocalStore(Context ctx) {
		// Only the context is set here; handler, defaultXML and key are left null.
		context = ctx;
	}

	public T loadFromDefaultXML() 
	{
		T csaDoc = null;
		
		try
		{
			InputStream is = getDefaultDocInputStream();
			//Reset handlerResult variable
			handler.csaObject = null;							
			Utils.xml().parseViaSAX(is, handler);
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}				
			}	
			csaDoc = handler.csaObject;
		}
		catch (Exception ex)
		{
			// Any failure while opening or parsing, including a missing asset, ends with null
			// being returned.
			ex.printStackTrace();
		}
			
		return csaDoc;
	}
	
	private InputStream getDefaultDocInputStream()
	{
		InputStream inStream = null;
		
		// With locale "en_US" and "settings.xml", the attempts are "xml/en_US/settings.xml", then
		// "xml/en/settings.xml", then "xml/settings.xml".
		String xmlFile = "xml/" + LocaleUtils.getLocaleString() + "/" + defaultXML;
		
		//Get default xml
		try
		{
			inStream = context.getAssets().open(xmlFile);										
		}	
		catch (IOException ex)
		{			
		    //Lang-only (e.g. "en", "es")
		    if(LocaleUtils.getLocaleString().length() > 3)
		    {
			    xmlFile = "xml/" + LocaleUtils.getLocaleString().substring(0,2) + "/" + defaultXML;
			    try
			    {
			      inStream = context.getAssets().open(xmlFile);
			    }
			    catch (IOException ex2)
			    {
			        //Default
			        xmlFile = "xml/" + defaultXML;
			        try
                    {
                      inStream = context.getAssets().open(xmlFile);
                    }
                    catch (IOException ex3)
                    {                        
                        Log.e("gd", "Unable to find default doc for " + defaultXML);
                    }
			    }
		    }
		    else
		    {
	            //Default
	            xmlFile = "xml/" + defaultXML;
	            try
	            {
	              inStream = context.getAssets().open(xmlFile);
	            }
	            catch (IOException ex2)
	            {                       
	                Log.e("gd", "Unable to find default doc for " + defaultXML);
	            }
		    }		    
		}							
							
		// This is null when none of the candidate asset paths could be opened.
		return inStream;													
	}
	
	public CSADocObjectHandler<T> getHandler() {
		return handler;
	}

	public void save(CSADocObject csaObject) throws PersistenceException {
		// The argument is cast to T without a check and written under this store's key, replacing
		// any earlier file for that key.
		write(getKey(),(T)csaObject);
	}

	public T load() 
	{
		T csaDoc;
		try
		{
			// If the read fails for any reason, such as no file having been saved yet for this
			// key, a warning is logged and null is returned.
			csaDoc = (T) Persist.read(context,getKey());
		}
		catch(Exception ex)		
		{
			Log.w("gd", "not read " + getKey());
			csaDoc = null;
		}		
		return csaDoc;
	}

	String getDefaultXML() {
		return defaultXML;
	}
	
	String getKey() {
		return key;
	}

	protected void write(String key, T ser) throws PersistenceException {	
		Persist.write(context,ser, key);
	}
	
	/*
	 * stores null under this store's key
	 */
	public void clear() {
		try {
			Persist.write(GDAndroidApp.getInstance().getApplicationContext(), null, getKey());
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
	}


}
