package sdk.billing.util;

import android.content.Context;

/**
 * Stand-in for the billing SDK's purchase check: no billing service can be had here, so the app
 * is always unpaid.
 */
public class PurchaseUtils {

    public static boolean isPurchased(Context context) {
        return false;
    }

    public static boolean isPremium(Context context) {
        return isPurchased(context);
    }
}
