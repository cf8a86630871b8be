/*
 * Shared helper for the ActionBarSherlock action bar: it builds the options menu with badged cart
 * and renewals icons and a domain-search field, adds custom caption views to a menu, and handles
 * Up navigation. It keeps two pieces of state, the activity set by setAsCurrent or
 * buildOptionsMenu and the search EditText found by buildOptionsMenu. onMenuItemClick and onKey
 * act on them, so buildOptionsMenu has to run before either is called. Badge counts come from the
 * app's basket summary and alert data at the moment the menu is built.
 */
package com.landeto.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NavUtils;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeto.mobile.android.GDAndroidApp;
import com.landeto.mobile.android.GoDaddyMainActivity;
import com.landeto.mobile.android.R;
import com.landeto.mobile.android.core.BasketSummary;
import com.landeto.mobile.android.core.GDView;
import com.landeto.mobile.android.core.GDViewController;
import com.landeto.mobile.android.core.alerts.AlertData;
import com.landeto.mobile.android.core.dpp.DomainSearchMgr;
import com.landeto.mobile.android.core.img.ImageUtils;
import com.landeto.mobile.config.Config;
import com.landeto.mobile.config.ConfigNotFetchedException;
import com.landeto.mobile.utils.UIUtil;

/**
 * Provides helper methods that assist with handling the ActionBar.
 */
public class ActionBarHelper implements View.OnKeyListener, MenuItem.OnMenuItemClickListener
{
    // Menu item order when added in code
    private static final int ABS_ALERTS_ITEM_ORDER = 2;
    /**
     * Lower order values sort first, so items added in code appear as domain search (1), cart (2,
     * through ABS_ALERTS_ITEM_ORDER) and then renewals (3).
     */
    private static final int ABS_DOMAIN_SEARCH_ITEM_ORDER = 1;
    private static final int ABS_RENEWALS_ITEM_ORDER = 3;

    /**
     * Activity that menu clicks and search key presses launch from or navigate away from; replaced
     * each time a menu is built.
     */
    private Activity currentActivity;
    /**
     * Search field inside the domain-search action view, found by buildOptionsMenu; onKey compares
     * the event's view against it.
     */
    private EditText domainSearchEdit;

    /**
     * Text size given to every badge this class draws.
     */
    public static final int ACTION_BAR_BADGE_FONT_SIZE = 10;

    /**
     * Static helper method to support Up navigation; finishes the activity when Up is not enabled.
     * @param sourceActivity
     */
    public static void navAnimateBackUp(Activity sourceActivity)
    {
        // Only SherlockFragmentActivity instances yield an action bar here; any other activity
        // goes to the final else branch and is simply finished.
        ActionBar actionBar = getActionBarFromActivity(sourceActivity);
        if (actionBar != null)
        {
            // The UP affordance is only set if the displayOptions include this flag
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP)
            {
                // NavUtils returns null when the activity declares no parent, so the main activity
                // becomes the Up target.
                Intent upIntent = NavUtils.getParentActivityIntent(sourceActivity);
                if (upIntent == null)
                {
                    upIntent = new Intent(sourceActivity, GoDaddyMainActivity.class);
                }
                NavUtils.navigateUpTo(sourceActivity, upIntent);
                // Called right after navigateUpTo so that this transition replaces the default one
                // for the Up move.
                sourceActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
            else
            {
                sourceActivity.finish();
            }
        }
        else
        {
            Log.w("gd", "(??)No actionBar for " + sourceActivity);
            sourceActivity.finish();
        }
    }

    /**
     * Returns null for any activity that is not a SherlockFragmentActivity.
     */
    private static ActionBar getActionBarFromActivity(Activity sourceActivity)
    {
        ActionBar actionBar = null;
        if(sourceActivity instanceof SherlockFragmentActivity)
        {
            actionBar = ((SherlockFragmentActivity)sourceActivity).getSupportActionBar();
        }

        return actionBar;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true only for the three ids handled here; false leaves other items to the
        // caller's own handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                ActionBarHelper.navAnimateBackUp(currentActivity);
                break;
            case R.id.menu_renewals: {
                String urlStr;
                try
                {
                    urlStr = Config.getConfigValue("RenewalsURL");
                }
                catch (ConfigNotFetchedException e)
                {
                    // The exception carries a default renewals URL, so the renewals screen still
                    // opens before the config has been fetched.
                    Log.w("gd", "Config not loaded yet, using default renewals url: " + e.defaultValue);
                    urlStr  = e.defaultValue;
                }

                GDView renewalView = GDViewController.createWebType(urlStr);
                GDViewController.launchIntentForView(currentActivity, renewalView);
                break;
            }
            case R.id.menu_cart: {
                // A bare GDView whose type "CartView" is enough for GDViewController to choose the
                // screen it launches.
                GDView cartview = new GDView();
                cartview.type = "CartView";
                GDViewController.launchIntentForView(currentActivity, cartview);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // If the event is a key-up event on the "enter" button
        if (event.getAction()== KeyEvent.ACTION_UP)
        {
            // Only ACTION_UP is handled, so one press of Enter or D-pad center starts one search
            // rather than one for the down event and one for the up event.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Hide the soft keyboard
                    UIUtil.hideSoftKeys(GDAndroidApp.getInstance(), domainSearchEdit.getWindowToken());

                    // Initiate the domain search
                    if (v == domainSearchEdit) {
                        // The search only runs for the domain-search field, using its current
                        // text.
                        DomainSearchMgr.searchDomain(domainSearchEdit.getText().toString(), currentActivity, null);
                    }
                    break;

                default:
                    break;
            }
        }

        // Always false, so the key is not consumed and the EditText still gets its normal
        // handling.
        return false;
    }

    public void setAsCurrent(Activity activity)
    {
        currentActivity = activity;
    }

    /**
     * Sets up the renewals and cart items of the options menu
     * @param activity
     * @param menu
     * @param menuRes menu resource to inflate, or 0 for none
     * @param menuInflater
     */
    public boolean buildOptionsMenu(Activity activity, Menu menu, int menuRes, MenuInflater menuInflater)
    {
        // Clearing first means repeated calls rebuild the menu instead of adding duplicates.
        menu.clear();
        setAsCurrent(activity);

        // With menuRes 0 nothing is inflated into the just-cleared menu, so every findItem below
        // returns null and the menu stays empty.
        if (menuRes != 0) {
            menuInflater.inflate(menuRes, menu);
        }

        MenuItem cartItem = menu.findItem(R.id.menu_cart);
        if (cartItem != null) {
            // The cart icon is badged with the basket count, e.g. 3 items gives a badge reading 3;
            // with no summary or a count of 0 the item is hidden.
            if( GDAndroidApp.getInstance().getBasketSummary() != null && GDAndroidApp.getInstance().getBasketSummary().count > 0 )
            {
                Drawable cartDrawable = GDAndroidApp.getInstance().getActionBarHelper().getCartDrawable(
                        GDAndroidApp.getInstance(), GDAndroidApp.getInstance().getBasketSummary());
                cartItem.setIcon(cartDrawable);
            } else {
                cartItem.setVisible(false);
            }

            // Handle the click of the cart menu item
            cartItem.setOnMenuItemClickListener(this);
        }

        MenuItem renewalsItem = menu.findItem(R.id.menu_renewals);
        if (renewalsItem != null) {
            // As with the cart, the renewals item shows only when the alert summary count is above
            // zero.
            if (GDAndroidApp.getAlertData() != null && GDAndroidApp.getAlertData().alertSummary.count > 0) {
                Drawable renewalDrawable = GDAndroidApp.getInstance().getActionBarHelper().getRenewalDrawable(
                        GDAndroidApp.getInstance(), GDAndroidApp.getAlertData());
                renewalsItem.setIcon(renewalDrawable);
            } else {
                renewalsItem.setVisible(false);
            }
        }

        // Domain search item is set up in .xml
        MenuItem domainSearchItem = menu.findItem(R.id.menu_domain_search);
        // Items without an action view are skipped; the cast expects the view with id
        // et_single_domain_search to be an EditText.
        if (domainSearchItem != null && domainSearchItem.getActionView() != null) {
            domainSearchEdit = (EditText) domainSearchItem.getActionView().findViewById(R.id.et_single_domain_search);
            // Registering this helper makes Enter in the field start a domain search via onKey.
            domainSearchEdit.setOnKeyListener(this);
        }

        return true;
    }

    /**
     * Swaps the item's action view for a padded ImageView of the drawable and plays the
     * grow-fade-in animation on it. When the animation ends, the action view is removed again so
     * the item falls back to its normal display.
     */
    private void animateNewActionBarItem(Activity activity, final MenuItem menuItem, Drawable drawable)
    {
        final ImageView animImage = new ImageView(activity);
        animImage.setImageDrawable(drawable);
        animImage.setPadding(10, 0, 10, 0);

        Animation menuItemAnim = AnimationUtils.loadAnimation(GDAndroidApp.getInstance(), R.anim.grow_fade_in_from_bottom);

        Animation.AnimationListener listn = new Animation.AnimationListener()
        {
            @Override // Indicates the animation has begun
            public void onAnimationStart(Animation animation) {
            }
            @Override // Indicates the animation has ended
            public void onAnimationEnd(Animation animation) {
                // Checked because the action view may already have been cleared by the time the
                // animation ends.
                if( menuItem.getActionView() != null)
                {
                    menuItem.getActionView().clearAnimation();
                    menuItem.setActionView(null);
                }
                animImage.setVisibility(View.GONE);
            }
            @Override // Indicates the animation has repeated
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // The image is attached as the action view before the animation starts, so the animation
        // runs on a view that is on screen.
        menuItem.setActionView(animImage);
        menuItemAnim.setAnimationListener(listn);
        animImage.startAnimation(menuItemAnim);
    }

    /**
     * Adds the cart view only when the basket count is above zero; otherwise the menu is left
     * unchanged.
     */
    public void addCartToABS(Menu menu, LayoutInflater layoutInflator)
    {
        if( GDAndroidApp.getInstance().getBasketSummary() != null && GDAndroidApp.getInstance().getBasketSummary().count > 0 )
        {
            View view = getCartABSView(layoutInflator);
            MenuItem cartItem = menu.add(Menu.NONE, Menu.FIRST, ABS_ALERTS_ITEM_ORDER,
                    GDAndroidApp.getInstance().getResources().getString( R.string.menu_cart) )
                    .setActionView(view);
            // ALWAYS keeps the cart on the bar instead of moving it to the overflow menu.
            cartItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }


    /**
     * Expects a non-null basket summary, because getCartDrawable reads its count.
     */
    public View getCartABSView(LayoutInflater layoutInflator)
    {
        return getActionBarItemView(layoutInflator ,
                GDAndroidApp.getInstance().getResources().getString( R.string.menu_cart ),
                getCartDrawable(GDAndroidApp.getInstance(), GDAndroidApp.getInstance().getBasketSummary()));
    }

    /**
     * Adds the renewals item to the action bar when there are alerts
     * @param menu
     * @param layoutInflator
     */
    public void addRenewalToABS(Menu menu, LayoutInflater layoutInflator)
    {
        AlertData alertsData = GDAndroidApp.getAlertData();

        // Adds the renewals view only when alert data exists with a count above zero; in every
        // other case, including null data, it just logs.
        if( alertsData != null && alertsData.alertSummary.count > 0 )
        {
            View view = getRenewalsABSView(layoutInflator, alertsData) ;
            menu.add(Menu.NONE, Menu.FIRST, ABS_RENEWALS_ITEM_ORDER,
                    GDAndroidApp.getInstance().getResources().getString( R.string.menu_renewals ) )
                    .setActionView(view).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
        {
            Log.w("gd", " we have alertsData but the count is 0");
        }
    }

    /**
     * alertsData and its alertSummary must be non-null, since the badge reads alertSummary.count.
     */
    public View getRenewalsABSView(LayoutInflater layoutInflator, AlertData alertsData)
    {
        return getActionBarItemView(layoutInflator ,
                GDAndroidApp.getInstance().getResources().getString( R.string.menu_renewals ),
                getRenewalDrawable(GDAndroidApp.getInstance(),alertsData));
    }

    /**
     * Same caption layout as the cart and renewals views, but with a fixed icon and no badge.
     */
    public View getDomainSearchABSView(LayoutInflater layoutInflater)
    {
        return getActionBarItemView(layoutInflater ,
                GDAndroidApp.getInstance().getResources().getString( R.string.menu_domain_search ),
                GDAndroidApp.getInstance().getResources().getDrawable(R.drawable.icon_abs_domain_search));
    }

    /**
     * Always added, unlike cart and renewals; the collapse flag makes the item expand into its
     * custom view when selected.
     */
    public void addDomainSearchToABS(Menu menu, LayoutInflater layoutInflator)
    {
        View view = getActionBarItemView(layoutInflator, GDAndroidApp.getInstance().getResources().getString(R.string.menu_domain_search),
                GDAndroidApp.getInstance().getResources().getDrawable(R.drawable.icon_abs_domain_search));
        menu.add(Menu.NONE, Menu.FIRST, ABS_DOMAIN_SEARCH_ITEM_ORDER,
                GDAndroidApp.getInstance().getResources().getString(R.string.menu_domain_search) )
                .setActionView(view).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    /**
     * Draws the cart icon with a badge showing the basket count, filled and bordered in orange at
     * ACTION_BAR_BADGE_FONT_SIZE; basketSummary must be non-null.
     */
    public Drawable getCartDrawable(Context ctx, BasketSummary basketSummary)
    {
        Drawable drawable = ctx.getResources().getDrawable(R.drawable.icon_abs_cart);

        ImageUtils.BadgeConfig bc =  ImageUtils.instance().createBadgeConfig();
        bc.quantity = basketSummary.count;
        bc.textSize = ACTION_BAR_BADGE_FONT_SIZE;
        bc.fillColor =  Color.rgb(249, 111, 0);
        bc.borderColor = Color.rgb(249, 111, 0);

        Drawable badge = ImageUtils.instance().badge(ctx, drawable, bc, false);
        return badge;
    }

    /**
     * Same badge styling as the cart, with the count taken from the alert summary.
     */
    public Drawable getRenewalDrawable(Context ctx, AlertData alertData)
    {
        Drawable drawable = ctx.getResources().getDrawable(R.drawable.icon_abs_renewals);

        // custom badging
        ImageUtils.BadgeConfig bc =  ImageUtils.instance().createBadgeConfig();
        bc.quantity =  alertData.alertSummary.count;
        bc.textSize = ACTION_BAR_BADGE_FONT_SIZE;
        bc.fillColor =  Color.rgb(249, 111, 0);
        bc.borderColor = Color.rgb(249, 111, 0);
        return ImageUtils.instance().badge(ctx, drawable, bc, false);
    }

    /**
     * Generates the custom view for an item on the ActionBar
     * @param layoutInflator
     * @param txt text which we can display below the icon
     * @param drawable
     * @return
     */
    private View getActionBarItemView(LayoutInflater layoutInflator, String txt, Drawable drawable)
    {
        // Inflated with no parent, so the view stays detached until the caller sets it as a menu
        // item's action view.
        View view = layoutInflator.inflate(R.layout.actionbar_icon_caption, null);

        TextView tv = (TextView) view.findViewById(R.id.abs_icon_caption);
        ImageView iv = (ImageView) view.findViewById(R.id.abs_icon);

        tv.setText(txt);
        iv.setImageDrawable(drawable);

        return view;
    }
}
