/*
 * Shows the results of a single-domain search in a list, lets the user tick domains, and passes
 * the selection on to a cross-sell screen. Results come from DomainSearchMgr. The selection list
 * is the result's own desiredDomains list, so every tick or untick changes that shared list. The
 * continue button is turned on when the selection grows from empty and turned off when it becomes
 * empty. Rows are toggled by their checkbox or by a row tap, and tapping an unavailable domain
 * opens a WHOIS lookup instead.
 */
package com.landeto.mobile.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.SearchedDomain;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.dpp.DomainSearchResult;
import com.landeto.mobile.android.core.dpp.adapters.SingleDomainSearchResultsAdapter;
import com.landeto.mobile.utils.UIUtil;

import java.util.List;

public class SingleDomainSearchResultsActivity extends GDActivity implements View.OnClickListener {

	private SingleDomainSearchResultsAdapter mResultsAdapter;
	/**
	 * The same list object as the stored result's desiredDomains. It stays null when no result is
	 * stored.
	 */
	private List<SearchedDomain> mDesiredDomains;
	private Button mContinueRegistration;

	@Override
	public void onCreate( final Bundle savedInstanceState ) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_domain_search_results_view);
		setGoBackNotUp(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mResultsAdapter = new SingleDomainSearchResultsAdapter(this, new CheckboxClickListener());
		final ListView listView = (ListView) findViewById(android.R.id.list);
		final View header = getLayoutInflater().inflate(R.layout.domain_search_header_fragment, null);

		// The header is added before setAdapter. The header takes list position 0, and onItemClick
		// skips it by its null item.
		listView.addHeaderView(header);
		listView.setAdapter(mResultsAdapter);
		listView.setOnItemClickListener(new DomainItemListener());

		mContinueRegistration = (Button) findViewById(R.id.btn_continue_to_registration);
		mContinueRegistration.setOnClickListener(this);

		final DomainSearchResult dsr = DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.SINGLE);

		if ( dsr != null ) {
			mResultsAdapter.setResult(dsr);
			mDesiredDomains = dsr.desiredDomains;

			final List<SearchedDomain> availableDomains = dsr.availableDomains;
			// If the first available domain is the one that was searched for,
			// preselect it.
			if ( availableDomains != null && availableDomains.size() > 0 ) {
				final SearchedDomain sd = availableDomains.get(0);
				// The match ignores case. Example: a label of "Example.com" with a first available
				// domain of "example.com" adds that domain and enables the button.
				if ( sd.name.toLowerCase().equals(dsr.mResultLabel.toLowerCase())) {
					mDesiredDomains.add(sd);
					mContinueRegistration.setEnabled(true);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu(this, menu, R.menu.domain_search_actionbar,
				getSupportMenuInflater());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records SINGLE as the current search type each time the screen comes back to the
		// foreground.
		DomainSearchMgr.currentSearchType = DomainSearchMgr.SearchType.SINGLE;
	}

	@Override
	protected AppMode getAppMode() {
		return AppMode.SHOPPER_MODE;
	}

	@Override
	public void onClick(final View view) {

		final int id = view.getId();

		switch ( id ) {
		case R.id.btn_continue_to_registration:
			continueToRegistration();
			break;
		}
	}

	/**
	 * For a selectable row, finds the checkbox inside the row and checks it. An Unavailable domain
	 * is never added; it opens WhoisActivity with the name in "whoisSearch".
	 */
	private void selectDomain( final View clicked, final SearchedDomain domain ) {
		if ( domain.mDomainType != SearchedDomain.DomainType.Unavailable ) {
			final CheckBox checkbox = (CheckBox) clicked.findViewById(R.id.checkbox);
			selectDomain(checkbox, domain);
		} else {
			final Intent i = new Intent(this, WhoisActivity.class);
			i.putExtra("whoisSearch", domain.name);
			startActivity(i);
		}
	}

	/**
	 * The list is not checked for duplicates, so callers test contains() first. The button is
	 * enabled only on the change from empty to one selected domain.
	 */
	private void selectDomain( final CheckBox clicked, final SearchedDomain domain ) {
		clicked.setChecked(true);

		if ( mDesiredDomains.size() == 0  ) {
			mContinueRegistration.setEnabled(true);
		}

		mDesiredDomains.add(domain);
	}

	private void unselectDomain( final View clicked, final SearchedDomain domain ) {
		if ( domain.mDomainType != SearchedDomain.DomainType.Unavailable ) {
			final CheckBox checkbox = (CheckBox) clicked.findViewById(R.id.checkbox);
			unselectDomain(checkbox, domain);
		}
	}

	/**
	 * Removes the domain using equals() and disables the button once nothing is left.
	 */
	private void unselectDomain( final CheckBox clicked, final SearchedDomain domain ) {
		clicked.setChecked(false);

		mDesiredDomains.remove(domain);

		if ( mDesiredDomains.size() == 0 ) {
			mContinueRegistration.setEnabled(false);
		}
	}

	/**
	 * Fetches the stored result again before moving on. If it is gone, an error dialog closes this
	 * screen on OK or on cancel.
	 */
	private void continueToRegistration() {
		if ( !mDesiredDomains.isEmpty()) {
			final DomainSearchResult sdsr = DomainSearchMgr.getDomainSearchResults(DomainSearchMgr.SearchType.SINGLE);
			if ( sdsr != null ) {
				final Intent intent = new Intent(this, DomainDPPXSellActivity.class);
				startActivity(intent);
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_error_generic)
						.setMessage(R.string.dialog_message_error_domain_add_to_cart_failed)
						.setCancelable(true)
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										SingleDomainSearchResultsActivity.this.finish();
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel( final DialogInterface d ) {
										SingleDomainSearchResultsActivity.this.finish();
									}
								})
						.show();
			}
		} else {
			UIUtil.alert(this, getString(R.string.please_select_domain));
		}
	}

	/**
	 * Given to the adapter for row checkboxes. Whether to select or unselect depends on membership
	 * in mDesiredDomains, not on the checkbox state, so that list is the source of truth.
	 */
	public final class CheckboxClickListener implements View.OnClickListener {

		public void onClick( final View v ) {
			final SingleDomainSearchResultsAdapter.DisplayListItem item = (SingleDomainSearchResultsAdapter.DisplayListItem) v
					.getTag();
			final SearchedDomain domain = item.getSearchedDomain();

			if ( domain != null ) {

				if ( mDesiredDomains.contains(domain) == false ) {
					// domain was not already selected, and the box is now checked
					selectDomain((CheckBox) v, domain);
					item.onSelect();
				} else {
					// domain was already selected and the box has now been un-checked
					unselectDomain((CheckBox) v, domain);
					item.onDeselect();
				}
			}
		}

	}

	private final class DomainItemListener implements android.widget.AdapterView.OnItemClickListener {

		/**
		 * getItemAtPosition counts the header, which has no item, so the null check skips it. A
		 * row without a domain only gets onSelect().
		 */
		public void onItemClick( final AdapterView<?> a, final View view, final int pos, final long id ) {
			final SingleDomainSearchResultsAdapter.DisplayListItem item = (SingleDomainSearchResultsAdapter.DisplayListItem) a
					.getItemAtPosition(pos);
			if ( item == null ) {
				return;
			}
			final SearchedDomain domain = item.getSearchedDomain();

			if ( domain != null ) {
				if ( mDesiredDomains.contains(domain) == false ) {
					// domain was not already selected, and now has been
					selectDomain(view, domain);
					item.onSelect();
				} else {
					// domain was already selected and has now been un-selected
					unselectDomain(view, domain);
					item.onDeselect();
				}
			} else {
				// not a domain item
				item.onSelect();
			}
		}

	}

}
