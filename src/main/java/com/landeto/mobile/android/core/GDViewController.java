/*
 * Turns a GDView's type string into a navigation action: starting an activity, opening a URL in an
 * in-app or external browser, opening the dialer, or showing login and logout UI. Every
 * launchIntentForView overload funnels into the four-argument form. That form compares the type
 * against the constants below in one fixed if/else chain and returns whether the type was handled.
 * Catalog launches share state through CatalogMgr, whose current section or category is set before
 * ProductCatalogActivity is started. Section views are resolved to a Section by name and then sent
 * back through launchIntentForSection.
 */
package com.landeto.mobile.android.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.landeto.mobile.android.AboutActivity;
import com.landeto.mobile.android.AccountsPager;
import com.landeto.mobile.android.BulkDomainSearchActivity;
import com.landeto.mobile.android.CommercialsActivity;
import com.landeto.mobile.android.DPPSearchActivity;
import com.landeto.mobile.android.EmailUsActivity;
import com.landeto.mobile.android.GDSettingsActivity;
import com.landeto.mobile.android.GoDaddyMainActivity;
import com.landeto.mobile.android.LegalActivity;
import com.landeto.mobile.android.ProductCatalogActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.SingleDomainSearchResultsActivity;
import com.landeto.mobile.android.WhoisActivity;
import com.landeto.mobile.android.core.catalog.Category;
import com.landeto.mobile.android.core.catalog.Section;
import com.landeto.mobile.android.mail.MailLaunchActivity;
import com.landeto.mobile.android.off.OffLaunchActivity;
import com.landeto.mobile.android.ui.webview.GDWebViews;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.utils.LocaleUtils;
import com.landeto.mobile.utils.QAModeUtil;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * This class interprets view types and launches activities,
 * intents, URLs, or other views defined by the view type.
 */
public class GDViewController {
	final private static String EXTRA_INTENT = "xtrtnt";

	/**
	 * View type strings matched against GDView.type. All except SECTION are compared ignoring
	 * case, so "catalogview" also selects the catalog branch.
	 */
	public static final String CATALOG_VIEW = "CatalogView";

	public static final String BULK_DOMAIN_SEARCH_VIEW = "BulkDomainSearchView";

	public static final String DOMAIN_MANAGER_VIEW = "DomainManagerView";

	public static final String MENU = "Menu";

	public static final String CART_VIEW = "CartView";

	public static final String OFF_VIEW = "OFFView";

	public static final String OFF_CONTROLLER = "OFFController";

	public static final String MAIL_VIEW = "MailView";

	public static final String LEGAL_VIEW = "LegalView";

	public static final String HOME_VIEW = "HomeView";
	/**
	 * Opens the "MYAURL" config value in the in-app web view instead of starting a dedicated
	 * activity.
	 */
	public static final String MYA_VIEW = "MYAView";

	public static final String WHO_IS_VIEW = "WhoIsView";

	public static final String DOMAIN_SEARCH_CONTROLLER = "DomainSearchController";

	public static final String SINGLE_DOMAIN_SEARCH_RESULTS_VIEW = "SingleDomainSearchResultsView";

	public static final String ACCOUNTS_VIEW = "AccountsView";

	public static final String ABOUT_VIEW = "AboutView";

	public static final String COMMERCIALS_VIEW = "CommercialsView";
	/**
	 * Shares the commercials branch with COMMERCIALS_VIEW, so both start CommercialsActivity.
	 */
	public static final String ENTERTAINMENT_VIEW = "EntertainmentView";
	public static final String LOGOUT_VIEW = "LogoutView";

	public static final String CONTACT_US_VIEW = "ContactUsView";
	public static final String LOGIN_VIEW = "LoginView";
	public static final String EMAIL_US_CONTROLLER = "EmailUsController";
	public static final String SETTINGS_VIEW = "SettingsView";

	public static final String CALL_US_CONTROLLER = "CallUsController";

	public static final String QUIT_VIEW = "QuitView";
	public static final String WEB_TYPE = "Web";

	/**
	 * View type that launches the catalog section named by the "sectionName" detail
	 */
	public static final String SECTION = "section";

	/**
	 * Detail names that getUrlFromDetails searches in this order. The first non-blank value wins,
	 * so "url" takes precedence over "managementUrl".
	 */
	public static final Collection<String> urlDetailTypes = Arrays.asList("url", "managementUrl");

	/**
	 * Launches the first view found in the provided section
	 * 
	 * @param activity
	 *            The invoking activity
	 * @param sec
	 *            The section to launch
	 */
	public static void launchIntentForSection(Activity activity, Section sec) {
		// A null view means the Section has no default view. The section then opens in the product
		// catalog.
		GDView view = sec.getGDView();
		if (view == null) {
			// there's no default view set for this Section. Launch it into the
			// Catalog
			Intent catIntent = new Intent(activity, ProductCatalogActivity.class);
			// The section travels through CatalogMgr, not the intent, so it must be set before
			// startActivity.
			CatalogMgr.setCurrentSection(sec);
			activity.startActivity(catIntent);
			return;
		}

		// The boolean result of launchIntentForView is dropped here, so callers of this method
		// cannot tell an unhandled type from a launch.
		launchIntentForView(activity, view);
	}

	/**
	 * Launches an intent for a particular view type
	 */
	public static boolean launchIntentForView(Activity activity, GDView view) {
		// Each short overload passes null for the source or extras it lacks. A null extras bundle
		// is simply not attached by goToActivity.
		return launchIntentForView(activity, view, null, null);
	}

	/**
	 * Launches an intent for a particular view type
	 */
	public static boolean launchIntentForView(Activity activity, GDView view, Bundle extras) {
		return launchIntentForView(activity, view, null, extras);
	}

	/**
	 * Launches an intent for a particular view type.
	 * 
	 * @param activity
	 *            The launching activity
	 * @param view
	 *            The view to launch
	 * @param source
	 *            Some kind of tracking info
	 */
	public static boolean launchIntentForView(Activity activity, GDView view, String source) {
		return launchIntentForView(activity, view, source, null);
	}

	/**
	 * Launches an intent for a particular view type.
	 * 
	 * @param activity
	 *            The launching activity
	 * @param view
	 *            The view to launch
	 * @param source
	 *            Some kind of tracking info
	 */
	public static boolean launchIntentForView(Activity activity, GDView view, String source, Bundle extras) {
		// Starts as true and becomes false only for an unhandled type or a thrown exception.
		boolean returnValue = true;

		try {
			// A null type throws here, and the outer catch turns that into a false result.
			if (view.type.compareToIgnoreCase(WEB_TYPE) == 0) {
				// see if the Details bag has a url entry, and if it does,
				// load it into a web activity
				String url = getUrlFromDetails(view);
				// When the "launch" detail equals "external", ignoring case, the URL goes to the
				// system browser through ACTION_VIEW. Any other value, or no value, keeps it in
				// the app's web view.
				String launchType = view.getDetail("launch");
				if (launchType != null && launchType.compareToIgnoreCase(GDView.LAUNCH_EXTERNAL) == 0){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				} else {
					GDWebViews.loadWebView(activity, url);
				}

			} else if (view.type.compareToIgnoreCase(CALL_US_CONTROLLER) == 0) {
				// ACTION_DIAL opens the dialer with the support number filled in but does not
				// place the call.
				Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ LocaleUtils.getSupportPhoneNumber()));
				try {
					activity.startActivity(dial);
				} catch (ActivityNotFoundException e) {
					// A missing dialer is handled locally with an alert, so this branch still
					// returns true.
					UIUtil.alert(activity, "Unable to start dialer");
				}

			} else if ((view.type.compareToIgnoreCase(COMMERCIALS_VIEW) == 0)
					|| (view.type.compareToIgnoreCase(ENTERTAINMENT_VIEW) == 0)) {

				Intent commercial = new Intent(activity, CommercialsActivity.class);

				// in case the user specified a url, we'll pass it along as an
				// extra

				String url = getUrlFromDetails(view);

				// The URL is optional. Without one, the error is only logged and
				// CommercialsActivity still starts.
				if (!TextUtils.isEmpty(url)) {
					commercial.putExtra("url", url);
				} else {
					Log.e("gd", "No URL provided for CommercialsView");
				}

				activity.startActivity(commercial);

			} else if (view.type.compareToIgnoreCase(CATALOG_VIEW) == 0) {
				// Only Section and Category holders update CatalogMgr. A null holder or any other
				// holder type leaves the previous catalog selection in place.
				if (view.getViewHolder() != null) {
					if (view.getViewHolder() instanceof Section) {
						CatalogMgr.setCurrentSection((Section) view.getViewHolder());
					} else if (view.getViewHolder() instanceof Category) {
						CatalogMgr.setCurrentCategory((Category) view.getViewHolder());
					}
				}
				goToActivity(activity, ProductCatalogActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(HOME_VIEW) == 0) {
				// Already on the main activity, nothing is launched, yet the result is still true.
				if (activity instanceof GoDaddyMainActivity) {
					// already home: the navigation list closes the slider
				} else {
					// come home, unconditionally
					goToActivity(activity, GoDaddyMainActivity.class, extras);
				}
			} else if (view.type.compareToIgnoreCase(ACCOUNTS_VIEW) == 0) {
				goToActivity(activity, AccountsPager.class, extras);
			} else if (view.type.compareToIgnoreCase(MYA_VIEW) == 0) {
				String myaURL;
				try {
					myaURL = Config.getConfigValue("MYAURL");
				} catch (ConfigNotFetchedException e) {
					// If the config has not been fetched, the exception's default value is used so
					// the web view still opens.
					myaURL = e.defaultValue;
				}
				
				GDWebViews.loadWebView(activity, myaURL);

			} else if (view.type.compareToIgnoreCase(WHO_IS_VIEW) == 0) {
				goToActivity(activity, WhoisActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(DOMAIN_SEARCH_CONTROLLER) == 0) {
				goToActivity(activity, DPPSearchActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(BULK_DOMAIN_SEARCH_VIEW) == 0) {
				goToActivity(activity, BulkDomainSearchActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(SINGLE_DOMAIN_SEARCH_RESULTS_VIEW) == 0) {
				goToActivity(activity, SingleDomainSearchResultsActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(LEGAL_VIEW) == 0) {
				goToActivity(activity, LegalActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(LOGIN_VIEW) == 0) {
				// A fresh helper is built per launch and decides between direct login and the
				// account chooser.
				LoginUIHelper loginHelp = new LoginUIHelper(activity);
				loginHelp.doLoginUI();
			} else if (view.type.compareToIgnoreCase(LOGOUT_VIEW) == 0) {
				// Logout happens only after the user confirms in the dialog.
				showLogoutDlg(activity);
			} else if ((view.type.compareToIgnoreCase(OFF_VIEW) == 0) || (view.type.compareToIgnoreCase(OFF_CONTROLLER) == 0)) {
				goToActivity(activity, OffLaunchActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(MAIL_VIEW) == 0) {
				goToActivity(activity, MailLaunchActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(ABOUT_VIEW) == 0) {
				goToActivity(activity, AboutActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(CART_VIEW) == 0) {
				String url;
				try {
					url = Config.getConfigValue("CartURL");
				} catch (ConfigNotFetchedException e) {
					// Same fallback as the MYA branch: the exception supplies the default cart
					// URL.
					url = e.defaultValue;
				}

				GDWebViews.loadWebView(activity, url);
			
			} else if (view.type.compareTo(SECTION) == 0){
				
				// Unlike the other branches, "section" is matched case-sensitively. The section is
				// found by its "sectionName" detail.
				Section section = determineSection(view);
				
				launchIntentForSection(activity, section);
				
			} else if (view.type.compareToIgnoreCase(EMAIL_US_CONTROLLER) == 0) {
				goToActivity(activity, EmailUsActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(SETTINGS_VIEW) == 0) {
				goToActivity(activity, GDSettingsActivity.class, extras);
			} else if (view.type.compareToIgnoreCase(QUIT_VIEW) == 0) {
				// On the main activity, finishing it ends the app. Elsewhere the main activity is
				// restarted with CLEAR_TOP and a "quitapp" extra of true, which clears the
				// activities above it in the task.
				if (activity instanceof GoDaddyMainActivity) {
					activity.finish();
				} else {
					Intent in = new Intent(activity, GoDaddyMainActivity.class);
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					in.putExtra("quitapp", true);
					activity.startActivity(in);
				}
			} else {
				// Unknown types produce a QA-mode toast and a warning log, and the method reports
				// false.
				QAModeUtil.toasty("Unhandled section view: " + view.type);
				Log.w("gd", "unhandled section view type: " + view.type);
				returnValue = false;
			}

		} catch (Exception ex) {
			// Any exception from any branch is swallowed without logging and reported as false.
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Returns the first non-blank value among urlDetailTypes, or null when none is set. For
	 * example, a blank "url" and a set "managementUrl" return the managementUrl value.
	 */
	private static String getUrlFromDetails(GDView view) {
		
		String urlString = null;
		
		for (String urlDetail : urlDetailTypes) {
			
			if (StringUtil.isNotBlank((view.getDetail(urlDetail)))) {
				urlString = view.getDetail(urlDetail);
				break;
			}
		}
		
		return urlString;
	}

	private static void showLogoutDlg(final Activity activity) {
		// The toast appears as soon as the user confirms, while ShopperLogoutTask runs in the
		// background, so it may show before logout completes.
		ShopperLoginMgr.logoutConfirmDialog(activity, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast toast = Toast.makeText(activity, activity.getString(R.string.logged_out), Toast.LENGTH_SHORT);
				toast.show();
				AsyncTask<Void, Void, Void> task = new ShopperLoginMgr.ShopperLogoutTask();
				task.execute();
			}
		});

	}

	/**
	 * CLEAR_TOP together with SINGLE_TOP means that, if the destination is already in the task,
	 * the activities above it are removed and the existing instance receives the intent instead of
	 * a new one being created.
	 */
	private static void goToActivity(Context ctx, Class<? extends Activity> klassDestination, Bundle extras) {
		Intent intent;
		intent = new Intent(ctx, klassDestination);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if (extras != null) {
			intent.putExtras(extras);
		}
		
		ctx.startActivity(intent);
	}

	/**
	 * Scans the catalog's sections in order and returns the first whose name matches the
	 * "sectionName" detail exactly, or null when none does.
	 */
	public static Section determineSection(GDView view) {
		String sectionName = view.getDetail("sectionName");

		Section section = null;
		for (Section sec : CatalogMgr.getInstance().getCSAObject().sections) {
			if (sec.m_sName.compareTo(sectionName) == 0) {
				section = sec;
				break;
			}
		}
		return section;
	}

	/**
	 * addDetail trims the URL and passes "url" values through GDAndroidApp.envify, so the stored
	 * URL may differ from the argument. A null URL adds no detail.
	 */
	public static GDView createWebType(String url) {
		GDView view = new GDView(GDViewController.WEB_TYPE);
		view.addDetail("url", url);
		return view;
	}

}
