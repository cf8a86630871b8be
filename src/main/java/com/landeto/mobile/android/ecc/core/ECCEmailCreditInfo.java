/*
 * Holds one email credit entry and renders it as a plan row when ECCEmailPlansAdapter calls
 * onConfigure on it. The domain list starts empty so callers can append to it.
 */
package com.landeto.mobile.android.ecc.core;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ecc.adapters.ECCEmailPlansAdapter;

import java.util.ArrayList;

/**
 * ECCEmailCreditInfo class holds information about ECC account email credit information.
 */
public class ECCEmailCreditInfo implements ECCEmailPlansAdapter.OnConfigureECCPlanViewHolderListener {
	public String mCreditType;
	public int mChildUnifiedProductID;
	public int mAvailableCredits;
	public String mDescription;
	public String mDisplayGroup;
	public int mDisplayGroupID;
	public String mParentDisplayGroup;
	public int mParentDisplayGroupId;

	public ArrayList<ECCAvailableEmailDomain> mAvailableDomainList;

	/**
	 * Constructor
	 */
	public ECCEmailCreditInfo() {
		this.mAvailableDomainList = new ArrayList<ECCAvailableEmailDomain>();
	}

	public void onConfigure(ECCEmailPlansAdapter.ECCPlanViewHolder vh) {
		// The title comes from the ecc_credit_info_title format resource, filled with the display
		// group first and the parent display group second.
		String strPlanTitle = GDAndroidApp.getInstance().getResources().getString(R.string.ecc_credit_info_title, this.mDisplayGroup, this.mParentDisplayGroup);
		vh.tvTitle.setText(strPlanTitle);

		String strPlanDescription = this.mDescription;
		// The description is shown after a "- " prefix, so a null description displays as "-
		// null".
		vh.tvDescription.setText("- " + strPlanDescription);
	}
}
