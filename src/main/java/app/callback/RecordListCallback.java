package app.callback;

import app.model.Recording;

import java.util.List;

/**
 * Callback interface for loading recordings list.
 */
public interface RecordListCallback {
    /**
     * Receives one loaded batch of recordings; hasMore is passed through as the loader reports it.
     */
    void onRecordsLoaded(List<Recording> recordings, boolean hasMore);
}
