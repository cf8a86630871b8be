/*
 * Holds one mail account's login details, server addresses, session state and per-account
 * preferences in a Serializable bean of plain getters and setters. The default folder starts as
 * GDMailConstants.DEFAULT_FOLDER and every boolean starts false, except that zoom controls start
 * on for API levels below 11. No setter checks its input, so nulls and empty strings are stored as
 * given.
 */
package com.landeto.mobile.android.mail;

import android.os.Build;

import java.io.Serializable;
import java.util.Date;

public class GDMailAccount implements Serializable
{
    /**
     * The folder shown first for this account; FolderListActivity replaces it when the user picks
     * another folder, then saves the accounts.
     */
    private String              mDefaultFolderName = GDMailConstants.DEFAULT_FOLDER;
    private String              mEmail;
    private String              mPassword;
    private String              mSessionHash;
    private String              mBaseUrl;
    private String              mClientUrl;
    private boolean             mLoggedIn;
    /**
     * Null until setLastUsed is called.
     */
    private Date                mLastUsed;
    private boolean             mIsDefault;
    private boolean             mStoreLogin;
    private boolean             mVibrateOnNewMessage;
    private boolean             mShowZoomControls;
    private boolean             mAutoInsertSignature;
    private String              mSignature;
    
    public GDMailAccount()
    {
        // On API levels below 11 zoom controls default to shown; on later levels the field keeps
        // its false default.
        if (Build.VERSION.SDK_INT < 11)
        {
            mShowZoomControls = true;
        }
    }

    public Date getLastUsed()
    {
        return mLastUsed;
    }

    public void setLastUsed(Date lastUsed)
    {
        this.mLastUsed = lastUsed;
    }
    
    public String getDefaultFolderName()
    {
        return mDefaultFolderName;
    }

    /**
     * Accepts any name, including null, and does not check that such a folder exists.
     */
    public void setDefaultFolderName(String name)
    {
        mDefaultFolderName = name;
    }
    
    public boolean isLoggedIn()
    {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn)
    {
        this.mLoggedIn = loggedIn;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public void setEmail(String email)
    {
        this.mEmail = email;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        this.mPassword = password;
    }

    public boolean isDefault()
    {
        return mIsDefault;
    }

    public void setIsDefault(boolean isDefault)
    {
        this.mIsDefault = isDefault;
    }
    
    public String getSessionHash()
    {
        return mSessionHash;
    }

    public void setSessionHash(String sessionHash)
    {
        this.mSessionHash = sessionHash;
    }
    
    public String getBaseUrl()
    {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.mBaseUrl = baseUrl;
    }
    
    public String getClientUrl()
    {
        return mClientUrl;
    }

    public void setClientUrl(String clientUrl)
    {
        this.mClientUrl = clientUrl;
    }

    public boolean getStoreLogin()
    {
        return this.mStoreLogin;
    }

    public void setStoreLogin(boolean storeLogin)
    {
        this.mStoreLogin = storeLogin;
    }
    
    public void setVibrateOnNewMessage(boolean vibrateOnNewMessage)
    {
        this.mVibrateOnNewMessage = vibrateOnNewMessage;
    }

    public boolean getVibrateOnNewMessage()
    {
        return this.mVibrateOnNewMessage;
    }
    
    public void setShowZoomControls(boolean showZoomControls)
    {
        this.mShowZoomControls = showZoomControls;
    }
    
    public boolean getShowZoomControls()
    {
        return this.mShowZoomControls;
    }
    
    public void setAutoInsertSignature(boolean autoInsertSignature)
    {
        this.mAutoInsertSignature = autoInsertSignature;
    }
    
    public boolean getAutoInsertSignature()
    {
        return this.mAutoInsertSignature;
    }
    
    public void setSignature(String signature)
    {
        this.mSignature = signature;
    }
    
    public String getSignature()
    {
        return this.mSignature;
    }
    
}
