/*
 * Confirms a finished setup. It reads the account from the intent, passes it to
 * OFFAccountManager.updateUnassociatedUserOffAccount, and fills in the product name, user id and
 * linked address. One button just finishes. The other reopens the plans list in setup mode and
 * finishes this screen.
 */
package com.landeto.mobile.android.ecc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.off.OFFAccountManager;
import com.landeto.mobile.android.off.UserOFFAccount;

/**
 * Activity to confirm that the plan was setup successfully
 */
public class ECCOFFSetupConfirmationActivity extends GDActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ecc_off_setup_confirmation_view);
        GDAndroidApp.waitOnAppInit(this);

        View returnToFiles = findViewById(R.id.btn_return_files_login);
        View setupAnother = findViewById(R.id.btn_setup_another_account);
        returnToFiles.setOnClickListener(this);
        setupAnother.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            UserOFFAccount userOFFAccount = intent.getParcelableExtra(ECCOffPlansActivity.EXTRA_SELECTED_ACCOUNT_PLAN);
            // This runs before the null check below, so the manager is called even when the extra
            // is missing and the account is null.
            OFFAccountManager.getInstance().updateUnassociatedUserOffAccount(userOFFAccount);

            if (userOFFAccount != null) {
                String offPlanDetails = userOFFAccount.mProductName;
                // An empty product name or user id leaves whatever text the layout already holds
                // for that field.
                if (!TextUtils.isEmpty(offPlanDetails)) {
                    TextView tvOFFPlanDetails = (TextView) findViewById(R.id.tv_off_plan_details);
                    tvOFFPlanDetails.setText(offPlanDetails);
                }

                String userName = userOFFAccount.mUserId;
                if (!TextUtils.isEmpty(userName)) {
                    TextView tvUserName = (TextView) findViewById(R.id.tv_user_name);
                    tvUserName.setText(userName);
                }

                String linkedEmailAddress = userOFFAccount.mEmail;
                // The address field is always filled. With no linked email, for example when the
                // user skipped linking, a placeholder string is shown instead.
                if (TextUtils.isEmpty(linkedEmailAddress)) {
                    linkedEmailAddress = getString(R.string.tv_label_null_email_address);
                }

                TextView tvEmailAddress = (TextView) findViewById(R.id.tv_linked_email_address);
                tvEmailAddress.setText(linkedEmailAddress);
            }
        }

    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.EMAIL_MODE;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.btn_return_files_login:
                finish();
                break;
            case R.id.btn_setup_another_account:
                // No EXTRA_GET_RESULT is added, so the plans list opens in setup mode rather than
                // as a picker.
                Intent plansIntent = new Intent(this, ECCOffPlansActivity.class);
                startActivity(plansIntent);
                finish();
                break;
        }
    }
}
