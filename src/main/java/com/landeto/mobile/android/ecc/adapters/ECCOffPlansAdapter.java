package com.landeto.mobile.android.ecc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.off.UserOFFAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class used with a list of OFF account plans
 */
public class ECCOffPlansAdapter extends BaseAdapter {

	public static class ViewHolder {
		public TextView tvPlan;
		public TextView tvUserId;
	}

	private Context mContext;
	private LayoutInflater mInflater;

	// holds list of UserOFFAccount instances
	private List<UserOFFAccount> mUserOFFAccounts;

	/**
	 * Constructor
	 *
	 * @param context calling context
	 */
	public ECCOffPlansAdapter(Context context) {
		this.mContext = context;
		this.mInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts empty and is never set to null here, so the null checks below never take effect.
		this.mUserOFFAccounts = new ArrayList<UserOFFAccount>();
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		// With an empty list the count is 0 and getView() is not called.
		return (this.mUserOFFAccounts != null) ? this.mUserOFFAccounts.size() : 0;
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	public UserOFFAccount getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		if( position < 0 || this.mUserOFFAccounts == null || position >= this.mUserOFFAccounts.size()) {
			return null;
		}

		return this.mUserOFFAccounts.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Ids are just positions, so they do not follow an account if the list changes.
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, View, ViewGroup)
	 */
	public View getView(int position, View cView, ViewGroup parent) {
		ViewHolder vh = null;

		if(cView == null) {
			cView = this.mInflater.inflate(R.layout.ecc_off_plans_list_item, null);
		} else {
			// A recycled row already carries its holder in the tag, so findViewById is skipped.
			vh = (ViewHolder)cView.getTag();
		}

		// Also covers a recycled view whose tag is not set.
		if(vh == null) {
			vh = new ViewHolder();
			vh.tvPlan = (TextView)cView.findViewById(R.id.tv_plan_title);
			vh.tvUserId = (TextView)cView.findViewById(R.id.tv_user_id);

			cView.setTag(vh);
		}

		UserOFFAccount userOFFAccount = this.getItem(position);

		// show placeholder label if user id is null
		String userId = userOFFAccount.mUserId;
		if(userId == null) {
			// The placeholder comes from string resources, so it follows the device locale.
			userId = this.mContext.getString(R.string.tv_label_null_user_id);
		}

		vh.tvPlan.setText(userOFFAccount.mProductName);
		vh.tvUserId.setText(userId);

		return cView;
	}

	/**
	 * Method which will add specified UserOFFAccount
	 * to adapter
	 *
	 * @param userOFFAccount UserOFFAccount instance
	 */
	public void addAccount(UserOFFAccount userOFFAccount) {
		if(this.mUserOFFAccounts != null) {
			// The list is not refreshed here; the caller must call notifyDataSetChanged() after
			// adding.
			this.mUserOFFAccounts.add(userOFFAccount);
		}
	}

	/**
	 * Method which will clear all OFF Account stored in the adapter
	 */
	public void clear() {
		if(this.mUserOFFAccounts != null) {
			this.mUserOFFAccounts.clear();
		}
	}
}
