/*
 * Runs the shopper sign-in screen: it turns the two remember checkboxes into remember flags on a
 * ShopperAccount, then runs the sign-in on a worker thread through ShopperLoginMgr, and the
 * outcome comes back through the callbacks of the inner LoginHandler. Before a remember option
 * takes effect, a disclaimer dialog asks the user to agree, and each answer is stored in shared
 * preferences under a prefix plus the shopper ID. determineActiveShopper is called from the
 * checkbox listeners and the login path, and it also makes the typed account current. populateUI
 * fills the form from a stored account with the checkbox listeners detached, so its own setChecked
 * calls open no dialogs. A two-factor sign-in goes to a separate screen, and that screen's result
 * comes back in onActivityResult.
 */
package com.landeto.mobile.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.LoginUIHelper;
import com.landeto.mobile.android.core.RecentShopperAccountComparator;
import com.landeto.mobile.android.core.ShopperLoginMgr;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ShopperLoginActivity extends GDSlidingActivity
{

   private static final String LOG_TAG = "gd";

   /**
    * If the launching intent carries this extra, whatever its value, onCreate shows a generic
    * login-failed alert (only hasExtra is checked).
    */
   public static final String EXTRA_ALERT_LOGIN_FAILED = "extra_alert_login_failed";

   /**
    * Turns each sign-in outcome reported by the TwoFactorLogin handler base into UI on this
    * activity, and keeps the LoginUIHelper whose progress dialog it updates.
    */
   private class LoginHandler extends TwoFactorLogin.LoginHandler
   {
      private LoginUIHelper mLoginUIHelper;

      LoginHandler(LoginUIHelper loginUIHelper) {
         super();

         mLoginUIHelper = loginUIHelper;
      }

      @Override
      protected void onLoginRequestStarted() {
         // Changes the message of the progress dialog that onCreate or login() opened before
         // starting the worker thread.
         mLoginUIHelper.loginProgressDlg.setMessage(getString(R.string.posting_request));
      }

      @Override
      protected void onLoginRequestFinished() {
         ShopperLoginMgr.stopLoginProgressDialog(mLoginUIHelper);
      }

      @Override
      protected void onLoginSuccess() {
         // indicateLoginSuccess sets the result and normally finishes first; any exception from
         // starting LoginSuccessTask is only logged, so the success path already taken stays in
         // place.
         indicateLoginSuccess();

         // login succeeded on server side, do any remaining stuff here...
         try {
            new ShopperLoginMgr.LoginSuccessTask().execute();
         }
         catch(Exception e) {
            Log.e(LOG_TAG, "Could not complete LoginSuccessTask in GDAndroidApp");
            e.printStackTrace();
         }
      }

      @Override
      protected void onLoginFailure() {
         // Clearing the current shopper means ShopperMgr has no current account until
         // determineActiveShopper sets one again on the next checkbox change or button tap.
         ShopperMgr.setCurrentShopper(null);

         alertLoginFail();
      }

      @Override
      protected void onLoginLocked() {
         ShopperLoginMgr.handleLocked(ShopperLoginActivity.this);
      }

      @Override
      protected void onLoginReqError() {
         // indicateLoginError shows nothing once the activity is finishing.
         indicateLoginError(getString(R.string.dialog_message_error_login_failed));
      }

      @Override
      protected void onLoginReqDnsError() {
         UIUtil.alert(ShopperLoginActivity.this,
                      getString(R.string.dialog_title_error_network_failure),
                      getString(R.string.dialog_message_error_dns_failure));
      }

      @Override
      protected void onLoginReqTwoFactor() {
         // The two-factor screen opens only when the login result carries both a masked SMS phone
         // and a support phone; if either is empty or the result is null, this callback does
         // nothing.
         if (null != mLoginResult &&
                  !TextUtils.isEmpty(mLoginResult.mMaskedSmsPhone) &&
                  !TextUtils.isEmpty(mLoginResult.mSupportPhone)) {
            Intent i = new Intent(ShopperLoginActivity.this, ShopperTwoFactorLoginActivity.class);
            // An account with both flags set is lowered to username-only, so rememberPw true and
            // rememberUser true become false and true; the extra lets the next screen tell the
            // user about the change.
            if (null != mShopperAccount && mShopperAccount.isRememberPw() && mShopperAccount.isRememberUser()) {
               // fall back to remembering the user only, and let the next screen alert the user
               // that the 'Remember Me' option has changed
               mShopperAccount.setRememberPw(false);
               mShopperAccount.setRememberUser(true);

               i.putExtra("extra_alert_remember_user_pw_disabled", true);
            }

            i.putExtra("extra_login_result", mLoginResult);
            // The result comes back in onActivityResult under this same request code.
            startActivityForResult(i, TwoFactorLogin.REQUEST_CODE_TWO_FACTOR_LOGIN);
         }
      }

      @Override
      protected void onLoginCaptchaRequired() {
         ShopperLoginMgr.goToWebViewLogin(ShopperLoginActivity.this);
      }
   }
   /**
    * Created in onCreate and shared by both sign-in threads; onDestroy sets its cancel-messages
    * flag.
    */
   private LoginHandler mLoginHandler;

   private EditText editUsername;
   private EditText editPassword;
   private CheckBox rememberUserOnlyCheckBox;
   private CheckBox rememberUserPWCheckBox;
   /**
    * Set from the "clrForm" extra; when true the form starts empty, the reset button is hidden and
    * no stored account fills the form.
    */
   private boolean newUser;
   private boolean creatingNewAccount;
   private LoginUIHelper loginUI;
   private Button login_btn;
   /**
    * Set when the user agrees to the username-only disclaimer; indicateLoginSuccess reads it to
    * decide which agreement record to send.
    */
   private boolean userAgreement;
   /**
    * Set by recordUserPwAgreement; indicateLoginSuccess sends the password agreement only if
    * userAgreement is false.
    */
   private boolean userPwAgreement;

   /**
    * Cancelling the disclaimer dialog clears both remember options.
    */
   private final DialogInterface.OnCancelListener USER_AGREEMENT_CANCEL_LISTENER = new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
         rememberUserOnlyCheckBox.setChecked(false);
         rememberUserPWCheckBox.setChecked(false);
         userPwAgreement = false;
         userAgreement = false;
      }
   };

   // When the Remember user only checkbox is checked
   private final CompoundButton.OnCheckedChangeListener REMEMBER_USER_CHECKED_CHANGE_LISTENER = new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         // Each change looks up or creates the account for the typed username, makes it current
         // and copies the password field into it.
         final ShopperAccount shopper = determineActiveShopper();

         if(isChecked) {

            // Unchecking the other box re-enters its listener with isChecked false, which only
            // clears rememberPw, so the two boxes stay exclusive without a second dialog.
            rememberUserPWCheckBox.setChecked(false);

            // The key is the prefix plus the shopper ID, so "shopper1" is checked under
            // "ShopperUserAgreement.shopper1"; once agreement is stored, checking the box opens no
            // dialog and the flags are set later in login().
            if(!GDAndroidApp.getSharedPreferences().getBoolean("ShopperUserAgreement." + shopper.getShopperID(), false)) {

               // if the user hasn't agreed to the disclaimer yet - show the
               // disclaimer and set the 'remember me' settings accordingly from
               // the users choice
               final DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              // Agreement sets the account to username-only, marks userAgreement
                              // for indicateLoginSuccess and stores the answer so this listener
                              // does not ask again.
                              shopper.setRememberUser(true);
                              shopper.setRememberPw(false);
                              userAgreement = true;
                              GDAndroidApp.getSharedPreferences()
                                          .edit().putBoolean("ShopperUserAgreement." + shopper.getShopperID(), true).commit();
                           }
                        };
               final DialogInterface.OnClickListener negativeListener =
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              // Unchecking the box runs this listener again with isChecked false,
                              // which clears rememberUser; storing false means the next check asks
                              // again.
                              rememberUserOnlyCheckBox.setChecked(false);
                              GDAndroidApp.getSharedPreferences()
                                          .edit().putBoolean("ShopperUserAgreement." + shopper.getShopperID(), false).commit();
                           }
                        };
               showRememberUserAgreement(positiveListener, negativeListener);
            }
         }
         else {
            // Only rememberUser is cleared here; rememberPw is left as it was.
            shopper.setRememberUser(false);
         }
      }
   };

   // when the Remember me/user password checkbox changes
   private final CompoundButton.OnCheckedChangeListener REMEMBER_USER_PW_CHECKED_CHANGE_LISTENER = new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         final ShopperAccount shopper = determineActiveShopper();

         if(isChecked) {

            // Clears the username-only box; its listener then takes the unchecked branch and sets
            // rememberUser false, which recordUserPwAgreement may set true again.
            rememberUserOnlyCheckBox.setChecked(false);

            // Same scheme as the username-only box, under the "ShopperUserPWAgreement." prefix.
            if(!GDAndroidApp.getSharedPreferences().getBoolean("ShopperUserPWAgreement." + shopper.getShopperID(), false)) {

               final DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              recordUserPwAgreement(shopper);
                           }
                        };
               final DialogInterface.OnClickListener negativeListener =
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              // Declining unchecks the box, and that runs this listener again so
                              // rememberPw is cleared.
                              rememberUserPWCheckBox.setChecked(false);
                              GDAndroidApp.getSharedPreferences()
                                          .edit().putBoolean("ShopperUserPWAgreement." + shopper.getShopperID(), false).commit();
                           }
                        };
               showRememberUserPwAgreement(positiveListener, negativeListener);
            }
         }
         else {
            shopper.setRememberPw(false);
         }
      }
   };

   /**
    * Used by the password-box listener and the login button, so both record the agreement the same
    * way: both flags true, the flag for indicateLoginSuccess, and the stored answer.
    */
   private void recordUserPwAgreement(ShopperAccount shopper) {
      userPwAgreement = true;
      shopper.setRememberPw(true);
      shopper.setRememberUser(true);
      GDAndroidApp.getSharedPreferences()
                  .edit().putBoolean("ShopperUserPWAgreement." + shopper.getShopperID(), true).commit();
   }

   /**
    * The two lists are paired by position, so the first listener belongs to the agree button and
    * the second to the decline button.
    */
   private void showRememberUserAgreement(DialogInterface.OnClickListener positiveListener,
                                          DialogInterface.OnClickListener negativeListener) {
      UIUtil.alert(this,
                   getString(R.string.disclaimer),
                   getString(R.string.remember_me_user),
                   Arrays.asList(new DialogInterface.OnClickListener[] {positiveListener, negativeListener}),
                   Arrays.asList(new String[] {getString(R.string.agree_yes), getString(R.string.agree_no)}));
   }

   private void showRememberUserPwAgreement(DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnClickListener negativeListener) {
      UIUtil.alert(this,
                   getString(R.string.disclaimer),
                   getString(R.string.remember_me_user_pw),
                   Arrays.asList(new DialogInterface.OnClickListener[] {positiveListener, negativeListener}),
                   Arrays.asList(new String[] {getString(R.string.agree_yes), getString(R.string.agree_no)}));
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.login);
      getSupportActionBar().setHomeButtonEnabled(true);

      loginUI = new LoginUIHelper(this);

      mLoginHandler = new LoginHandler(loginUI);

      // After a configuration change this retries a sign-in that the previous instance left for an
      // account marked as meant to be logged in, unless a shopper is already logged in.
      final ShopperAccount previousAttemptedShopper = (ShopperAccount) this.getLastNonConfigurationInstance();

      if ( ((null != previousAttemptedShopper) && previousAttemptedShopper.isIntendedToBeLoggedIn()) && 
               (!ShopperMgr.isCurrentShopperLoggedIn()) ) { 

         ShopperLoginMgr.startLoginProgressDialog(loginUI);
         // The network call runs off the main thread, and its outcome is reported through
         // mLoginHandler.
         new Thread(new Runnable() {
         
            @Override
            public void run() {
               ShopperLoginMgr.loginViaHttpConnection(previousAttemptedShopper, mLoginHandler);
            }
         }).start();
      }

      rememberUserOnlyCheckBox = (CheckBox)findViewById(R.id.remember_username_chk);
      rememberUserPWCheckBox = (CheckBox)findViewById(R.id.remember_username_pw_chk);

      editUsername = (EditText)findViewById(R.id.edit_username);
      editPassword = (EditText)findViewById(R.id.edit_password);

      Intent intent = getIntent();
      // is this being shown because the user wants to log in with a new account
      // instead
      newUser = intent.getBooleanExtra("clrForm", false);
      QAModeUtil.toasty("newUser=" + newUser);
      // The listeners are not attached yet (that happens further down), so checking the password
      // box here opens no disclaimer.
      if(newUser) {
         ShopperMgr.setCurrentShopper(null);
         rememberUserPWCheckBox.setChecked(true);
      }

      View resetPWBtn = findViewById(R.id.reset_pw_btn);
      if(newUser) {
         resetPWBtn.setVisibility(View.GONE);
      }
      else {
         resetPWBtn.setVisibility(View.VISIBLE);
         resetPWBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               String pwResetURL;
               try {
                  // If the configuration has not been fetched yet, the default value carried by
                  // the exception is used as the URL.
                  pwResetURL = Config.getConfigValue("pwResetURL");

               }
               catch(ConfigNotFetchedException e) {
                  pwResetURL = e.defaultValue;
               }

               GDWebViews.loadWebView(ShopperLoginActivity.this, pwResetURL);
            }
         });
      }

      // login button listener
      login_btn = (Button)findViewById(R.id.login_btn);
      // When either box is checked, the disclaimer appears on every tap whatever agreement is
      // stored, and login() runs only from the agree button; declining unchecks the box, and the
      // user must tap again to sign in. The password box is checked first.
      login_btn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            final ShopperAccount shopper = determineActiveShopper();
            if(rememberUserPWCheckBox.isChecked()) {

                  final DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        recordUserPwAgreement(shopper);
                        login();
                     }
                  };
                  final DialogInterface.OnClickListener neg = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        rememberUserPWCheckBox.setChecked(false);
                        GDAndroidApp.getSharedPreferences()
                                    .edit().putBoolean("ShopperUserPWAgreement." + shopper.getShopperID(), false).commit();
                     }
                  };
                  showRememberUserPwAgreement(pos, neg);

            }
            else if(rememberUserOnlyCheckBox.isChecked()) {

                  // Matches the agreement handling of the username-only listener and then starts
                  // the sign-in.
                  DialogInterface.OnClickListener positiveListener =
                           new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 shopper.setRememberUser(true);
                                 shopper.setRememberPw(false);
                                 userAgreement = true;
                                 GDAndroidApp.getSharedPreferences()
                                             .edit().putBoolean("ShopperUserAgreement." + shopper.getShopperID(), true).commit();
                                 login();
                              }
                           };

                  DialogInterface.OnClickListener negativeListener =
                           new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 rememberUserOnlyCheckBox.setChecked(false);
                                 GDAndroidApp.getSharedPreferences()
                                             .edit().putBoolean("ShopperUserAgreement." + shopper.getShopperID(), false).commit();
                              }
                           };

                  showRememberUserAgreement(positiveListener, negativeListener);

            }
            else {
               login();
            }
         }
      });

      ArrayList<ShopperAccount> shoppers = ShopperMgr.getShopperList();
      Collections.sort(shoppers, new RecentShopperAccountComparator());

      ShopperAccount currentShopper = ShopperMgr.getCurrentShopper();
      // The form is filled only when this is not a new user, at least one account is stored and
      // the current account remembers its username.
      if(!newUser && shoppers.size() >= 1 && currentShopper.isRememberUser()) {
         populateUI(currentShopper);
      }
      // The listeners are attached only after setup, so the setChecked calls in onCreate and
      // populateUI open no disclaimers.
      rememberUserOnlyCheckBox.setOnCheckedChangeListener(REMEMBER_USER_CHECKED_CHANGE_LISTENER);
      rememberUserPWCheckBox.setOnCheckedChangeListener(REMEMBER_USER_PW_CHECKED_CHANGE_LISTENER);

      if (null != intent && intent.hasExtra(EXTRA_ALERT_LOGIN_FAILED)) {
         {
            UIUtil.alert(this,
                         getString(R.string.dialog_title_error_login_failed),
                         getString(R.string.dialog_message_error_login_generic));
         }
      }
   }

   @Override
   protected AppMode getAppMode() {
      return AppMode.SHOPPER_MODE;
   }

   /**
    * Saving here keeps any remember-flag changes made on this screen even when the activity is
    * only stopped.
    */
   @Override
   protected void onStop() {
      super.onStop();
      loginUI.dismissUI();
      ShopperMgr.saveShoppers();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The sign-in thread may still be running after the activity is gone, so the handler's
      // cancel-messages flag is set here.
      mLoginHandler.setCancelMessages(true);
   }


   /**
    * Handles the result of the two-factor login screen.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Other request codes are ignored. On success the screen returns RESULT_OK and closes. An
      // expired session shows an alert and then refills the form. Any other result code only
      // refills the form from the current account.
      if(requestCode == TwoFactorLogin.REQUEST_CODE_TWO_FACTOR_LOGIN) {
         ShopperAccount shopperAccount = ShopperMgr.getCurrentShopper();

         switch(resultCode) {

            case TwoFactorLogin.RESULT_CODE_TWO_FACTOR_LOGIN_SUCCESS:
               setResult(RESULT_OK);
               finish();
            break;

            case TwoFactorLogin.RESULT_CODE_TWO_FACTOR_LOGIN_SESSION_EXPIRED:
               UIUtil.alert(this,
                            getString(R.string.dialog_title_error_login_failed),
                            getString(R.string.dialog_message_error_login_generic));
               populateUI(shopperAccount);
            break;

            default:
               populateUI(shopperAccount);
         }
      }
   }


   /**
    * Both fields must be non-empty, or an invalid-login alert is shown and no thread starts. The
    * username-only box is checked first: username-only gives (rememberPw false, rememberUser
    * true), the password box gives (true, true), and neither gives (false, false).
    */
   private void login() {
      if(!TextUtils.isEmpty(Utils.getTextFromEditText(editUsername)) &&
               !TextUtils.isEmpty(Utils.getTextFromEditText(editPassword))) {

         UIUtil.hideSoftKeys(this, ShopperLoginActivity.this.editUsername.getWindowToken());
         // take the required actions based on the settings and send it out for
         // login
         final ShopperAccount activeShopper = determineActiveShopper();
         if(rememberUserOnlyCheckBox.isChecked()) {
            activeShopper.setRememberUser(true);
            activeShopper.setRememberPw(false);
         }
         else if(rememberUserPWCheckBox.isChecked()) {
            activeShopper.setRememberPw(true);
            activeShopper.setRememberUser(true);
         }
         else {
            activeShopper.setRememberPw(false);
            activeShopper.setRememberUser(false);
         }
         ShopperLoginMgr.startLoginProgressDialog(loginUI);
         new Thread(new Runnable() {

            @Override
            public void run() {
               ShopperLoginMgr.loginViaHttpConnection(activeShopper, mLoginHandler);
            }
         }).start();
      }
      else {
         UIUtil.alert(this,
                      getString(R.string.dialog_title_error_login_failed),
                      getString(R.string.dialog_message_error_invalid_shopper_login));
      }
   }

   /**
    * Has side effects on every call: an unknown username asks ShopperMgr for a new account with
    * that ID, the found or new account becomes current, and its password is overwritten with the
    * field's text, even an empty one.
    */
   private ShopperAccount determineActiveShopper() {
      ShopperAccount shopper;
      // get the current activeShopper
      String sUsername = editUsername.getText().toString();
      String sPassword = editPassword.getText().toString();

      ShopperAccount namedShopper = ShopperMgr.getShopperByName(sUsername);
      if(namedShopper == null) {
         shopper = ShopperMgr.createNewShopper();
         shopper.setShopperID(sUsername);
         ShopperMgr.setCurrentShopper(shopper);
      }
      else {
         shopper = namedShopper;
         ShopperMgr.setCurrentShopper(namedShopper);
      }

      shopper.setShopperPW(sPassword);
      return shopper;
   }

   /**
    * Sends the password disclaimer agreement on its own thread; a WebServicesException is only
    * printed, so sign-in goes on whether or not it succeeds.
    */
   private void asyncSendUserPWAgreement() {
      Runnable task = new Runnable() {
         @Override
         public void run() {
            try {
               GDCSAClient.instance()
                          .createShopperAgreement(MobileSaveSecurityAgreementEnum.USERNAME_PW_DISCLAIMER,
                                   MobileAppTypeEnum.USERPASS);
            }
            catch(WebServicesException e) {
               e.printStackTrace();
            }
         }
      };
      new Thread(task).start();
   }

   /**
    * Same as asyncSendUserPWAgreement but for the username-only disclaimer.
    */
   private void asyncSendUserAgreement() {
      Runnable task = new Runnable() {
         @Override
         public void run() {
            try {
               GDCSAClient.instance()
                          .createShopperAgreement(MobileSaveSecurityAgreementEnum.USERNAME_DISCLAIMER,
                                   MobileAppTypeEnum.USERPASS);
            }
            catch(WebServicesException e) {
               e.printStackTrace();
            }
         }
      };
      new Thread(task).start();
   }

   /**
    * Detaches both checkbox listeners first so the setChecked calls below do not open disclaimers
    * or change account flags; they are attached again at the end.
    */
   private void populateUI(ShopperAccount shopperAccount) {
      rememberUserOnlyCheckBox.setOnCheckedChangeListener(null);
      rememberUserPWCheckBox.setOnCheckedChangeListener(null);

      // The stored password is shown only when rememberPw is set. A non-blank one moves focus to
      // the login button and hides the keyboard; otherwise focus goes to the password field.
      String password = (shopperAccount.isRememberPw() ? shopperAccount.getShopperPW() : "");
      editPassword.setText(password);
      if(StringUtil.isNotBlank(password)) {
         login_btn.requestFocus();
         UIUtil.hideSoftKeys(this, editPassword.getWindowToken());
      }
      else {
         editPassword.requestFocus();
      }

      String username = (shopperAccount.isRememberUser() ? shopperAccount.getShopperID() : "");
      editUsername.setText(username);

      // populate check boxes last, with their listeners detached, once the
      // EditTexts are set
      if(shopperAccount.isRememberPw()) {
         rememberUserOnlyCheckBox.setChecked(false);
         rememberUserPWCheckBox.setChecked(true);
      }
      else if(shopperAccount.isRememberUser()) {
         if (tryToDefaultToRememberMe(shopperAccount) == false) {
            rememberUserOnlyCheckBox.setChecked(true);
            editPassword.requestFocus();
         }
      }
      else {
         if (tryToDefaultToRememberMe(shopperAccount) == false) {
            rememberUserOnlyCheckBox.setChecked(false);
            rememberUserPWCheckBox.setChecked(false);
         }
      }
      rememberUserOnlyCheckBox.setOnCheckedChangeListener(REMEMBER_USER_CHECKED_CHANGE_LISTENER);
      rememberUserPWCheckBox.setOnCheckedChangeListener(REMEMBER_USER_PW_CHECKED_CHANGE_LISTENER);
   }

   /**
    * Pre-checks the password box at most once for each shopper ID, using the
    * "TriedShopperRememberMe." key. For "shopper1" with rememberPw false, the first call checks
    * the box, stores true and returns true, and later calls return false. Only the checkbox
    * changes here; the account flags change when login() runs.
    */
   private boolean tryToDefaultToRememberMe(ShopperAccount shopperAccount) {
      boolean tryingNow = false;

      if (shopperAccount != null && !shopperAccount.isRememberPw()) {
         String triedKey = "TriedShopperRememberMe." + shopperAccount.getShopperID();
         boolean triedBefore = GDAndroidApp.getSharedPreferences().getBoolean(triedKey, false);
         if (!triedBefore) {
            rememberUserOnlyCheckBox.setChecked(false);
            rememberUserPWCheckBox.setChecked(true);
            GDAndroidApp.getSharedPreferences().edit().putBoolean(triedKey, true).commit();
            tryingNow = true;   
         }
      }

      return tryingNow;
   }
   
   /**
    * The password field is emptied so the failed password is not sent again; an exception while
    * showing the alert is only printed.
    */
   private void alertLoginFail() {
      try {
         // clear the old password
         editPassword.setText("");
         UIUtil.alert(this,
                      getString(R.string.dialog_title_error_login_failed),
                      getString(R.string.dialog_message_error_username_password_incorrect));
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }

   private void indicateLoginSuccess() {
      // if we are on the login page then save the new user data and return to the parent Activity
      if(loginUI.loginProgressDlg != null) {
         loginUI.loginProgressDlg.setMessage(getString(R.string.dialog_message_login_success));
         QAModeUtil.toasty("Logged in..!");
         setResult(RESULT_OK, getIntent());

         if(userAgreement) {
            asyncSendUserAgreement();
         }
         else if(userPwAgreement) {
            asyncSendUserPWAgreement();
         }
         finish();
      }
      else if(creatingNewAccount) {
         creatingNewAccount = false;
         // don't close the dlg yet, give user the option to have the
         // username/password remembered
         final ShopperAccount currentShopper = ShopperMgr.getCurrentShopper();
         setResult(RESULT_OK, getIntent());
         if(currentShopper != null &&
                  StringUtil.areNotBlank(currentShopper.getShopperPW(), currentShopper.getShopperID())) {
            rememberMeAlert(currentShopper);
         }
         else {
            Log.w(LOG_TAG, "Cannot Ask to Remember user.. missing something: " + currentShopper);
            finish();
         }
      }

   }

   private void indicateLoginError(String msg) {
      if(!isFinishing()) {
         UIUtil.alert(this, getString(R.string.login_network_error), msg);
      }
   }

   /**
    * Both buttons store their choice with saveShoppers before finishing, so the answer is kept
    * even though the screen closes at once.
    */
   private void rememberMeAlert(final ShopperAccount currentShopper) {
      DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            currentShopper.setRememberPw(true);
            currentShopper.setRememberUser(true);
            ShopperMgr.saveShoppers();
            finish();
         }
      };

      DialogInterface.OnClickListener negList = new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            currentShopper.setRememberPw(false);
            currentShopper.setRememberUser(false);
            ShopperMgr.saveShoppers();
            finish();
         }
      };

      UIUtil.alert(this,
                   getString(R.string.remember_me_title),
                   getString(R.string.remember_me_msg),
                   Arrays.asList(new DialogInterface.OnClickListener[] {posList, negList}),
                   Arrays.asList(new String[] {getString(R.string.btn_ok), getString(R.string.btn_no)}));
   }

   /**
    * Each disclaimer type carries the numeric code returned by getNum; the async senders pass
    * these constants to createShopperAgreement.
    */
   public static enum MobileSaveSecurityAgreementEnum {
      USERNAME_DISCLAIMER(1), USERNAME_PW_DISCLAIMER(2);

      private int num = 0;

      private MobileSaveSecurityAgreementEnum(int _num) {
         num = _num;
      }

      public int getNum() {
         return num;
      }
   }

   /**
    * Numeric app-type codes; both agreement senders pass USERPASS.
    */
   public static enum MobileAppTypeEnum {
      USERPASS(3), GDSHOPPER(1);

      private int num = 0;

      MobileAppTypeEnum(int _num) {
         num = _num;
      }

      public int getNum() {
         return num;
      }
   }

}
