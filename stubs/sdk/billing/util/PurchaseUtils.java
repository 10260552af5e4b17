package sdk.billing.util;

import android.content.Context;

/**
 * Stand-in for the billing SDK's purchase check: no billing service can be had here, so the app
 * is always unpaid. The only way to change that is setPurchased, which only tests call.
 */
public class PurchaseUtils {

    private static boolean purchased = false;

    public static boolean isPurchased(Context context) {
        return purchased;
    }

    public static boolean isPremium(Context context) {
        return isPurchased(context);
    }

    /**
     * For tests only; the app never calls this.
     */
    public static void setPurchased(boolean value) {
        purchased = value;
    }
}
