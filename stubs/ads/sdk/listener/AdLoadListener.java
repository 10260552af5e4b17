package ads.sdk.listener;

/**
 * Stand-in for the ad SDK's load callback: told when loading a full-screen ad has finished,
 * whether or not an ad was had.
 */
public interface AdLoadListener {
    void onAdFinished();
}
