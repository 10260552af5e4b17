/*
 * Holds one process-wide list of ad sessions. register appends a session and also passes its view
 * and id to the tracker's view store. The snapshot walk reads the same list back to find each
 * session's window root.
 */
package app.measurement.registry;

import android.view.View;

import app.impression.ImpressionTracker;
import app.measurement.session.AdListenerEntry;

import java.util.ArrayList;

/**
 * The ad sessions that receive ImpressionTracker's reports.
 */
public final class AdRegistry {
    /**
     * Created when the class loads, so getInstance needs no lazy check.
     */
    public static AdRegistry instance = new AdRegistry();
    private final ArrayList<AdListenerEntry> entries = new ArrayList<>();

    public static AdRegistry getInstance() {
        return instance;
    }

    public ArrayList<AdListenerEntry> getEntries() {
        return entries;
    }

    /**
     * Registers a session whose ad is shown in adView, and tells the tracker's view store that the
     * view is this session's ad view. Call on the main thread.
     */
    public void register(String sessionId, View adView, AdListenerEntry.Publisher publisher) {
        entries.add(new AdListenerEntry(sessionId, adView, publisher));
        ImpressionTracker.getInstance().viewStore.register(adView, sessionId);
    }
}
