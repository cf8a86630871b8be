/*
 * Lists saved shopper accounts and lets the user log in, edit, delete or log out of them.
 * addShoppersToAdapter rebuilds the list from ShopperMgr on every onResume: the logged-in shopper
 * goes under a current-account header, and the other remembered shoppers go under a change-account
 * header. If a shopper's password is remembered, selecting it logs in on a background task, and
 * LoginHandler turns each outcome into UI. Otherwise the fragment opens ShopperLoginActivity and,
 * in onActivityResult, passes a good result to the host activity and finishes it. ShopperMgr's
 * current shopper is the state that all these paths read and set.
 */
package com.landeto.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.core.LoginUIHelper;
import com.landeto.mobile.android.core.ShopperIDAccountComparator;
import com.landeto.mobile.android.core.ShopperLoginMgr;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.utils.StringUtil;
import com.landeto.mobile.utils.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Acts as its own item-click listener, set in onResume; onItemClick just forwards to
 * onListItemClick.
 */
public class ShopperAccountsFragment extends ListFragment implements AdapterView.OnItemClickListener {
    /**
     * Created in onCreate and shared with mLoginHandler and the progress dialog calls; onStop
     * dismisses whatever UI it is showing.
     */
    private LoginUIHelper loginUI;
    /**
     * Passed into every background login so its callbacks can drive this fragment's UI; onDetach
     * sets it to cancel messages.
     */
    private LoginHandler mLoginHandler;
    /**
     * A new instance is made on each onResume, so the list always reflects ShopperMgr after
     * returning from another screen.
     */
    private ArrayAdapter<AdapterShopper> shopperListAdapter;

    /**
     * One list row: either a shopper row, with mShopper set, or a header marker, whose mShopper
     * stays null.
     */
    private class AdapterShopper {
        private AdapterShopperType itemType = AdapterShopperType.SHOPPER;
        private ShopperAccount mShopper;

        public AdapterShopper (ShopperAccount shopper) {
            mShopper = shopper;
            itemType = AdapterShopperType.SHOPPER;
        }

        public AdapterShopper (AdapterShopperType adapterShopperType) {
            itemType = adapterShopperType;
        }

        @Override
        public String toString () {
            // Header rows have no shopper, so they fall back to the enum constant's name.
            return (mShopper != null ? mShopper.getShopperID() : itemType.toString());
        }

        @Override
        public boolean equals (Object shopper) {
            // Only shopper rows can be equal, matched by ShopperAccount.equals; a header row
            // equals nothing, not even itself. ArrayAdapter.remove depends on this when a shopper
            // is deleted.
            return mShopper != null && shopper != null && shopper instanceof AdapterShopper && mShopper.equals( ( (AdapterShopper) shopper ).mShopper );
        }
    }

    enum AdapterShopperType {
        SHOPPER, CURRENT_ACCOUNT_HEADER, CHANGE_ACCOUNT_HEADER;
    }

    /**
     * Group id for this fragment's context menu items; onContextItemSelected hands items from any
     * other group to super.
     */
    private final int SHOPPER_FRAG_ID = 151515;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.account_list_view, null);
        Button addNewUserBtn = ( (Button) v.findViewById(R.id.add_account_btn) );
        addNewUserBtn.setText(R.string.customer_new_account);
        TextView header = ( (TextView) v.findViewById(R.id.header_text) );
        header.setText(getResources().getString(R.string.saved_accounts_text));

        addNewUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                Bundle bundle = new Bundle();
                // The new-account button sends a true clrForm extra; the edit and plain login
                // paths send no extras.
                bundle.putBoolean("clrForm", true);
                startShopperLoginActivityForLoginResult(bundle);
            }
        });

        return v;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginUI = new LoginUIHelper(getActivity());
        mLoginHandler = new LoginHandler(loginUI);
    }

    @Override
    public void onResume () {
        super.onResume();
        // Resource id 0 is harmless because getView inflates its own layouts and never uses the
        // default text view.
        shopperListAdapter = new ShopperAccountAdapter(getActivity(), 0);

        setListAdapter(shopperListAdapter);
        getListView().setOnItemClickListener(this);
        addShoppersToAdapter();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onStop () {
        super.onStop();
        loginUI.dismissUI();
    }

    /**
     * Without a remembered password, the shopper becomes current and the login form opens so the
     * user can type it. With one, login runs in the background with no form.
     */
    private void shopperSelectedForLogin (ShopperAccount shopper) {
        if (!shopper.isRememberPw()) {
            ShopperMgr.setCurrentShopper(shopper);
            startShopperLoginActivityForLoginResult();
        } else {
            new SelectedShopperLoginTask().execute(shopper);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Handles two-factor outcomes. Success closes the host activity, an expired session
        // reopens the login form with a failure alert flag, and any other code reopens it plain.
        // In all three cases the shoppers are saved afterwards.
        if (requestCode == TwoFactorLogin.REQUEST_CODE_TWO_FACTOR_LOGIN) {
            switch (resultCode) {
                case TwoFactorLogin.RESULT_CODE_TWO_FACTOR_LOGIN_SUCCESS:
                    getActivity().finish();
                    break;

                case TwoFactorLogin.RESULT_CODE_TWO_FACTOR_LOGIN_SESSION_EXPIRED:
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("extra_alert_login_failed", true);
                    startShopperLoginActivityForLoginResult(bundle);
                    break;

                default:
                    startShopperLoginActivityForLoginResult();
                    break;
            }

            ShopperMgr.saveShoppers();
        }
        else if (GDAndroidApp.loginOK(requestCode, resultCode)) {
            getActivity().setResult(resultCode);
            getActivity().finish();
        }
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The order argument, not the add order, sets what is shown: Delete (1), Login (2), Edit
        // (3).
        menu.add(SHOPPER_FRAG_ID, GDAndroidConstants.CTX_MENU_LOGIN_ID, 2, getString(R.string.login));
        menu.add(SHOPPER_FRAG_ID, GDAndroidConstants.CTX_MENU_DELETE_ID, 1, getString(R.string.context_menu_item_delete));
        menu.add(SHOPPER_FRAG_ID, GDAndroidConstants.CTX_MENU_EDIT_ID, 3, getString(R.string.context_menu_item_edit));

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AdapterShopper sh = shopperListAdapter.getItem(info.position);
        // Only shopper rows get a title; a header row has no shopper whose id could be shown.
        if (sh != null && AdapterShopperType.SHOPPER.equals(sh.itemType)) {
            menu.setHeaderTitle(sh.mShopper.getShopperID());
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean res = true;

        if (SHOPPER_FRAG_ID == item.getGroupId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Header rows have a null mShopper, so the else branch returns false for them.
            final AdapterShopper sh = shopperListAdapter.getItem(info.position);
            if (sh.mShopper != null) {
                switch (item.getItemId()) {
                    case GDAndroidConstants.CTX_MENU_DELETE_ID:
                        // Delete does not remove the account from ShopperMgr. It clears both
                        // remember flags and saves, and clearing rememberUser keeps the account
                        // out of the loop in addShoppersToAdapter from then on.
                        DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sh.mShopper.setRememberPw(false);
                                sh.mShopper.setRememberUser(false);
                                ShopperMgr.saveShoppers();
                                shopperListAdapter.remove(sh);
                                // Deleting the logged-in account also logs out, and
                                // ShopperLogoutTask then restarts the host activity.
                                if (ShopperMgr.isCurrentShopperLoggedIn() && sh.mShopper.equals(ShopperMgr.getCurrentShopper())) {
                                    new ShopperLogoutTask().execute();
                                }
                            }
                        };
                        ShopperLoginMgr.deleteAccountConfirmDialog(getActivity(), pos);
                        break;

                    case GDAndroidConstants.CTX_MENU_EDIT_ID:
                        // Edit reuses the manual login path: the shopper becomes current so the
                        // login form can work with it.
                        ShopperMgr.setCurrentShopper(sh.mShopper);
                        startShopperLoginActivityForLoginResult();
                        break;

                    case GDAndroidConstants.CTX_MENU_LOGIN_ID:
                        shopperSelectedForLogin(sh.mShopper);
                        break;

                    default:
                        res = super.onContextItemSelected(item);
                        break;
                }
            } else {
                res = false;
            }
        } else {
            res = super.onContextItemSelected(item);
        }

        return res;
    }

    @Override
    public void onListItemClick (ListView listView, View view, int position,long id) {
        AdapterShopper adapterShopper = shopperListAdapter.getItem(position);
        ShopperAccount shopper = adapterShopper.mShopper;

        // Header rows carry no shopper, so clicks on them do nothing; isEnabled also keeps them
        // from being clickable.
        if (shopper != null) {
            shopperSelectedForLogin(shopper);
        }
    }

    /**
     * Example: A is logged in and the saved list is C, A, B, all remembered. The rows are the
     * current header, A, the change header, B, C. With nobody logged in and an empty saved list,
     * the list stays empty.
     */
    private void addShoppersToAdapter () {
        shopperListAdapter.clear();
        ArrayList<ShopperAccount> shoppers = ShopperMgr.getSavedShopperList();
        // sorts the shoppers by shopper id
        Collections.sort(shoppers, new ShopperIDAccountComparator());

        ShopperAccount currentShopper = null;
        if (ShopperMgr.isCurrentShopperLoggedIn()) {
            currentShopper = ShopperMgr.getCurrentShopper();
            // The current shopper is added under its own header whether or not it is in the saved
            // list.
            shopperListAdapter.add(new AdapterShopper(AdapterShopperType.CURRENT_ACCOUNT_HEADER));
            shopperListAdapter.add(new AdapterShopper(currentShopper));
        }

        // && binds tighter than ||. The change header needs at least one saved shopper when nobody
        // is logged in, or at least two when someone is, since one of them is presumed to be the
        // current shopper.
        if (currentShopper == null && shoppers.size() > 0 || // no current shopper already, but we have saved shoppers
            currentShopper != null && shoppers.size() > 1) { // current shopper signed in, but we have other logged out shoppers
            shopperListAdapter.add(new AdapterShopper(ShopperAccountsFragment.AdapterShopperType.CHANGE_ACCOUNT_HEADER));
        }

        for (ShopperAccount shopper : shoppers) {
            // Skips shoppers whose rememberUser is off, which is how deleted accounts stay hidden,
            // and skips the current shopper, which is already shown above.
            if (shopper.isRememberUser() && !shopper.equals(currentShopper)) {
                shopperListAdapter.add(new AdapterShopper(shopper));
            }
        }
    }

    /**
     * Logs out off the main thread, then relaunches the host activity with its own intent and
     * finishes the old one, so the whole screen rebuilds in the logged-out state.
     */
    public class ShopperLogoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute (Void result) {

            // The fragment may have detached while logout ran, in which case there is no activity
            // to restart.
            if (getActivity() != null)
            {
                Intent intent = getActivity().getIntent();
                if (intent != null) {
                    getActivity().startActivity(intent);
                }
                getActivity().finish();
            }
        }

        @Override
        protected Void doInBackground (Void... params) {
            // Reset shopper info
            ShopperLoginMgr.logout();
            return null;
        }
    }

    private class ShopperAccountAdapter extends ArrayAdapter<AdapterShopper> implements View.OnClickListener {
        public ShopperAccountAdapter (Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            // Reads from the outer shopperListAdapter field, which is this same adapter once
            // onResume has assigned it.
            AdapterShopper adapterShopper = shopperListAdapter.getItem(position);

            View view = getOrReuseConvertView(convertView, adapterShopper);

            // Reset first, because a recycled view may still be GONE from a blank-id shopper set
            // further down.
            view.setVisibility(View.VISIBLE);

            if (adapterShopper.itemType.equals(AdapterShopperType.SHOPPER)) {

                ((TextView) view.findViewById(R.id.tv_account_name)).setText(adapterShopper.mShopper.getShopperID());

                // Only the logged-in current shopper gets a logout button instead of the arrow;
                // the adapter itself handles the button's click.
                if (adapterShopper.mShopper.equals(ShopperMgr.getCurrentShopper()) && ShopperMgr.isCurrentShopperLoggedIn()) {

                    view.findViewById(R.id.iv_arrow_right).setVisibility(View.GONE);
                    view.findViewById(R.id.btn_log_out).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.btn_log_out).setOnClickListener(this);
                } else {

                    view.findViewById(R.id.btn_log_out).setVisibility(View.GONE);
                    view.findViewById(R.id.iv_arrow_right).setVisibility(View.VISIBLE);
                }

                // A shopper with a blank id still takes a position but is hidden.
                view.setVisibility(StringUtil.isNotBlank(adapterShopper.mShopper.getShopperID()) ? View.VISIBLE : View.GONE);
            } else if (adapterShopper.itemType.equals(AdapterShopperType.CURRENT_ACCOUNT_HEADER)) {

                ((TextView)view.findViewById(R.id.tv_header_label)).setText(R.string.off_current_account);
            } else if (adapterShopper.itemType.equals(AdapterShopperType.CHANGE_ACCOUNT_HEADER)) {

                ((TextView)view.findViewById(R.id.tv_header_label)).setText(R.string.tv_header_view_change_account);
            }

            if (adapterShopper.mShopper != null) {
                view.setContentDescription(adapterShopper.mShopper.getShopperID());
            }

            return view;
        }

        /**
         * The adapter declares no view types, so any recycled view may come from the wrong layout.
         * The presence of tv_account_name tells them apart. Example: a recycled header view
         * offered for a shopper row lacks tv_account_name, so a fresh item layout is inflated.
         */
        private View getOrReuseConvertView (View convertView, AdapterShopper adapterShopper) {
            View view = convertView;

            if (view == null) {
                if (adapterShopper.itemType.equals(AdapterShopperType.SHOPPER)) {

                    view = getActivity().getLayoutInflater().inflate(R.layout.account_list_item_dark, null);
                } else {
                    view = getActivity().getLayoutInflater().inflate(R.layout.account_list_header_item, null);
                }
            } else {
                if (adapterShopper.itemType.equals(AdapterShopperType.SHOPPER)) {

                    if (view.findViewById(R.id.tv_account_name) == null) {

                        view = getActivity().getLayoutInflater().inflate(R.layout.account_list_item_dark, null);
                    }
                } else {
                    if (view.findViewById(R.id.tv_account_name) != null) {

                        view = getActivity().getLayoutInflater().inflate(R.layout.account_list_header_item, null);
                    }
                }
            }

            return view;
        }

        @Override
        public boolean areAllItemsEnabled () {
            // Returning false makes the ListView ask isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled (int position) {

            AdapterShopper item = shopperListAdapter.getItem(position);
            // Header rows are disabled, so they cannot be clicked.
            return !item.itemType.equals(AdapterShopperType.CURRENT_ACCOUNT_HEADER) && !item.itemType.equals(AdapterShopperType.CHANGE_ACCOUNT_HEADER);
        }

        @Override
        public void onClick (View v) {

            // Only the logout button registers this listener; logging out waits until the user
            // confirms in the dialog.
            if (v.getId() == R.id.btn_log_out) {

                DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new ShopperLogoutTask().execute();
                    }
                };
                ShopperLoginMgr.logoutConfirmDialog(getActivity(), pos);
            }
        }
    }

    class SelectedShopperLoginTask extends AsyncTask<ShopperAccount, Void, TwoFactorLogin.LoginResult> {
        @Override
        protected void onPreExecute () {
            // Runs on the main thread before the work starts; onLoginRequestFinished stops the
            // dialog.
            ShopperLoginMgr.startLoginProgressDialog(loginUI);
        }

        @Override
        protected void onPostExecute (TwoFactorLogin.LoginResult loginResult) {
            if (loginResult.mLoginStatus.equals(TwoFactorLogin.LoginStatus.SUCCESS)) {
            }
        }

        @Override
        protected TwoFactorLogin.LoginResult doInBackground (ShopperAccount... params) {
            // Expects exactly one shopper, as passed by shopperSelectedForLogin.
            ShopperAccount shopper = params[0];
            TwoFactorLogin.LoginResult result = null;
            // logout of the current shopper for a clean slate
            boolean isCurrentLoggedIn = ShopperMgr.isCurrentShopperLoggedIn();
            // Any existing session is ended before the selected shopper becomes current, so two
            // sessions never overlap.
            if (isCurrentLoggedIn) {
                ShopperLoginMgr.logout();
            }
            // set the current shopper to the new shopper
            ShopperMgr.setCurrentShopper(shopper);

            // Outcomes reach the UI through mLoginHandler's callbacks rather than through
            // onPostExecute.
            result = ShopperLoginMgr.loginViaHttpConnection(shopper, mLoginHandler);
            return result;
        }
    }
    
    /**
     * Maps each login outcome reported by TwoFactorLogin to this fragment's dialogs, activities
     * and results.
     */
    private class LoginHandler extends TwoFactorLogin.LoginHandler {
        private LoginUIHelper mLoginUIHelper;
        
        LoginHandler(LoginUIHelper loginUIHelper) {
            mLoginUIHelper = loginUIHelper;
        }
        
        @Override
        protected void onLoginRequestStarted () {
            // Assumes loginProgressDlg already exists, since onPreExecute starts it before the
            // request begins.
            mLoginUIHelper.loginProgressDlg.setMessage( getString(R.string.posting_request) );
        }
        
        @Override
        protected void onLoginRequestFinished () {
            ShopperLoginMgr.stopLoginProgressDialog(mLoginUIHelper);
            // Sets RESULT_OK on the host without looking at the outcome.
            getActivity().setResult(Activity.RESULT_OK);
        }
        
        @Override
        protected void onLoginSuccess () {
            indicateLoginSuccess();
        }
        
        @Override
        protected void onLoginCaptchaRequired () {
            ShopperLoginMgr.goToWebViewLogin(getActivity());
        }
        
        @Override
        protected void onLoginLocked () {
            ShopperLoginMgr.handleLocked(getActivity());
        }
        
        @Override
        protected void onLoginFailure () {
            // getString throws if the fragment is no longer attached; here the exception is only
            // printed.
            try {
                loginFailDialog(getString(R.string.dialog_title_error_login_failed),
                                   getString(R.string.saved_shopper_login_fail_msg));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @Override
        protected void onLoginReqError () {
            loginFailDialog(getString(R.string.dialog_title_error_login_failed),
                               getString(R.string.saved_shopper_login_fail_msg));
        }
        
        @Override
        protected void onLoginReqDnsError () {
            loginFailDialog(getString(R.string.dialog_title_error_login_failed),
                               getString(R.string.saved_shopper_login_fail_msg));
        }
        
        @Override
        protected void onLoginReqTwoFactor () {
            // The two-factor screen opens only when the result includes both a masked SMS phone
            // and a support phone; otherwise this callback does nothing.
            if (    (mLoginResult != null) && 
                    !TextUtils.isEmpty(mLoginResult.mMaskedSmsPhone) &&
                    !TextUtils.isEmpty(mLoginResult.mSupportPhone)
               ) {
                Intent intent = new Intent(getActivity(), ShopperTwoFactorLoginActivity.class);
                // When both flags are set, the password is no longer remembered but the username
                // still is, and the extra flag reports this change to the two-factor screen.
                if ((mShopperAccount != null) && mShopperAccount.isRememberPw() && mShopperAccount.isRememberUser()) {
                    mShopperAccount.setRememberPw(false);
                    mShopperAccount.setRememberUser(true); // prefill account number/username
                    intent.putExtra("extra_alert_remember_user_pw_disabled", true);
                }
                
                intent.putExtra("extra_login_result", mLoginResult);
                
                // Started from the activity, not the fragment, with the two-factor request code
                // that onActivityResult checks.
                getActivity().startActivityForResult(intent, TwoFactorLogin.REQUEST_CODE_TWO_FACTOR_LOGIN);
            }
        }
    }
    
    /**
     * Buttons and labels are paired by list index: retry opens the login form, and Cancel has a
     * null listener. No dialog is shown while the activity is finishing.
     */
    private void loginFailDialog (String title, String msg) {

        DialogInterface.OnClickListener neg;
        DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {

            @Override
            public void onClick (DialogInterface dialog, int which) {

                // Retry login. User can adjust account data if needed
                startShopperLoginActivityForLoginResult();
            }
        };
        neg = null;

        if (!getActivity().isFinishing()) {

            UIUtil.alert(getActivity(), title, msg,
                Arrays.asList(new DialogInterface.OnClickListener[] { pos, neg }),
                Arrays.asList(new String[] {
                    getString(R.string.saved_shopper_login_fail_ok),
                    getString(R.string.btn_cancel) }));
        }

    }

    /**
     * A failure to start LoginSuccessTask is only logged; the toast, RESULT_OK and finish still
     * happen.
     */
    private void indicateLoginSuccess () {

        try {
            new ShopperLoginMgr.LoginSuccessTask().execute();
        }
        catch (Exception e) {
            Log.e("gd", "Could not complete LoginSuccessTask in GDAndroidApp");
            e.printStackTrace();
        }

        Toast toast = Toast.makeText(getActivity(), R.string.toast_logged_in, Toast.LENGTH_SHORT);
        toast.show();

        getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());

        getActivity().finish();
    }

    private void startShopperLoginActivityForLoginResult() {
        startShopperLoginActivityForLoginResult(null);
    }

    /**
     * Started from the fragment with LOGIN_REQUEST_CODE, so the result comes back to
     * onActivityResult's loginOK branch.
     */
    private void startShopperLoginActivityForLoginResult(Bundle extras) {

        Intent intent = new Intent(getActivity(), ShopperLoginActivity.class);
        if (extras != null) {

            intent.putExtras(extras);
        }
        startActivityForResult(intent, GDAndroidConstants.LOGIN_REQUEST_CODE);
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because this listener is only set on getListView().
        onListItemClick((ListView) parent, view, position, id);
    }
    
    @Override
    public void onDetach () {
        super.onDetach();
        // Handler callbacks call getActivity(), which is null after detach, so the handler is set
        // to cancel its messages.
        mLoginHandler.setCancelMessages(true);
    }
}
