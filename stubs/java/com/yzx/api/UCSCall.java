package com.yzx.api;

import android.content.Context;
import android.util.Log;

import com.yzx.listenerInterface.CallStateListener;
import com.yzxtcp.data.UcsReason;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Yunzhixun VoIP SDK's calls (com.yzx.api.UCSCall). There is no far end: a dial
 * over a connected link reports connecting and then alerting (ringing) to the call-state
 * listeners, and the call rings until hangUp, which reports the hang-up. Nobody ever answers. A
 * dial without a link or without a number reports a failed dial. No media is carried, so the
 * prompt voice is only logged.
 */
public class UCSCall {

    private static final String TAG = "UCSCall";

    static final List<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    private static final AtomicInteger callCount = new AtomicInteger();

    /**
     * The call that is dialling or ringing, or null.
     */
    private static volatile String currentCallId = null;

    public static void addCallStateListener(CallStateListener listener) {
        if (!callStateListeners.contains(listener)) {
            callStateListeners.add(listener);
        }
    }

    public static void dial(CallType type, String calledNumber, String userData) {
        String callId = "call-" + callCount.incrementAndGet();
        Log.i(TAG, "dial " + type + " " + calledNumber + " as " + callId);
        String failure = null;
        if (!UCSService.isConnected()) {
            failure = "not connected";
        } else if (calledNumber == null || calledNumber.isEmpty()) {
            failure = "no number";
        }
        if (failure != null) {
            UcsReason reason = new UcsReason(failure);
            for (CallStateListener listener : callStateListeners) {
                listener.onDialFailed(callId, reason);
            }
            return;
        }
        currentCallId = callId;
        for (CallStateListener listener : callStateListeners) {
            listener.onConnecting(callId);
        }
        for (CallStateListener listener : callStateListeners) {
            listener.onAlerting(callId);
        }
    }

    /**
     * Ends the current call, whatever id is passed (the app passes ""). Does nothing when no call
     * is up.
     */
    public static void hangUp(String callId) {
        String ended = currentCallId;
        currentCallId = null;
        if (ended == null) {
            Log.i(TAG, "hangUp: no call");
            return;
        }
        Log.i(TAG, "hangUp " + ended);
        UcsReason reason = new UcsReason("hang up");
        for (CallStateListener listener : callStateListeners) {
            listener.onHangUp(ended, reason);
        }
    }

    public static void startAutoVoice(Context context, String fileName, boolean loop) {
        Log.i(TAG, "startAutoVoice " + fileName + " loop " + loop);
    }
}
