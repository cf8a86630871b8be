/*
 * Builds the home screen, which shows one of two layouts depending on whether a mail account or
 * shopper is logged in. With neither logged in, it shows the account and email buttons and a
 * marketing banner taken from the catalog. Otherwise it hides those, greets the user, and fills a
 * list of Mirage objects, either from the controller's cached data or through a background load.
 * An inner adapter renders rows with two layouts, and tapping a row opens either a browser URL or
 * an in-app view. Promo rows the user closes are saved in shared preferences with the close time,
 * and renderMirageData keeps them out of the list until their reshow delay has passed.
 */
package com.landeto.mobile.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.crittercism.app.Crittercism;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.SavedUserLoginActivity;
import com.landeto.mobile.android.ShopperLoginActivity;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.LoginUIHelper;
import com.landeto.mobile.android.core.MirageController;
import com.landeto.mobile.android.core.MirageData;
import com.landeto.mobile.android.core.MirageObject;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.core.catalog.Category;
import com.landeto.mobile.android.core.catalog.Section;
import com.landeto.mobile.android.core.img.ImageUtils;
import com.landeto.mobile.android.mail.AccountManager;
import com.landeto.mobile.android.mail.GDMailAccount;
import com.landeto.mobile.android.marketing.AdManager;
import com.landeto.mobile.android.marketing.CatalogMarketingAd;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.utils.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HomeFragment extends SherlockFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View accessAccountsBtn;
    private View checkEmailBtn;
    private MirageAdapter mirageListAdapter;
    private ListView mirageList;
    private ProgressBar mirageProgressBar;
    private LoginUIHelper loginUI;
    private ImageView bannerImg;
    /**
     * Shared by the close-button handler, which writes close times, and renderMirageData, which
     * parses them back, so both sides always use the same pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");

    /**
     * Holds the row subviews that populateView looks up; getView creates a fresh one on every call
     * rather than keeping it on the row.
     */
    public static class ViewHolder {
        public TextView name;
        public TextView desc;
        public ImageView pic;
        public ImageButton exit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment adds action bar items, so the host calls
        // onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu building is passed to the app-wide action bar helper, using the home_actionbar menu
        // resource.
        GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu(getActivity(), menu, R.menu.home_actionbar, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.home_view_fragment, container, false);

        bannerImg = (ImageView) view.findViewById(R.id.unauthenticated_banner);
        accessAccountsBtn = view.findViewById(R.id.access_accounts);
        checkEmailBtn = view.findViewById(R.id.email);

        accessAccountsBtn.setOnClickListener(this);
        checkEmailBtn.setOnClickListener(this);

        mirageProgressBar = (ProgressBar)view.findViewById(android.R.id.progress);
        // Starts hidden; MirageLoaderTask shows it only while a background load runs.
        mirageProgressBar.setVisibility(ProgressBar.GONE);

        mirageListAdapter = new MirageAdapter(getActivity());

        mirageList = (ListView)view.findViewById(R.id.lv_mirage_items);
        // The adapter starts empty, and rows appear only once renderMirageData fills it.
        mirageList.setAdapter(mirageListAdapter);
        mirageList.setOnItemClickListener(this);

        return view;
    }

    public void onClick(View v) {
        /*
         * within context of this scope we are launching either an intent or
         * or view depending on what the button pressed was
         */
        if (v.getId() == R.id.access_accounts) {
            Intent intent;
            /*
             * if there are no saved shoppers then launch shopper login, where they
             * will provide their credentials. Else launch the saved user login
             * activity that lists the saved shoppers.
             */
            if (ShopperMgr.getSavedShopperList().isEmpty()) {
                intent = new Intent(getActivity(), ShopperLoginActivity.class);
            }
            else {
                intent = new Intent(getActivity(), SavedUserLoginActivity.class);
            }

            // Launch intent
            startActivityForResult(intent, GDAndroidConstants.LOGIN_REQUEST_CODE);
        } else if (v.getId() == R.id.email) {
            // The mail screen is opened by passing a GDView of type "MailView" to the view
            // controller, not by building an activity intent here.
            GDView view = new GDView();
            view.type = "MailView";
            GDViewController.launchIntentForView(getActivity(), view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // view is the clicked row and parent is the list; this guard returns early if the row
        // itself is the list.
        if (view == mirageList) {
            return;
        }
        if (parent == mirageList) {

            MirageObject mo = mirageListAdapter.getItem(position);

            // The type is lowercased before comparing, so "External" and "EXTERNAL" both open the
            // object's management URL in a browser.
            if (mo.getType().toLowerCase().equals("external")) {
                // launch browser with URL
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mo.getManagementUrl())));
            } else {
                GDView gdView = mo.getGDView();
                // Replace the domain manager view with the one from the catalog's "Domain Management" category
                if (null != gdView && gdView.type.compareToIgnoreCase("DomainManagerView") == 0) {
                    Catalog catalog = CatalogMgr.getInstance().getCSAObject();
                    if (null != catalog) {
                        // break only exits the inner category loop, so the outer loop keeps
                        // scanning later sections, and a later "Domain Management" match replaces
                        // an earlier one. If there is no catalog or no match, the object's own
                        // view is launched unchanged.
                        for (Section section : catalog.sections) {
                            for (Category category : section.m_oVecCategory) {
                                if (category.m_sName.compareToIgnoreCase("Domain Management") == 0) {
                                    gdView = category.getGDView();
                                    break;
                                }
                            }
                        }
                    }
                }
                GDViewController.launchIntentForView(getActivity(), gdView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates which section to show each time the fragment returns, for example after the
        // login activity started in onClick finishes.
        updatePagesSectionsBasedOnAuthentication();

        setHasOptionsMenu(true);
        setMenuVisibility(true);

        AccountManager accountMgr = AccountManager.getInstance();
        GDMailAccount account = accountMgr.getCurrentAccount();
        if (ShopperMgr.isCurrentShopperLoggedIn() || account != null) {
            // Setting the same adapter again makes the list rebuild its rows from the adapter's
            // current contents. This happens whenever a shopper is logged in or any current mail
            // account exists.
            mirageList.setAdapter(mirageListAdapter);
        }
    }

    public void updatePagesSectionsBasedOnAuthentication() {
        AccountManager accountMgr = AccountManager.getInstance();
        GDMailAccount account = accountMgr.getCurrentAccount();
        // The authenticated branch runs when a mail account is logged in, when the current shopper
        // is logged in, or when bannerImg has not been set yet. Any exception inside it is
        // reported to Crittercism and logged instead of propagating.
        if (    (   (account != null && account.isLoggedIn())
                 || (ShopperMgr.isCurrentShopperLoggedIn())
                )
             || (bannerImg == null)
           ) {
            // show the authenticated section with the Mirage list
            try {
                getView().findViewById(R.id.account_buttons).setVisibility(View.GONE);
                getView().findViewById(R.id.unauthenticated_section).setVisibility(View.GONE);
                getView().findViewById(R.id.authenticated_section).setVisibility(View.VISIBLE);

                // The shopper greeting takes priority: it needs a shopper ID and a logged-in
                // shopper. Otherwise the mail account's email is shown whenever an account exists,
                // even one that is not logged in.
                if(ShopperMgr.getCurrentShopper().getShopperID() != null && ShopperMgr.isCurrentShopperLoggedIn()) {
                    getView().findViewById(R.id.welcome_name).setVisibility(View.VISIBLE);

                    ((TextView)getView().findViewById(R.id.welcome_name)).setText(getResources().getString(R.string.welcome_string, ShopperMgr.getCurrentShopper().getShopperID()));
                }
                else if(account != null) {
                    getView().findViewById(R.id.welcome_name).setVisibility(View.VISIBLE);

                    ((TextView)getView().findViewById(R.id.welcome_name)).setText(getResources().getString(R.string.welcome_string, account.getEmail()));
                }

                MirageController mc = GDAndroidApp.getInstance().getMirageController();
                MirageData md = null;
                if (mc != null) {
                    md = mc.getMirageData();
                }
                // New data is loaded when there is no cached data, when the controller judges the
                // cache out of date, or when it holds exactly one object. In every other case the
                // cached data is rendered at once on this thread.
                if (md == null
                    || GDAndroidApp.getInstance().getMirageController().isOutOfDate(md)
                    || md.getMirageObjects().size() == 1) {
                    // load new data asynchronously
                    (new MirageLoaderTask()).execute();
                } else {
                    // we have Mirage objects, so render them
                    renderMirageData(md);
                }
            } catch(Exception e){
                Crittercism.logHandledException(e);
                Log.v("Error","Error in auth block of homefragment");
            }
        }
        else {
            // re-initialize the unauthenticated fragment
            getView().findViewById(R.id.access_accounts).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.email).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.account_buttons).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.unauthenticated_section).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.authenticated_section).setVisibility(View.GONE);

            // Banner text and image are updated only when the catalog exists; otherwise the views
            // keep what they already show.
            Catalog catalog = CatalogMgr.getInstance().getCSAObject();
            if (catalog != null) {
                // update the "marketing" portion of the UI
                CatalogMarketingAd mainSearchBannerImage = catalog.marketing.getBanner("MainSearchBannerImage");

                // Heading and sub-heading are overwritten only when the banner provides non-blank
                // text.
                if (StringUtil.isNotBlank(mainSearchBannerImage.getHeading())) {
                    ((TextView)getView().findViewById(R.id.unauthenticated_banner_heading)).setText(mainSearchBannerImage.getHeading());
                }

                if (StringUtil.isNotBlank(mainSearchBannerImage.getSubHeading())) {
                    ((TextView)getView().findViewById(R.id.unauthenticated_banner_sub_heading)).setText(mainSearchBannerImage.getSubHeading());
                }

                AdManager.loadImageViewForType(bannerImg, "MainSearchBannerImage", getActivity());
            }
        }

        //  If one of the mail accts has "logged in"
        if (account != null && account.isLoggedIn()) {
            // Runs after either branch, so a logged-in mail account always ends with the email
            // button hidden.
            getView().findViewById(R.id.email).setVisibility(View.GONE);
        }
    }

    private void renderMirageData(MirageData md) {
        // Clearing first makes each render replace the list instead of appending to it. Objects
        // without the force-add flag are always added.
        mirageListAdapter.clear();
        AccountManager.getInstance();
        for(MirageObject mo : md.getMirageObjects()) {
            if (mo.isForceAdd()) {
                // promos closed by the user come back after their reshow delay
                SharedPreferences sp = GDAndroidApp.getSharedPreferences();
                // The key is the product name and the value is the close time written by the close
                // button. An empty value means the promo was never closed, so it is added.
                String dateexit = sp.getString(mo.getProductName(), "");
                int daysTilShown = mo.getDaysUntilReshown();
                if (dateexit.equals("")) {
                    mirageListAdapter.add(mo);
                } else {
                    Date exittime = null;
                    // A negative reshow delay means a closed promo is never added back. For
                    // example, a promo closed with a delay of 3 days comes back on the first
                    // render that happens more than three days after its stored close time.
                    if (daysTilShown >= 0) {
                        try {
                            exittime = dateFormat.parse(dateexit);
                            Calendar c = Calendar.getInstance();
                            c.setTime(exittime);
                            c.add(Calendar.DATE, daysTilShown);
                            exittime = c.getTime();
                        } catch (ParseException e) {
                            Log.e("gd", "Could not parse date");
                        }
                        if ((new Date()).after(exittime)) {
                            mirageListAdapter.add(mo);
                        }
                    }
                }
            } else {
                mirageListAdapter.add(mo);
            }
        }
    }

    /**
     * Loads Mirage data off the UI thread. Only onPreExecute and onPostExecute, which run on the
     * UI thread, touch the progress bar and the adapter.
     */
    class MirageLoaderTask extends AsyncTask<Void, Void, MirageData> {
        @Override
        protected void onPreExecute() {
            mirageProgressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected MirageData doInBackground(Void... voids) {
            // A null result is handled in onPostExecute by falling back to the controller's cached
            // data.
            MirageData md = GDAndroidApp.getInstance().getMirageController().loadMirageData();
            return md;
        }

        @Override
        protected void onPostExecute(MirageData md) {
            mirageProgressBar.setVisibility(ProgressBar.GONE);
            if (md != null) {
                // we have new data, so re-render the UI
                renderMirageData(md);
            } else {
                // maybe we couldn't reload from the server, so load it from the controller
                MirageData fromControllerMirageData = GDAndroidApp.getInstance().getMirageController().getMirageData();
                // If both the load and the cache give nothing, the list keeps whatever rows it
                // already had.
                if (fromControllerMirageData != null) {
                    Log.w("gd", "Couldn't load MirageData, using data from controller (outdated=" +
                            GDAndroidApp.getInstance().getMirageController().isOutOfDate(fromControllerMirageData) + ")");
                    renderMirageData(fromControllerMirageData);
                }
            }
        }
    }

    public class MirageAdapter extends ArrayAdapter<MirageObject> {

        public MirageAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layouts instead of
            // using ArrayAdapter's default view.
            super(context, 0);
        }

        private static final int TYPE_PROMO = 0;
        private static final int TYPE_ITEM = 1;
        /**
         * Must equal the number of distinct values getItemViewType returns (0 and 1), so the
         * ListView recycles promo rows and item rows separately.
         */
        private static final int VIEW_COUNT = 2;  // number of view types we have

        public int getViewTypeCount() {
            return VIEW_COUNT;
        }

        public int getItemViewType(int position) {
            MirageObject mo = getItem(position);
            // Force-added objects get the promo layout and all others get the thumbnail layout.
            // This is the same flag renderMirageData uses for its reshow check.
            return mo.isForceAdd() ? TYPE_PROMO : TYPE_ITEM;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            int type = getItemViewType(position);
            ViewHolder holder = new ViewHolder();

            // The ListView passes back a recycled row of the same view type, so a non-null row is
            // repopulated without inflating a new one.
            if (v == null) {
                switch (type) {
                    case TYPE_PROMO:
                        // Uses the enclosing fragment's inflater and inflates without a parent
                        // view.
                        v = getLayoutInflater(null).inflate(R.layout.promo_row, null );

                        break;
                    case TYPE_ITEM:
                        v = getLayoutInflater(null).inflate(R.layout.thumb_name_desc_row, null );

                        break;
                }
                populateView(v, getItem(position), holder);

                v.setTag(Integer.valueOf(position));
            }
            else {
                populateView(v, getItem(position), holder);
            }
            // The tag stores the row's position. The close handler reads it from the button's
            // parent, so the button must sit directly inside the row's root view.
            v.setTag( Integer.valueOf(position) );
            return v;

        }

        private void populateView(View v, MirageObject mo, ViewHolder holder) {
            holder.name = (TextView) v.findViewById(R.id.list_row_name);
            holder.name.setText(mo.getProductName());
            holder.desc = (TextView) v.findViewById(R.id.list_row_desc);
            holder.desc.setText( mo.getDescription() );

            holder.pic = (ImageView) v.findViewById(R.id.list_row_thumb);
            ImageUtils.instance().loadImageLocallyOrRemotely(holder.pic, mo.getImageUrl());

            if (mo.isShowsCloseButton()) {
                holder.exit = (ImageButton) v.findViewById(R.id.remove);
                holder.exit.setVisibility(View.VISIBLE);
                // Turning off focus on the button lets the row itself still receive item clicks.
                holder.exit.setFocusable(false);
                holder.exit.setFocusableInTouchMode(false);
                holder.exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // remember when the row was closed, then remove it from the list
                        SharedPreferences sp = GDAndroidApp.getSharedPreferences();
                        SharedPreferences.Editor spe = sp.edit();

                        MirageObject mo = getItem((Integer) ((View) view.getParent()).getTag());
                        // This close time is what renderMirageData later parses with the same
                        // dateFormat to decide when to show the promo again.
                        spe.putString(mo.getProductName(), dateFormat.format(new Date()));

                        // commit writes synchronously, so the close time is saved before the row
                        // is removed from the list.
                        spe.commit();

                        // Removes the item at the tagged position as the ListView sees it, then
                        // notifies the adapter so the list redraws without that row.
                        mirageListAdapter.remove((MirageObject) mirageList.getItemAtPosition((Integer) ((View) view.getParent()).getTag()));
                        mirageListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

    }
}
