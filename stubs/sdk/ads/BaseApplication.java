package sdk.ads;

import android.app.Application;

/**
 * Stand-in for the ad SDK's base Application: no ad network can be had here, so there is
 * nothing to set up and it is a plain Application.
 */
public class BaseApplication extends Application {
}
