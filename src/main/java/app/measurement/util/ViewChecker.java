/*
 * Answers whether a view has a laid-out area to measure.
 */
package app.measurement.util;

import android.view.View;

public final class ViewChecker {

    /**
     * A view can be measured once it is laid out with an area. One without can neither be seen
     * nor hold anything that is.
     */
    public static boolean isTrackable(View view) {
        // Both sizes are 0 before the first layout, so a view that has not been laid out fails.
        return view.getWidth() > 0 && view.getHeight() > 0;
    }
}
