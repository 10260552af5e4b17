package sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the rating SDK's dialog: a plain dialog asking the user to rate the app, whose
 * positive button opens the app's store page if a store app is there.
 */
public class RateDialog {

    public RateDialog() {
    }

    /**
     * The flag is accepted for the callers' sake; the dialog is the same either way.
     */
    public void show(boolean fromUser, final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + label)
                .setMessage("If you like " + label + ", please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
