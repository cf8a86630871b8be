/*
 * Lists the OFF accounts that OFFAccountManager reports as unassociated and starts a three-step
 * setup from the one the user taps. In picker mode (EXTRA_GET_RESULT present) a tap returns the
 * account to the caller instead. Otherwise GetEmailAddressesForShopperTask fetches the shopper's
 * addresses, drops any already linked to associated accounts, and stores the rest in the manager.
 * It then opens the link-to-email step if any remain, or the set-plan step if none do. Each task
 * stores itself in a field when built and clears it on completion, which blocks a second copy and
 * lets onDestroy cancel it.
 */
package com.landeto.mobile.android.ecc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingListActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.ecc.adapters.ECCOffPlansAdapter;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.off.OFFAccountManager;
import com.landeto.mobile.android.off.OFFUI;
import com.landeto.mobile.android.off.UserOFFAccount;
import com.landeto.mobile.android.off.tasks.AbstractGetOFFAccountsTask;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.utils.UIUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Activity to present the list of OFF plans to user
 */
public class ECCOffPlansActivity extends GDSlidingListActivity implements AdapterView.OnItemClickListener {

    /**
     * Key used by every screen in this flow to pass the UserOFFAccount parcelable along and back.
     */
    public static final String EXTRA_SELECTED_ACCOUNT_PLAN = "extra_selected_plan";
    /**
     * Only the key's presence is checked; its value is ignored.
     */
    public static final String EXTRA_GET_RESULT = "extra_get_result";

    /**
     * Both this screen and the link screen start the set-plan screen under this code, and
     * onActivityResult routes on it.
     */
    public static final int SET_OFF_PLAN_REQUEST = 9;

    /**
     * True in picker mode: every account is listed, the step label is hidden, and a tap returns
     * the account instead of starting setup.
     */
    private boolean mForResult;

    private ECCOffPlansAdapter mPlansAdapter;
    private GetOFFAccountsTask mGetOFFAccountsTask;
    private GetEmailAddressesForShopperTask mGetEmailAddressesForShopperTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ecc_off_plans_view);

        mPlansAdapter = new ECCOffPlansAdapter(this);
        setListAdapter(mPlansAdapter);
        getListView().setOnItemClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_GET_RESULT)) {
                mForResult = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is emptied on each resume, so coming back to this screen does not add the
        // same accounts a second time.
        mPlansAdapter.clear();
        mPlansAdapter.notifyDataSetChanged();

        // A null list means the accounts have not been loaded yet. A non-null list, even an empty
        // one, is used as it is, and an empty list brings up the no-plans dialog.
        List<UserOFFAccount> userOFFAccountsList = OFFAccountManager.getInstance().getUnassociatedUserOffAccounts();
        if (userOFFAccountsList != null) {
            setupView(userOFFAccountsList);
        } else if (mGetOFFAccountsTask == null) {
            GetOFFAccountsTask getOFFAccountsTask = new GetOFFAccountsTask(this);
            getOFFAccountsTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mGetOFFAccountsTask != null) {
            mGetOFFAccountsTask.cancelTask();
        }

        if (mGetEmailAddressesForShopperTask != null) {
            mGetEmailAddressesForShopperTask.cancelTask();
        }
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.EMAIL_MODE;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mForResult) {
            Intent intent = new Intent();
            intent.putExtra(ECCOffPlansActivity.EXTRA_SELECTED_ACCOUNT_PLAN, mPlansAdapter.getItem(position));
            setResult(OFFUI.RESULT_CODE_CHOOSE_OFF_PLAN_CHOSEN, intent);
            finish();
        } else {
            UserOFFAccount userOFFAccount = mPlansAdapter.getItem(position);
            if (userOFFAccount != null) {
                // A second tap while the address lookup is still running is ignored.
                if (mGetEmailAddressesForShopperTask == null) {
                    GetEmailAddressesForShopperTask getEmailAddressesForShopperTask = new GetEmailAddressesForShopperTask(this, userOFFAccount);
                    getEmailAddressesForShopperTask.execute();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SET_OFF_PLAN_REQUEST:
                switch (resultCode) {
                    case 1:
                        Intent intent = new Intent(this, ECCOFFSetupConfirmationActivity.class);

                        UserOFFAccount userOFFAccount = data.getParcelableExtra(EXTRA_SELECTED_ACCOUNT_PLAN);
                        if (userOFFAccount != null) {
                            intent.putExtra(EXTRA_SELECTED_ACCOUNT_PLAN, userOFFAccount);
                        }

                        startActivity(intent);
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

    private class GetOFFAccountsTask extends AbstractGetOFFAccountsTask {
        public GetOFFAccountsTask(Activity activity) {
            super(activity);

            // Registering here, before execute is called, means the guard in onResume sees the
            // task at once.
            mGetOFFAccountsTask = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mGDProgressBar.setText(getString(R.string.dialog_message_getting_account_info));
            mGDProgressBar.setSteps(ProgressSteps.GET_USER_OFF_ACCOUNTS);
            mGDProgressBar.show(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The field is cleared before the cancel and finishing check, so a later onResume can
            // start a fresh fetch whatever the outcome.
            mGetOFFAccountsTask = null;

            if (!isCancelled() && !mActivity.isFinishing()) {
                List<UserOFFAccount> userOFFAccountList = OFFAccountManager.getInstance().getUnassociatedUserOffAccounts();
                setupView(userOFFAccountList);
            }
        }
    }

    private class GetEmailAddressesForShopperTask extends GDMailTask<Void, Void, List<String>> {

        private static final int PROGRESS_STEPS = 2;
        private UserOFFAccount mSelectedUserOFFAccount;

        public GetEmailAddressesForShopperTask(Activity activity, UserOFFAccount userOFFAccount) {
            super(activity);

            mGetEmailAddressesForShopperTask = this;
            mSelectedUserOFFAccount = userOFFAccount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mMailProgressBar.setText(getString(R.string.dialog_message_checking_for_email_addresses));
            mMailProgressBar.setSteps(ProgressSteps.GET_EMAIL_ADDRESSES);
            mMailProgressBar.show(true);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> emailAddressList = null;
            if (!isCancelled()) {
                // Progress is reported once before the web call and once after filtering, and the
                // second report is skipped if the task was cancelled in between.
                onProgressUpdate();

                try {
                    // On WebServicesException the list stays null. That null is still stored in
                    // the manager below, and onPostExecute then goes straight to the set-plan
                    // screen.
                    emailAddressList = GDCSAClient.instance().getEmailAddressesForShopper(this);
                } catch (WebServicesException e) {
                    e.printStackTrace();
                }

                OFFAccountManager offAccountManager = OFFAccountManager.getInstance();
                List<UserOFFAccount> userOFFAccountList = offAccountManager.getAssociatedUserOffAccounts();

                // Addresses already linked to an account are not offered again
                if (emailAddressList != null) {
                    // Example: the shopper has a@x and b@x, and an associated account holds a@x,
                    // so only b@x is left and the link screen opens. If both are linked, the list
                    // ends up empty and the set-plan screen opens instead.
                    if (emailAddressList.size() > 0 && userOFFAccountList != null && userOFFAccountList.size() > 0) {
                        for (UserOFFAccount userOFFAccount : userOFFAccountList) {
                            String email = userOFFAccount.mEmail;
                            if (emailAddressList.contains(email)) {
                                emailAddressList.remove(email);
                            }
                        }
                    }
                }

                // The result is stored even when it is null or empty, replacing any earlier
                // addresses, because the link screen reads its list from here.
                offAccountManager.setAvailableEmailAddresses(emailAddressList);

                if (!isCancelled()) {
                    onProgressUpdate();
                }
            }

            // Null if the task was cancelled before the lookup ran.
            return emailAddressList;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);

            mGetEmailAddressesForShopperTask = null;

            if (!isCancelled() && !mActivity.isFinishing()) {
                Intent intent;

                if (result != null && result.size() > 0) {
                    intent = new Intent(ECCOffPlansActivity.this, ECCOFFLinkToEmailActivity.class);
                } else {
                    intent = new Intent(ECCOffPlansActivity.this, ECCSetOFFPlanActivity.class);
                }

                // Whichever screen opens gets the tapped account, and both report back under
                // SET_OFF_PLAN_REQUEST.
                intent.putExtra(EXTRA_SELECTED_ACCOUNT_PLAN, mSelectedUserOFFAccount);
                startActivityForResult(intent, SET_OFF_PLAN_REQUEST);
            }
        }
    }

    private void setupView(List<UserOFFAccount> userOFFAccountList) {
        if (userOFFAccountList != null) {
            int numAvailableAccounts = userOFFAccountList.size();

            if (numAvailableAccounts > 0) {
                for (UserOFFAccount userOFFAccount : userOFFAccountList) {
                    // In setup mode only accounts without a user id are listed. A non-empty list
                    // in which every account already has one shows an empty list with the header,
                    // not the no-plans dialog.
                    if (mForResult || TextUtils.isEmpty(userOFFAccount.mUserId)) {
                        mPlansAdapter.addAccount(userOFFAccount);
                    }
                }

                View header = findViewById(R.id.header);
                if (header != null) {
                    TextView tvStep = (TextView) header.findViewById(R.id.tv_step);
                    if (!mForResult) {
                        // Setup mode starts at step 1 of the three screens.
                        tvStep.setText(getString(R.string.tv_label_activation_step_x_of_x, 1, 3));
                    } else {
                        tvStep.setVisibility(View.GONE);
                    }

                    TextView tvDescription = (TextView) header.findViewById(R.id.tv_description);
                    tvDescription.setText(R.string.tv_label_off_plans_choose_plan);

                    header.setVisibility(View.VISIBLE);
                }

            } else {
                showNoPlansDialog();
            }
        } else {
            showNoPlansDialog();
        }
    }

    /**
     * The dialog's only OK button finishes this activity, since there is nothing to choose.
     */
    private void showNoPlansDialog() {
        DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        String title = "";
        String message = getString(R.string.dialog_message_error_no_plans_available);
        List<DialogInterface.OnClickListener> posListeners = Arrays.asList(posList);
        List<String> posLabels = Arrays.asList(getString(R.string.btn_ok));

        UIUtil.alert(this, title, message, posListeners, posLabels);
    }

    /**
     * Step totals passed to each task's progress bar through setSteps.
     */
    private static class ProgressSteps {
        private static final int GET_USER_OFF_ACCOUNTS = 2;

        private static final int GET_EMAIL_ADDRESSES = 4;
    }

}
