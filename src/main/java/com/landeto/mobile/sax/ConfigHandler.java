/*
 * Collects the text of each ConfigElement into ConfigData under its name attribute, and records
 * the MD5 attribute of the Config root. csaObject points at the same ConfigData from construction
 * onward. When the document ends, Config.doneLoading is set.
 */
package com.landeto.mobile.sax;

import android.util.Log;

import com.landeto.mobile.android.sax.CSADocObjectHandler;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigData;
import com.landeto.mobile.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ConfigHandler extends CSADocObjectHandler<ConfigData>
{
	String m_sCurrentName;
	private String m_sCurrentType;
	/**
	 * Created once per handler, so parsing two documents with one instance adds both into the same
	 * ConfigData.
	 */
	private ConfigData m_oConfig = new ConfigData();


	private StringBuilder mTextBuilder;

	public ConfigHandler() {
		super();
		csaObject = m_oConfig;
		mTextBuilder = new StringBuilder();
	}

	@Override
	public void endDocument() throws SAXException
	{
		// An empty result is only logged; loading is still marked as done.
		if (m_oConfig.getCount() == 0)
		{
			Log.e("gd", "Config loaded empty from CSA?? (count==0 handler)");
		}
		csaObject = m_oConfig;
		Config.doneLoading = true;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes attrs) {

		// Starting each element with an empty buffer keeps a value from including text from
		// earlier elements.
		mTextBuilder.setLength(0);


		if (name.compareTo("Config") == 0)
		{
			// <Config MD5="0c46936e8db8c4d9baf8c310607e60c9">
			m_oConfig.setMD5(attrs.getValue("MD5"));
		}
		else if (name.compareTo("ConfigElement") == 0)
		{
			// <ConfigElement name="..." type="String">value</ConfigElement>
			m_sCurrentName = attrs.getValue("name");
			m_sCurrentType = attrs.getValue("type");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.compareTo("ConfigElement") == 0)
		{
			// The text gathered since the last start tag is stored under the name of the most
			// recent ConfigElement, after fixLocalAmpSymbols is applied.
			String cleaned = Utils.xml().fixLocalAmpSymbols(mTextBuilder.toString());
			m_oConfig.setConfigValue(m_sCurrentName, cleaned);
		}
	}

	public void warning(SAXParseException e) {
	}

	@Override
    public void characters(char[] ch, int start, int length) {
		mTextBuilder.append(ch,start,length);
	}
}
