/*
 * Holds one shopper's saved login for serialized storage: ID, password, shopper and session
 * tokens, remember flags, login intent and last-use time. logout clears only the session-scoped
 * values. The ID, password, shopper token and remember flags stay, so the account can be signed in
 * again.
 */
package com.landeto.mobile;

import com.landeto.mobile.utils.StringUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class ShopperAccount implements Serializable {
  private static final long serialVersionUID = -743532222136189686L;

  private Date lastUse;/*
                        * Date storing at the time this item was last active.
                        */

  private String shopperID;

  private String shopperPW;

  private boolean intendedToBeLoggedIn;

  private String shopperToken;

  /**
   * Transient, so it is not written when the account is serialized and comes back null after
   * deserialization.
   */
  private transient String memAuthToken;

  private String sessionToken;

  private String aspSession;

  /**
   * Both remember flags start false, so a new account remembers nothing until they are set.
   */
  private boolean rememberUser = false;

  private boolean rememberPw = false;

  private boolean newlyAdded;

  public boolean isIntendedToBeLoggedIn() {
    return intendedToBeLoggedIn;
  }

  public void setIntendedToBeLoggedIn(boolean loggedIn) {
    this.intendedToBeLoggedIn = loggedIn;
  }

  public String toString() {
    // mask prints **** for any password or token that is set and null for one that is not. Logs
    // therefore show whether a value is present without showing the value itself.
    return "(" + this.hashCode() + ")shopperID: " + shopperID + " shopperPW: " + mask(shopperPW) + " remember: " + this.rememberUser + "/" + rememberPw
               + " intendedToBeloggedIn: " + intendedToBeLoggedIn + " lastUse: " + lastUse + " token: " + mask(shopperToken) + " memAuth: " + mask(memAuthToken);
  }

  private static String mask(String value) {
    return value == null ? null : "****";
  }

  public boolean isRememberUser() {
    return rememberUser;
  }

  public void setRememberUser(boolean rememberUser) {
    this.rememberUser = rememberUser;
  }

  public boolean isRememberPw() {
    // True only when the flag is set and a non-blank password is stored. For example, rememberPw
    // true with password "  " gives false.
    return rememberPw && StringUtil.isNotBlank(shopperPW);
  }

  public void setRememberPw(boolean rememberPw) {
    this.rememberPw = rememberPw;
  }

  public String getShopperToken() {
    return shopperToken;
  }

  public void setShopperToken(String shopperToken) {
    this.shopperToken = shopperToken;
  }

  public String getMemAuthToken() {
    return memAuthToken;
  }

  public void setMemAuthToken(String memAuthToken) {
    this.memAuthToken = memAuthToken;
  }

  public void setASPSession(String asp) {
    this.aspSession = asp;
  }

  public void setSessionToken(String sess) {
    this.sessionToken = sess;
  }

  public void setShopperID(String shoppr) {
    this.shopperID = shoppr;
  }

  public String getShopperID() {
    return this.shopperID;
  }

  public String getShopperPW() {
    return this.shopperPW;
  }

  public Date getLastUse() {
    return this.lastUse;
  }

  public void setShopperPW(String pw) {
    this.shopperPW = pw;

  }

  /**
   * Stamps lastUse with the present moment. setLastUse assigns an explicit time instead.
   */
  public void markUsedAsCurrent() {
    Calendar c = Calendar.getInstance();
    this.lastUse = c.getTime();
  }

  public void logout() {

    this.memAuthToken = null;
    this.sessionToken = null;
    this.aspSession = null;
    this.intendedToBeLoggedIn = false;
  }

  public void setLastUse(Date time) {
    this.lastUse = time;
  }

  /**
   * Method used to keep track of an account that was just added during a save
   * session.
   */
  public void setNewlyAdded(boolean newlyAdded) {
    this.newlyAdded = newlyAdded;
  }

  /**
   * Property used to show whether an account was just added during a save
   * session. If the value is true, that means a new account was just added.
   */
  public boolean isNewlyAdded() {
    return this.newlyAdded;
  }

}
