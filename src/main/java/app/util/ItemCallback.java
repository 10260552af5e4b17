package app.util;

/**
 * A row's pending load: RecordingCallbacks holds it weakly, so a recycled row tells its own load
 * from an earlier one.
 */
public interface ItemCallback {
}
