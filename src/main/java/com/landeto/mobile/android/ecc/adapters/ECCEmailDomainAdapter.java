package com.landeto.mobile.android.ecc.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.adapters.AlphaHeadersAdapter;
import com.landeto.mobile.android.ecc.core.ECCAvailableEmailDomain;

/**
 * Adapter class to display email available domain list
 */
public class ECCEmailDomainAdapter extends AlphaHeadersAdapter<ECCAvailableEmailDomain> {
	/**
	 * view holder class for domain list item
	 */
	private class ListItemViewHolder extends AbstractListItemViewHolder {
		/**
		 * Filled once per row view by buildListItemViewHolder and stays null if the row layout has
		 * no tv_domain_name.
		 */
		public TextView tvDomainName;

		/**
		 * Update method implementation
		 *
		 * @param itemData ECCAvailableEmailDomain instance
		 */
		@Override
		public void update(ECCAvailableEmailDomain itemData) {
			// A row layout without the domain name view is skipped rather than failing.
			if (this.tvDomainName != null) {
				this.tvDomainName.setText(itemData.mDomainName);
			}
		}
	}

	/**
	 * Constructor
	 *
	 * @param context calling context
	 */
	public ECCEmailDomainAdapter(Context context) {
		// Every row is inflated from this layout, so it must hold tv_domain_name for names to be
		// shown.
		super(context, R.layout.ecc_email_domain_list_item);
	}

	/**
	 * buildListItemViewHolder method override which will define business specific view holder class
	 *
	 * @param rowView list item view
	 * @return AbstractListItemViewHolder instance
	 */
	@Override
	public AbstractListItemViewHolder buildListItemViewHolder(View rowView) {
		ListItemViewHolder lvh = new ListItemViewHolder();

		// Looked up once here so update() does not repeat the search for each row.
		lvh.tvDomainName = (TextView) rowView.findViewById(R.id.tv_domain_name);

		return lvh;
	}

	/**
	 * getSortingString method implementation which will provide sorting string
	 *
	 * @param itemData data to be sorted
	 * @return String instance
	 */
	@Override
	public String getSortingString(ECCAvailableEmailDomain itemData) {
		// The domain name is the sort key, so the list order follows the names as entered.
		return itemData.mDomainName;
	}
}
