/*
 * Backs a list whose first row (position 0) is a skip-linking area, followed by one row per email
 * address. The skip row's button is wired to the listener given to the constructor. Addresses come
 * from setEmailAddresses, which keeps the caller's list reference, so no rows appear until it is
 * called. Row n shows address n-1. Two view types keep the skip row and the address rows from
 * being recycled into each other, and only the address rows are enabled.
 */
package com.landeto.mobile.android.ecc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.landeto.mobile.android.R;

import java.util.List;

/**
 * Adapter class to keep track of user's email addresses.
 */
public class ECCOffEmailAddressesAdapter extends BaseAdapter {

	public static class ViewHolder {
		public TextView tvEmailAddress;
	}

	private static final int COUNT_VIEW_TYPE = 2;
	private static final int VIEW_TYPE_SKIP_LINKING_AREA = 0;
	private static final int VIEW_TYPE_NORMAL = 1;

	private Context mContext;
	private LayoutInflater mInflater;
	private View.OnClickListener mSkipLinkingClickListener;
	private List<String> mEmailAddresses;

	/**
	 * Constructor
	 *
	 * @param context application context
	 */
	public ECCOffEmailAddressesAdapter(Context context, View.OnClickListener skipLinkingClickListener) {
		this.mContext = context;
		this.mInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mSkipLinkingClickListener = skipLinkingClickListener;
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		int count = 0;

		// While no list has been set the count stays 0, so even the skip row is hidden. An empty
		// list gives a count of 1, which is the skip row alone.
		if(this.mEmailAddresses != null) {
			// add 1 for 'skip email linking' item
			count = this.mEmailAddresses.size() + 1;
		}

		return count;
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	public String getItem(int position) {
		// Position 0 is the skip row and has no item. With 3 addresses, positions 1 to 3 map to
		// list indices 0 to 2, and position 4 returns null.
		if(position < 1 || this.mEmailAddresses == null || position > this.mEmailAddresses.size()) {
			return null;
		}

		return this.mEmailAddresses.get(position - 1);
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, View, ViewGroup)
	 */
	public View getView(int position, View cView, ViewGroup parent) {
		View retView = null;

		// getItemViewType gives address rows their own type, so a recycled cView here was inflated
		// from the address layout and carries a ViewHolder tag.
		if(position > 0) {
			ViewHolder vh = null;

			if(cView == null) {
				cView = this.mInflater.inflate(R.layout.ecc_off_email_addresses_list_item, null);
			} else {
				vh = (ViewHolder)cView.getTag();
			}

			if(vh == null) {
				vh = new ViewHolder();
				vh.tvEmailAddress = (TextView)cView.findViewById(R.id.tv_email_address);

				cView.setTag(vh);
			}

			String emailAddress = this.getItem(position);
			vh.tvEmailAddress.setText(emailAddress);
			retView = cView;
		} else {
			// The skip row is inflated and wired only once. A recycled view of this type already
			// has its button listener set.
			if(cView == null) {
				cView = this.mInflater.inflate(R.layout.ecc_off_email_addresses_skip_linking_list_item, null);
				Button btnSkipLinking = (Button)cView.findViewById(R.id.btn_skip_linking);
				btnSkipLinking.setOnClickListener(this.mSkipLinkingClickListener);
			}

			retView = cView;
		}

		return retView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabling position 0 keeps the skip row from acting as a clickable list item, so only
		// its button reacts to taps.
		return position > 0;
	}

	@Override
	public int getViewTypeCount() {
		return COUNT_VIEW_TYPE;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = VIEW_TYPE_SKIP_LINKING_AREA;

		if(position > 0) {
			viewType = VIEW_TYPE_NORMAL;
		}

		return viewType;
	}

	/**
	 * Method to set email addresses on the list
	 *
	 * @param emailAddresses email addresses
	 */
	public void setEmailAddresses(List<String> emailAddresses) {
		this.mEmailAddresses = emailAddresses;
	}
}
