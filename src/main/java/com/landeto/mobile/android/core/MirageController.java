package com.landeto.mobile.android.core;

import android.content.SharedPreferences;
import android.util.Log;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MirageController {
	public static final String MIRAGE_CLOSED = "mirageClosed:";
	/**
	 * 1000 * 60 * 20 = 1,200,000 ms.
	 */
	private static final long MIRAGE_TO_LIVE_MILLIS = 1000 * 60 * 20; // 20
																	  // minutes
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");

	private MirageData mirageData;

	public MirageData getMirageData() {
		return mirageData;
	}

	/**
	 * Returns true when the given data was loaded more than
	 * MIRAGE_TO_LIVE_MILLIS ago
	 */
	public boolean isOutOfDate(MirageData mirageData) {
		// Null data is never out of date. Data loaded at t becomes out of date at t + 1,200,001
		// ms; at exactly t + 1,200,000 it is not.
		boolean outOfDate = false;

		// check to see if we're out of date
		if (mirageData != null) {
			long now = System.currentTimeMillis();
			if (now - mirageData.getLoadedTimestamp() > MIRAGE_TO_LIVE_MILLIS) {
				outOfDate = true;
			}
		}
		return outOfDate;
	}

	/**
	 * Retrieve the mirage data from the server when the current shopper is
	 * logged in, and track the displayed products.
	 */
	public MirageData loadMirageData() {
		MirageData newMirageData = null;

		try {
			// don't bother calling the WS if we know we aren't logged in
			if (ShopperMgr.isCurrentShopperLoggedIn()) {
				newMirageData = GDCSAClient.instance().getMirageData();
			}
			// Only reached when the call succeeds. A WebServicesException leaves the previous
			// mirageData in place, and that data is still tracked and returned.
			mirageData = newMirageData;
			if (mirageData != null) {
				mirageData.setLoadedTimestamp(System.currentTimeMillis());
			}
		} catch (WebServicesException e) {
			Log.e("gd", "mirage error: " + e);
		}
		// Send out to GA

		trackDisplayedProducts(mirageData);
		return mirageData;		
	}

	/**
	 * Sends products displayed to Google Analytics. Loop through all the
	 * mirageObjects, find out if they are valid products or promotions that
	 * should be shown, and send their names to our tracker.
	 */
	private void trackDisplayedProducts(MirageData mirageData) {
		if (mirageData == null)
			return;
		
		// Products, which have neither a close button nor force-add, are always reported. Anything
		// else is reported as a promotion only when shouldForceAdd allows it.
		for (MirageObject mob : mirageData.mirageObjects) {
			if (isProduct(mob)) {
				// Send to GA!
				TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder().setCategory("Homepage").setAction("Show My Products").setLabel(mob.getProductName()).setValue(1).build());
			} else if (shouldForceAdd(mob)) {
				TrackingInfo.gaTracker.send(new HitBuilders.EventBuilder().setCategory("Homepage").setAction("Show Promotion").setLabel(mob.getProductName()).setValue(1).build());
			}
		}
	}

	/**
	 * Determines if the current object is a product in the sense of Mirage.
	 * Returns true if it is, false if it isn't.
	 */
	public boolean isProduct(MirageObject mirageObject) {
		return !mirageObject.isShowsCloseButton() && !mirageObject.isForceAdd();
	}

	/**
	 * Used by the UI to validate whether the controller should display an
	 * object.
	 * 
	 * @return true if the MirageObject should be displayed again
	 */
	public boolean shouldForceAdd(MirageObject mo) {
		boolean add = false;
		SharedPreferences sp = GDAndroidApp.getSharedPreferences();
		// The key is "mirageClosed:" followed by the product key. An empty value means the user
		// has never closed this object.
		String date = sp.getString(MirageController.MIRAGE_CLOSED + mo.getProductKey(), "");
		int daysTilShown = mo.getDaysUntilReshown();

		// if the user hasn't clicked the "x" yet, we should add it and
		// return
		if (date.equals("")) {
			add = true;
			// make sure... if the days to show is > 0
			// then we see if enough time has elapsed
		} else if (daysTilShown > 0) {
			Date exitedDate = null;
			try {
				exitedDate = dateFormat.parse(date);
				Calendar c = Calendar.getInstance();
				c.setTime(exitedDate);
				// For example, with daysTilShown 7, the object shows again once more than 7 days
				// have passed since the stored close time.
				c.add(Calendar.DATE, daysTilShown);
				exitedDate = c.getTime();
			} catch (ParseException e) {
				Log.e("gd", "Could not parse date");
			}

			Date now = new Date();
			// if the date right now is after the required date,
			// we should add it
			if (now.after(exitedDate)) {
				add = true;
			}
		}

		return add;
	}

	/**
	 * Should be called whenever there's a permanent state change, such as wans
	 * state, user login/logout, etc
	 */
	public void clear() {
		// Callers get null from getMirageData until loadMirageData runs again.
		mirageData = null;
	}

}
