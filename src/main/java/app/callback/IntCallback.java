package app.callback;

/**
 * A simple callback that receives an int value.
 */
public interface IntCallback {
    /**
     * Carries a single integer result chosen by whoever reports it.
     */
    void onResult(int param);
}
