/*
 * Robolectric tests of how OutgoingReceiver alone turns call states into service starts and stops.
 * Broadcasts go straight to onReceive, and the tests check only the CallRecordService intents that
 * Robolectric recorded, never running the service. noCallYet() clears CallStateReceiver's static
 * state before each test, and CallRecordingTest calls it too. idleFor() moves the main looper's
 * clock forward to fire the receiver's delayed retry.
 */
package com.drasator.autocallrecorder.services;

import static com.drasator.autocallrecorder.services.CallRecordingTest.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.drasator.autocallrecorder.receiver.OutgoingReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.receiver.CallStateReceiver;

/**
 * How OutgoingReceiver turns phone states into the service's start and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStateRulesTest {

    final Application app = RuntimeEnvironment.getApplication();
    final OutgoingReceiver receiver = new OutgoingReceiver();

    @Before
    public void noCallYet() {
        // The receiver keeps the call in static fields, which outlive a test.
        CallStateReceiver.incoming = false;
        CallStateReceiver.phoneNumber = null;
        CallStateReceiver.recordingRequested = false;
    }

    void assertStarted(String number, String type) {
        // This takes the next started-service intent off the queue, so each start is checked once.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(CallRecordService.class.getName(), intent.getComponent().getClassName());
        assertEquals(number, intent.getStringExtra(OutgoingReceiver.NUMBER_EXTRA));
        assertEquals(type, intent.getStringExtra(OutgoingReceiver.CALL_TYPE_EXTRA));
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void numberlessBroadcastKeepsTheNumberAndIdleEndsTheCall() {
        broadcast(receiver, TelephonyManager.EXTRA_STATE_RINGING, "5551234567");
        // RINGING only stores the number and starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        broadcast(receiver, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // OFFHOOK without a number uses the stored one and marks the call incoming.
        assertStarted("5551234567", OutgoingReceiver.INCOMING_TYPE);

        broadcast(receiver, TelephonyManager.EXTRA_STATE_IDLE, null);
        // IDLE stops the service.
        assertEquals(CallRecordService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The next call starts with no direction and no number of its own.
        broadcast(receiver, TelephonyManager.EXTRA_STATE_OFFHOOK, "5550001111");
        assertStarted("5550001111", OutgoingReceiver.OUTGOING_TYPE);
    }

    @Test
    public void lateNumberIsRetriedOnceAfter1500ms() {
        // An empty number makes the receiver wait before starting.
        broadcast(receiver, TelephonyManager.EXTRA_STATE_OFFHOOK, "");
        idleFor(1499);
        assertNull(shadowOf(app).getNextStartedService());
        idleFor(1);
        // Once 1500 ms have passed with still no number, the recording starts as "Private Number".
        assertStarted("Private Number", OutgoingReceiver.OUTGOING_TYPE);
        broadcast(receiver, TelephonyManager.EXTRA_STATE_IDLE, null);

        // A number arriving within the wait starts the recording, and the retry then does nothing.
        broadcast(receiver, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        idleFor(1000);
        broadcast(receiver, TelephonyManager.EXTRA_STATE_OFFHOOK, "5550001111");
        // The number arriving 1000 ms into the wait starts the recording at once.
        assertStarted("5550001111", OutgoingReceiver.OUTGOING_TYPE);
        idleFor(1500);
        // By now 2500 ms have passed since the OFFHOOK, beyond the 1500 ms retry, and no second
        // start happened.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
