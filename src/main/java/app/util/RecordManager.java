/*
 * A lazily created singleton holds the recordings list and its listeners. load scans the folder on
 * a new thread, builds a sorted list and posts it to the listeners. A list handed to setRecords
 * becomes the shared copy, read through getRecordings and trimmed through removeRecording. load
 * calls init itself, so the context is set before the worker reads it.
 */
package app.util;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.callback.RecordListCallback;
import app.model.Recording;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the recordings folder and holds the list the adapter shows, which the player walks by
 * adapter position.
 */
public class RecordManager {
    public static RecordManager instance;

    public Context context;
    public List<Recording> recordings = new ArrayList<>();
    public final List<RecordListCallback> listeners = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the folder off the main thread, one Recording per file, newest first, then hands the
     * list to every listener on the main thread. A listener may remove itself in its callback.
     */
    public void load(Context context) {
        init(context);
        // The worker uses this local, so a later init does not change which context this load
        // reads.
        final Context appContext = this.context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Recording> list = new ArrayList<>();
                File[] files = FileUtils.listRecordings(appContext);
                if (files != null) {
                    for (File file : files) {
                        // Directories and anything else in the folder that is not a file are
                        // skipped.
                        if (!file.isFile()) continue;
                        Recording recording = new Recording();
                        recording.file = file;
                        recording.date = FileUtils.parseDateFromFileName(file.getName());
                        // The adapter colours a row by this before the row's details load.
                        recording.outgoing = FileUtils.isMatchingOutgoingNumber(file.getName());
                        list.add(recording);
                    }
                }
                // Newest first by timeOf: dates 300, 100 and a missing one sort as 300, 100,
                // missing, since a missing date counts as 0.
                Collections.sort(list, (first, second) -> Long.compare(timeOf(second), timeOf(first)));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Iterates a copy, so a listener that removes itself does not break the
                        // loop with a concurrent modification.
                        for (RecordListCallback listener : new ArrayList<>(listeners)) {
                            listener.onRecordsLoaded(list, false);
                        }
                    }
                });
            }
        }).start();
    }

    public static long timeOf(Recording recording) {
        return recording.date == null ? 0 : recording.date.getTime();
    }

    public void addListener(RecordListCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(RecordListCallback listener) {
        listeners.remove(listener);
    }

    public void setRecords(List<Recording> records) {
        // A copy: the player removes its deleted recording here and the list removes its row.
        this.recordings = new ArrayList<>(records);
    }

    public List<Recording> getRecordings() {
        // The live list, not a copy, so a removal by one reader shows to the others.
        return recordings;
    }

    public void removeRecording(Recording recording) {
        // Removes by equals, and only the first match.
        recordings.remove(recording);
    }

    /**
     * The service's recording has ended. The manager keeps only the application context, so
     * nothing of the service is held to let go.
     */
    public void unregister(Service service) {
    }
}
