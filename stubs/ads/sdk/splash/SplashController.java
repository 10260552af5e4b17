package ads.sdk.splash;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's splash controller: keeps the first-launch flag in the app's default
 * SharedPreferences file (true until set otherwise).
 */
public class SplashController {

    private static final String KEY_FIRST_LAUNCH = "first_launch";

    private final SharedPreferences prefs;

    public SplashController(Activity activity) {
        prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean isFirstLaunch() {
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).apply();
    }
}
