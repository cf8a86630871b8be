package com.landeto.mobile.android.ui.nav;

import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.core.ShopperMgr;

public class NavigationConditionals {
	static boolean isLoggedOut() {
		return !ShopperMgr.isCurrentShopperLoggedIn();
	}
	
	/**
	 * Found by reflection as "qaMode" or "isQaMode"; renaming breaks matching conditions.
	 */
	static boolean isQaMode() {
		return GDAndroidConstants.QA_MODE;
	}
	
	/*
	 * Conditions are looked up here by name from NavigationInfo.
	 * Each method must be static, take no arguments and return boolean.
	 */
}
