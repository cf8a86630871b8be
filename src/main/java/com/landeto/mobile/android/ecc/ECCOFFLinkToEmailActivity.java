/*
 * Shows the email addresses that OFFAccountManager currently holds as available, so the user can
 * link one to the account handed over by ECCOffPlansActivity. Tapping an address, or the skip
 * control given to the adapter, starts ECCSetOFFPlanActivity for a result and passes the account
 * along. A tapped address is written into that account's mEmail first. When the set-plan screen
 * returns result code 1, this screen hands the same code and data back to its caller and finishes,
 * so success travels back up to the plans list.
 */
package com.landeto.mobile.android.ecc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ecc.adapters.ECCOffEmailAddressesAdapter;
import com.landeto.mobile.android.off.OFFAccountManager;
import com.landeto.mobile.android.off.UserOFFAccount;

/**
 * Activity to present the list of Email addresses for the selected plan
 */
public class ECCOFFLinkToEmailActivity extends GDSlidingListActivity implements AdapterView.OnItemClickListener {

    private ECCOffEmailAddressesAdapter mEmailAddressesAdapter;

    private UserOFFAccount mSelectedUserOFFAccount;

    /**
     * Skipping passes null, so the account goes on with whatever mEmail it already had.
     */
    private View.OnClickListener mSkipLinkingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startECCSetOFFPlanActivity(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ecc_off_link_to_email_view);

        mEmailAddressesAdapter = new ECCOffEmailAddressesAdapter(this, mSkipLinkingClickListener);
        setListAdapter(mEmailAddressesAdapter);
        getListView().setOnItemClickListener(this);

        View header = findViewById(R.id.header);

        if (header != null) {
            TextView tvStep = (TextView)header.findViewById(R.id.tv_step);
            // The plans list is step 1 and the set-plan screen follows, so this header reads step
            // 2 of 3.
            tvStep.setText(getString(R.string.tv_label_activation_step_x_of_x, 2, 3));

            TextView tvDescription = (TextView)header.findViewById(R.id.tv_description);
            tvDescription.setText(R.string.tv_label_off_plans_link_with_your_email_address);
        }

        // The list was filled by the plans screen's email lookup just before it opened this
        // screen, with already-linked addresses removed.
        mEmailAddressesAdapter.setEmailAddresses(OFFAccountManager.getInstance().getAvailableEmailAddresses());

        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is absent this stays null, and the next screen is then started with no
            // account extra at all.
            mSelectedUserOFFAccount = intent.getParcelableExtra(ECCOffPlansActivity.EXTRA_SELECTED_ACCOUNT_PLAN);
        }
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.EMAIL_MODE;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String email = mEmailAddressesAdapter.getItem(position);
        startECCSetOFFPlanActivity(email);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case ECCOffPlansActivity.SET_OFF_PLAN_REQUEST:
                switch (resultCode) {
                    // Only code 1 ends the flow here; any other result leaves the user on this
                    // list to choose again.
                    case 1:
                        setResult(1, data);
                        finish();
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    private void startECCSetOFFPlanActivity(String email) {

        Intent setOFFPlanIntent = new Intent(this, ECCSetOFFPlanActivity.class);

        // The held account is changed in place, so a later tap after backing out overwrites the
        // earlier address. A null or empty email keeps the current mEmail.
        if (mSelectedUserOFFAccount != null) {
            if (!TextUtils.isEmpty(email)) {
                mSelectedUserOFFAccount.mEmail = email;
            }

            setOFFPlanIntent.putExtra(ECCOffPlansActivity.EXTRA_SELECTED_ACCOUNT_PLAN, mSelectedUserOFFAccount);
        }

        startActivityForResult(setOFFPlanIntent, ECCOffPlansActivity.SET_OFF_PLAN_REQUEST);
    }
}
