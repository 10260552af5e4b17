/*
 * Receives a Recording; renameRecording calls it after a successful file rename.
 */
package app.callback;

import app.model.Recording;

public interface RecordCallback {
    void onRecordSelected(Recording recording);
}
