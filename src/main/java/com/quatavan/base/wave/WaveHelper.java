/*
 * Starts and stops a wave service by sending broadcasts with the actions QUATAVAN_START_WAVE and
 * QUATAVAN_STOP_WAVE. Overloads that take a Context send through it, and the others send through
 * the application instance. delayStart schedules one start broadcast on a Handler and ignores
 * further delayStart calls until that one has fired.
 */
package com.quatavan.base.wave;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

public class WaveHelper {
    public static final String LOG_TAG = "WaveHelper";

    private static WaveHelper instance;

    /**
     * Number of times each start and stop sends its intent. At 1, each call sends exactly one
     * broadcast.
     */
    private static final int defaultRetry = 1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Bound to the looper of the thread that first calls getInstance, and the delayed broadcasts
     * run on that looper.
     */
    private Handler handler = new Handler();

    /**
     * Set and cleared only by delayStart and its runnables. start and stop neither check nor clear
     * it, so stop does not cancel a pending delayed start.
     */
    private boolean starting = false;

    private WaveHelper(Context context) {
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * The context is used only on the first call, and later arguments are ignored.
     */
    public static WaveHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WaveHelper(context);
        }
        return instance;
    }

    /**
     * Example: delayStart(ctx, 3000) at 0 ms and again at 1000 ms gives a single broadcast at 3000
     * ms, because the second call finds starting true.
     */
    public void delayStart(final Context context, long delayMillis) {
        if (this.starting) {
            LogUtil.i(LOG_TAG, "Service is starting");
            return;
        }
        this.starting = true;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared before sending, so a delayStart made from here on is scheduled again.
                WaveHelper.this.starting = false;
                Intent intent = new Intent();
                intent.setAction("QUATAVAN_START_WAVE");
                context.sendBroadcast(intent);
            }
        }, delayMillis);
    }

    public void delayStart(long delayMillis) {
        if (this.starting) {
            LogUtil.i(LOG_TAG, "Service is starting");
            return;
        }
        this.starting = true;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WaveHelper.this.starting = false;
                Intent intent = new Intent();
                intent.setAction("QUATAVAN_START_WAVE");
                QuatavanApplication.getInstance().sendBroadcast(intent);
            }
        }, delayMillis);
    }

    public void start(Context context) {
        for (int i = 0; i < defaultRetry; i++) {
            Intent intent = new Intent();
            intent.setAction("QUATAVAN_START_WAVE");
            context.sendBroadcast(intent);
        }
    }

    public void start() {
        for (int i = 0; i < defaultRetry; i++) {
            Log.i(LOG_TAG, "发送开启声波服务广播");
            Intent intent = new Intent();
            intent.setAction("QUATAVAN_START_WAVE");
            QuatavanApplication.getInstance().sendBroadcast(intent);
        }
    }

    public void stop(Context context) {
        for (int i = 0; i < defaultRetry; i++) {
            Intent intent = new Intent();
            intent.setAction("QUATAVAN_STOP_WAVE");
            context.sendBroadcast(intent);
        }
    }

    public void stop() {
        for (int i = 0; i < defaultRetry; i++) {
            Log.i(LOG_TAG, "发送关闭声波服务广播");
            Intent intent = new Intent();
            intent.setAction("QUATAVAN_STOP_WAVE");
            QuatavanApplication.getInstance().sendBroadcast(intent);
        }
    }
}
