/*
 * Manages the legal document with the shared load and update logic, reading it from Legal.xml and
 * from the legal web service.
 */
package com.landeto.mobile.mgr;

import com.landeto.mobile.LegalInfo;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.LegalHandler;

public class LegalManager extends CSADocManager<LegalInfo> {
	private static final String LEGAL_MD5 = "LegalMD5";
	/**
	 * Static selection held for callers; nothing in this class reads or sets it.
	 */
	public static LegalInfo.LegalCategory currentLegalCategory;
	
	private static LegalManager instance = new LegalManager();
	
	static {
		instance.loadStore(new LegalHandler(), "Legal.xml");
	}

	private LegalInfo legalInfo;

	public static LegalManager getInstance() {
		return instance;
	}

	@Override
	protected boolean shouldCheckUpdate() {
		return GDAndroidConstants.UPDATE_LEGAL;
	}

	@Override
	protected String getWSResponse() throws WebServicesException {
		return GDCSAClient.instance().legalWS();
	}

	@Override
	protected String getMD5Key() {
		return LEGAL_MD5;
	}

	/**
	 * Callback type for legal updates; this class never calls it.
	 */
	public interface LegalListener {
		
		void onLegalInfoUpdated(LegalInfo legalInfo);
		
	}
	

}
