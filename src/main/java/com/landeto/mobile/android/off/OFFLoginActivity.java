/*
 * Runs the OFF-mode login screen, reading a username and password and passing them, with the
 * keep-logged-in choice, to OFFLoginTask. The login button and the Go action on the password field
 * share one path: when the keep-logged-in box is checked, a disclaimer dialog runs first and only
 * its agree button continues to login. Each resume starts an account-fetch task if a shopper list
 * and a current shopper with a token exist. The setup button opens a landing page in a web
 * activity and closes this screen. Focus on either text field scrolls the form to the bottom.
 */
package com.landeto.mobile.android.off;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.GDWebActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.catalog.Category;
import com.landeto.mobile.android.core.catalog.Section;
import com.landeto.mobile.android.off.tasks.AbstractGetOFFAccountsTask;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own click, editor-action and focus listener; setupView registers it on the buttons
 * and fields, so the view lookups there must run before any callback.
 */
public class OFFLoginActivity extends GDSlidingActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, View.OnFocusChangeListener {

    private Button mBtnLogin;
    private Button mBtnMwsSetup;
    private EditText pwEdit;
    private EditText userEdit;
    private RelativeLayout mRLayout;
    private ScrollView mSVLayout;
    private CheckBox keepLoggedInCheckbox;

    /**
     * Inner, non-static task so it can use the activity's getString; it sets up and shows the
     * progress bar before the base class runs its work.
     */
    public class GetOFFAccountsTask extends AbstractGetOFFAccountsTask {

        public GetOFFAccountsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mGDProgressBar.setText(getString(R.string.dialog_message_getting_account_info));
            mGDProgressBar.setSteps(2);
            mGDProgressBar.show(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                if (mActivity.isFinishing()) {
                    // NOOP
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.off_login_view);
        setupView();

        // Gives initial focus to an empty layout so neither text field starts focused, which would
        // otherwise fire onFocusChange and scroll the form down as soon as the screen opens.
        findViewById(R.id.empty_layout).requestFocus();
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.OFF_MODE;
    }

    /**
     * Agree calls offLogin with the box still checked, so the login is stored; Disagree only
     * clears the box and does not log in, so the user must press login again. The listener list
     * and the label list are matched by position, so their order must stay the same.
     */
    private void showDefaultLoginDisclaimer() {
        DialogInterface.OnClickListener nlistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                keepLoggedInCheckbox.setChecked(false);
            }
        };
        DialogInterface.OnClickListener plistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                offLogin();
            }
        };

        UIUtil.alert(OFFLoginActivity.this, getString(R.string.title_disclaimer),
                getString(R.string.tv_keep_me_logged_in_disclaimer), Arrays.asList(plistener, nlistener),
                Arrays.asList(getString(R.string.btn_agree),
                                getString(R.string.btn_disagree)));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.btn_login:
            if(keepLoggedInCheckbox.isChecked() == true) {
                showDefaultLoginDisclaimer();
            } else {
                offLogin();
            }
            break;
        case R.id.btn_mws_setup:
            onCreateAccountClicked();
            break;
        }
    }

    /**
     * The keyboard is hidden for every action, but true is returned only for IME_ACTION_GO, which
     * marks the action as consumed; other actions fall through to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // dismiss the keyboard
        UIUtil.hideSoftKeys(this);

        boolean ret = false;
        switch (actionId) {
        case EditorInfo.IME_ACTION_GO:
            ret = true;
            if(keepLoggedInCheckbox.isChecked() == true) {
                showDefaultLoginDisclaimer();
            } else {
                offLogin();
            }
            break;
        }
        return ret;
    }

    /**
     * Static so it can be called with any Context. It looks through the catalog's sections for one
     * named "Product Catalog", then through that section's categories for the name in the
     * OFF_category_name resource, and takes that category's "url" detail. If no such section or
     * category exists, or the catalog object is null, the fixed default page is used.
     */
    public static void loadOFFProductPage(Context ctx) {
        ArrayList<Section> sectionList;
        ArrayList<Category> category;
        String offlandingPageUrl = null;

        if (CatalogMgr.getInstance().getCSAObject() != null) {
            sectionList = CatalogMgr.getInstance().getCSAObject().sections;
            if (sectionList != null) {
                // The null check stops the outer loop once a URL is found; if a matching
                // category's "url" detail is null, the search goes on to any later "Product
                // Catalog" section.
                for (int i = 0; i < sectionList.size() && offlandingPageUrl == null; ++i) {
                    Section section = sectionList.get(i);
                    if (section.m_sName.equals("Product Catalog")) {
                        category = section.m_oVecCategory;
                        if (category == null)
                            continue;

                        Iterator<Category> isl = category.iterator();
                        while (isl.hasNext()) {
                            Category cat = isl.next();
                            if (cat.m_sName.equals(ctx.getResources().getString(
                                    R.string.OFF_category_name))) {
                                offlandingPageUrl = cat.getGDView().getDetail("url");
                                // Leaves only the inner category loop; the outer loop then stops
                                // through its null check.
                                break;
                            }
                        }
                    }
                }
            }
        }

        // fall back to the default landing page when the catalog has none
        if (offlandingPageUrl == null) {
            offlandingPageUrl = "http://m.vendor.example/Products/ApplicationLanding/OFF2.aspx";
        }

        Intent intent = new Intent(ctx, GDWebActivity.class);
        intent.putExtra("url", offlandingPageUrl);
        ctx.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetch the OFF accounts when a shopper is logged in
        Utils.log("onResume");

        // Runs on every resume, so coming back to this screen fetches the accounts again whenever
        // a shopper with a token is current.
        List<ShopperAccount> accList = ShopperMgr.getShopperList();
        ShopperAccount currentShopper = ShopperMgr.getCurrentShopper();
        if (accList != null && currentShopper != null && currentShopper.getShopperToken() != null) {
            GetOFFAccountsTask getOFFAccountsTask =
                    new GetOFFAccountsTask(OFFLoginActivity.this);
            getOFFAccountsTask.execute();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Acts only when the scroll view is at the top, so after one scroll down further focus
        // changes do nothing until the form is back at the top. The listener is removed and then
        // re-added around requestFocus so that this call does not re-enter the method.
        if (mSVLayout.getScrollY() == 0 && hasFocus) {
            // remove the focus listener so that we don't enter an infinite loop
            v.setOnFocusChangeListener(null);
            // scroll all the way down and make sure we set focus
            mSVLayout.fullScroll(ScrollView.FOCUS_DOWN);
            // now have focus set in the correct place.
            v.requestFocus();
            // now add our focus listener back in.
            v.setOnFocusChangeListener(this);
        }
    }

    /**
     * Perform the actual login against the remote API
     */
    private void offLogin() {
        // finishIt on the task is left false, so this activity stays open after a successful login
        // opens the folder list.
        String username = Utils.getTextFromEditText(userEdit);
        String password = Utils.getTextFromEditText(pwEdit);

        OFFLoginTask loginTask = new OFFLoginTask(this, username, password, keepLoggedInCheckbox.isChecked());
        loginTask.execute();
    }

    private void setupView() {
        mRLayout = (RelativeLayout) findViewById(R.id.background);
        userEdit = (EditText) findViewById(R.id.off_user);
        pwEdit = (EditText) findViewById(R.id.password);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnMwsSetup = (Button) findViewById(R.id.btn_mws_setup);
        keepLoggedInCheckbox = (CheckBox) findViewById(R.id.cb_keep_logged_in);
        // Starts checked, so the default login path goes through the disclaimer.
        keepLoggedInCheckbox.setChecked(true);
        mSVLayout = (ScrollView) findViewById(R.id.sv_layout);

        mBtnLogin.setOnClickListener(this);
        mBtnMwsSetup.setOnClickListener(this);

        // Only the password field gets the editor-action listener, so Go on the username field
        // does not log in.
        pwEdit.setOnEditorActionListener(this);
        userEdit.setOnFocusChangeListener(this);
        pwEdit.setOnFocusChangeListener(this);
    }

    private void onCreateAccountClicked() {
        loadOFFProductPage(this);

        // there's no progress dialog to remove so just exit
        finish();
    }
}
