/*
 * Adapts a MediaPlayer for one audio file to MediaController's control interface, and while
 * playing can raise music volume to maximum when PREF_INCREASE_CALL_VOLUME is on, which is its
 * default. The constructor starts asynchronous preparation and hands prepared, info, error and
 * completion events to the activity; start saves the current level and raises it, while pause and
 * release put the saved level back. After release the player is null, so the getters return 0 or
 * false and the controls do nothing.
 */
package app.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.MediaController;

import com.drasator.autocallrecorder.activities.CallPlayerActivity;

import java.io.IOException;

public class AudioPlayerController implements MediaController.MediaPlayerControl {

    public Context context;
    /**
     * -1 means no level has been saved, so pause and release leave the volume unchanged.
     */
    public int savedVolume = -1;
    public AudioManager audioManager;

    public MediaPlayer mediaPlayer = null;

    public AudioPlayerController(Context context, String filename, CallPlayerActivity activity) throws IOException {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filename);
        } catch (IOException e) {
            mediaPlayer.release();
            throw e;
        }
        mediaPlayer.setOnPreparedListener(activity);
        mediaPlayer.setOnInfoListener(activity);
        mediaPlayer.setOnErrorListener(activity);
        mediaPlayer.setOnCompletionListener(activity);
        // Returns at once; playback can begin only after the activity receives the prepared event.
        mediaPlayer.prepareAsync();
    }

    public void release() {
        if (this.mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (this.audioManager != null) {
            try {
                if (savedVolume != -1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (this.mediaPlayer != null) {
            return this.mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        // The source is a file path, so buffering is always reported as complete.
        return 100;
    }

    @Override
    public int getDuration() {
        if (this.mediaPlayer != null) {
            return this.mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (this.mediaPlayer != null) {
            return this.mediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void pause() {
        if (this.mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (this.audioManager != null) {
            try {
                if (savedVolume != -1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void seekTo(int pos) {
        if (this.mediaPlayer != null) {
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public void start() {
        boolean increaseVol = Prefs.getBoolean(context, "PREF_INCREASE_CALL_VOLUME", true);
        if (increaseVol) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Saved again on each start, before raising, so pause and release restore the level
            // seen at the latest start.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
        if (this.mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
}
