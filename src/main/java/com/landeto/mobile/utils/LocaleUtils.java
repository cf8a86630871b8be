/*
 * Keeps the app's locale state in static fields and builds locale-aware formats and a support
 * phone number from it. setCurrentAppLocale stores the lowercased locale, snapshots the device's
 * default country and clears the cached support number. The date and time formatters use the
 * locale from app resources, falling back to the device default. getSupportPhoneNumber fetches the
 * number once on the app executor, waiting up to five seconds, and caches it until the next
 * setCurrentAppLocale.
 */
package com.landeto.mobile.utils;

import android.util.Log;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.sax.SupportPhoneHandler;

import java.text.DateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LocaleUtils {
	private static String lastUsedLocale;
	private static String supportNum;
	private static String androidCountryCode;
	
	/** Set the app's current locale to localeString and reset the cached support number and country code. */
	public static void setCurrentAppLocale(final String localeString) {
		// localeString must not be null, or toLowerCase throws before the cache below is cleared.
		lastUsedLocale = localeString.toLowerCase();
		// Clearing the cache makes the next getSupportPhoneNumber call fetch again for the new
		// locale.
		supportNum = null;
		androidCountryCode = Locale.getDefault().getCountry();
	}
	
	/** This returns the LAST used locale string 
	 * Note: if you pass this in to getLocale() you could find a difference between
	 * what is passed in.  Use getLocaleString() instead.  */
	public static String getLastLocale() {
		return lastUsedLocale;
	}

	/** Return our locale string from the app resources */
	public static String getLocaleString() {
		String string = GDAndroidApp.getInstance().getString(R.string.locale);
		return string;
	}


	private static void logStuff() {
		Log.v("gd", "android locale lang: " + Locale.getDefault().getLanguage());
		Log.v("gd", "android locale displayLanguage: " + Locale.getDefault().getDisplayLanguage());
		Log.v("gd", "our locale string " + GDAndroidApp.getInstance().getString(R.string.locale));
	}

	public static Locale getLocale() {


		// Built fresh from the resource string on every call, not from lastUsedLocale, so
		// setCurrentAppLocale alone does not change the result.
		Locale loc = new Locale(getLocaleString());
		return loc;
	}

	/**
	 * Note: this is the Android default country code captured when the app locale was set; it may differ from the app's locale.
	 */
	public static String getAndroidDefaultCountryCode() {
		return androidCountryCode;	
	}

	public static DateFormat getDateFormat(final int style) {
		DateFormat dateFormat;

		// Any Throwable from building the format for the app locale falls back to the device
		// default locale; the time and date-time methods below follow the same pattern.
		try {
			dateFormat =  DateFormat.getDateInstance(style, getLocale());
		} catch (Throwable t) {
			Log.w("gd", "Unable to get dateFormat for our locale. Using default. e=" + t);
			dateFormat =  DateFormat.getDateInstance(style, Locale.getDefault());
		}

		return dateFormat;
	}

	public static DateFormat getTimeFormat(final int style) {
		DateFormat timeFormat;

		try {
			timeFormat = DateFormat.getTimeInstance(style, getLocale());
		} catch (Throwable t) {
			Log.w("gd", "Unable to get timeFormat for our locale. Using default. e=" + t);
			timeFormat = DateFormat.getTimeInstance(style, Locale.getDefault());
		}
		
		return timeFormat;
	}

	public static DateFormat getDateTimeFormat(final int dateStyle, final int timeStyle) {
		DateFormat dateTimeFormat;
		
		try {
			dateTimeFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, getLocale());
		} catch (Throwable t) {
			Log.w("gd", "Unable to get dateTime format for our locale. Using default. e=" + t);
			dateTimeFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault());
		}

		return dateTimeFormat;
	}


	private static Callable<String> supportPhoneCallable = new Callable<String>() {

		@Override
		public String call() throws Exception {
			String ret;
			try {
				// Takes the first number the SAX handler parsed; any failure in the request, the
				// parse or get(0) returns the resource default instead of throwing.
				final String response  = GDCSAClient.instance().getSupportPhoneNumber();
				final SupportPhoneHandler handler = new SupportPhoneHandler();
				Utils.xml().parseViaSAX(response, handler);
				ret = handler.supportPhoneNumbers.get(0).number;
			} catch (Exception e) {
				ret = GDAndroidApp.getInstance().getResources().getString(R.string.default_customer_service_number);
				Log.w("gd", "Exception fetching supportPhone from CSA, using default: [" + ret + "] e: " + e);
			}
			return ret;

		}};



	public static String getSupportPhoneNumber() {
		final String supportPhone;
		// A null or blank cache triggers a fetch, and whatever comes back is cached, including the
		// default, so a fallback sticks until the locale is set again.
		if (StringUtil.isNotBlank(supportNum)) {
			supportPhone = supportNum;
		} else {
			supportPhone = fetchSupportPhoneNumber();
			supportNum = supportPhone;
		}
		return supportPhone;
	}

	private static String fetchSupportPhoneNumber() {
		final Future<String> future = GDAndroidApp.exec.submit(supportPhoneCallable);
		String ret;
		try {
			// The calling thread blocks for at most 5000 ms; the callable already handles its own
			// errors, so this catch mainly covers timeout and interruption.
			ret = future.get(5000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			ret = GDAndroidApp.getInstance().getResources().getString(R.string.default_customer_service_number);
			Log.w("gd", "timeout or interruption retrieving support number.. using default: [" + ret + "] e: " + e);
		}
		return ret;
	}

}
