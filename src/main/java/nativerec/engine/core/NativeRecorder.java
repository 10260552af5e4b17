/*
 * startRecording runs on the caller's thread. It turns the fix on, builds the AudioRecord, the
 * encoder and the output file, then starts one writer thread and reports STARTED. The writer moves
 * PCM into encoder input buffers and copies encoded frames to the file until running goes false. A
 * setup failure, a write failure and the limit all go through free and a posted report. release
 * marks the recorder released, drops the listener, waits briefly for the writer and then frees.
 * free is synchronized and nulls each resource, so it may run from either thread and more than
 * once.
 */
package nativerec.engine.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.pelrelin.app.ProcessingBase;
import net.pelrelin.app.RecorderBase;
import net.pelrelin.library.fix.CallRecorderFix;

import app.util.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the call's audio when MediaRecorder can't: turns on the device's call-audio fix, reads
 * AudioRecord's VOICE_CALL source on its own thread and encodes it with the platform's AMR-NB
 * encoder into an AMR file ("#!AMR\n", then the encoder's frames), the format the service's .amr
 * name says. Reports reach the listener on the main thread; after an error or the limit this
 * recorder has already freed what it held.
 */
public class NativeRecorder extends RecorderBase {

    private static final String TAG = "NativeRecorder";
    private static final int SAMPLE_RATE = 8000;
    /** One AMR frame of 16-bit mono PCM: 160 samples, 20 ms. */
    private static final int FRAME_BYTES = 320;
    private static final int STARTED = 0;
    private static final int MAX_LIMIT = 1;
    private static final int ERROR = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because release clears it on one thread while a posted report reads it on the main
     * thread.
     */
    private volatile RecorderListener listener;
    /**
     * Written by startRecording, free and release and read by the writer loop on its own thread,
     * hence volatile.
     */
    private volatile boolean running;
    /**
     * Once true, startRecording returns at once, so a released recorder never starts again.
     */
    private boolean released;
    private boolean fixOn;
    private Thread thread;
    private AudioRecord audioRecord;
    private MediaCodec encoder;
    private FileOutputStream out;

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * Starts recording into the Bundle's file path; returns once the writer thread runs or the
     * error is reported.
     */
    public synchronized void startRecording(Bundle params) {
        if (released) {
            return;
        }
        String path = params.getString(ProcessingBase.Params.Keys.filePath());
        // -1 when absent; with 0 or less, the limit is off.
        int maxMinutes = params.getInt(ProcessingBase.Params.Keys.maxMinutes(), -1);
        int callType = params.getInt(ProcessingBase.Params.Keys.callType(), ProcessingBase.Call.Types.other());
        try {
            // The fix goes on before capture opens. If opening fails, free turns it off again,
            // since fixOn is already true.
            startFix(callType);
            openCapture(path);
        } catch (RecorderException e) {
            LogUtils.error(TAG, "Recording failed: " + e + " (" + e.getCause() + ")");
            // Releases whatever openCapture created before it failed, because each resource is
            // assigned to its field as soon as it exists.
            free();
            report(ERROR);
            return;
        }
        setStartTime(System.currentTimeMillis());
        setState(RecorderState.RECORD);
        // Set before the thread starts, or writeLoop would see false and end at once.
        running = true;
        // For example, 2 minutes give 2*60*1000 = 120000 ms; the 1000L makes that product a long.
        final long maxMillis = maxMinutes > 0 ? maxMinutes * 60 * 1000L : -1;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop(maxMillis);
            }
        }, TAG);
        thread.start();
        report(STARTED);
    }

    /**
     * Stops recording and frees everything; no report follows. Safe to call more than once.
     */
    public void release() {
        Thread writer;
        // The flags change under the lock, so a concurrent startRecording sees released and a
        // running writer sees running as false on its next pass.
        synchronized (this) {
            released = true;
            listener = null;
            running = false;
            writer = thread;
        }
        if (writer != null) {
            try {
                // Waits up to one second for the writer to leave its loop; the loop's 10 ms
                // dequeue keeps each pass short. If the writer is still running after that, free
                // goes ahead, and the writer's resulting exception is swallowed because running is
                // false.
                writer.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        free();
    }

    private void startFix(int callType) throws RecorderException {
        try {
            CallRecorderFix.load();
            CallRecorderFix.startFix(callType);
            // Set only after startFix returns, so free calls stopFix only for a fix that actually
            // started.
            fixOn = true;
        } catch (LinkageError e) {
            // The device-level library is missing, so the native methods are not linked.
            throw new RecorderException("Call-audio fix not available", e, Codes.INSTANCE.getCodeOne());
        }
    }

    private void openCapture(String path) throws RecorderException {
        try {
            // At 8000 Hz mono 16-bit, one second of audio is 16000 bytes, so 320 bytes is 20 ms.
            // The buffer is twice the device minimum.
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
            // A constructor that could not open the source returns an uninitialized object instead
            // of throwing, so its state is checked.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new RecorderException("AudioRecord not initialized", Codes.INSTANCE.getCodeTwo());
            }
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AMR_NB, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            out = new FileOutputStream(path);
            // The header goes in before any frame, so even a file stopped early starts with it.
            out.write("#!AMR\n".getBytes("US-ASCII"));
            audioRecord.startRecording();
            // startRecording does not throw when capture fails to begin, so the recording state is
            // checked.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new RecorderException("Call audio not captured", Codes.INSTANCE.getCodeTwo());
            }
        } catch (IOException | RuntimeException e) {
            throw new RecorderException("Capture setup failed", e, Codes.INSTANCE.getCodeTwo());
        }
    }

    /**
     * Feeds captured PCM to the encoder and writes its frames until stopped, the limit passes or
     * something fails.
     */
    private void writeLoop(long maxMillis) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                if (maxMillis > 0 && getDuration() >= maxMillis) {
                    free();
                    report(MAX_LIMIT);
                    return;
                }
                // Waits up to 10 ms (the timeout is in microseconds) for a free input buffer; if
                // none comes, the pass still drains output.
                int inIndex = encoder.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    ByteBuffer buffer = encoder.getInputBuffer(inIndex);
                    // A frame at a time, so a stop waits at most 20 ms for the read.
                    int read = audioRecord.read(buffer, Math.min(buffer.remaining(), FRAME_BYTES));
                    if (read < 0) {
                        throw new RecorderException("AudioRecord read " + read, Codes.INSTANCE.getCodeThree());
                    }
                    encoder.queueInputBuffer(inIndex, 0, read, System.nanoTime() / 1000, 0);
                }
                int outIndex;
                // A timeout of 0 polls, so the loop drains every ready frame. Any negative result,
                // including a format change, ends the drain.
                while ((outIndex = encoder.dequeueOutputBuffer(info, 0)) >= 0) {
                    ByteBuffer frame = encoder.getOutputBuffer(outIndex);
                    // info.offset and info.size mark the frame inside the output buffer; the frame
                    // is copied out before the buffer goes back to the encoder.
                    byte[] bytes = new byte[info.size];
                    frame.position(info.offset);
                    frame.get(bytes);
                    out.write(bytes);
                    encoder.releaseOutputBuffer(outIndex, false);
                }
            }
        } catch (RecorderException | IOException | RuntimeException e) {
            // After release the capture is gone on purpose; only a failure while running is told.
            if (running) {
                LogUtils.error(TAG, "Recording failed: " + e);
                free();
                report(ERROR);
            }
        }
    }

    /**
     * Frees the capture, the encoder and the file, and turns the fix off if it was turned on.
     */
    private synchronized void free() {
        running = false;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                LogUtils.error(TAG, "Close failed: " + e);
            }
            out = null;
        }
        if (fixOn) {
            CallRecorderFix.stopFix();
            fixOn = false;
        }
        setState(RecorderState.STOP);
    }

    /**
     * Tells the listener on the main thread, unless release came first.
     */
    private void report(final int what) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the Runnable runs, not when it is posted, so a release between the two
                // drops the report.
                RecorderListener current = listener;
                if (current == null) {
                    return;
                }
                if (what == STARTED) {
                    current.onRecordingStarted();
                } else if (what == MAX_LIMIT) {
                    current.onMaxAudioLimit();
                } else {
                    current.onRecordingError();
                }
            }
        });
    }
}
