/*
 * Shows a small floating call window over other apps and manages its lifetime for the call
 * services that extend this class. onCreate creates the handler, fetches the two API service
 * singletons, builds the overlay in initViews and registers for the stop action. onStartCommand
 * posts initTimer when start parameters arrive. A STOP_ACTION intent schedules stopSelf 100 ms
 * later through DelayedCloser, and onDestroy cancels pending work and removes the overlay. The
 * window manager, overlay views and API services are set in onCreate and shared with subclasses,
 * so a subclass must call super.onCreate before touching them.
 */
package com.quatavan.ui.call;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.percent.PercentLinearLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quatavan.R;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.ui.support.NeteaseVideoLayout;
import com.quatavan.ui.support.OnVideoHandUpListener;
import com.quatavan.util.LogUtil;

public abstract class MiniCommonVideoCallService extends BaseService implements OpenAuthResultMethod, OnVideoHandUpListener {
    public static final String TAG = MiniCommonVideoCallService.class.getSimpleName();
    /**
     * Replaced on every stop request, so the handler holds at most one pending close.
     */
    private DelayedCloser delayedCloser = new DelayedCloser();

    /**
     * Created in onCreate on the main thread, so runnables posted to it run there; it is null
     * before onCreate.
     */
    private Handler handler;

    private Runnable initTimer = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * 小窗口
     */
    public static final String START_PARAMS = "start_params";
    public static final String STOP_PARAMS = "stop_params";
    /**
     * STOP_ACTION is both the action of the broadcast filter registered in onCreate and the only
     * action onHandleIntent reacts to.
     */
    public static final String STOP_ACTION = "STOP_ACTION";

    protected WindowManager.LayoutParams params;
    protected WindowManager windowManager;
    protected FrameLayout miniVideoCallContainerLayout;
    protected NeteaseVideoLayout videoLayout;
    protected PercentLinearLayout stateLayout;
    protected TextView tipText;

    // 小区物业服务
    protected QuatavanApiService quatavanApiService;
    protected JlbControlApiService controlApiService;

    public MiniCommonVideoCallService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
        handler = new Handler();
        quatavanApiService = QuatavanApiService.getInstance();
        controlApiService = JlbControlApiService.getInstance();

        // 小窗口相关布局初始化
        initViews();

        IntentFilter stopIntentFilter = new IntentFilter(STOP_ACTION);
        listenLocalBroadcast(stopIntentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");

        Bundle bundle = intent.getBundleExtra(START_PARAMS);
        LogUtil.i(TAG, "onStartCommand.bundle: " + (bundle == null ? "null" : bundle.toString()));
        if (bundle != null) {
            // A zero delay still queues initTimer behind messages already on the handler, so it
            // runs only after onStartCommand has returned.
            handler.postDelayed(initTimer, 0);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        if (handler != null) {
            handler.removeCallbacks(initTimer);
        }
        // The null check, together with clearing the field afterwards, makes a second pass skip
        // removeView, which throws for a view that is no longer attached.
        if (miniVideoCallContainerLayout != null) {
            windowManager.removeView(miniVideoCallContainerLayout);
            miniVideoCallContainerLayout.removeAllViews();
            miniVideoCallContainerLayout = null;
        }

        super.onDestroy();
    }

    private void initViews() {
        params = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // A system-alert window draws above other apps, and FLAG_NOT_FOCUSABLE lets key input pass
        // to the window behind it.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // With RIGHT|BOTTOM gravity, x and y are offsets from the right and bottom screen edges.
        // For example, a real width of 1080 px gives x = 1080/2 - 220 = 320, so the 135x135 window
        // sits 320 px left of the right edge and 5 px above the bottom.
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        //屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the system bars, which matches the full-screen layout flags set
        // above.
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        int width = dm.widthPixels;
        params.x = width / 2 - 220;
        params.y = 5;

        LogUtil.i(TAG, "window.width: " + width);
        LogUtil.i(TAG, "window.height: " + dm.heightPixels);

        params.width = 135;
        params.height = 135;


        miniVideoCallContainerLayout = (FrameLayout) LayoutInflater.from(getApplication()).inflate(R.layout.mini_call_float_layout, null);
        stateLayout = (PercentLinearLayout)miniVideoCallContainerLayout.findViewById(R.id.layout_home_call_state);
        tipText = (TextView)miniVideoCallContainerLayout.findViewById(R.id.text_home_tip);
        // Under the call state, which stays on top.
        miniVideoCallContainerLayout.addView(videoLayout = new NeteaseVideoLayout(this).setOnVideoHandUpListener(this), 0);

        // The overlay becomes visible as soon as onCreate runs, before any call has started.
        windowManager.addView(miniVideoCallContainerLayout, params);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored, because a switch on a null string would throw.
        if(intent.getAction() == null) return;
        switch (intent.getAction()){
            case STOP_ACTION:
                LogUtil.i(TAG, "小窗口呼叫监听器挂断回调");
                if(handler != null)
                {
                    // Cancelling the earlier closer and posting a new one means rapid repeated
                    // stop requests end in a single stopSelf, 100 ms after the last request.
                    handler.removeCallbacks(delayedCloser);
                }
                delayedCloser = new DelayedCloser();
                handler.postDelayed(delayedCloser, 100);
                break;
        }
    }

    private class DelayedCloser implements Runnable {
        @Override
        public void run() {
            stopSelf();
        }
    }

}
