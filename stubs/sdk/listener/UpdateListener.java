package sdk.listener;

/**
 * Stand-in for the update SDK's callback, which HomePageActivity implements.
 */
public interface UpdateListener {
    void showAdAfterDelay();

    void onSearchExpanded();
}
