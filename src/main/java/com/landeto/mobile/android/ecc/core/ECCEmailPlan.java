/*
 * Holds one email plan's details. As an ECCEmailPlansAdapter row listener, it writes a localized
 * title and a shortened description into the row's view holder. Only the plan name and the
 * description are read when rendering.
 */
package com.landeto.mobile.android.ecc.core;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ecc.adapters.ECCEmailPlansAdapter;

import java.util.Date;

/**
 * ECCEmailPlan class holds information about ECC account email plans.
 */
public class ECCEmailPlan implements ECCEmailPlansAdapter.OnConfigureECCPlanViewHolderListener {
	public String mStatus;

	public String mPlanName;
	public Date mExpireDate;
	public String mDescription;
	public String mMaxSize;
	public String mSpaceUsed;
	public String mSpaceRemaining;
	public String mAdditionalDiskSpace;
	public int mSpaceInMB;

	public String mAccountGUID;

	public int mAddressesRemaining;
	public int mAddressesUsed;
	public int mAddressCount;

	public void onConfigure(ECCEmailPlansAdapter.ECCPlanViewHolder vh) {
		String strPlanTitle = this.mPlanName;
		
		// replace title string with localized one
		if(strPlanTitle != null) {
			// The literal English phrase is matched case-sensitively and swapped for the localized
			// tv_free_email text.
			strPlanTitle = strPlanTitle.replaceAll("Free email addresses", GDAndroidApp.getInstance().getResources().getString(R.string.tv_free_email));
		}
		vh.tvTitle.setText(strPlanTitle);

		String strPlanDescription = "";

		if(this.mDescription != null) {
			// The steps run in order and ignore case. "Email - Basic" becomes "Basic". A second
			// pass removes any bare "Email" that is left, so "Premium Email Plan" becomes "Premium
			// Plan".
			strPlanDescription = this.mDescription.replaceAll("(?i)Email - ", "");
			strPlanDescription = strPlanDescription.replaceAll("(?i)Email", "");
		}

		// A null description leaves an empty string, so the row shows only "- ".
		vh.tvDescription.setText("- " + strPlanDescription);
	}
}
