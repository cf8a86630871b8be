/*
 * Collects an email and password, runs a login task and, on success, a folder-fetch task, then
 * finishes with RESULT_CODE_NEW_ACCOUNT_SUCCESS once the account manager holds a folder map. Each
 * background task adds itself to mTasksList in its constructor and removes itself in
 * onPostExecute, so onDestroy can cancel whatever is still running; every onPostExecute also
 * returns early if the task was cancelled or the activity is finishing. On resume, a credits
 * lookup for the current shopper sets mHasCredits, which decides both the setup button's label and
 * whether that button opens a plans screen or a web landing page. Widgets are bound in setupView,
 * which runs again on configuration changes.
 */
package com.landeto.mobile.android.mail;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.WebServicesException;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDWebActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.core.catalog.Category;
import com.landeto.mobile.android.core.catalog.Section;
import com.landeto.mobile.android.ecc.ECCEmailPlansActivity;
import com.landeto.mobile.android.mail.core.LoginResult;
import com.landeto.mobile.android.mail.tasks.AbstractFetchFoldersTask;
import com.landeto.mobile.android.mail.tasks.AbstractLoginTask;
import com.landeto.mobile.android.mail.tasks.GDMailTask;
import com.landeto.mobile.android.ws.GDCSAClient;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.utils.UIUtil;
import com.landeto.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Provides username and password input and logs into the mail account.
 * Also handles the "Keep Me Logged In" option for persistence of user
 * credentials.
 * 
 */
public class LoginActivity extends GDSlidingActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {

    private EditText mETEmail;
    private EditText mETPassword;
    private Button mBtnLogin;
    private Button mBtnMwsSetup;
    private CheckBox mCBKeepLoggedIn;
    private ScrollView mSVLayout;
    private RelativeLayout mRLayout;
    /**
     * Tasks still running: the task constructors add to it and their onPostExecute removes from
     * it.
     */
    private ArrayList<GDMailTask> mTasksList;
    /**
     * Set only by GetEmailCreditsTask; false until that task reports more than zero credits, and
     * it stays false if the web service call throws.
     */
    private boolean mHasCredits;

    /**
     * Disables the form while the login runs. On success it clears the mirage controller and
     * chains a FetchFoldersTask, which keeps the form disabled until folders arrive; on failure it
     * alerts and re-enables the form.
     */
    private class LoginTask extends AbstractLoginTask {
        public LoginTask(final String email, final String password, final boolean newLogin,
                final boolean storeLogin) {
            super(LoginActivity.this, email, password, newLogin, storeLogin);
            mTasksList.add(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            enableViews(false);
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            super.onPostExecute(result);
            mTasksList.remove(this);

            // Returning here keeps a destroyed or finishing activity from having its views touched
            // or dialogs shown.
            if (isCancelled() || mActivity.isFinishing()) {
                return;
            }

            // Success requires a non-null result with both a session hash and a base URL.
            if (LoginHelper.checkLoginSuccessful(result)) {
                GDAndroidApp.getInstance().getMirageController().clear();
                FetchFoldersTask fetchFoldersTask = new FetchFoldersTask();
                fetchFoldersTask.execute();
            } else {
                UIUtil.alert(mActivity,
                        getString(R.string.dialog_title_error_invalid_mail_login),
                        getString(R.string.dialog_message_error_invalid_mail_login));
                enableViews(true);
            }
        }
    }

    /**
     * Second half of the login flow. It re-enables the form, then finishes with the new-account
     * result only if a folder map was loaded; otherwise it alerts and leaves the user on this
     * screen to try again.
     */
    private class FetchFoldersTask extends AbstractFetchFoldersTask {

        public FetchFoldersTask() {
            super(LoginActivity.this);
            mTasksList.add(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mTasksList.remove(this);

            if (isCancelled() || mActivity.isFinishing()) {
                return;
            }

            enableViews(true);

            AccountManager am = AccountManager.getInstance();
            if (am.hasFolderMap()) {
                // MailLaunchActivity receives this code in onActivityResult and goes on to the
                // mail or calendar screen.
                setResult(GDMailConstants.RESULT_CODE_NEW_ACCOUNT_SUCCESS);
                finish();
            } else {
                UIUtil.alert(mActivity,
                        getString(R.string.dialog_title_error_generic),
                        getString(R.string.dialog_message_error_fetch_folder_list_failed));
            }
        }
    }

    /**
     * Asks the web service how many email credits the current shopper has, showing the progress
     * bar meanwhile, and refreshes the setup button afterwards.
     */
    private class GetEmailCreditsTask extends GDMailTask<Void, Void, Void> {
        private static final int PROGRESS_STEPS = 1;

        public GetEmailCreditsTask() {
            super(LoginActivity.this);
            mTasksList.add(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMailProgressBar.setText(getString(R.string.dialog_message_getting_account_info));
            mMailProgressBar.setSteps(PROGRESS_STEPS + 2);
            mMailProgressBar.show(true);
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // Reset first so that a cancelled or failed lookup leaves the flag false rather than
            // keeping a value from an earlier resume.
            LoginActivity.this.mHasCredits = false;

            if (isCancelled()) {
                return null;
            }

            // Update static credits for email plans
            try {
                final int credits = GDCSAClient.instance().getEmailCredits(this);
                // For example, 0 credits gives false and 3 credits gives true.
                LoginActivity.this.mHasCredits = credits > 0;
            } catch (WebServicesException e) {
                e.printStackTrace();
            }
            onProgressUpdate();

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            mTasksList.remove(this);

            if (isCancelled() || mActivity.isFinishing()) {
                return;
            }

            updateMwsSetupButton();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        setupView();

        // Created before any task can exist, since onResume, which may start the credits task,
        // runs only after onCreate returns.
        mTasksList = new ArrayList<GDMailTask>();

        // Move focus away from the EditText fields
        findViewById(R.id.empty_layout).requestFocus();

        // Always clear out any stale accounts
        AccountManager.getInstance().logoutAndClear();

        // If an e-mail was passed in, prefill it and show the login error
        Intent i = getIntent();
        if (i != null && i.hasExtra(LoginHelper.EXTRA_LOGIN_EMAIL)) {
            String loginEmail = i.getStringExtra(LoginHelper.EXTRA_LOGIN_EMAIL);
            if (!TextUtils.isEmpty(loginEmail)) {
                mETEmail.setText(loginEmail);
                UIUtil.alert(this, getString(R.string.dialog_title_error_generic), getString(R.string.dialog_message_error_login_generic));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu(this, menu, 0, getSupportMenuInflater());
    }

    @Override
    public void onResume() {
        super.onResume();

        List<ShopperAccount> shoppers;
        shoppers = ShopperMgr.getShopperList();

        // The credits lookup needs both a shopper list and a current shopper; without them no task
        // starts and the button keeps its layout label. It runs on every resume, so returning from
        // another screen fetches the count again.
        if (shoppers != null && ShopperMgr.getCurrentShopper() != null) {
            GetEmailCreditsTask t = new GetEmailCreditsTask();
            t.execute();
        }
    }

    @Override
    protected AppMode getAppMode() {
        return AppMode.EMAIL_MODE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only tasks still in the list are cancelled; finished ones have already removed
        // themselves.
        for (GDMailTask task : mTasksList) {
            task.cancelTask();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mETEmail != null && mETPassword != null) {
            // The typed values are stored under "email" and "password" and put back by
            // onRestoreInstanceState, which runs after onCreate has bound the fields.
            outState.putString("email", Utils.getTextFromEditText(mETEmail));
            outState.putString("password", Utils.getTextFromEditText(mETPassword));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (mETEmail != null && mETPassword != null) {
            mETEmail.setText(state.getString("email"));
            mETPassword.setText(state.getString("password"));
        }
    }

    /**
     * This callback replaces recreating the activity, so the layout is inflated again by hand.
     * setupView rebinds every field to the new widgets and picks a new random background.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hide the soft keys on orientation change
        UIUtil.hideSoftKeys(this);

        // Save off our text so we don't lose it
        String email = mETEmail.getText().toString();
        String password = mETPassword.getText().toString();
        boolean keepLoggedIn = mCBKeepLoggedIn.isChecked();

        // Set our new content view for the new config
        setContentView(R.layout.login_view);
        setupView();

        // Set the text and checkbox state to our newly created views
        mETEmail.setText(email);
        mETPassword.setText(password);
        // Set the keep logged in checkbox, but disable the listener temporarily
        mCBKeepLoggedIn.setOnCheckedChangeListener(null);
        mCBKeepLoggedIn.setChecked(keepLoggedIn);
        // Reattached only after setChecked, so restoring a checked box does not show the
        // disclaimer again.
        mCBKeepLoggedIn.setOnCheckedChangeListener(this);

        // The new widgets show the layout's default labels, so the credit-based labels are applied
        // again.
        updateMwsSetupButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_mws_setup:
                onCreateAccountClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // Checking the box shows a disclaimer. Agree has no listener, so the box stays checked;
        // Disagree unchecks it, which calls this method again with false and does nothing.
        if (checked == true) {
            DialogInterface.OnClickListener negList = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity.this.mCBKeepLoggedIn.setChecked(false);
                }
            };

            UIUtil.alert(this,
                    getString(R.string.title_disclaimer),
                    getString(R.string.tv_keep_me_logged_in_disclaimer),
                    Arrays.asList(new DialogInterface.OnClickListener[] { null, negList }),
                    Arrays.asList(
                            new String[] { getString(R.string.btn_agree), getString(R.string.btn_disagree) }));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        UIUtil.hideSoftKeys(this);
        // Only the GO action, whose listener setupView puts on the password field, starts a login;
        // the soft keys are hidden for any action.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            login();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When a field gains focus while the scroll view is at its top, the view scrolls to the
        // bottom so the form is visible. fullScroll can move focus, so the listener is detached,
        // focus is handed back to v, and then the listener is reattached.
        if ((mSVLayout.getScrollY() == 0) && hasFocus) {
            // This will prevent recursive during focus change loop
            v.setOnFocusChangeListener(null);
            mSVLayout.fullScroll(View.FOCUS_DOWN);
            v.requestFocus();
            v.setOnFocusChangeListener(this);
        }
    }

    private void login() {
        UIUtil.hideSoftKeys(this);
        final String email = Utils.getTextFromEditText(mETEmail);
        // Backslashes are doubled before quotes are replaced, so the backslash each quote gains is
        // not doubled as well: typing a"b\ sends a\%22b\\.
        final String password = Utils.getTextFromEditText(mETPassword).replace("\\", "\\\\").replace("\"", "\\%22");

        // Both fields must be non-empty after reading; otherwise no task starts and a
        // missing-credentials alert is shown.
        if (!(TextUtils.isEmpty(email) || TextUtils.isEmpty(password))) {
            // newLogin is always true from this screen; storeLogin follows the checkbox.
            final LoginTask loginTask = new LoginTask(email, password, true,
                    mCBKeepLoggedIn.isChecked());
            loginTask.execute();
        }
        else {
            UIUtil.alert(this,
                    getString(R.string.dialog_title_error_invalid_mail_login),
                    getString(R.string.dialog_message_error_login_missing_credentials));
        }
    }

    /**
     * Binds the widgets of the current layout and registers this activity as their listener. It
     * must run after each setContentView, because every inflation creates new views.
     */
    private void setupView() {
        mRLayout = (RelativeLayout) findViewById(R.id.background);
        mETEmail = (EditText) findViewById(R.id.email_user);
        mETPassword = (EditText) findViewById(R.id.password);
        mCBKeepLoggedIn = (CheckBox) findViewById(R.id.cb_keep_logged_in);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnMwsSetup = (Button) findViewById(R.id.btn_mws_setup);
        mSVLayout = (ScrollView) findViewById(R.id.sv_layout);

        mBtnLogin.setOnClickListener(this);
        mBtnMwsSetup.setOnClickListener(this);
        mCBKeepLoggedIn.setOnCheckedChangeListener(this);
        mETPassword.setOnEditorActionListener(this);

        mETEmail.setOnFocusChangeListener(this);
        mETPassword.setOnFocusChangeListener(this);

        Random rand = new Random();
        // nextInt(5) + 1 yields 1 to 5, and 5 falls to the default branch, so mw_login_1 is chosen
        // for two of the five values and each other image for one.
        int rnum = rand.nextInt(5) + 1;

        switch (rnum) {
            case 1:
                mRLayout.setBackgroundResource(R.drawable.mw_login_1);
                break;
            case 2:
                mRLayout.setBackgroundResource(R.drawable.mw_login_2);
                break;
            case 3:
                mRLayout.setBackgroundResource(R.drawable.mw_login_3);
                break;
            case 4:
                mRLayout.setBackgroundResource(R.drawable.mw_login_4);
                break;
            default:
                mRLayout.setBackgroundResource(R.drawable.mw_login_1);
        }
    }

    /**
     * Toggles every input and button together, so no second login or setup tap can start while a
     * task runs.
     */
    private void enableViews(boolean enabled) {
        mETEmail.setEnabled(enabled);
        mETPassword.setEnabled(enabled);
        mCBKeepLoggedIn.setEnabled(enabled);
        mBtnLogin.setEnabled(enabled);
        mBtnMwsSetup.setEnabled(enabled);
    }

    /**
     * Without credits, it opens the catalog's email landing page, or a fixed URL when the catalog
     * has none, in a web screen and finishes. With credits, it opens the plans screen and stays on
     * the back stack.
     */
    private void onCreateAccountClicked() {
        if (!mHasCredits) {
            Catalog catalog = CatalogMgr.getInstance().getCSAObject();
            if (catalog == null) {
                // Loads the catalog when none is cached; the result may still be null, which
                // extractEmailPLPFromCatalog accepts.
                catalog = CatalogMgr.getInstance().loadCSAObject(Config.getConfigValues(), null);
            }

            String url = extractEmailPLPFromCatalog(catalog);
            if (url == null) {
                url = "http://m.shop.example/Products/ApplicationLanding/Email2.aspx";
            }
            Intent intent = new Intent(this, GDWebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, ECCEmailPlansActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Returns the "url" detail of the first category named "Email" inside a section named "Product
     * Catalog", or null when the catalog, its sections or such a category are missing.
     */
    private String extractEmailPLPFromCatalog(Catalog catalog) {
        String url = null;
        if (catalog != null && catalog.sections != null) {
            ArrayList<Section> sections = catalog.sections;
            int sectionIndex = 0;
            // The outer loop stops once a url is found; a null detail lets the search go on to
            // later sections.
            while (sectionIndex < sections.size() && url == null) {
                Section section = sections.get(sectionIndex++);
                if (section.m_sName.equals("Product Catalog")) {
                    // Look up the landing page url of the "Email" category
                    ArrayList<Category> categories = section.m_oVecCategory;
                    // sectionIndex was already advanced, so continue moves on to the next section.
                    if (categories == null) {
                        continue;
                    }
                    Iterator<Category> categoryIterator = categories.iterator();
                    while (categoryIterator.hasNext()) {
                        Category gdViewProd = categoryIterator.next();
                        if (gdViewProd.m_sName.equals("Email")) {
                            url = gdViewProd.getGDView().getDetail("url");
                            break;
                        }

                    }
                }
            }
        }

        return url;
    }

    /**
     * Switches to the setup labels only when credits exist; without credits the current text is
     * left as it is.
     */
    private void updateMwsSetupButton() {
        if (mHasCredits) {
            TextView tvLabelSetupMws = (TextView) findViewById(R.id.tv_label_mws_setup);
            if (tvLabelSetupMws != null) {
                tvLabelSetupMws.setText(R.string.tv_label_mws_setup);
            }
            mBtnMwsSetup.setText(R.string.btn_mws_setup);
        }
    }
}
