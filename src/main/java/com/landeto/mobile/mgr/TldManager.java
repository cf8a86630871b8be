package com.landeto.mobile.mgr;

import com.landeto.mobile.TldInfo;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.TldHandler;

/**
 * TLD document manager, responsible for TLD document specific implementation and properties,
 * extending the base class of {@link CSADocManager}
 */
public class TldManager extends CSADocManager<TldInfo>
{
    //Holder for the only TLD manager, implemented as a singleton pattern
    private static CSADocManager<TldInfo> instance;

    //Initialize the instance
    static
    {
        // Static blocks run in source order, so this must stay before the loadStore block below.
        instance = new TldManager();
    }

    //MD5 key to identify TLD markup response from CSA
    private String AVAILABLE_TLD_MD5 = "AvailableTldsMD5";

    /**
     * Initialize {@link TldManager} from cache
     */
    static {
        // The instance exists here, and its MD5 key field was already set by its constructor.
        instance.loadStore(new TldHandler(), "AvailableTlds.xml" );
    }

    /**
     * Return the only tld manager
     * @return the only tld manager
     */
    public static CSADocManager<TldInfo> getInstance()
    {
        // Always the same object created in the static block.
        return instance;

    }

    /**
     * Implemented method checking if TLD markup should be updated
     * @return {@link com.landeto.mobile.android.GDAndroidConstants#UPDATE_TLDS}
     */
    protected boolean shouldCheckUpdate()
    {
        // Constant switch for whether the TLD markup is refreshed from CSA.
        return GDAndroidConstants.UPDATE_TLDS;
    }

    /**
     * Implemented method to retrieve response from CSA
     * @return {@link com.landeto.mobile.android.ws.GDCSAClient#availableTldsWS()}
     * @throws WebServicesException
     */
    protected String getWSResponse() throws WebServicesException
    {
        // Fetches the available TLD markup from CSA; may throw WebServicesException.
        return GDCSAClient.instance().availableTldsWS();
    }

    /**
     * Returns MD5 key configuration item
     * @return MD5 key configuration item
     */
    protected String getMD5Key()
    {
        // Configuration key under which the TLD markup MD5 is stored.
        return AVAILABLE_TLD_MD5;
    }
        
}
