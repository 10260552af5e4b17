/*
 * Main screen with two pages in a ViewPager: the recordings list at index 0 and settings at index
 * 1, plus a tab strip, a navigation drawer, toolbar search and a banner ad. Search text from the
 * toolbar SearchView and from new intents goes to the recordings fragment only while that page is
 * current. The fragment reports its item count back through onResult, which updates the first
 * tab's label. Permissions are requested with code 100 at creation and again after the user
 * returns from the app settings screen; the returnedFromSettings flag, set in the denial dialog
 * and cleared in onResume, links those steps. Update checks go through an InAppUpdateManager that
 * onCreate creates and onResume polls, and a non-OK update result for code 530 schedules a
 * full-screen ad.
 */
package com.drasator.autocallrecorder.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasator.acr.R;

import app.base.ui.BaseActivity;
import app.callback.IntCallback;
import app.callback.RecordCallback;
import app.model.Recording;
import app.settings.RecordingListFragment;
import app.settings.SettingsFragment;
import app.enums.CallFilter;
import app.util.FileUtils;

import sdk.billing.util.PurchaseUtils;
import sdk.core.AdsManager;
import sdk.core.RateDialog;
import sdk.listener.UpdateListener;
import sdk.update.InAppUpdateManager;
import sdk.util.AdHelper;

import java.util.ArrayList;
import java.util.List;

public class HomePageActivity extends BaseActivity implements SearchView.OnQueryTextListener, RecordCallback, UpdateListener, NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, IntCallback {


    /**
     * Holds fragments and titles in two parallel lists, so index i in each describes the same
     * page; the page count is the size of the fragment list.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Appends to both lists together so they stay the same length; getPageTitle relies on this
         * when it reads the title at a fragment's index.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    public FragmentAdapter fragmentAdapter;
    public ViewPager viewPager;
    public FirebaseAnalytics analytics;
    public TabLayout tabLayout;
    public TextView tabTitleView;
    public ImageView settingsTabIcon;
    public ImageView tabIconView;

    /**
     * Created in onCreate; onResume and onActivityResult call it and rely on onCreate having run
     * first.
     */
    public InAppUpdateManager appUpdateManager;
    /**
     * searchMenuItem and searchView are only assigned when the menu is built while the recordings
     * page is current, so both stay null until then; onRecordSelected expects searchView to be set
     * already.
     */
    public MenuItem searchMenuItem;
    public MenuItem refreshMenuItem;
    public SearchView searchView;
    public DrawerLayout drawerLayout;


    @Override
    public boolean onQueryTextSubmit(String query) {
        // The submitted query goes to the recordings fragment only if it is the visible page;
        // returning true marks the submit as handled.
        hideKeyboardFromFocus();
        Fragment currentFragment = fragmentAdapter.getItem(viewPager.getCurrentItem());
        if (currentFragment instanceof RecordingListFragment) {
            ((RecordingListFragment) currentFragment).searchRecordings(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // For example, typing "jo" leaves the list as it is and "joh" runs a search. Deleting back
        // to one character keeps the previous results until the field is empty, which reloads with
        // an empty query.
        Fragment currentFragment = fragmentAdapter.getItem(viewPager.getCurrentItem());
        if (currentFragment instanceof RecordingListFragment) {
            // Search only once more than two characters are typed; an empty query resets the list
            if (newText.length() > 2) {
                ((RecordingListFragment) currentFragment).searchRecordings(newText);
            } else if (newText.length() == 0) {
                ((RecordingListFragment) currentFragment).searchRecordings("");
            }
        }
        return true;
    }

    @Override
    public void onResult(int totalItems) {
        // Builds the label from the recordings string followed by the count in parentheses, so 12
        // items gives " (12)" after the title text.
        tabTitleView.setText(getResources().getString(R.string.recordings) + " (" + totalItems + ")");
    }

    @Override
    public void onRecordSelected(Recording info) {
        // Clears the query with submit set to false so no new search is sent, then has the
        // recordings page rescan its files if it is current.
        hideKeyboard(searchView);
        searchView.setQuery("", false);
        Fragment currentFragment = fragmentAdapter.getItem(viewPager.getCurrentItem());
        if (currentFragment instanceof RecordingListFragment) {
            ((RecordingListFragment) currentFragment).scanFiles();
        }
    }

    @Override
    public void onSearchExpanded() {

    }

    /**
     * Called from onNewIntent. The null check matters because searchView exists only after the
     * menu has been built on the recordings page.
     */
    public void setSearchQuery(String query) {
        hideKeyboardFromFocus();
        if (searchView != null) {
            searchView.setQuery(query, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 530 is the update flow. Any result other than RESULT_OK tells the manager
        // the update was canceled and shows a full ad 300 ms later.
        if (requestCode == 530) {
            if (resultCode != RESULT_OK) {
                appUpdateManager.onUpdateCanceled();
                showAdAfterDelay();
                System.out.println("InAppUpdateManager " + "MainActivityV2.onActivityResult RESULT_CANCELED " + resultCode);
            } else {
                System.out.println("InAppUpdateManager " + "MainActivityV2.onActivityResult RESULT_OK " + resultCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an open drawer is closed, then an expanded search is
        // collapsed, then the settings page returns to recordings. Otherwise the ads manager
        // handles exit and launches TransLaunchFullAdsActivity with "full_ads_type" set to "Exit".
        // When the menu was never built, searchMenuItem is null and only the settings and exit
        // checks apply.
        Fragment currentFragment = fragmentAdapter.getItem(viewPager.getCurrentItem());
        System.out.println("HomePageActivity.onKeyDown..." + currentFragment + "  " + searchMenuItem);

        if (isDrawerOpen()) {
            closeDrawer();
        }else if (searchMenuItem != null) {
            if (!searchMenuItem.isActionViewExpanded()) {
                if (currentFragment instanceof SettingsFragment) {
                    viewPager.setCurrentItem(0);
                } else {
                    AdsManager.getInstance().handleExit(this);
                    AdsManager.getInstance().launchActivity(this, TransLaunchFullAdsActivity.class, "full_ads_type", "Exit");
                }
            } else {
                searchMenuItem.collapseActionView();
            }
        } else if (currentFragment instanceof SettingsFragment) {
            viewPager.setCurrentItem(0);
        } else {
            AdsManager.getInstance().handleExit(this);
            AdsManager.getInstance().launchActivity(this, TransLaunchFullAdsActivity.class, "full_ads_type", "Exit");
        }
    }

    @Override
    public void onClick(View view) {
        // Drawer rows route here from setupDrawer. About shows the promo before closing the
        // drawer; every other row closes the drawer first.
        switch (view.getId()) {
            case R.id.layoutAbout:
                showPromo();
                closeDrawer();
                break;
            case R.id.layoutFeedback:
                closeDrawer();
                new AdHelper().sendFeedback(this);
                break;
            case R.id.layoutMoreApps:
                closeDrawer();
                new AdHelper().openMoreApps(this);
                break;
            case R.id.layoutRate:
                closeDrawer();
                new RateDialog().show(true, HomePageActivity.this);
                break;
            case R.id.layoutRemoveAds:
                closeDrawer();
                AdsManager.getInstance().showUpgradeToPro(this);
                break;
            case R.id.layoutShare:
                closeDrawer();
                new AdHelper().shareApp(this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        analytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);
        viewPager = findViewById(R.id.viewpager);
        // The adapter must be attached before tabLayout.setupWithViewPager, which creates one tab
        // per page; setupCustomTabs then needs tabs at index 0 and 1 to exist.
        setupViewPager(viewPager);
        setupDrawer(toolbar);
        tabLayout = findViewById(R.id.tabs);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every page switch shows a full ad and rebuilds the options menu, so search and
                // refresh appear only on page 0. Selecting page 1 also clears any selection on the
                // recordings list, and each page logs its own analytics event.
                HomePageActivity.this.showFullAd();
                HomePageActivity.this.invalidateOptionsMenu();
                if (position != 0) {
                    if (position == 1) {
                        HomePageActivity.this.resetRecordingsSelection();
                        FileUtils.logAnalyticsEvent(analytics, "Setting_Fragments", viewPager.getId(), "AN_Setting_Fragment");
                    }
                } else {
                    FileUtils.logAnalyticsEvent(analytics, "Recording_Fragments", viewPager.getId(), "AN_Recording_Fragment");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        setupCustomTabs();
        requestRequiredPermissions();
        // Any non-null "type" extra opens the settings page directly, overriding the
        // setCurrentItem(0) above.
        String type = getIntent().getStringExtra("type");
        if (type != null) {
            viewPager.setCurrentItem(1);
        }

        LinearLayout bannerLayout = findViewById(R.id.bannerads);
        bannerLayout.removeAllViews();
        // The banner is added only when a network is available and no purchase is recorded;
        // otherwise the container is hidden.
        if (AdHelper.isNetworkAvailable(this) && !PurchaseUtils.isPurchased(this)) {
            bannerLayout.addView(AdsManager.getInstance().getBannerView(this));
        } else {
            bannerLayout.setVisibility(View.GONE);
        }

        appUpdateManager = new InAppUpdateManager(this);
        appUpdateManager.checkForUpdate(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are inflated only for the recordings page. Returning true still shows the
        // (empty) menu on settings. currentFragment is captured, so the listeners below keep
        // referring to the fragment that was current when the menu was built.
        final Fragment currentFragment = fragmentAdapter.getItem(viewPager.getCurrentItem());
        if (currentFragment instanceof RecordingListFragment) {
            getMenuInflater().inflate(R.menu.search, menu);
            searchMenuItem= menu.findItem(R.id.action_search);
            ((RecordingListFragment) currentFragment).searchMenuItem = searchMenuItem;
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setOnQueryTextListener(this);
            // Consumes Enter on key-up so the key goes no further than the SearchView, and cancels
            // any pending long press on it.
            searchView.setOnKeyListener((View v, int keyCode, KeyEvent event) ->{
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    v.cancelLongPress();
                    return true;
                }
                return false;
            });
            // Expansion is always allowed. Collapsing reloads the list sorted by recent calls,
            // which replaces any search results with the full list.
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (currentFragment instanceof RecordingListFragment) {
                        ((RecordingListFragment) currentFragment).loadSorted(CallFilter.RECENT_CALL);
                    }
                    return true;
                }
            });

            refreshMenuItem = menu.findItem(R.id.action_Refresh);
            refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (currentFragment instanceof RecordingListFragment) {
                        ((RecordingListFragment) currentFragment).onRefresh();
                    }
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Any navigation item only closes the drawer; no item triggers its own action here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setSearchQuery(intent.getStringExtra("query"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handled items return true and anything else goes to the superclass. Share and rate also
        // report a user action to the ads manager with false.
        switch (menuItem.getItemId()) {
            case R.id.menu_about:
                AdsManager.getInstance().showAbout(this);
                break;
            case R.id.menu_share_app:
                new AdHelper().shareApp(this);
                AdsManager.getInstance().onUserAction(this,false);
                break;
            case R.id.menu_rate_app:
                new RateDialog().show(true, this);
                AdsManager.getInstance().onUserAction(this,false);
                break;
            case R.id.menu_more_app:
                new AdHelper().openMoreApps(this);
                break;
            case R.id.menu_feedback:
                new AdHelper().sendFeedback(this);
                break;
            case R.id.menu_upgrade_to_pro:
                AdsManager.getInstance().showUpgradeToPro(this);
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100, used by requestRequiredPermissions, is handled. An empty result
        // or any denied permission opens a non-cancelable dialog that offers the app's settings
        // screen or closes the activity. Otherwise the request runs again, which asks for nothing
        // once all are granted.
        if (requestCode == 100) {
            // An empty result array starts as denied, then each result is ORed in. For example,
            // [GRANTED, DENIED] ends true and opens the dialog.
            boolean denied = grantResults.length <= 0;
            for (int result : grantResults) {
                denied |= result != PackageManager.PERMISSION_GRANTED;
            }
            if (denied) {
                CharSequence message = "Please allow required permissions to use call recorder.\nGo to App->Permissions and then enable all permissions.";
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Required Permissions").setMessage(message).setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag makes onResume request the permissions again once the user
                        // comes back from the settings screen.
                        returnedFromSettings = true;
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", HomePageActivity.this.getPackageName(), null));
                        HomePageActivity.this.startActivity(intent);
                    }
                }).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining closes this activity.
                        HomePageActivity.this.finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                requestRequiredPermissions();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after every resume, so the extra request runs only on the first
        // resume after leaving for settings.
        appUpdateManager.checkUpdateStatus();
        if (returnedFromSettings) {
            requestRequiredPermissions();
        }
        returnedFromSettings = false;
    }

    public void resetRecordingsSelection() {
        // Acts only while the settings page (index 1) is current, and takes the recordings
        // fragment at index 0 as current minus one. It ends action mode first if selection mode is
        // on, then clears the selection.
        if (viewPager.getCurrentItem() == 1) {
            RecordingListFragment recordingListFragment = (RecordingListFragment) fragmentAdapter.getItem(viewPager.getCurrentItem() - 1);
            if (recordingListFragment != null) {
                if(recordingListFragment.selectionMode)
                recordingListFragment.finishActionMode();
                recordingListFragment.resetSelection();
            }
        }
    }

    public void requestRequiredPermissions() {
        // Runtime requests apply from API 23. The first missing permission triggers one request
        // for the whole array with code 100, and break stops the loop so only one request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : requiredPermissions) {
                if (checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(requiredPermissions, 100);
                    break;
                }
            }
        }


    }

    public boolean returnedFromSettings = false;

    public final void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Returns false when the drawer layout has not been set yet.
     */
    public final boolean isDrawerOpen() {
        if (drawerLayout == null || !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            return false;
        }
        return true;
    }

    /**
     * Seven entries. The last is FOREGROUND_SERVICE on API 28 and above, and INTERNET below that.
     */
    public final String[] requiredPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"
            , "android.permission.READ_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.VIBRATE",

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Manifest.permission.FOREGROUND_SERVICE : Manifest.permission.INTERNET};

    public final void setupCustomTabs() {
        // Each tab gets its own inflated custom_tab view. The first keeps tabTitleView so onResult
        // can later rewrite its label; the second gets the settings icon and text.
        View root = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabTitleView = root.findViewById(R.id.tab_textView);
        tabIconView = root.findViewById(R.id.iv_image);
        tabTitleView.setText(getResources().getString(R.string.recordings));
        (tabLayout.getTabAt(0)).setCustomView(root);
        root = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        settingsTabIcon = root.findViewById(R.id.iv_image);
        settingsTabIcon.setBackground(getResources().getDrawable(R.drawable.tab_setting));
        ((TextView) root.findViewById(R.id.tab_textView)).setText(getResources().getString(R.string.settings));
        (tabLayout.getTabAt(1)).setCustomView(root);
    }



    public final void setupDrawer(Toolbar toolbar) {
        drawerLayout = findViewById(R.id.drawer_layout);
        TextView appVersion = findViewById(R.id.iv_appversion);

        try {
            // Shows the installed version name in the drawer; if the lookup fails, the text stays
            // unchanged and the stack trace is printed.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion.setText("" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The toggle links the drawer to the toolbar's navigation button, and syncState matches
        // the indicator to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        // All six drawer rows share this activity's onClick, which tells them apart by view id.
        LinearLayout layoutShare = findViewById(R.id.layoutShare);
        LinearLayout layoutFeedback = findViewById(R.id.layoutFeedback);
        LinearLayout layoutRate = findViewById(R.id.layoutRate);

        LinearLayout layoutAbout = findViewById(R.id.layoutAbout);

        LinearLayout layoutMoreApps = findViewById(R.id.layoutMoreApps);
        LinearLayout layoutRemoveAds = findViewById(R.id.layoutRemoveAds);
        layoutShare.setOnClickListener(this);
        layoutFeedback.setOnClickListener(this);
        layoutRate.setOnClickListener(this);
        layoutAbout.setOnClickListener(this);
        layoutMoreApps.setOnClickListener(this);
        layoutRemoveAds.setOnClickListener(this);

    }

    public final void setupViewPager(ViewPager viewPager) {
        // The order of addFragment fixes the page indexes: 0 is recordings and 1 is settings.
        // Every getCurrentItem check in this class depends on those indexes, and the offscreen
        // limit of 2 keeps both pages alive when they are off screen.
        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        fragmentAdapter.addFragment(new RecordingListFragment(this), getResources().getString(R.string.recordings));
        fragmentAdapter.addFragment(new SettingsFragment(), getResources().getString(R.string.settings));
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(fragmentAdapter);
    }

    @Override
    public void showAdAfterDelay() {
        // Posts to a Handler on the calling thread's looper, so the full ad is shown on that
        // thread 300 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdsManager.getInstance().showFullAds(HomePageActivity.this);
            }
        }, 300);
    }
}
