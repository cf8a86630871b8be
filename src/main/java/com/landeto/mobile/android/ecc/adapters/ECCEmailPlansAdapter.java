package com.landeto.mobile.android.ecc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landeto.mobile.android.R;

import java.util.ArrayList;

/**
 * ECCEmailPlansAdapter is an adapter class which manages a list of ECC email plans.
 * The data can be fed from a list of ECCEmailPlan and ECCEmailCreditInfo arranged
 * in sequences. It uses below mentioned custom view holder to update the view.
 * - ECCPlanViewHolder 
 */
public class ECCEmailPlansAdapter extends BaseAdapter {

	/**
	 * Objects added to this adapter implement OnConfigureECCPlanViewHolderListener
	 * to provide custom business logic for configuring ECCPlanViewHolder used by
	 * this adapter class.
	 */
	public interface OnConfigureECCPlanViewHolderListener {
		/**
		 * Each plan fills the shared view holder itself, so one adapter can show both email plans
		 * and credit entries.
		 */
		public void onConfigure(ECCPlanViewHolder vh);
	}

	/**
	 * ECCPlanViewHolder holds reference to the UI components to prevent repeated findViewById() calls.
	 */
	public static class ECCPlanViewHolder {
		public TextView tvTitle;
		public TextView tvDescription;
	}

	private Context mContext;
	private LayoutInflater mInflater;

	// holds list of email plan
	// - List<<OnConfigureECCPlanViewHolderListener>>
	private ArrayList<OnConfigureECCPlanViewHolderListener> mPlanList;

	/**
	 * Constructor
	 *
	 * @param context application context
	 */
	public ECCEmailPlansAdapter(Context context) {
		this.mContext = context;
		this.mInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows appear in the order they are added; nothing here sorts them.
		this.mPlanList = new ArrayList<ECCEmailPlansAdapter.OnConfigureECCPlanViewHolderListener>();
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return this.mPlanList.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	public OnConfigureECCPlanViewHolderListener getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		if( position < 0 || position >= this.mPlanList.size()) {
			return null;
		}

		return this.mPlanList.get(position);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Ids are just positions, so they do not follow an item if the list changes.
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, View, ViewGroup)
	 */
	public View getView(int position, View cView, ViewGroup parent) {
		ECCPlanViewHolder vh = null;

		if(cView == null) {
			cView = this.mInflater.inflate(R.layout.ecc_email_plans_list_item, null);
		} else {
			// A recycled row already carries its holder in the tag, so findViewById is skipped.
			vh = (ECCPlanViewHolder)cView.getTag();
		}

		// Also covers a recycled view whose tag is not set, so every row ends up with a holder.
		if(vh == null) {
			vh = new ECCPlanViewHolder();
			vh.tvTitle = (TextView)cView.findViewById(R.id.tv_plan_title);
			vh.tvDescription = (TextView)cView.findViewById(R.id.tv_plan_description);

			cView.setTag(vh);
		}

		OnConfigureECCPlanViewHolderListener planInfo = this.getItem(position);
		// The item decides the title and description text; the adapter only supplies the views.
		planInfo.onConfigure(vh);

		return cView;

	}
	
	public void addEmailPlan(OnConfigureECCPlanViewHolderListener planViewHolderListener) {
		// Adding or clearing does not refresh the list; the caller must call
		// notifyDataSetChanged().
		this.mPlanList.add(planViewHolderListener);
	}
	
	public void clear() {
		this.mPlanList.clear();
	}
}
