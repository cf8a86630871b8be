package com.landeto.mobile.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.landeto.mobile.android.core.Accounts;
import com.landeto.mobile.android.mail.EmailAccountsFragment;
import com.landeto.mobile.android.off.OFFAccountsFragment;

/**
 * Account picker: the customer (shopper), email and online storage accounts, one page each,
 * switched by swiping or with the action bar tabs.
 * <p/>
 * Opens on the page given by the "account_tab" extra, or on the online storage page when the
 * "_accTyp" extra is AccountType.OFF. The pages set the result of this activity and finish it
 * themselves; results of the screens they start come back to them.
 */
public class AccountsPager extends SherlockFragmentActivity implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener {

    /**
     * Page indexes follow the order of PAGE_TITLES and the cases of AccountsPagerAdapter.getItem.
     * Tabs are added in the same order, so a tab position always equals its page index.
     */
    static final int PAGE_SHOPPER = 0;
    static final int PAGE_EMAIL = 1;
    static final int PAGE_OFF = 2;

    private static final int[] PAGE_TITLES = {
            R.string.app_name,
            R.string.tv_label_account_mobile_mail,
            R.string.tv_label_account_online_storage
    };

    /**
     * Key of the current page in the saved state. A restored page wins over the one the intent
     * asks for.
     */
    private static final String STATE_PAGE = "accounts_page";

    /** Request code the shopper page starts the two factor login with (on this activity) */
    private static final int REQUEST_CODE_TWO_FACTOR_LOGIN = 1;

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewPager = new ViewPager(this);
        // FragmentPagerAdapter tags its fragments with the pager's view id, and findPage rebuilds
        // that tag. The id must stay the same across recreation so restored pages are found again.
        mViewPager.setId(R.id.accounts_pager);
        setContentView(mViewPager);

        mViewPager.setAdapter(new AccountsPagerAdapter(getSupportFragmentManager()));
        // only three pages: keep them all created
        mViewPager.setOffscreenPageLimit(PAGE_TITLES.length - 1);

        int page = getInitialPage();
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(STATE_PAGE, page);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < PAGE_TITLES.length; i++) {
            ActionBar.Tab tab = actionBar.newTab()
                    .setText(PAGE_TITLES[i])
                    .setTabListener(this);
            // Adding the tab already selected calls onTabSelected, which moves the pager to that
            // page.
            actionBar.addTab(tab, i == page);
        }

        mViewPager.setCurrentItem(page, false);
        // The listener is set only after the initial move, so setting up the pager doesn't call
        // back into the action bar.
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * @return the page asked for by the starting intent
     */
    private int getInitialPage() {
        Intent intent = getIntent();
        Object accountType = intent.getSerializableExtra(Accounts.ACCOUNT_TYPE);
        // An OFF account type takes precedence over any account_tab extra.
        if (accountType == Accounts.AccountType.OFF) {
            return PAGE_OFF;
        }

        int page = intent.getIntExtra(GDAndroidConstants.ACCOUNT_TAB, PAGE_SHOPPER);
        // An out-of-range tab falls back to the shopper page, e.g. 3 or -1 gives PAGE_SHOPPER.
        if (page < 0 || page >= PAGE_TITLES.length) {
            page = PAGE_SHOPPER;
        }
        return page;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, mViewPager.getCurrentItem());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results of activities started by the pages themselves go back to those pages
        super.onActivityResult(requestCode, resultCode, data);

        // the shopper page starts the two factor login on this activity
        if (requestCode == REQUEST_CODE_TWO_FACTOR_LOGIN) {
            // Null while the shopper page has not been created yet; the result is then dropped.
            Fragment shopperPage = findPage(PAGE_SHOPPER);
            if (shopperPage != null) {
                shopperPage.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * @return the fragment shown on the given page, if it has been created
     */
    private Fragment findPage(int position) {
        // the tag FragmentPagerAdapter gives its fragments
        return getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + mViewPager.getId() + ":" + position);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tabs and pages update each other. This check, and the one in onPageSelected, stop them
        // from looping.
        if (mViewPager.getCurrentItem() != tab.getPosition()) {
            mViewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageSelected(int position) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar.getSelectedNavigationIndex() != position) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private static class AccountsPagerAdapter extends FragmentPagerAdapter {

        AccountsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case PAGE_EMAIL:
                    fragment = new EmailAccountsFragment();
                    break;
                case PAGE_OFF:
                    fragment = new OFFAccountsFragment();
                    break;
                // Also taken for any position other than the email and online storage pages.
                default:
                    fragment = new ShopperAccountsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // also called with the fragments restored from a saved state, which lose this flag
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == PAGE_EMAIL) {
                // add / delete account and log out items, shown while the email page is current
                fragment.setHasOptionsMenu(true);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }
    }
}
