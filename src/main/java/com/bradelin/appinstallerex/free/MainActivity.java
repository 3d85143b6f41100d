/*
 * Main screen: a tabbed pager with an install page and a manage page, a navigation drawer, and a
 * banner that billing results show or hide. onCreate reads the background_color preference and
 * sets the theme before super.onCreate, and a later change to that preference recreates the
 * activity. Storage, usage stats, package and app bar offset events are forwarded to both pages
 * through the adapter's getFragment. Drawer choices are stored when selected and acted on once the
 * drawer has closed. While a page is in selection mode, swiping and tab clicks are off.
 */
package com.bradelin.appinstallerex.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class MainActivity extends BaseActivity
        implements InstallFragment.SelectionListener,
        ManageAppsFragment.ManageListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        BillingManager.PurchaseListener, AppBarLayout.OnOffsetChangedListener {

    private static final String TAG = AppLog.truncateTag("MainActivity");

    /**
     * Serves two pages: position 0 is an InstallFragment and position 1 a ManageAppsFragment;
     * getItem returns null for any other position.
     */
    public static class SectionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * Static, so each new adapter overwrites the titles that getPageTitle reads.
         */
        protected static String[] titles;

        private final Context context;
        private final androidx.fragment.app.FragmentManager fragmentManager;
        private final androidx.viewpager.widget.ViewPager viewPager;
        private int count;

        public SectionsPagerAdapter(androidx.appcompat.app.AppCompatActivity activity, androidx.viewpager.widget.ViewPager viewPager) {
            super(activity.getSupportFragmentManager());
            fragmentManager = activity.getSupportFragmentManager();
            context = activity;
            this.viewPager = viewPager;
            titles = new String[]{activity.getString(R.string.install_apks), context.getString(R.string.manage_apps)};
            count = titles.length;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Matches the name FragmentPagerAdapter gives the fragments it adds. Example: pager id 42
         * and position 1 give android:switcher:42:1.
         */
        private static String makePagerTag(int viewId, int position) {
            return "android:switcher:" + viewId + ":" + position;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch (position) {
                case 0: {
                    frag = new InstallFragment();
                    break;
                }
                case 1: {
                    frag = new ManageAppsFragment();
                    break;
                }

                default:
                    break;
            }
            return frag;
        }

        /**
         * Returns the attached page when the tag matches. Otherwise it returns a fresh instance
         * from getItem that is not added to the manager, so calls on it do not reach the page
         * being shown.
         */
        public Fragment getFragment(int position) {
            String tag = SectionsPagerAdapter.makePagerTag(viewPager.getId(), position);
            Fragment frag = fragmentManager.findFragmentByTag(tag);
            return frag != null ? frag : getItem(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Throws for a position outside the titles array.
            return SectionsPagerAdapter.titles[position];
        }

    }


    private LinearLayout contentLayout;

    private DrawerLayout drawerLayout;
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    /**
     * Read once in onCreate; "dark" selects the dark theme, and any other value selects the light
     * one.
     */
    private String backgroundColor;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private MainActivity.SectionsPagerAdapter pagerAdapter;
    private SharedPreferences preferences;
    private BillingManager billingManager;
    /**
     * Set by onPurchasesLoaded and never cleared there.
     */
    private boolean adsRemoved;

    /**
     * Id of the drawer item picked before the drawer closes; -1 means nothing is pending.
     */
    private int selectedDrawerItem = -1;

    private AdViewManager bannerManager;

    private void pauseBanner() {
        if (bannerManager != null) {
            bannerManager.pauseAds();
        }
    }

    private void resumeBanner() {
        if (bannerManager != null) {
            bannerManager.resumeAds();
        }
    }

    /**
     * The first call builds the manager with contentLayout; later calls re-add the ad view to the
     * same layout.
     */
    private void showBanner() {
        if (bannerManager == null) {
            bannerManager = new AdViewManager(this, contentLayout, -1);
        } else {
            bannerManager.addAdView(contentLayout, -1);
        }
    }

    private void hideBanner() {
        if (bannerManager != null) {
            bannerManager.removeAdView(contentLayout);
        }
    }

    private void connectBilling() {
        // The first call creates the manager with this activity as its listener. Later calls
        // re-query purchases only when getResponseCode() is 0.
        if (billingManager == null) {
            billingManager = new BillingManager(this, this);
        } else if (billingManager.getResponseCode() == 0) {
            billingManager.queryPurchases2();
        }
    }

    private void disconnectBilling() {
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    private void purchaseRemoveAds() {
        // The purchase flow starts only when the manager's response code is 0 and no remove-ads
        // purchase is recorded; otherwise a toast is shown.
        if (billingManager != null && billingManager.getResponseCode() == 0) {
            if (adsRemoved) {
                ToastUtils.showToast(this, R.string.item_already_purchased, Toast.LENGTH_SHORT);
            } else {
                String sku = "sku_remove_ads";
                String skuType = "inapp";
                billingManager.launchPurchase(sku, skuType);
            }
        } else {
            ToastUtils.showToast(this, R.string.purchase_flow_error, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs from the toggle's onDrawerClosed callback, after a selection has been stored. The reset
     * to -1 keeps a later close without a selection from repeating the action.
     */
    private void handleDrawerSelection() {
        switch (selectedDrawerItem) {
            case R.id.drawer_about:
                showAboutDialog();
                break;
            case R.id.drawer_backup_folder:
                // Switches to the install page before asking it to browse the backup folder.
                viewPager.setCurrentItem(0);
                installFragment().browseBackupFolder();
                break;
            case R.id.drawer_exit:
                finish();
                break;
            case R.id.drawer_remove_ads:
                purchaseRemoveAds();
                break;
            case R.id.drawer_settings:
                openSettings();
                break;
            default:
                break;
        }
        selectedDrawerItem = -1;
    }

    /**
     * The cast requires both page classes to be BaseListFragment subtypes.
     */
    private BaseListFragment currentPage() {
        int currentPage = viewPager.getCurrentItem();
        return (BaseListFragment) pagerAdapter.getFragment(currentPage);
    }

    private InstallFragment installFragment() {
        return (InstallFragment) pagerAdapter.getFragment(0);
    }

    private boolean isDarkTheme() {
        return backgroundColor.equals("dark");
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private ManageAppsFragment manageFragment() {
        return (ManageAppsFragment) pagerAdapter.getFragment(1);
    }

    private void setTabsEnabled(boolean enabled) {
        // Relies on the TabLayout's first child being the LinearLayout tab strip; each tab view's
        // clickability changes along with the strip.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setEnabled(enabled);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(enabled);
        }
    }

    private void showAboutDialog() {
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.show(getSupportFragmentManager(), "AboutDialog");
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        drawerToggle =
                new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.open_drawer, R.string.close_drawer) {

                    @Override
                    public void onDrawerOpened(View view) {
                        super.onDrawerOpened(view);
                    }

                    @Override
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                        // Acts on the id stored by the selection listener only after the drawer
                        // has fully closed.
                        handleDrawerSelection();
                    }

                };

        drawerLayout.setDrawerListener(drawerToggle);
        // Brings the toolbar indicator in line with the drawer's current open or closed state.
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Only records the id; the action runs in onDrawerClosed.
                        selectedDrawerItem = menuItem.getItemId();
                        drawerLayout.closeDrawer(Gravity.START);
                        return true;
                    }
                });
    }


    @Override
    public void onOperationFinished() {
        installFragment().refreshIfBackupFolder();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise the current page's onNavigateUp handles it,
        // and super.onBackPressed is never called.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            currentPage().onNavigateUp();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        hideBanner();
        connectBilling();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle state) {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered so that later changes to background_color reach onSharedPreferenceChanged;
        // unregistered in onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(this);
        backgroundColor = preferences.getString("background_color", "light");

        if (isDarkTheme()) {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_Light_NoActionBar);
        }

        // call super.onCreate() after setting the theme
        super.onCreate(state);
        setContentView(R.layout.activity_main);

        contentLayout = (LinearLayout) findViewById(R.id.ll_main);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupDrawer();

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        // The adapter keeps the pager so getFragment can build page tags from its id.
        pagerAdapter = new MainActivity.SectionsPagerAdapter(this, viewPager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        hideBanner();
        disconnectBilling();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort) {
            currentPage().onSortClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchasesLoaded(List<com.android.billingclient.api.Purchase> purchases) {
        // Any purchase with the remove-ads SKU sets the flag; an empty list leaves it as it was.
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            switch (purchase.getSku()) {
                case "sku_remove_ads":
                    adsRemoved = true;
                    break;
            }
        }
        AppLog.logWarning(TAG, "User is " + (adsRemoved ? "Remove Ads" : "Not Remove Ads"));
        // The banner follows the flag on every purchase result.
        if (adsRemoved) {
            hideBanner();
        } else {
            showBanner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the add in onResume, so offsets are forwarded only while the activity is
        // resumed.
        appBarLayout.removeOnOffsetChangedListener(this);
        pauseBanner();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appBarLayout.addOnOffsetChangedListener(this);
        resumeBanner();
        // Billing is connected, or purchases are re-queried, on every resume.
        connectBilling();
    }

    @Override
    public void onSelectionModeChanged(boolean on) {
        // While selection mode is on, swiping and tab clicks are off; both come back when it ends.
        viewPager.setPagingEnabled(!on);
        setTabsEnabled(!on);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Recreating reruns onCreate, which reads the new value and picks the theme again.
        if (key.equals("background_color")) {
            AppLog.logDebug(TAG, "KEY_BACKGROUND_COLOR Changed!");
            recreate();
        }
    }

    @Override
    public void onSetupFinished() {

    }

    @Override
    protected void onStoragePermissionDenied() {
        // Each event below goes to the install page first, then to the manage page.
        installFragment().onStoragePermissionDenied();
        manageFragment().onStoragePermissionDenied();
    }

    @Override
    protected void onStorageChanged() {
        installFragment().onStorageChanged();
        manageFragment().onStorageChanged();
    }

    @Override
    protected void onUsageStatsGranted() {
        installFragment().onUsageStatsGranted();
        manageFragment().onUsageStatsGranted();
    }

    @Override
    protected void onUsageStatsDenied() {
        installFragment().onUsageStatsDenied();
        manageFragment().onUsageStatsDenied();
    }

    @Override
    protected void onStoragePermissionGranted() {
        installFragment().onStoragePermissionGranted();
        manageFragment().onStoragePermissionGranted();
    }

    @Override
    protected void onPackageRemoved(String packageName) {
        installFragment().onPackageRemoved(packageName);
        manageFragment().onPackageRemoved(packageName);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means the app bar is fully expanded; any other offset counts as not
        // expanded.
        installFragment().setAppBarExpanded(verticalOffset == 0);
        manageFragment().setAppBarExpanded(verticalOffset == 0);
    }


    @Override
    protected void onPackagesRemoved(String[] packageNames) {
        installFragment().onPackagesRemoved(packageNames);
        manageFragment().onPackagesRemoved(packageNames);
    }


    @Override
    protected void onPackageAdded(String packageName) {
        installFragment().onPackageAdded(packageName);
        manageFragment().onPackageAdded(packageName);
    }


    @Override
    protected void onPackagesAdded(String[] packageNames) {
        installFragment().onPackagesAdded(packageNames);
        manageFragment().onPackagesAdded(packageNames);
    }

}
