/*
 * Serializable holder of one account's username, password, last-used date and login flags, read
 * and written through plain getters and setters. loginResult is transient, so it is not written
 * when the account is serialized and comes back null after deserialization, while the other fields
 * are kept.
 */
package com.landeto.mobile.android.off;

import com.landeto.mobile.android.off.response.OFFLoginResult;

import java.io.Serializable;
import java.util.Date;

/**
 * Container for an OFF user account
 *
 */
public class GDOFFAccount implements Serializable {
    /**
     * Stays fixed so that stored accounts can still be deserialized; changing it makes earlier
     * serialized instances fail to load.
     */
    private static final long serialVersionUID = 3795309278290930851L;

    public transient OFFLoginResult loginResult;


    private String username;

    private Date mLastUsed;
    private boolean mLoggedIn;
    private String mPassword;
    private boolean mIsDefault;
    private boolean mStoreLogin;


    public GDOFFAccount() {
    }

    public Date getLastUsed() {
        return mLastUsed;
    }

    public void setLastUsed(Date date) {
        mLastUsed = date;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean b) {
        mLoggedIn = b;

    }
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;

    }

    public boolean isDefault() {
        return mIsDefault;
    }
    public void setIsDefault(boolean b) {
        mIsDefault = b;
    }

    public boolean getStoreLogin() {
        return mStoreLogin;
    }
    public void setStoreLogin(boolean b) {
        mStoreLogin = b;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
