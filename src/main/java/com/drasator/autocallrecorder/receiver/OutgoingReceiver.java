/*
 * Turns call-state events from CallStateReceiver into start and stop requests for
 * CallRecordService. When an incoming or outgoing call starts, it sends the number and a call-type
 * string as Intent extras. When either kind of call ends, it sends the stop broadcast and then
 * stops the service. Two static helpers enable or disable the SplashActivityV3 component. Ringing
 * and the plain incoming-call event do nothing here.
 */
package com.drasator.autocallrecorder.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.drasator.autocallrecorder.activities.SplashActivityV3;
import com.drasator.autocallrecorder.services.CallRecordService;

import app.receiver.CallStateReceiver;
import app.util.LogUtils;

public class OutgoingReceiver extends CallStateReceiver {

    /**
     * Extra keys and call-type values shared with CallRecordService, which reads both extras in
     * onStartCommand and compares the type against INCOMING_TYPE when it picks the native
     * recorder's call type.
     */
    public static String NUMBER_EXTRA = "mob_no";
    /**
     * The spelling "incomming" is the value actually sent, so any comparison must use this
     * constant rather than a literal.
     */
    public static String INCOMING_TYPE = "incomming";
    public static String OUTGOING_TYPE = "outgoing";
    public static String CALL_TYPE_EXTRA = "call_type";

    /**
     * No-op; recording for incoming calls starts from onIncomingCallStarted instead.
     */
    @Override
    public void onIncomingCall(Context context, String number) {
    }

    @Override
    public void onIncomingCallEnded(Context ctx, String number) {
        LogUtils.debug("OutgoingReceiver", "Hello OutgoingReceiver.onIncomingCallEnded " + number);
        stopRecordingService(ctx);
    }

    @Override
    public void onIncomingCallStarted(Context ctx, String number) {
        LogUtils.debug("OutgoingReceiver", "Hello OutgoingReceiver.onIncomingCallStarted " + number);
        startRecordingService(ctx, number, INCOMING_TYPE);
    }

    @Override
    public void onOutgoingCallEnded(Context ctx, String number) {
        LogUtils.debug("OutgoingReceiver", "Hello OutgoingReceiver.onOutgoingCallEnded " + number);
        stopRecordingService(ctx);
    }

    @Override
    public void onOutgoingCallStarted(Context ctx, String number) {
        LogUtils.debug("OutgoingReceiver", "Hello OutgoingReceiver.onOutgoingCallStarted " + number);

        startRecordingService(ctx, number, OUTGOING_TYPE);
        handleCallEvent(ctx, number, OUTGOING_TYPE);
    }

    public final void startRecordingService(Context context, String number, String callType) {
        LogUtils.debug("OutgoingReceiver", "Hello startService number = " + number + " " + callType);

        // A null or empty number starts nothing and leaves the recording-requested flag unchanged.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        setRecordingRequested(true);

        Intent intent = new Intent(context, CallRecordService.class);
        intent.putExtra(NUMBER_EXTRA, number);
        intent.putExtra(CALL_TYPE_EXTRA, callType);

        // From Android O on, a service started this way must call startForeground soon after;
        // CallRecordService does this in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Errors from PackageManager are swallowed, so a failure leaves the component's state as it
     * was. DONT_KILL_APP keeps the running process alive while the state changes.
     */
    public static void enableSplashActivity(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            pm.setComponentEnabledSetting(
                    new ComponentName(ctx, SplashActivityV3.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {

        }
    }

    public static void disableSplashActivity(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            pm.setComponentEnabledSetting(
                    new ComponentName(ctx, SplashActivityV3.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {

        }
    }

    public final void stopRecordingService(Context ctx) {
        if (ctx != null) {
            // The broadcast reaches CallRecordService's StopRecordingReceiver while it is
            // registered, so a running recording is finished through stopRecording before the
            // service itself is stopped. A null context does nothing.
            Intent stopIntent = new Intent("ACTION_STOP_RECORDING_INTERNAL");
            ctx.sendBroadcast(stopIntent);

            Intent intent = new Intent(ctx, CallRecordService.class);
            ctx.stopService(intent);
        }
    }

    /**
     * Called after each outgoing-call start, but it has no body, so it has no effect.
     */
    public final void handleCallEvent(Context ctx, String number, String callType) {


    }

    @Override
    public void onRingingStarted(Context ctx, String number) {

    }
}
