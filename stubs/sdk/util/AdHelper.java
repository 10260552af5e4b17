package sdk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import sdk.billing.util.PurchaseUtils;

/**
 * Stand-in for the ad SDK's helper: network checks, whether ads are on (not paid), and the
 * feedback, more-apps, share and terms actions done with plain intents and views.
 */
public class AdHelper {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isAdEnabled(Context context) {
        return !PurchaseUtils.isPurchased(context);
    }

    public void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, appLabel(activity));
        start(activity, Intent.createChooser(intent, null));
    }

    public void openMoreApps(Activity activity) {
        // Nothing to do when no store app handles the link.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:" + Uri.encode(appLabel(activity))));
        start(activity, intent);
    }

    public void shareApp(Activity activity) {
        String label = appLabel(activity);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, label);
        intent.putExtra(Intent.EXTRA_TEXT, label + "\nmarket://details?id=" + activity.getPackageName());
        start(activity, Intent.createChooser(intent, null));
    }

    /**
     * The layout holds the terms text; it shows only on a first launch.
     */
    public void showTermsLayout(Activity activity, LinearLayout layout, boolean firstLaunch) {
        if (layout == null) {
            return;
        }
        layout.setVisibility(firstLaunch ? View.VISIBLE : View.GONE);
    }

    private static String appLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
