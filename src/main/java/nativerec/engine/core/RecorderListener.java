/*
 * Callbacks reporting a recording's start, its length limit being hit, and errors.
 */
package nativerec.engine.core;

/**
 * What NativeRecorder reports to its caller.
 */
public interface RecorderListener {
    void onRecordingStarted();

    void onMaxAudioLimit();

    void onRecordingError();
}
