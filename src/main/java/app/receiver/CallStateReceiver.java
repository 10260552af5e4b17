/*
 * Turns phone-state broadcasts into call lifecycle callbacks for subclasses: onReceive reads the
 * state and number extras, updateCallState maps the state string to a TelephonyManager constant,
 * and onCallStateChanged dispatches it. RINGING marks the call incoming and reports it; OFFHOOK
 * reports the start as incoming or outgoing through onCallOffHook, retrying after 1500 ms when no
 * number is known yet; IDLE reports the end and resets. The direction, number and
 * recording-request flag are static, so they are shared by every instance and survive between
 * broadcasts.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.util.LogUtils;

import java.lang.ref.WeakReference;

public abstract class CallStateReceiver extends BroadcastReceiver {
    /**
     * Set only on RINGING and cleared on IDLE, so at OFFHOOK it separates a call that rang from
     * one that did not.
     */
    public static boolean incoming;
    /**
     * Last non-empty number from any broadcast of the current call; cleared on IDLE.
     */
    public static String phoneNumber;
    /**
     * Once true, a pending DelayedOffHookTask skips its report; reset on IDLE.
     */
    public static boolean recordingRequested = false;

    public CallStateReceiver() {
    }

    public static boolean isRecordingRequested() {
        return recordingRequested;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
            return;

        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        String state = extras.getString(TelephonyManager.EXTRA_STATE);
        String incomingNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        LogUtils.log("PhoneCallReceiver", "Hello onReceive "+extras.toString());
        // An empty extra leaves a number stored by an earlier broadcast in place.
        if (!TextUtils.isEmpty(incomingNumber)) {
            phoneNumber = incomingNumber;
        }
        updateCallState(context, state);
    }

    /**
     * Uses the stored phoneNumber rather than a number from the caller, so a call with only a
     * state still reports the last known number.
     */
    public final void updateCallState(Context context, String stateStr) {
        LogUtils.log("PhoneCallReceiver", "Hello updateCallState "+stateStr+" "+phoneNumber);
        // -1 marks an unrecognised state string, which produces no callback.
        int state = -1;
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }

        if (state != -1) {
            onCallStateChanged(context, state, phoneNumber);
        }
    }

    public final void onCallStateChanged(Context context, int state, String number) {
        LogUtils.log("PhoneCallReceiver", "Hello onCallStateChanged "+state+" "+number);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if (incoming) {
                    onIncomingCallEnded(context, number);
                } else {
                    onOutgoingCallEnded(context, number);
                }
                // Reset after the end callback so the next call starts with no direction, request
                // or number.
                incoming = false;
                recordingRequested = false;
                phoneNumber = null;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (TextUtils.isEmpty(phoneNumber)) {
                    // The number may arrive late, so retry after a short delay
                    Handler handler = new Handler();
                    // new Handler() posts to the calling thread's Looper; the weak references let
                    // the receiver and context be collected during the 1500 ms wait, in which case
                    // the task does nothing.
                    handler.postDelayed(new DelayedOffHookTask(new WeakReference<Context>(context), new WeakReference<CallStateReceiver>(this)), 1500);
                } else {
                    onCallOffHook(context);
                }

                break;
            case TelephonyManager.CALL_STATE_RINGING:
                incoming = true;
                // delivery ringing notification to listeners
                onRingingStarted(context, number);
                // delivery an incoming call notification to listeners
                onIncomingCall(context, number);
                break;
        }
    }

    /**
     * A call that rang first is reported here through onIncomingCallStarted. Only a call that never
     * rang reaches onOutgoingCallStarted.
     */
    public final void onCallOffHook(Context context) {
        // If the number is still empty, even after the delayed retry, the start is reported with
        // the literal "Private Number".
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "Private Number";
        }

        LogUtils.log("PhoneCallReceiver", "Hello onStateOffHook "+phoneNumber);
        if (incoming) {
            onIncomingCallStarted(context, phoneNumber);
        } else {
            onOutgoingCallStarted(context, phoneNumber);
        }
    }

    public static void setRecordingRequested(boolean recordingRequested) {
        CallStateReceiver.recordingRequested = recordingRequested;
    }

    public abstract void onIncomingCall(Context context, String number);

    public abstract void onIncomingCallEnded(Context context, String number);

    public abstract void onOutgoingCallEnded(Context context, String number);

    public abstract void onIncomingCallStarted(Context context, String number);

    public abstract void onOutgoingCallStarted(Context context, String number);

    public abstract void onRingingStarted(Context context, String number);

    /**
     * Runnable that repeats the off-hook report after the delay, using whatever number is stored
     * by then.
     */
    public static class DelayedOffHookTask implements Runnable {
        public final WeakReference<Context> contextRef;
        public final WeakReference<CallStateReceiver> receiverRef;

        public DelayedOffHookTask(WeakReference<Context> contextRef, WeakReference<CallStateReceiver> receiverRef) {
            this.contextRef = contextRef;
            this.receiverRef = receiverRef;
        }

        @Override
        public void run() {
            // A recording request set through setRecordingRequested during the delay cancels this
            // report.
            LogUtils.log("OffHookStateRunnable", "Hello isRecordingRequested = " + isRecordingRequested());
            if (!isRecordingRequested()) {
                CallStateReceiver receiver = receiverRef.get();
                if (receiver != null)  {
                    Context context = contextRef.get();
                    if (context != null) {
                        receiver.onCallOffHook(context);
                    }
                }
            }
        }
    }


}
