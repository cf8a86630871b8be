package com.landeto.mobile.mgr;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.core.dpp.TldProductInfo;
import com.landeto.mobile.android.core.dpp.sax.TldProductInfoHandler;
import com.landeto.mobile.android.ws.GDCSAClient;

/**
 * TLD product information document manager, responsible for TLD product document specific implementation and properties,
 * extending the base class of {@link CSADocManager}
 */
public class TldProductInfoMgr extends CSADocManager<TldProductInfo>
{
    //Holder for the only TLD product info manager, implemented as a singleton pattern
    private static TldProductInfoMgr instance;

    //Initialize the instance
    static
    {
        // Static blocks run in source order, so this must stay before the loadStore block below.
        instance = new TldProductInfoMgr();
    }

    //MD5 key to identify TLD product info response from CSA
    private  String TLD_PRODUCT_INFO_MD5 = "TldProductInfoMD5";

    private TldProductInfo tldProductInfo;

    /**
     * Initialize {@link TldProductInfoMgr} from cache
     */
    static {
        // Runs when the class is first initialized, after the instance above exists.
        instance.loadStore(new TldProductInfoHandler(), "TldProductInfo.xml" );
    }

    /**
     * Method checking if TLD product info should be updated
     * @return {@link com.landeto.mobile.android.GDAndroidConstants#UPDATE_TLD_PRODUCT_INFO}
     */
    protected boolean shouldCheckUpdate()
    {
        return GDAndroidConstants.UPDATE_TLD_PRODUCT_INFO;
    }

    /**
     * Calls CSA service for the TLD
     * @return Response from CSA.
     * @throws WebServicesException
     */
    protected String getWSResponse() throws WebServicesException
    {
        // Fetches TLD product info from CSA; may throw WebServicesException.
        String response = GDCSAClient.instance().tldProductInfoExWS();
        return response;
    }

    /**
     * Returns MD5 key configuration item
     * @return MD5 key configuration item
     */
    protected String getMD5Key()
    {
        // Configuration key under which the TLD product info MD5 is stored.
        return TLD_PRODUCT_INFO_MD5;
    }

    /**
     *
     * @return Returns true if TLD product info should be updated during every application launch.
     */
    protected boolean shouldAlwaysUpdate()
    {
           // Always true, so the product info is refreshed on every launch.
           return true;
    }

    /**
     * TLD product info should not be stored in a file, hence returns false
     *
     * @return Returns false as there is no file management required for TLD product info
     */
    protected boolean shouldStoreDocs()
    {
        // Always false, so no document file is kept for this manager.
        return false;
    }

    /**
     *
     * @return the only {@link TldProductInfoMgr}
     */
    public static TldProductInfoMgr getInstance()
    {
        // Always the same object created in the static block.
        return instance;
    }

    /**
     * Assign the parsed object as the managed CSA object
     * @param tldProductInfo Value parsed from the CSA
     */
    public void setTldProductInfo(TldProductInfo tldProductInfo) {
        // Stores the value in the inherited csaObject.
        this.csaObject = tldProductInfo;
    }
}
