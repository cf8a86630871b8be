/*
 * Home screen activity that decides whether the signed-in or the signed-out home fragment fills
 * R.id.fragment_container, and keeps that choice current. onCreate sets up crash reporting, waits
 * on app init if needed and creates the login handler. onPostCreate then runs auto-login, whose
 * handler callbacks either complete the login or fall back to the signed-out fragment. The static
 * home field holds the fragment on screen and is shared by the resume check, the config broadcast
 * receiver and the login-success path. A receiver registered in onResume and unregistered in
 * onStop refreshes the signed-in home when the config document finishes loading.
 */
package com.landeto.mobile.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import com.actionbarsherlock.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.ShopperLoginMgr;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.core.alerts.AlertData;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.core.notifications.GDPush;
import com.landeto.mobile.android.core.notifications.PushConfigObserver;
import com.landeto.mobile.android.core.notifications.PushPreferencesHelper;
import com.landeto.mobile.android.fragments.HomeAuthFragment;
import com.landeto.mobile.android.fragments.HomeUnAuthFragment;
import com.landeto.mobile.android.marketing.FastballMgr;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.mgr.CSADocManager;
import com.landeto.mobile.mgr.CSAUpdateListener;
import com.landeto.mobile.mgr.ConfigDocManager;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.UIUtil;
import com.google.android.gms.analytics.HitBuilders;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

public class GoDaddyMainActivity extends CatalogNavActivity
	implements CSAUpdateListener<Catalog> {

	/**
	 * Fragment last placed in the container (null until the first placement). It is static, so it
	 * outlives this activity instance, and onResume reads it to decide whether to re-check login
	 * state.
	 */
	public static Fragment home;
	private AlertDialog appUpgradeDlg;
	/**
	 * Set by the negative button of the upgrade dialog; being static, the flag persists across
	 * instances of this activity.
	 */
	public static boolean appUpgradeDeclined;
	/**
	 * Created lazily in initAutoLoginHandler, handed to ShopperMgr.checkAutoLogin, and told to
	 * cancel its messages in onDestroy.
	 */
	private TwoFactorLogin.LoginHandler autoLoginHandler;
	/**
	 * True between onStop and the next onRestart.
	 */
	protected boolean stopThreads = false;
	/**
	 * Set once the push opt-in splash has been launched from the initOnCreate observer.
	 */
	private boolean pushModalShown = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make sure we're running on Crashlytics
		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.home_view);

		GDAndroidApp application = GDAndroidApp.getInstance();
		// Waits on app init only when the application flag says initialization has not completed
		// yet.
		if (!application.appInitialized) {
			GDAndroidApp.waitOnAppInit(this);
		}

        GDAndroidApp.checkForFeedback(this);

		// initialization after this point
		initAutoLoginHandler();
        QAModeUtil.toasty("Locale string: " + LocaleUtils.getLocaleString() + " country code: " +
                LocaleUtils.getAndroidDefaultCountryCode());
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Auto-login runs here, after onCreate has already created the handler the login callbacks
		// are delivered to.
		doAutoLogin(savedInstanceState);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		// Records shopper mode on every resume, not just on first creation.
		GDAndroidApp.getInstance().saveAppMode(AppMode.SHOPPER_MODE);

		// show the push-based modal if necessary after pushes have been processed
		GDPush.checkForAndLaunchNotificationActivity(this, getIntent());

        // Closes the navigation drawer if it was left open when the user returns to this screen.
        if (navShowing()) {
            toggle();
        }

		// Skipped while home is still null, which leaves the first choice to doAutoLogin or the
		// login handler. After that, a login state changed elsewhere is picked up on resume.
		if (home != null) {
			checkFragmentToShow();
		}

		invalidateOptionsMenu();

        // Called on every resume; the null guard inside keeps the receiver from being registered
        // twice.
        setupConfigAndFoldersLoadedReceiver();
	}

	/**
	 * Non-null exactly while registered; onStop clears it so the next onResume registers a new
	 * one.
	 */
	private BroadcastReceiver configLoadedReceiver;

	private void setupConfigAndFoldersLoadedReceiver() {
		if (configLoadedReceiver == null) {
			configLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only the signed-in home reacts. The mirage controller is cleared before the
					// page sections are rebuilt from the newly loaded config.
					if (home != null && home instanceof HomeAuthFragment) {
						GDAndroidApp.getInstance().getMirageController().clear();
						((HomeAuthFragment) home).updatePagesSectionsBasedOnAuthentication();
					}
				}
			};
			// Listens for the load broadcast that CSADocManager defines for ConfigDocManager.
			final IntentFilter configLoadedIntent = new IntentFilter(
					CSADocManager.serviceLoadIntentFilter(ConfigDocManager.class));
			registerReceiver(configLoadedReceiver, configLoadedIntent);
		}
	}

	/**
	 * Picks the home fragment from the current shopper's login state alone.
	 */
	private void checkFragmentToShow() {
		if (ShopperMgr.isCurrentShopperLoggedIn()) {
			addAuthFragment();
		}
		else if (!ShopperMgr.isCurrentShopperLoggedIn()){
			addUnauthFragment();
		}
	}

	/**
	 * checkAutoLogin reports whether a login was attempted. If it was, the LoginHandler callbacks
	 * choose the fragment later; if not, the current login state decides now. The saved bundle is
	 * not consulted.
	 */
	private void doAutoLogin(Bundle savedInstance) {

        QAModeUtil.toasty("Checking login...");

		// check for auto-login on startup
		boolean attemptedShopperLogin = ShopperMgr.checkAutoLogin(autoLoginHandler, false);

		if (!attemptedShopperLogin) {
			checkFragmentToShow();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Replaces the container content with a new signed-out fragment unless one is already there,
	 * in which case home is pointed at the existing one. commitAllowingStateLoss lets this run
	 * from login callbacks that arrive after instance state has been saved.
	 */
	private void addUnauthFragment() {
		if (!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeUnAuthFragment) ||
				getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			home = new HomeUnAuthFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, home);
			ft.commitAllowingStateLoss();
		} else {
			home = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
	}

	/**
	 * Signed-in counterpart of addUnauthFragment, with the same reuse-or-replace rule.
	 */
	private void addAuthFragment() {
		if (!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeAuthFragment) ||
				getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			home = new HomeAuthFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, home);
			ft.commitAllowingStateLoss();
		} else {
			home = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the login screen is handled. Other request codes and
		// cancelled results are ignored, and super is not called.
		if (requestCode == GDAndroidConstants.LOGIN_REQUEST_CODE &&
				resultCode == RESULT_OK) {
			doLoginSuccess();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Push intents delivered while the activity already exists are checked here; onResume
		// checks the launch intent.
		GDPush.checkForAndLaunchNotificationActivity(this, intent);
	}

	/**
	 * Strips the domain-search flag from the launch intent, then asks asynchronously whether the
	 * push opt-in splash should appear. The observer shows it only when told enabled.
	 */
	protected void initOnCreate() {
		checkIntentForDomainSearch();
		PushConfigObserver observer = new PushConfigObserver() {
			@Override
			public void pushConfigEnabled(boolean enabled) {
				if (enabled) {
					GoDaddyMainActivity.this.pushModalShown = true;
					PushPreferencesHelper.showPushSplashModal(GoDaddyMainActivity.this);
				}
			}
		};
		PushPreferencesHelper.shouldShowSplashForPushAsync(observer);
	}
	
	/**
	 * Catalog web-service results are ignored by this screen.
	 */
	@Override
	public void updatedFromWS(Catalog catalog) {
	}
	
	@Override
	public void noUpdateFromWS(Catalog catalog) {
	}

	/**
	 * Shared by onActivityResult and the auto-login handler. It shows a toast, then refreshes the
	 * signed-in home in place if it is already displayed or swaps it in. It then starts the
	 * post-login task. Any exception is logged and swallowed so the activity keeps running.
	 */
	private void doLoginSuccess() {
		try {
			Toast.makeText(this, R.string.toast_logged_in, Toast.LENGTH_LONG).show();

			if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeAuthFragment &&
					getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
				((HomeAuthFragment)home).updatePagesSectionsBasedOnAuthentication();
			} else {
				// otherwise replace the main fragment
				addAuthFragment();
			}

			// Post-login work runs as an AsyncTask on a fresh instance, since each AsyncTask can
			// execute only once.
			new ShopperLoginMgr.LoginSuccessTask().execute();
		} catch (Exception e) {
			Log.e("gd", "Could not complete LoginSuccessTask in GDAndroidApp");
			e.printStackTrace();
		}
	}

	private void initAutoLoginHandler() {
		if (autoLoginHandler == null) {
			autoLoginHandler = new LoginHandler();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reset when the activity comes back from the stopped state.
		stopThreads = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// unregisterReceiver throws if the receiver is not registered, so the call is guarded, and
		// the field is nulled only after it succeeds.
		if (configLoadedReceiver != null) {
			try {
				unregisterReceiver(configLoadedReceiver);
				configLoadedReceiver = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		stopThreads = true;
		// Sends the marketing log on every stop.
		FastballMgr.sendLog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (autoLoginHandler != null) {
			// Asks the handler to cancel its messages once this activity is destroyed.
			autoLoginHandler.setCancelMessages(true);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

        // The home button toggles the navigation drawer. Other items go first to the shared action
        // bar helper and reach super only if the helper returns false.
        switch (item.getItemId()) {
			case android.R.id.home:
	            toggle();
	            break;

			default:
				ret = GDAndroidApp
						.getInstance()
						.getActionBarHelper()
						.onMenuItemClick(item);
				if (!ret) {
					ret = super.onOptionsItemSelected(item);
				}
				break;
        }

        return (ret);
    }

	private void checkIntentForDomainSearch() {
		boolean doDomainSearch = getIntent().getBooleanExtra("_searchDomains", false);
		if (doDomainSearch) {
			// Removed so later reads of the same intent do not see the flag again.
			getIntent().removeExtra("_searchDomains");
		}
	}

	/**
	 * Posts dialog creation to the UI thread so this can be called from any thread.
	 */
	private void versionAlert() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				createAndShowUpgradeDialog();
			}
		};

		runOnUiThread(task);
	}

	private void createAndShowUpgradeDialog() {
		// The first call builds the dialog through UIUtil.alert; later calls re-show the same
		// instance. Declining nulls the field, so the next call builds a new dialog.
		if (appUpgradeDlg == null) {
			// One listener serves all three buttons, told apart by which. Positive opens the store
			// page and finishes, neutral opens the change history page, and negative dismisses the
			// dialog and marks the upgrade declined.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.landeto.mobile.android")));
						finish();
					}
					else if (which == DialogInterface.BUTTON_NEUTRAL) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(GDAndroidConstants.CHANGE_HISTORY_URL)));
					}
					else if (which == DialogInterface.BUTTON_NEGATIVE) {
						try {
							appUpgradeDlg.dismiss();
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						appUpgradeDlg = null;
						appUpgradeDeclined = true;
					}
				}
			};

			appUpgradeDlg = UIUtil.alert(this,
					getString(R.string.update_avail_title),
					getString(R.string.feedback_txt),
					Arrays.asList(clickListener, clickListener, clickListener),
					Arrays.asList(getString(R.string.install),
							getString(R.string.later),
							getString(R.string.details)));
		}
		else {
			appUpgradeDlg.show();
		}
	}

	/**
	 * Posts the current shopper's auth token to the subscription service in the background. An
	 * exception is logged and yields null, and the result is not used.
	 */
	class SubscriptionTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String s = null;
			try {
				s = GDCSAClient
						.instance()
						.subscriptionPost(
								ShopperMgr.getCurrentShopper().getMemAuthToken());
			} catch (Exception ex) {
				Log.e("gd",
						"subscription did not go through for user.  ex=" + ex);
			}

			return(s);
		}

		@Override
		protected void onPostExecute(String bcrumb) {
		}
	}

    /**
     * Fetches alert data in the background, then rebuilds the options menu. A failed fetch returns
     * null, but the menu is still rebuilt.
     */
    class AlertsDataTask extends AsyncTask<Void, Void, AlertData> {

        @Override
        protected AlertData doInBackground(Void... params) {
            AlertData alertData = null;

            try {
                alertData = GDAndroidApp.fetchAlertDataFromWS();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return alertData;
        }

        @Override
        protected void onPostExecute(AlertData alerts) {
	        GoDaddyMainActivity.this.runOnUiThread(new Runnable() {
		        @Override
		        @SuppressLint("NewApi")
		        public void run() {
			        invalidateOptionsMenu();
		        }
	        });
        }
    }
	 
	/**
	 * Maps each auto-login outcome to the UI. Success completes the login, and every terminal
	 * non-success outcome shows the signed-out home, most of them after an explanatory toast.
	 */
	private class LoginHandler extends TwoFactorLogin.LoginHandler {
		@Override
		protected void onLoginRequestStarted() {
			Toast.makeText(GoDaddyMainActivity.this,
					   R.string.toast_logging_in, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onLoginSuccess() {
			// Analytics event shared with onLoginFailure under the same category and action, with
			// value 1 here and 0 there.
			TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Account")
					.setAction("AutoLogin GD")
					.setLabel("Success")
					.setValue(1L)
					.build());
			GoDaddyMainActivity.this.doLoginSuccess();
		}

		@Override
		protected void onLoginLocked() {
			// login is locked -- treat the shopper as unauth because they cannot get logged in
			addUnauthFragment();
		}

		@Override
		protected void onLoginCaptchaRequired() {
			addUnauthFragment();
		}

		@Override
		protected void onUnhandled(Message msg) {
			addUnauthFragment();
		}

		@Override
		protected void onLoginFailure() {
			Toast.makeText(GoDaddyMainActivity.this,
					R.string.toast_login_failed,
					Toast.LENGTH_SHORT).show();
			TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Account")
					.setAction("AutoLogin GD")
					.setLabel("Fail")
					.setValue(0L)
					.build());
			addUnauthFragment();
		}

		@Override
		protected void onLoginReqError() {
			Toast.makeText(GoDaddyMainActivity.this,
					R.string.toast_login_error,
					Toast.LENGTH_SHORT).show();
			addUnauthFragment();
		}

		@Override
		protected void onLoginReqDnsError() {
			Toast.makeText(GoDaddyMainActivity.this,
					R.string.toast_login_failed_network_error,
					Toast.LENGTH_LONG).show();
			addUnauthFragment();
		}

		@Override
		protected void onLoginReqTwoFactor() {
			Toast.makeText(GoDaddyMainActivity.this,
					R.string.toast_login_failed,
					Toast.LENGTH_SHORT).show();

			// Treated as a failed auto-login: both remember flags on the account are cleared when
			// either is set, then the signed-out home is shown.
			if (mShopperAccount != null &&
					(mShopperAccount.isRememberPw() ||
					mShopperAccount.isRememberUser())) {
				mShopperAccount.setRememberPw(false);
				mShopperAccount.setRememberUser(false);
			}
			addUnauthFragment();
		}
	}
}
