package ads.sdk.listener;

/**
 * Stand-in for the ad SDK's close callback: told when a full-screen ad has gone (or none showed).
 */
public interface AdCloseListener {
    void onAdClosed();
}
