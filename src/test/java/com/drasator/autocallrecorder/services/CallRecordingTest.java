/*
 * Robolectric tests of a whole call. broadcast() hands OutgoingReceiver a PHONE_STATE_CHANGED
 * intent, startedService() builds CallRecordService from the intent the receiver started, and
 * hangUp() sends IDLE and destroys the service. The asserts read the service's fields (recording,
 * mediaRecorder, nativeRecorder, elapsedSeconds, phoneNumber), the ShadowMediaRecorder, the audio
 * settings and the notifications with ids 1 and 2. Prefs set at the start of a test choose which
 * numbers are recorded and for how long. noCallYet() clears the receiver's static call state
 * before each test.
 */
package com.drasator.autocallrecorder.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.AppStartTest;
import com.drasator.autocallrecorder.activities.AppNotificationActivity;
import com.drasator.autocallrecorder.receiver.OutgoingReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

import app.util.FileUtils;
import app.util.Prefs;

/**
 * Calls from the PHONE_STATE broadcast through OutgoingReceiver and CallRecordService to the
 * recording file and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    /**
     * Its last 10 digits, 5551234567, are the ones the list tests match against.
     */
    static final String NUMBER = "+15551234567";

    final Application app = RuntimeEnvironment.getApplication();
    final OutgoingReceiver receiver = new OutgoingReceiver();
    final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A device whose MediaRecorder can't start on the call source; the microphone works. */
    @Implements(MediaRecorder.class)
    public static class ShadowCallSourceFails extends ShadowMediaRecorder {
        /**
         * VOICE_CALL fails and every other source, such as MIC, starts normally, so the service's
         * fallback path runs.
         */
        @Override
        @Implementation
        protected void start() {
            if (getAudioSource() == MediaRecorder.AudioSource.VOICE_CALL) {
                throw new IllegalStateException("start failed");
            }
            super.start();
        }
    }

    @Before
    public void noCallYet() {
        // The same reset CallStateRulesTest uses, because the receiver's static fields are shared
        // by both classes.
        new CallStateRulesTest().noCallYet();
    }

    static void broadcast(OutgoingReceiver receiver, String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        // With no number the extra is left out entirely, as the numberless broadcasts in
        // CallStateRulesTest need.
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        // onReceive is called directly, so the receiver's work is done when broadcast() returns.
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /**
     * Set by startedService() and used by hangUp(), so hangUp() needs a started service first.
     */
    ServiceController<CallRecordService> controller;

    /** Starts the service the receiver asked for, as Android would. */
    CallRecordService startedService() {
        // This takes the intent off Robolectric's queue. It is null, and the assert fails, when
        // the receiver started nothing.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // create() and then startCommand with flags 0 and startId 1, in that order, as Android
        // would.
        controller = Robolectric.buildService(CallRecordService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    CallRecordService dial(String number) {
        broadcast(receiver, TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        return startedService();
    }

    void hangUp() {
        broadcast(receiver, TelephonyManager.EXTRA_STATE_IDLE, null);
        // Work the receiver posted is run before the destroy.
        shadowOf(Looper.getMainLooper()).idle();
        // At IDLE the receiver calls stopService (CallStateRulesTest), which Android follows with
        // onDestroy.
        controller.destroy();
    }

    /** Asserts the recorder writes a file named for number and direction; returns its path. */
    String assertRecordingTo(CallRecordService service, String number, String direction) {
        assertTrue(service.recording);
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File file = new File(recorder.getOutputPath());
        assertEquals(FileUtils.getRecordingsDirectory(app), file.getParent());
        // The number's "+" is escaped because it is a regex operator. For example, +15551234567
        // becomes \+15551234567 in the pattern. The direction comes from the receiver's type
        // constants.
        assertTrue(file.getName(), file.getName().matches(
                "recording-acme-1-TP1\\d+TP2TP3" + number.replace("+", "\\+")
                        + "TP4" + direction + "TP5TP60TP7\\.amr"));
        return file.getPath();
    }

    void assertFinishedNotification(String number, String path) {
        // Id 1 holds the finished-recording notification. Its second action opens
        // AppNotificationActivity with the recording's path.
        Notification done = shadowOf(notifications).getNotification(1);
        assertNotNull(done);
        assertEquals(app.getString(R.string.new_record_call), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(number, done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.add_note_notification_new), done.actions[0].title);
        assertEquals(app.getString(R.string.listen_notification), done.actions[1].title);
        Intent listen = shadowOf(done.actions[1].actionIntent).getSavedIntent();
        assertEquals(AppNotificationActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(path, listen.getStringExtra("PARAM_FILE_PATH"));
    }

    @Test
    public void incomingCallIsRecordedWithCallVolumeRaisedAndEndsWithTheFinishedNotification() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 2 before the call. It must be at the maximum while recording, and back at 2 with
        // MODE_NORMAL after hanging up.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        // RINGING before OFFHOOK marks the call as incoming, so the file name carries
        // INCOMING_TYPE.
        broadcast(receiver, TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        CallRecordService service = dial(NUMBER);
        String path = assertRecordingTo(service, NUMBER, OutgoingReceiver.INCOMING_TYPE);
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadowOf(service.mediaRecorder).getAudioSource());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());

        hangUp();
        assertFalse(service.recording);
        assertNull(service.mediaRecorder);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFinishedNotification(NUMBER, path);
        // One finished recording raises this count to 1.
        assertEquals(1, Prefs.getInt(app, "PREF_NOTICICATION_COUNT", 0));
    }

    @Test
    public void outgoingCallIsRecordedAndEndsWithTheFinishedNotification() {
        // OFFHOOK with no RINGING before it makes the call outgoing.
        CallRecordService service = dial("5550001111");
        String path = assertRecordingTo(service, "5550001111", OutgoingReceiver.OUTGOING_TYPE);
        hangUp();
        assertFalse(service.recording);
        assertFinishedNotification("5550001111", path);
    }

    @Test
    public void runningNotificationCountsTimeAndItsStopButtonStops() throws InterruptedException {
        CallRecordService service = dial(NUMBER);
        // The timer shows 00:00, then counts a second a tick.
        AppStartTest.waitUntil(() -> service.elapsedSeconds >= 2);
        Notification running = shadowOf(notifications).getNotification(2);
        // Inflates the notification's RemoteViews so that its text and button can be read and
        // clicked.
        View view = running.contentView.apply(app, new FrameLayout(app));
        String shown = ((TextView) view.findViewById(R.id.number)).getText().toString();
        assertTrue(shown, shown.matches("00:0[1-9]"));

        view.findViewById(R.id.btn_stop_recording).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.recording);
        assertNull(service.mediaRecorder);
        // Stopping from the notification still posts the finished notification.
        assertNotNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    @Config(shadows = ShadowCallSourceFails.class)
    public void callSourceFailureGoesToNativeRecorderWhoseFailureGoesToTheMicrophone()
            throws InterruptedException {
        CallRecordService service = dial(NUMBER);
        // The native recorder runs off the main thread; its fix library is not on this device.
        assertNotNull(service.nativeRecorder);
        // Waiting is needed because the fallback runs off the main thread.
        AppStartTest.waitUntil(() -> service.recording);
        // The native recorder is not recording, so the service went on to the microphone.
        assertFalse(service.nativeRecorder.isRecording());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(service.mediaRecorder).getAudioSource());
        String path = assertRecordingTo(service, NUMBER, OutgoingReceiver.OUTGOING_TYPE);

        hangUp();
        // Destroy clears the native recorder.
        assertNull(service.nativeRecorder);
        assertFinishedNotification(NUMBER, path);
    }

    @Test
    public void selectedListRecordsOnlyItsNumbersByTheirLast10Digits() {
        Prefs.putInt(app, "PREF_CONTACT_RECORD_ID", 1);
        // Entries are name;number, one per line. Only digits count, matched by the last 10.
        Prefs.putString(app, "PREF_LIST_SELECTED", "Bob;020 1234 5678\nAnn;+1 (555) 123-4567");
        // 5550001111 is not in the list: no recorder is made, and hangUp posts no finished
        // notification.
        CallRecordService other = dial("5550001111");
        assertFalse(other.recording);
        assertNull(other.mediaRecorder);
        hangUp();
        assertNull(shadowOf(notifications).getNotification(1));

        // 05551234567 ends in 5551234567, as does Ann's +1 (555) 123-4567, so this call is
        // recorded.
        CallRecordService ann = dial("05551234567");
        assertTrue(ann.recording);
        hangUp();
    }

    @Test
    public void ignoredListAndRecordingTurnedOffRecordNothing() {
        Prefs.putInt(app, "PREF_CONTACT_RECORD_ID", 2);
        Prefs.putString(app, "PREF_LIST_IGNORED", "Ann;555 123 4567");
        // NUMBER ends in 5551234567, Ann's number in the ignored list, so it is skipped.
        // 5550001111 is not listed, so it is recorded.
        assertFalse(dial(NUMBER).recording);
        hangUp();
        assertTrue(dial("5550001111").recording);
        hangUp();

        // With recording turned off, even an unlisted number makes no recorder.
        Prefs.putBoolean(app, "PREF_RECORD_CALLS", false);
        CallRecordService off = dial("5550001111");
        assertFalse(off.recording);
        assertNull(off.mediaRecorder);
        hangUp();
    }

    @Test
    public void oneRecordingAtATimeUntilTheDurationLimitStopsIt() {
        Prefs.putBoolean(app, "PREF_NO_CALL_LIMIT", false);
        Prefs.putInt(app, "PREF_RECORD_DURATION", 2);
        Intent second = new Intent(app, CallRecordService.class)
                .putExtra(OutgoingReceiver.NUMBER_EXTRA, "5550001111");
        CallRecordService service = dial(NUMBER);
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        String path = recorder.getOutputPath();
        // A second start with another number during a recording must leave the output file and
        // phoneNumber unchanged.
        service.onStartCommand(second, 0, 2);
        assertEquals(path, recorder.getOutputPath());
        assertEquals(NUMBER, service.phoneNumber);

        // A setting of 2 becomes 2 × 60 × 1000 = 120000 ms, so the setting counts minutes.
        assertEquals(2 * 60 * 1000, recorder.getMaxDuration());
        // What the platform reports when the maximum length is reached.
        recorder.getInfoListener().onInfo(service.mediaRecorder,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(service.recording);
        assertFinishedNotification(NUMBER, path);
    }
}
