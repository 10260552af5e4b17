/*
 * Details of a recording row are filled on AsyncTask's shared pool and bound back on the main
 * thread. Each call creates a Load and names it in the row's holder through a weak reference. The
 * main-thread step binds only if the holder still names that same Load, so a recycled row never
 * shows a stale recording.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import app.callback.RecordingCallbacks;
import app.model.Recording;

import java.lang.ref.WeakReference;

/**
 * Fills a row's recording off the main thread, then binds it on the main thread if the row still
 * waits for this recording.
 */
public class ImageLoader {
    public static ImageLoader instance;

    public final Context context;
    public final ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    public final TextDrawable.IBuilder avatarFactory = TextDrawable.builder().round();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        // Keeps the application context, so the process-wide instance holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is the one kept; contexts passed in later are ignored.
     */
    public static synchronized ImageLoader of(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public void loadInto(RecordingCallbacks holder, Recording recording) {
        Load load = new Load(holder, recording);
        // A recycled row gets a new load, so an earlier one finds itself no longer named here.
        holder.setViewRef(new WeakReference<ItemCallback>(load));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(load);
    }

    public class Load implements ItemCallback, Runnable {
        public final RecordingCallbacks holder;
        public final Recording recording;

        public Load(RecordingCallbacks holder, Recording recording) {
            this.holder = holder;
            this.recording = recording;
        }

        @Override
        public void run() {
            // Filled the way CallPlayerActivity fills a recording opened from a notification.
            FileUtils.populateRecording(context, recording);
            recording.dateText = FileUtils.formatDate(recording.date);
            recording.timeText = FileUtils.formatTime(recording.date);
            recording.durationText = FileUtils.getDurationString(recording.file);
            recording.bitmap = ContactPhotos.getContactPhoto(context, recording.number);
            // With no contact name, the avatar shows a blank letter coloured by the number.
            // Otherwise it shows the name's first character, coloured by name plus number; for
            // example, name Ann and number 555 give letter A and colour key Ann555.
            recording.avatar = TextUtils.isEmpty(recording.contactName) ? avatarFactory.build(" ", colorGenerator.getColor(recording.number)) : avatarFactory.build(String.valueOf(recording.contactName.charAt(0)), colorGenerator.getColor(recording.contactName + recording.number));
            // Set before the post, so the flag is set even when a newer load has taken the row and
            // this bind is skipped.
            recording.detailsLoaded = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WeakReference<ItemCallback> ref = holder.getViewRef();
                    // The posted Runnable holds Load.this, so the weakly held load stays reachable
                    // until this check. A mismatch means a newer load owns the row.
                    if (ref != null && ref.get() == Load.this) {
                        holder.bindRecording(recording);
                    }
                }
            });
        }
    }
}
