package sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ads.sdk.listener.AdCloseListener;
import ads.sdk.listener.AdLoadListener;

/**
 * Stand-in for the ad SDK's manager: no ad network can be had here, so full-screen ads never
 * show (callbacks report finished/closed at once), banners are a plain "Ad" placeholder, and
 * purchases are not available. The navigation, exit and about actions are done plainly.
 */
public class AdsManager {

    private static final AdsManager INSTANCE = new AdsManager();

    private AdsManager() {
    }

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    // ----- full-screen ads: none can be had -----

    public void loadAd(Activity activity, AdLoadListener listener) {
        if (listener != null) {
            listener.onAdFinished();
        }
    }

    public void showFullAd(Activity activity, AdCloseListener listener) {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    public void showFullAd(Activity activity, boolean forced, AdCloseListener listener) {
        showFullAd(activity, listener);
    }

    public void showFullAds(Activity activity) {
    }

    public void showFullAds(Activity activity, boolean forced) {
    }

    public void show(Activity activity, boolean forced) {
    }

    public void showPromo(Activity activity) {
        showAbout(activity);
    }

    public void loadAds(Context context) {
    }

    public void release() {
    }

    public void handleExit(Activity activity) {
    }

    public void onUserAction(Activity activity, boolean forced) {
    }

    // ----- banners: a plain placeholder -----

    public View getBannerView(Activity activity) {
        return placeholderBanner(activity);
    }

    public View createBannerView(Activity activity) {
        return placeholderBanner(activity);
    }

    public View getSideBanner(Activity activity) {
        return placeholderBanner(activity);
    }

    public View getBottomBanner(Activity activity) {
        return placeholderBanner(activity);
    }

    public View getTopBanner(Activity activity) {
        return placeholderBanner(activity);
    }

    public View getMiddleBanner(Activity activity) {
        return placeholderBanner(activity);
    }

    private static View placeholderBanner(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        view.setTextColor(Color.rgb(0x42, 0x42, 0x42));
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }

    // ----- app actions -----

    public void launchActivity(Activity activity, Class<?> cls, String key, String value) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra(key, value);
        activity.startActivity(intent);
    }

    public void showExitAd(Activity activity) {
        activity.finishAffinity();
    }

    public void showAbout(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String label = activity.getApplicationInfo().loadLabel(pm).toString();
        String version = "";
        try {
            version = pm.getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity)
                .setTitle(label)
                .setMessage("Version " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showUpgradeToPro(Activity activity) {
        purchasesUnavailable(activity);
    }

    public void showRemoveAdsPage(Context context) {
        purchasesUnavailable(context);
    }

    private static void purchasesUnavailable(Context context) {
        Toast.makeText(context, "Purchases are not available", Toast.LENGTH_SHORT).show();
    }
}
