package sdk.update;

import android.app.Activity;

import sdk.listener.UpdateListener;

/**
 * Stand-in for the app-store in-app update manager: no app store can be had here, so there is
 * never an update and the caller is sent on its no-update path at once.
 */
public class InAppUpdateManager {

    public InAppUpdateManager(Activity activity) {
    }

    public void checkForUpdate(UpdateListener listener) {
        // No update dialog shows, so the listener carries on as after a check that found none.
        if (listener != null) {
            listener.showAdAfterDelay();
        }
    }

    public void onUpdateCanceled() {
    }

    public void checkUpdateStatus() {
    }
}
