package com.yzx.api;

import android.content.Context;
import android.util.Log;

import com.yzx.listenerInterface.ConnectionListener;
import com.yzxtcp.UCSManager;
import com.yzxtcp.data.UcsReason;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Yunzhixun VoIP SDK's service entry (com.yzx.api.UCSService). connect logs in
 * through UCSManager and tells every connection listener the result: success for a non-empty
 * token, failure otherwise. isConnected follows the link.
 */
public class UCSService {

    private static final String TAG = "UCSService";

    static final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    public static void init(Context context, boolean option) {
        Log.i(TAG, "init " + context.getPackageName() + " " + option);
    }

    /**
     * Drops the link and every listener.
     */
    public static void uninit() {
        Log.i(TAG, "uninit");
        UCSManager.disconnect();
        connectionListeners.clear();
        UCSCall.callStateListeners.clear();
    }

    public static void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public static void connect(String token) {
        if (UCSManager.connect(token)) {
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnectionSuccessful();
            }
        } else {
            UcsReason reason = new UcsReason("token is empty");
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnectionFailed(reason);
            }
        }
    }

    public static boolean isConnected() {
        return UCSManager.isConnected();
    }
}
