package com.landeto.mobile.mgr;

import com.landeto.mobile.IrisProducts;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.IrisHandler;

/**
 * Iris document manager, responsible for iris document specific implementation and properties,
 * extending the base class of {@link CSADocManager}
 */
public class IrisManager extends CSADocManager<IrisProducts>
{
    //MD5 key to identify iris markup from CSA
    private static final String IRIS_MD5_CONFIG = "IrisMD5";

    //Holder for the only Iris manager, implemented as a singleton pattern
    private static IrisManager instance = new IrisManager();

    /**
     * Initialize {@link IrisManager} from cache
     */
    static {
        // Static initializers run after the instance field above is assigned. The cache therefore
        // loads into the singleton on first use of the class.
        instance.loadStore(new IrisHandler(), "Iris.xml");
    }

    /**
     * Make it private with no intention that this class will be extended
     */
    private IrisManager()
    {
    }

    /**
     * Return the only iris manager
     * @return the only iris manager
     */
    public static IrisManager getInstance()
    {
        // Always the same object created at class initialization.
        return instance;
    }

    /**
     * Implemented method checking if iris markup should be updated
     * @return {@link com.landeto.mobile.android.GDAndroidConstants#UPDATE_IRIS}
     */
    protected boolean shouldCheckUpdate()
    {
        // Constant switch for whether the markup is refreshed from CSA.
        return GDAndroidConstants.UPDATE_IRIS;
    }

    /**
     * Implemented method to retrieve response from CSA
     * @return {@link com.landeto.mobile.android.ws.GDCSAClient#irisGetWS()}
     * @throws WebServicesException 
     */
    protected String getWSResponse() throws WebServicesException
    {
        // Fetches the iris markup from CSA; may throw WebServicesException.
        return GDCSAClient.instance().irisGetWS();
    }

    /**
     * Implemented method for returning MD5 key
     * @return MD5 key
     */
    protected String getMD5Key()
    {
        // Configuration key under which the iris markup MD5 is stored.
        return IRIS_MD5_CONFIG;
    }
}
