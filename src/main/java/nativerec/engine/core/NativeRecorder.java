package nativerec.engine.core;

import android.os.Bundle;

import net.pelrelin.app.RecorderBase;

public class NativeRecorder extends RecorderBase {
    public RecorderListener listener;

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void startRecording(Bundle params) {
    }

    public void release() {
    }
}
