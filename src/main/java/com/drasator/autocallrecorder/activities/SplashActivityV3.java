/*
 * Puts app start behind the runtime permissions, shows a splash screen, then hands off to the
 * launch full-ad screen. onCreate first goes through PermissionActivity unless
 * PREF_GRANT_PERMISSION is set. checkPermissions then requests the permissions again and again
 * until all are granted, coming back to itself after each grant result or on return from the
 * system settings screen. Only then does initController build the views, where the ad-load
 * callback, a 6-second timer or the first-launch start button calls navigateNext. The navigated
 * flag is reset in initViews and set in onDestroy, so only the first of these triggers forwards
 * the launching intent's extras onward.
 */
package com.drasator.autocallrecorder.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.permission.PermissionActivity;

import app.util.FileUtils;
import app.util.Prefs;
import app.util.RecordManager;

import sdk.core.AdsManager;
import ads.sdk.splash.SplashController;
import ads.sdk.listener.AdLoadListener;
import sdk.billing.util.PurchaseUtils;
import sdk.util.AdHelper;

public class SplashActivityV3 extends AppCompatActivity {

    /**
     * Copied from the launching intent's "type" extra in launchFromIntent, which always runs
     * before openFullAds passes it on through launchActivity.
     */
    private String launchType;

    /**
     * Requested all together with code 100. The last entry is FOREGROUND_SERVICE on Android P and
     * later and INTERNET below that, so the array always holds seven entries.
     */
    private String[] requiredPermissions;
    private Animation fadeAnimation;
    /**
     * Set when the user is sent to the app details settings screen, so that onResume runs
     * checkPermissions again on the way back. onResume clears it either way.
     */
    private boolean returnedFromSettings = false;

    /**
     * Created once in initController and reused if the permission flow reaches it again. Its
     * first-launch flag picks between the start-button flow and the timed flow.
     */
    private SplashController controller;
    private ImageView splashImage;
    private RelativeLayout startLayout;

    /**
     * Only created on a launch that is not the first, so it stays null on the first launch and
     * both cleanup sites check it for null.
     */
    private Handler handler;

    {
        requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Manifest.permission.FOREGROUND_SERVICE : Manifest.permission.INTERNET};
    }

    /**
     * Needs controller to be set, which initController ensures. Resets navigated so that a later
     * trigger can move on, then wires up the navigation triggers and the ad views.
     */
    private void initViews() {
        navigated = false;
        splashImage = findViewById(R.id.imageView);

        // The ad callback only navigates when this is not the first launch. There it also cancels
        // the pending 6-second timer, which navigateNext would ignore anyway.
        AdsManager.getInstance().loadAd(SplashActivityV3.this, new AdLoadListener() {
            @Override
            public void onAdFinished() {
                if (!controller.isFirstLaunch()) {
                    navigateNext();
                    try{
                        if(handler!=null)
                            handler.removeCallbacks(delayedNavigation);
                    }catch (Exception e){
                        System.out.println("exception splash 1 "+e);
                    }
                }
            }
        });
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_splash);
        startLayout = findViewById(R.id.layoutStart);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // On the first launch the start button appears only when the fade ends. On later
                // launches it was hidden and stays hidden.
                if (controller.isFirstLaunch()) {
                    startLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateNext();
                // The first-launch flag is only cleared through this click, so every start keeps
                // showing the first-launch flow until the user taps start once.
                controller.setFirstLaunch(false);
            }
        });

        if (controller.isFirstLaunch()) {
            splashImage.setAnimation(fadeAnimation);
        } else {
            // Later launches swap the splash image for the logo and rely on the ad callback or the
            // timer instead of the start button.
            findViewById(R.id.imageView).setVisibility(View.GONE);

            ImageView imageView = (ImageView) findViewById(R.id.Logo);
            imageView.setVisibility(View.VISIBLE);
            imageView.setAnimation(fadeAnimation);

            startLayout.setVisibility(View.GONE);

            handler = new Handler();
            // Fallback after 6000 ms: if the ad callback has not navigated within six seconds, the
            // timer does.
            handler.postDelayed(delayedNavigation, 6000);
        }

        LinearLayout termsLayout = findViewById(R.id.layout_tnc);
        AdHelper adHelper = new AdHelper();
        adHelper.showTermsLayout(this, termsLayout, controller.isFirstLaunch());

        LinearLayout adsContainer = findViewById(R.id.adsbanner);
        // The banner is added only when the device is online and the user is not premium;
        // otherwise the container is hidden.
        if (AdHelper.isNetworkConnected(this) && !PurchaseUtils.isPremium(this)) {
            adsContainer.addView(AdsManager.getInstance().createBannerView(this));
        } else
            adsContainer.setVisibility(View.GONE);
    }


    /**
     * Used when the launching intent has neither click nor file extras. It starts RecordManager
     * before leaving.
     */
    private void openFullAds() {
        RecordManager.getInstance().init(SplashActivityV3.this);
        launchActivity(TransLaunchFullAdsActivity.class);
    }


    /**
     * Reached only from checkPermissions once every required permission is granted. Reusing an
     * existing controller keeps its state if this runs again.
     */
    private void initController() {
        if (controller == null) {
            controller = new SplashController(this);
        }
        initViews();
    }

    private void showSplashLayout() {
        // The layout must be set before checkPermissions, because a full grant goes straight into
        // initViews, which looks up views in it.
        setContentView(R.layout.activity_splash_screen);
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        // A splash left before the timer or the ad callback fires navigates nowhere.
        navigated = true;
        if (handler != null) {
            handler.removeCallbacks(delayedNavigation);
        }
        super.onDestroy();
    }

    /**
     * Timer target posted in initViews. It goes through navigateNext, so it is dropped once the ad
     * callback, the start click or onDestroy has set navigated.
     */
    private Runnable delayedNavigation = new Runnable() {
        @Override
        public void run() {
            navigateNext();
        }
    };
    private boolean navigated = false;

    // Guards against navigating more than once (ad callback, timer and start click)
    private void navigateNext() {
        if (!navigated) {
            navigated = true;
            // Each branch of launchFromIntent opens PasswordPageActivity instead of this target
            // when PREF_SHOW_PASSWORD is true.
            launchFromIntent(TransLaunchFullAdsActivity.class);
            // Finishing here also covers the click branch, because launchWithClick starts the next
            // screen without finishing.
            finish();
        }
    }

    private void launchActivity(Class activity) {
        // Stores the intended target before any password swap, so the saved name is
        // TransLaunchFullAdsActivity even when PasswordPageActivity opens.
        Prefs.put(this, "PREF_HOME_PAGE_ACTIVITY", activity.getName());

        Class<?> aClass = activity;
        if (Prefs.getBoolean(getApplicationContext(),
                "PREF_SHOW_PASSWORD", false))
            aClass = PasswordPageActivity.class;

        Intent intent = new Intent(SplashActivityV3.this, aClass);
        intent.putExtra("from_splash", true);
        intent.putExtra("type", launchType);
        // "Launch" makes TransLaunchFullAdsActivity show its launch ad and then route on to the
        // home page.
        intent.putExtra("full_ads_type", "Launch");
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 here is the PermissionActivity result: OK goes on into the splash, and anything
        // else closes it.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                showSplashLayout();
            } else
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A splash started into an existing task finishes at once, so a relaunch does not stack a
        // second splash over the running app.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // PREF_GRANT_PERMISSION skips the PermissionActivity step, whose answer otherwise comes
        // back through onActivityResult.
        if (Prefs.getBoolean(SplashActivityV3.this, "PREF_GRANT_PERMISSION", false))
            showSplashLayout();
        else
            startActivityForResult(new Intent(SplashActivityV3.this, PermissionActivity.class), 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Same number 100 as the PermissionActivity request, but this result comes from
        // requestPermissions in showPermissionRationale.
        if (requestCode == 100) {
            // Every result must be a grant; any denied one shows the dialog below instead of a new
            // request.
            boolean granted = grantResults.length > 0;
            // Example: results {GRANTED, DENIED} start as true, stay true after the first entry
            // and turn false on the second. An empty array starts false and stays false.
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                // checkPermissions walks the list again, and with everything granted it ends in
                // initController.
                checkPermissions();
            } else {
                AlertDialog.Builder
                        builder = new AlertDialog.Builder(SplashActivityV3.this)
                        .setTitle("Required Permissions")
                        .setMessage("Please allow required permissions to use call recorder.\n" +
                                "Go to App->Permissions and then enable all permissions.")
                        .setPositiveButton("Enable", (dialog, which) -> {
                            // Makes onResume check again after the user returns from the settings
                            // screen.
                            returnedFromSettings = true;
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        })
                        .setNegativeButton("Not Now", (dialog, which) -> {
                            dialog.dismiss();
                            // Declining ends the splash without entering the app.
                            finish();
                        });
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a return from the settings screen triggers a check. Ordinary resumes, including the
        // first one after onCreate, skip it.
        if (returnedFromSettings)
            checkPermissions();

        returnedFromSettings = false;
    }

    public void checkPermissions() {
        // Below Android M permissions are granted at install time, so the loop is skipped and
        // initController runs directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : requiredPermissions) {
                int permissionStatus = checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    // Stops at the first missing permission, but the request that follows asks for
                    // the whole list, not just that one.
                    showPermissionRationale(permission, "Permission required to use this app");
                    return;
                }
            }
        }

        System.out.println("SplashActivityV3.checkPermissions111...");
        initController();
    }

    @TargetApi(23)
    public void showPermissionRationale(final String permission, String message) {
        // When a rationale is due, a dialog comes first and the request waits for OK; otherwise
        // the request goes out at once. Both use code 100.
        if (FileUtils.shouldShowPermissionRationale(this, permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permission");
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                @TargetApi(23)
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(requiredPermissions,
                            100);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            requestPermissions(requiredPermissions,
                    100);
        }
    }

    // Forwards click and notification extras of the launching intent to the next screen
    private void launchFromIntent(Class<?> activity) {
        // Checked in order: click_type and click_value both present, then file path and type both
        // present, else the plain launch-ad path. Example: a notification intent with both file
        // extras and no click extras takes the second branch.
        Intent intent = getIntent();
        String click_type = intent.getStringExtra("click_type");
        String click_value = intent.getStringExtra("click_value");

        launchType = intent.getStringExtra("type");
        String filePath = getIntent().getStringExtra("PARAM_FILE_PATH");
        String fileType = getIntent().getStringExtra("PARAM_FILE_TYPE");
        // Forwarded as whether the extra exists, not as its value.
        boolean isFromNoti = getIntent().hasExtra("PARAM_FROM_NOTI");

        if (click_type != null && click_value != null) {
            launchWithClick(activity, click_type, click_value);
        } else if ((filePath != null && fileType != null)) {
            RecordManager.getInstance().init(SplashActivityV3.this);
            Prefs.put(SplashActivityV3.this, "PREF_HOME_PAGE_ACTIVITY", activity.getName());

            Class<?> aClass = activity;
            if (Prefs.getBoolean(getApplicationContext(),
                    "PREF_SHOW_PASSWORD", false))
                aClass = PasswordPageActivity.class;

            // This branch bypasses openFullAds but still targets the given activity with
            // full_ads_type "Launch", so file opens also pass through the launch ad.
            intent = new Intent(SplashActivityV3.this, aClass);
            intent.putExtra("PARAM_FILE_TYPE", fileType);
            intent.putExtra("PARAM_FILE_PATH", filePath);
            intent.putExtra("PARAM_FROM_NOTI", isFromNoti);
            intent.putExtra("type", launchType);
            intent.putExtra("full_ads_type", "Launch");
            intent.putExtra("from_splash", true);

            startActivity(intent);
            finish();
        } else {
            openFullAds();
        }
    }

    /**
     * Forwards only the click extras and full_ads_type. It neither finishes nor passes "type", and
     * navigateNext does the finishing.
     */
    private void launchWithClick(Class<?> activity, String click_type, String click_value) {
        RecordManager.getInstance().init(SplashActivityV3.this);
        Prefs.put(SplashActivityV3.this, "PREF_HOME_PAGE_ACTIVITY", activity.getName());

        Class<?> aClass = activity;
        if (Prefs.getBoolean(getApplicationContext(),
                "PREF_SHOW_PASSWORD", false))
            aClass = PasswordPageActivity.class;


        Intent intent = new Intent(SplashActivityV3.this, aClass);
        intent.putExtra("from_splash", true);
        intent.putExtra("click_type", click_type);
        intent.putExtra("click_value", click_value);
        intent.putExtra("full_ads_type", "Launch");
        startActivity(intent);
    }
}
