/*
 * Shows a full-screen ad between screens, then carries out the step the caller named in
 * full_ads_type: Launch, Exit or navigation. When the user is not premium and is online, the step
 * runs from the ad's close callback; otherwise, and on back press, handleFullAdsType runs it at
 * once. For Launch, dispatchLaunch reads the click, file and type extras the splash forwarded and
 * opens the home page, or the password page when PREF_SHOW_PASSWORD is set.
 */
package com.drasator.autocallrecorder.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.drasator.acr.R;

import app.singleton.Singleton;
import app.util.LogUtils;
import app.util.Prefs;

import sdk.core.AdsManager;
import ads.sdk.listener.AdCloseListener;
import sdk.billing.util.PurchaseUtils;
import sdk.util.AdHelper;

public class TransLaunchFullAdsActivity extends AppCompatActivity {

    /**
     * Read from full_ads_type in onCreate. The caller must supply it, since every branch calls
     * equalsIgnoreCase on it.
     */
    String fullAdsType;
    Singleton singleton;
    /**
     * Only read for the navigation type, from the is_Force extra, and handed to that type's ad
     * call.
     */
    boolean  forced;
    ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trans_full_ads_activity);
        singleton = Singleton.getInstance();
        Intent intent = getIntent();
        if (intent != null) {
            fullAdsType = intent.getStringExtra("full_ads_type");
            if (fullAdsType.equalsIgnoreCase("navigation")) {
                forced = intent.getBooleanExtra("is_Force", false);
            }
        }
        mProgressBar = findViewById(R.id.progress_bar);
        // Premium users and offline devices skip the ad and get the step at once.
        if (!PurchaseUtils.isPremium(this) && AdHelper.isNetworkConnected(this)) {
            System.out.println("TransLaunchFullAdsActivity.onCreate..."+fullAdsType);
            if (fullAdsType.equalsIgnoreCase("Launch")) {
                AdsManager.getInstance().showFullAd(TransLaunchFullAdsActivity.this, new AdCloseListener() {
                    @Override
                    public void onAdClosed() {
                        // finish only marks the activity to close, so dispatchLaunch after it
                        // still starts the next screen from this context.
                        finish();
                        dispatchLaunch(HomePageActivity.class);
                    }
                });
            } else if (fullAdsType.equalsIgnoreCase("Exit")) {
                AdsManager.getInstance().showFullAd(TransLaunchFullAdsActivity.this, new AdCloseListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                        // Exit shows an exit ad after the full ad instead of opening another
                        // screen.
                        AdsManager.getInstance().showExitAd(TransLaunchFullAdsActivity.this);
                    }
                });
            } else if (fullAdsType.equalsIgnoreCase("navigation")) {
                // Only this type passes the forced flag to the ad call.
                AdsManager.getInstance().showFullAd(TransLaunchFullAdsActivity.this, forced, new AdCloseListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                        onNavigationDone();
                    }
                });
            }
        }
        else {
            handleFullAdsType();
        }

    }


    /**
     * The same three-way dispatch without an ad. It finishes afterwards in every case, including a
     * type that matches none.
     */
    private void handleFullAdsType() {
        System.out.println("TransLaunchFullAdsActivity.isNetworkConnected.."+fullAdsType+"  ");

        if (fullAdsType.equalsIgnoreCase("Launch")) {
            dispatchLaunch(HomePageActivity.class);
        } else if (fullAdsType.equalsIgnoreCase("Exit")) {
            AdsManager.getInstance().showExitAd(TransLaunchFullAdsActivity.this);
        } else if (fullAdsType.equalsIgnoreCase("navigation")) {
            onNavigationDone();
        }
        finish();
    }


    private void onNavigationDone() {

    }

    @Override
    public void onBackPressed() {
        // Back press skips waiting for the ad and runs the requested step directly.
        handleFullAdsType();
    }

    /**
     * Checked in order: click extras, then file extras or a type extra, else plain home. Example:
     * a type extra with no file extras still takes the second branch, forwarding a null file path
     * and type.
     */
    private void dispatchLaunch(Class activity) {
        Intent intent = getIntent();
        String click_type = intent.getStringExtra("click_type");
        String click_value = intent.getStringExtra("click_value");

        String launchType = intent.getStringExtra("type");

        String filePath = getIntent().getStringExtra("PARAM_FILE_PATH");
        String fileType = getIntent().getStringExtra("PARAM_FILE_TYPE");
        boolean isFromNoti = getIntent().hasExtra("PARAM_FROM_NOTI");

        LogUtils.print("splash..", "appLaunch.." + click_value + "  " + filePath + "  " + fileType + "  " + isFromNoti);
        try {
            if (click_type != null && click_value != null) {
                launchWithClickExtras(activity, click_type, click_value);
            } else if (((filePath != null && fileType != null)) || (launchType != null)) {
                Prefs.put(TransLaunchFullAdsActivity.this, "PREF_HOME_PAGE_ACTIVITY", activity.getName());

                Class<?> aClass = activity;
                if (Prefs.getBoolean(getApplicationContext(),
                        "PREF_SHOW_PASSWORD", false))
                    aClass = PasswordPageActivity.class;
                Intent launchIntent = new Intent(TransLaunchFullAdsActivity.this, aClass);
                launchIntent.putExtra("PARAM_FILE_TYPE", fileType);
                launchIntent.putExtra("PARAM_FILE_PATH", filePath);
                launchIntent.putExtra("PARAM_FROM_NOTI", isFromNoti);
                startActivity(launchIntent);
                // Clears _from_notification_play once the next screen is started.
                Prefs.put(TransLaunchFullAdsActivity.this,
                        "_from_notification_play", false);
                finish();
            } else {
                launchHomeOrPassword(activity);
            }
        } catch (Exception e) {
        }
    }

    private void launchHomeOrPassword(Class activity) {
        // Saves the target name in PREF_HOME_PAGE_ACTIVITY before any password swap, then opens
        // the chosen screen with from_splash set.
        Prefs.put(TransLaunchFullAdsActivity.this, "PREF_HOME_PAGE_ACTIVITY", activity.getName());
        Class<?> aClass = activity;
        if (Prefs.getBoolean(getApplicationContext(),
                "PREF_SHOW_PASSWORD", false))
            aClass = PasswordPageActivity.class;
        Intent intent = new Intent(TransLaunchFullAdsActivity.this, aClass);
        intent.putExtra("from_splash", true);
        startActivity(intent);
        finish();
    }

    /**
     * Does not finish by itself: the ad callback has already called finish, and handleFullAdsType
     * calls it afterwards.
     */
    private void launchWithClickExtras(Class activity, String click_type, String click_value) {
        Prefs.put(TransLaunchFullAdsActivity.this, "PREF_HOME_PAGE_ACTIVITY", activity.getName());
        Class<?> aClass = activity;
        if (Prefs.getBoolean(getApplicationContext(),
                "PREF_SHOW_PASSWORD", false))
            aClass = PasswordPageActivity.class;
        startActivity(new Intent(TransLaunchFullAdsActivity.this, aClass)
                .putExtra("click_type", click_type).putExtra("click_value", click_value));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("TransLaunchFullAdsActivityOn Destroy called");
    }
}
