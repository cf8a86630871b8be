/*
 * Builds the signed-out home screen. onCreateView inflates the shared home layout, hides its
 * signed-in section, fills the search banner from the loaded catalog and starts the banner
 * gallery, and onClick routes the two buttons. Menu items come from the app's action bar helper,
 * so onCreate must register for options-menu callbacks before the menu is built. The fragment
 * keeps no state of its own, and every view lookup goes through the inflated layout.
 */
package com.landeto.mobile.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.landeto.mobile.android.AccountsPager;
import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GDAndroidConstants;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.ShopperLoginActivity;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.ShopperMgr;
import com.landeto.mobile.android.core.catalog.Catalog;
import com.landeto.mobile.android.marketing.AdManager;
import com.landeto.mobile.android.marketing.CatalogMarketingAd;
import com.landeto.mobile.android.ui.MarketingBannerUI;
import com.landeto.mobile.mgr.CatalogMgr;
import com.landeto.mobile.utils.StringUtil;

/**
 * Home screen of a signed-out shopper: the catalog's search banner, the rotating
 * banner gallery and the buttons to sign in to the accounts or to check email.
 */
public class HomeUnAuthFragment extends SherlockFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu, and the home action bar
        // items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu(getActivity(), menu, R.menu.home_actionbar, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_view_fragment, container, false);
        view.findViewById(R.id.access_accounts).setOnClickListener(this);
        view.findViewById(R.id.email).setOnClickListener(this);
        // The layout holds both sections, and only the signed-out one is shown here.
        view.findViewById(R.id.authenticated_section).setVisibility(View.GONE);
        view.findViewById(R.id.unauthenticated_section).setVisibility(View.VISIBLE);

        // The catalog may not be loaded yet, and then the banner keeps the layout's own heading,
        // sub-heading and image.
        Catalog catalog = CatalogMgr.getInstance().getCSAObject();
        if (catalog != null) {
            CatalogMarketingAd mainSearchBannerImage = catalog.marketing.getBanner("MainSearchBannerImage");
            if (mainSearchBannerImage != null) {
                // A blank heading text leaves the layout's default in place instead of clearing
                // it.
                if (StringUtil.isNotBlank(mainSearchBannerImage.getHeading())) {
                    ((TextView) view.findViewById(R.id.unauthenticated_banner_heading)).setText(mainSearchBannerImage.getHeading());
                }
                if (StringUtil.isNotBlank(mainSearchBannerImage.getSubHeading())) {
                    ((TextView) view.findViewById(R.id.unauthenticated_banner_sub_heading)).setText(mainSearchBannerImage.getSubHeading());
                }
                // The image is looked up by the same banner type key as the texts above.
                AdManager.loadImageViewForType((ImageView) view.findViewById(R.id.unauthenticated_banner), "MainSearchBannerImage", getActivity());
            }
        }
        // the rotating Fastball banners, else the catalog's banner gallery
        new MarketingBannerUI(getActivity(), (Gallery) view.findViewById(R.id.banner_gallery)).initBannerGallery();
        return view;
    }

    /**
     * Clicks on any view other than the two buttons are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.access_accounts) {
            // no saved shoppers: sign in with credentials; else pick one of the saved shoppers
            Intent intent = new Intent(getActivity(), ShopperMgr.getSavedShopperList().isEmpty()
                    ? ShopperLoginActivity.class : AccountsPager.class);
            // Tab index 0 is passed to the started activity, whichever of the two it is.
            intent.putExtra("account_tab", 0);
            // the activity completes the sign-in on request code 99
            getActivity().startActivityForResult(intent, GDAndroidConstants.LOGIN_REQUEST_CODE);
        } else if (v.getId() == R.id.email) {
            // Mail is opened through the generic view launcher, using a view of type MailView with
            // no other fields set.
            GDView view = new GDView();
            view.type = "MailView";
            GDViewController.launchIntentForView(getActivity(), view);
        }
    }
}
