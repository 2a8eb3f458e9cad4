package com.yzxtcp;

import android.util.Log;

/**
 * Stand-in for the Yunzhixun VoIP SDK's link to its cloud (com.yzxtcp.UCSManager). There is no
 * cloud: a non-empty token logs in, and the link stays up until disconnect. connect and
 * isConnected are used by com.yzx.api.UCSService; the app itself calls only disconnect.
 */
public class UCSManager {

    private static final String TAG = "UCSManager";

    private static volatile boolean connected = false;

    /**
     * Logs in with the token and returns whether the link is up: true for a non-empty token.
     */
    public static boolean connect(String token) {
        connected = token != null && !token.isEmpty();
        Log.i(TAG, "connect: " + (connected ? "logged in" : "no token"));
        return connected;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void disconnect() {
        Log.i(TAG, "disconnect");
        connected = false;
    }
}
