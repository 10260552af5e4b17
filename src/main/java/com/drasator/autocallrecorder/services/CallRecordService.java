/*
 * Records one phone call into a file and keeps a notification showing the elapsed time.
 * onStartCommand passes the number and call type to startRecordingForCall, which checks the
 * preferences and the contact lists, creates the output file, raises the call volume and starts
 * MediaRecorder from the voice-call source. If start fails, NativeRecorder runs on a background
 * task; its error callback retries MediaRecorder with the microphone, and a second failure retries
 * after two seconds. A one-second Timer refreshes the running notification. Most end paths meet in
 * stopRecording, which posts the finished-call notification, releases both recorders, restores the
 * audio settings and stops the service; the recording and active flags are shared between
 * callbacks, the timer thread and the stop receiver.
 */
package com.drasator.autocallrecorder.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.activities.AppNotificationActivity;
import com.drasator.autocallrecorder.receiver.OutgoingReceiver;

import app.model.ContactEntry;
import app.util.FileUtils;
import app.util.LogUtils;
import app.util.Prefs;
import app.util.RecordManager;

import nativerec.engine.core.NativeRecorder;
import nativerec.engine.core.RecorderListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.pelrelin.app.ProcessingBase;

public class CallRecordService extends Service implements MediaRecorder.OnInfoListener,
        MediaRecorder.OnErrorListener, RecorderListener {

    /**
     * Both flags are reloaded from Prefs at each start and also gate showCallNotification.
     */
    public boolean notificationEnabled = true;
    public boolean recordCalls = true;
    public MediaRecorder mediaRecorder = null;
    /**
     * recording becomes true only once capture has actually started. active becomes true as soon
     * as setup begins. stopTimer and stopRecording clear both.
     */
    public boolean recording = false;
    public boolean active = false;
    public File outputFile = null;
    public String phoneNumber = null;

    public String callType = null;

    /**
     * True when PREF_NO_CALL_LIMIT is false; it decides whether either recorder gets a maximum
     * length.
     */
    public boolean callLimited;
    public int outputFormat;
    public int maxDurationMinutes;
    public Handler handler;
    public NativeRecorder nativeRecorder;
    public AudioManager audioManager;
    /**
     * -1 means no volume was captured, so stopRecording leaves the stream volume alone.
     */
    public int savedVolume = -1;

    public RemoteViews remoteViews;
    public Notification notification;

    /**
     * Registered together with the first RemoteViews and unregistered when the running
     * notification is torn down.
     */
    public StopRecordingReceiver stopReceiver;

    /**
     * Builds the minimal notification that onCreate hands to startForeground; the "default"
     * channel must exist first, and both later notification builders reuse it.
     */
    public final Notification createForegroundNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            createNotificationChannel(mNotificationManager);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default");
        mBuilder.setSmallIcon(R.drawable.ic_stat_action_settings_phone);

        return mBuilder.build();
    }

    /**
     * Uses API-26 classes and is only reached from createForegroundNotification, which onCreate
     * calls only on Android O and later. Creating a channel whose id already exists keeps the
     * existing channel's user settings.
     */
    public final void createNotificationChannel(NotificationManager mNotificationManager) {
        NotificationChannel mChannel =
                new NotificationChannel("default",
                        getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    public final Notification buildRunningNotification() {
        // RemoteViews and the stop receiver are created together, so the receiver is registered
        // once per recording. stopRecording clears remoteViews, which makes the next recording
        // register a fresh receiver.
        if (remoteViews == null) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.custom_running_notification);

            Intent stopRecordingIntent =
                    new Intent("ACTION_STOP_RECORDING_INTERNAL");

            // The stop button sends the same action that OutgoingReceiver broadcasts, so both
            // paths end in StopRecordingReceiver.onReceive.
            PendingIntent stopRecordingPendingIntent =
                    PendingIntent.getBroadcast(
                            getBaseContext(),
                            0,
                            stopRecordingIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(
                    R.id.btn_stop_recording, stopRecordingPendingIntent);

            stopReceiver = new StopRecordingReceiver(this);
            ContextCompat.registerReceiver(this, stopReceiver,
                    new IntentFilter("ACTION_STOP_RECORDING_INTERNAL"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Built once and cached. Later ticks only change the text in remoteViews and post the same
        // object again under NOTIFICATION_ID_RUNNING.
        if (notification == null) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, "default");
            } else {
                builder = new Notification.Builder(this);
            }

            PendingIntent contentIntent = PendingIntent.getActivity(
                    this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setSmallIcon(
                    R.drawable.ic_stat_action_settings_phone)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setOnlyAlertOnce(true)
                    .setContent(remoteViews);

            notification = builder.build();
        }
        return notification;
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must run early because OutgoingReceiver starts this service with
            // startForegroundService on these versions.
            startForeground(NOTIFICATION_ID_RUNNING, createForegroundNotification());
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String callType = intent.getStringExtra(OutgoingReceiver.CALL_TYPE_EXTRA);
        String phoneNumber = intent.getStringExtra(OutgoingReceiver.NUMBER_EXTRA);
        startRecordingForCall(phoneNumber, callType);
        // START_NOT_STICKY keeps the system from restarting the service after it is killed, so a
        // recording lost that way is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return false;
    }

    public void startRecordingForCall(String phoneNumber, String callType) {
        // Ignores a second start while a call is being set up or recorded. active is set before
        // the preference and file checks, so a duplicate intent arriving during setup also returns
        // here.
        if (recording || active) {
            return;
        }
        active = true;

        Context ctx = getApplicationContext();

        recordCalls = Prefs.getBoolean(ctx, "PREF_RECORD_CALLS", true);
        notificationEnabled = Prefs.getBoolean(ctx, "PREF_NOTIFICATION", true);

        if (!recordCalls) {
            // When recording is turned off, stopRecording tears down at once and stops the
            // service.
            stopRecording();
            return;
        }

        this.phoneNumber = phoneNumber;
        this.callType = callType;

        // 1: record only numbers from the selected list, 2: skip numbers from the ignored list
        int contactListType = Prefs.getInt(ctx, "PREF_CONTACT_RECORD_ID", 0);
        // With an empty or missing list, isNumberInList returns false, so mode 1 records nothing
        // and mode 2 records every call.
        if (contactListType == 1) {
            if (!isNumberInList(ctx, phoneNumber, "PREF_LIST_SELECTED")) {
                stopRecording();
                return;
            }
        } else if (contactListType == 2) {
            if (isNumberInList(ctx, phoneNumber, "PREF_LIST_IGNORED")) {
                stopRecording();
                return;
            }
        }

        // AMR_NB container, paired with the AMR_NB encoder set in startMediaRecorder.
        outputFormat = MediaRecorder.OutputFormat.AMR_NB;

        // Minutes, used only when a call limit applies; the default of 4 becomes 240000 ms in
        // startMediaRecorder.
        maxDurationMinutes = Prefs.getInt(ctx, "PREF_RECORD_DURATION", 4);

        outputFile = FileUtils.createRecordingFile(ctx, phoneNumber, callType, outputFormat);
        // Without an output file neither recorder can start, so the service ends here.
        if (outputFile == null) {
            mediaRecorder = null;
            stopRecording();
            return;
        }

        try {
            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            if (audioManager != null) {
                // Saved before the volume is raised, so stopRecording can put it back.
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

                boolean increaseVolume = Prefs.getBoolean(ctx, "PREF_INCREASE_CALL_VOLUME", true);
                if (increaseVolume) {
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_VOICE_CALL,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                            0);
                }
            }

            // Tries the voice-call source first; startMediaRecorder moves on to the native
            // recorder if start fails.
            startMediaRecorder(ctx, false);
        } catch (Exception e) {
            e.printStackTrace();
            // Frees a partly built recorder before stopRecording, then tells the user with a
            // toast.
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            mediaRecorder = null;
            Toast.makeText(ctx, "Recording Failed!!", Toast.LENGTH_SHORT).show();
            stopRecording();
        }
    }

    // Numbers are compared by their last 10 digits, ignoring spaces
    public final boolean isNumberInList(Context ctx, String number, String listName) {
        ArrayList<ContactEntry> list = Prefs.getContactList(ctx, listName);

        if (list == null || list.size() == 0) {
            return false;
        }

        // number must be non-null. Example: "+1 (555) 123-4567" becomes "15551234567", then its
        // last 10 digits "5551234567".
        number = number.trim();
        number = number.replaceAll("\\D", "");
        // Numbers of 10 digits or fewer are compared whole, so "12345" matches only an entry that
        // also reduces to "12345".
        if (number.length() > 10) {
            number = number.substring(number.length() - 10);
        }

        for (ContactEntry contact : list) {
            String currentNumber = contact.phoneNumber;
            // Entries with an empty number are skipped and never match.
            if (!TextUtils.isEmpty(currentNumber)) {
                currentNumber = currentNumber.trim();
                currentNumber = currentNumber.replaceAll("\\D", "");
                if (currentNumber.length() > 10) {
                    currentNumber = currentNumber.substring(currentNumber.length() - 10);
                }
                if (number.equals(currentNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void startMediaRecorder(Context ctx, boolean useMic) {

        // The recorder is reused on the microphone retry. reset() puts it back into its initial
        // state so it can be configured again.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        mediaRecorder.reset();

        LogUtils.debug("CallRecordService", "Hello in startRecord isMic = " + useMic);
        // MediaRecorder requires this order: audio source, then output format, then encoder and
        // output file, and only then prepare().
        mediaRecorder.setAudioSource(useMic ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.VOICE_CALL);
        mediaRecorder.setOutputFormat(outputFormat);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());

        boolean noLimit = Prefs.getBoolean(ctx, "PREF_NO_CALL_LIMIT", true);
        callLimited = !noLimit;

        if (callLimited) {
            // Minutes to milliseconds, e.g. 4 * 60 * 1000 = 240000. At that length onInfo receives
            // MAX_DURATION_REACHED and stops the recording.
            mediaRecorder.setMaxDuration(maxDurationMinutes * 60 * 1000);
        }
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setOnErrorListener(this);

        try {
            // A prepare failure ends the recording without trying the fallback.
            mediaRecorder.prepare();
        } catch (IOException e) {
            mediaRecorder.release();
            mediaRecorder = null;
            e.printStackTrace();
            stopRecording();
            return;
        }

        try {
            mediaRecorder.start();
            // Marks the recording as started, which also starts the notification timer.
            onRecordingStarted();
        } catch (Exception e) {
            e.printStackTrace();

            LogUtils.error("CallRecordService", "RecordService got MediaRecorder onError in startRecording.." + ": " + useMic);

            // Microphone source is retried later, the call source falls back to the native recorder
            if (useMic) {
                startRecordingDelayed();
            } else {
                startNativeRecording(ctx);
            }
        }
    }

    public final void startRecordingDelayed() {
        if (handler == null) {
            // The retry runs on the main thread, whatever thread asked for it.
            handler = new Handler(Looper.getMainLooper());
        }
        // Calls start() again after 2000 ms on the recorder that is already prepared. A second
        // failure ends the recording.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaRecorder.start();
                    onRecordingStarted();
                } catch (Exception e) {
                    e.printStackTrace();

                    stopRecording();
                }
            }
        }, 2 * 1000);
    }

    @Override
    public void onRecordingStarted() {
        LogUtils.debug("CallRecordService", "Hello onRecordingStarted");
        // Only the first successful start, from either recorder, starts the timer.
        if (recording) {
            return;
        }
        recording = true;

        startTimer();

    }

    public Timer timer;
    public int elapsedSeconds = 0;

    public final void startTimer() {
        LogUtils.error("CallRecordService", "RecordService got MediaRecorder onError startTimer..: ");
        timer = new Timer();
        elapsedSeconds = 0;
        // Ticks immediately and then every 1000 ms on the Timer's own thread;
        // handleRecordingNotification is synchronized, so ticks do not interleave with
        // stopRecording.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer stops itself on the first tick after recording has been cleared.
                if (!recording) {
                    handleRecordingNotification(false, "");
                    stopTimer();
                    return;
                }

                // e.g. elapsedSeconds 75 gives minutes 1 and seconds 15, shown as "01:15". The
                // counter increases only after each display, so the first tick shows "00:00".
                int seconds = elapsedSeconds % 60;
                int minutes = elapsedSeconds / 60;
                String timeFormatted;

                timeFormatted = String.format(Locale.US, "%02d:%02d", minutes, seconds);

                handleRecordingNotification(true, timeFormatted);
                elapsedSeconds++;

            }
        }, 0, 1000);
    }

    public final synchronized void handleRecordingNotification(boolean running, String timeFormatted) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // The false branch tears down: stopping the timer also clears recording and active, then
        // the running notification and stop receiver go. A tick that comes after stopRecording
        // (both hold the service's lock) tears down too.
        if (running && recording) {
            notifyRunningNotification(mNotificationManager, timeFormatted);
        } else {
            stopTimer();
            if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIFICATION_ID_RUNNING);
            }
            try {
                if (stopReceiver != null) {
                    unregisterReceiver(stopReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopReceiver = null;
        }
    }

    public final void notifyRunningNotification(NotificationManager mNotificationManager,
                                                String timeFormatted) {
        if (mNotificationManager == null) {
            return;
        }
        try {
            // The first call builds the notification and registers the stop receiver. Later calls
            // return the cached object.
            Notification notification = buildRunningNotification();

            // Changes the RemoteViews that the cached notification already uses, so posting it
            // again shows the new time.
            remoteViews.setTextViewText(R.id.number, timeFormatted + "");

            mNotificationManager.notify(NOTIFICATION_ID_RUNNING, notification);
        } catch (Exception e) {
            LogUtils.error("CallRecordService", "Error in notifyRunningNotification");
        }
    }

    /**
     * Clears recording and active as well, so a stopped timer always means the service is no
     * longer recording.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        recording = false;
        active = false;
    }

    public final synchronized void stopRecording() {
        LogUtils.debug("CallRecordService",
                "Hello in stopRecordingTask " + mediaRecorder + "   " + recording + " " + active);

        // Posts the finished-call notification only if capture really started. It has to run
        // before phoneNumber is cleared below, because it reads phoneNumber and outputFile.
        if (recording) {
            showCallNotification();
        }
        // Cancels the timer and the running notification and unregisters the stop receiver.
        handleRecordingNotification(false, "");

        stopReceiver = null;

        recording = false;
        active = false;
        handler = null;
        phoneNumber = null;

        // reset() and release() each have their own try, so release still runs when reset throws.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mediaRecorder = null;
        // Restore the call volume changed when recording started
        if (audioManager != null) {
            try {
                if (savedVolume != -1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
                }
                // Undoes the mode set when recording started.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (nativeRecorder != null) {
            nativeRecorder.release();
        }
        nativeRecorder = null;

        // Dropping these makes the next recording rebuild its notification and register a new stop
        // receiver.
        remoteViews = null;
        notification = null;
        audioManager = null;

        RecordManager.getInstance().unregister(this);

        Intent intent = new Intent(this, CallRecordService.class);
        // Stopping the service triggers onDestroy, which calls this method again. That second pass
        // finds recording false and the recorders null, so it only repeats the cancel and cleanup.
        stopService(intent);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        LogUtils.info("CallRecordService", "Hello RecordService got MediaRecorder onInfo callback" + " with what: " + what + " extra: " + extra);
        // Any other info code is only logged.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        LogUtils.error("CallRecordService", "Hello RecordService got MediaRecorder onError callback" + " with what: " + what
                + " extra: " + extra);

        mr.release();
        // Any reported recorder error ends the recording; this path does not retry.
        stopRecording();
    }

    @Override
    public void onMaxAudioLimit() {
        LogUtils.error("CallRecordService", "Hello Error in onMaxAudioLimit");
        // Cleared first so that stopRecording does not call release() on this recorder.
        nativeRecorder = null;
        stopRecording();
    }

    @Override
    public void onRecordingError() {
        LogUtils.error("CallRecordService", "Hello RecordService got MediaRecorder onError onRecordingError..: ");
        // The native recorder failed, so MediaRecorder is tried again with the microphone source;
        // if that start fails too, the delayed retry follows.
        startMediaRecorder(this, true);
    }

    public final void showCallNotification() {
        // Skipped when notifications or recording are turned off in Prefs.
        if (!notificationEnabled || !recordCalls) {
            return;
        }

        Context ctx = getApplicationContext();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            // The stored count is increased only after a notification has actually been posted.
            int notificationCount = Prefs.getInt(ctx, "PREF_NOTICICATION_COUNT", 0);
            notificationCount = notificationCount + 1;

            String contactName = FileUtils.getContactName(this, phoneNumber);
            String smallTxt = phoneNumber;
            // e.g. a contact "Ann" on 5551234567 is shown as "Ann 5551234567"; with no contact
            // name only the number appears.
            if (!TextUtils.isEmpty(contactName)) {
                smallTxt = contactName + " " + phoneNumber;
            }

            Intent addNote = new Intent();
            addNote.setClassName(this, "com.drasator.autocallrecorder.activities.SplashActivityV3");
            addNote.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            addNote.putExtra("PARAM_FILE_PATH", outputFile.getPath());
            addNote.putExtra("PARAM_FROM_NOTI", true);
            addNote.putExtra("PARAM_FILE_TYPE", "PARAM_FILE_NOTE");

            // All three PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. addNote
            // targets a different component, so it stays separate, while playIntent and
            // contentIntent wrap the same Intent and so resolve to one PendingIntent.
            PendingIntent addNoteIntent = PendingIntent.getActivity(
                    this, 0, addNote, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent playerIntent = new Intent(this, AppNotificationActivity.class);
            playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            playerIntent.putExtra("PARAM_FILE_PATH", outputFile.getPath());
            playerIntent.putExtra("PARAM_FROM_NOTI", true);
            playerIntent.putExtra("PARAM_FILE_TYPE", "PARAM_FILE_PLAYER");
            PendingIntent playIntent = PendingIntent.getActivity(this, 0, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    0, playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, "default");
            } else {
                builder = new Notification.Builder(this);
            }

            builder.setContentTitle(getResources().getString(R.string.new_record_call))
                    .setContentText(smallTxt)
                    .setSmallIcon(R.drawable.ic_stat_action_settings_phone)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.drawable.app_icon))
                    .setContentIntent(contentIntent).setAutoCancel(true).setOnlyAlertOnce(true)
                    .addAction(android.R.drawable.ic_menu_edit,
                            getResources().getString(R.string.add_note_notification_new), addNoteIntent)
                    .addAction(android.R.drawable.ic_media_play,
                            getResources().getString(R.string.listen_notification), playIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
            }

            Notification notification = builder.build();
            // Id 1 differs from NOTIFICATION_ID_RUNNING, so cancelling the running notification
            // leaves this one in place. Each new finished call replaces the previous one.
            mNotificationManager.notify(1, notification);

            Prefs.putInt(ctx, "PREF_NOTICICATION_COUNT", notificationCount);

            // When PREF_SHOW_SOUND_FILE is on, the new file is passed to FileUtils.scanFiles.
            if (Prefs.getBoolean(ctx, "PREF_SHOW_SOUND_FILE", false)) {
                FileUtils.scanFiles(ctx, new String[]{outputFile.getAbsolutePath()});
            }
        }
    }

    /**
     * Holds the service and calls stopRecording for every broadcast it receives, from the
     * notification button or from OutgoingReceiver.
     */
    public static class StopRecordingReceiver extends BroadcastReceiver {

        public final CallRecordService service;

        public StopRecordingReceiver(CallRecordService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            service.stopRecording();
        }
    }

    public final void startNativeRecording(Context ctx) {
        LogUtils.debug("CallRecordService", "Hello startNativeRecording");
        if (ctx == null) {
            return;
        }
        nativeRecorder = new NativeRecorder();
        nativeRecorder.setListener(this);

        Bundle params = new Bundle();
        params.putString(ProcessingBase.Params.Keys.filePath(), outputFile.getAbsolutePath());
        params.putString(ProcessingBase.Params.Keys.number(), phoneNumber);
        // -1 is passed when there is no call limit; otherwise the same minute value that
        // MediaRecorder would use.
        params.putInt(ProcessingBase.Params.Keys.maxMinutes(), callLimited ? maxDurationMinutes : -1);
        // Only the incoming type maps to the incoming value; outgoing and any other string map to
        // "other".
        params.putInt(ProcessingBase.Params.Keys.callType(), (OutgoingReceiver.INCOMING_TYPE.equals(callType) ? ProcessingBase.Call.Types.incoming() : ProcessingBase.Call.Types.other()));
        // Runs startRecording off the main thread. The recorder reports back through this
        // service's RecorderListener methods: onRecordingStarted, onMaxAudioLimit and
        // onRecordingError.
        new RecordingTask(nativeRecorder, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * The String argument and the null result are not used; the task exists only to run the native
     * start in the background.
     */
    public static class RecordingTask extends AsyncTask<String, Void, String> {

        public final NativeRecorder recorder;
        public final Bundle params;

        public RecordingTask(NativeRecorder recorder, Bundle params) {
            this.recorder = recorder;
            this.params = params;
        }


        @Override
        public String doInBackground(String... args) {
            recorder.startRecording(params);
            return null;
        }
    }

    /**
     * The running notification's id; it must differ from the id 1 used for the finished-call
     * notification.
     */
    private static final int NOTIFICATION_ID_RUNNING = 2;
}
