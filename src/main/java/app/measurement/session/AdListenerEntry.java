/*
 * An immutable holder that ties a session id to its ad view and to the publisher its reports go
 * to. The registry creates one per register call, and the snapshot traversal reads the view back
 * to reach that window's root.
 */
package app.measurement.session;

import android.view.View;

/**
 * One registered ad session: its id, the view its ad is shown in and the publisher that receives
 * its reports.
 */
public final class AdListenerEntry {
    /**
     * All three are final and set once in the constructor, so an entry never changes after
     * registration.
     */
    private final String id;
    private final View view;
    private final Publisher publisher;

    public AdListenerEntry(String id, View view, Publisher publisher) {
        this.id = id;
        this.view = view;
        this.publisher = publisher;
    }

    public String getId() {
        return id;
    }

    /**
     * The ad view. Its window's root view is where a snapshot's traversal starts.
     */
    public View getView() {
        return view;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    /**
     * Implemented by the caller to receive a session's reports on the main thread.
     */
    public interface Publisher {
        /**
         * The screen bounds, sent on every pass while the ad view is in a window.
         */
        void publishView(String json, double timestamp);

        /**
         * The snapshot of the view tree, sent while the ad view is shown and only when it changed.
         */
        void publishImpression(String json, double timestamp);
    }
}
