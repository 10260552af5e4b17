/*
 * Pairs a method that binds a Recording with a weakly held ItemCallback, so the referenced view
 * can still be garbage collected.
 */
package app.callback;

import app.model.Recording;
import app.util.ItemCallback;

import java.lang.ref.WeakReference;

public interface RecordingCallbacks {
    WeakReference<ItemCallback> getViewRef();
    void bindRecording(Recording data);
    void setViewRef(WeakReference<ItemCallback> viewRef);
}
