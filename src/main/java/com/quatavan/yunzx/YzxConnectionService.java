/*
 * Hosts the UCS voice SDK in a sticky service and turns its call events into app broadcasts.
 * onCreate registers the service as connection and call-state listener, initialises the SDK, and
 * registers a receiver that dials the number carried by a dial intent. Alerting starts a
 * one-second check that broadcasts a dial-state timeout once 30 s pass. Answering cancels that
 * check and starts a per-second call clock that broadcasts elapsed time and, at 55 s, a hang-up.
 * Hang-up stops both timers and, like dial failure, broadcasts ACTION_DIAL_HANGUP; onDestroy tears
 * down the receiver, timers and SDK, then kills its own process.
 */
package com.quatavan.yunzx;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.quatavan.base.yunzx.UIDfineAction;
import com.quatavan.base.yunzx.YunzxSdkHelper;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.yzx.api.CallType;
import com.yzx.api.UCSCall;
import com.yzx.api.UCSCameraType;
import com.yzx.api.UCSService;
import com.yzx.listenerInterface.CallStateListener;
import com.yzx.listenerInterface.ConnectionListener;
import com.yzxtcp.data.UcsReason;
import com.yzxtcp.listener.ILoginListener;

import java.util.Timer;
import java.util.TimerTask;

public class YzxConnectionService extends Service implements ConnectionListener, CallStateListener, ILoginListener {

    public static final String LOG_TAG = YzxConnectionService.class.getName();
    private static final String TAG = "YzxConnectionService";
    private static final int GRAY_SERVICE_ID = 1001;
    private YunzxSdkHelper yunzxSdkHelper = YunzxSdkHelper.getInstance();
    /**
     * Ringing may last 30 000 ms after onAlerting before the alerting task reports a timeout.
     */
    private long alergingTimeLimit = 30 * 1000;
    private long alergingTime = 0;
    private boolean answer = false;
    /**
     * Bound to the looper of the thread that constructs the service, which for a Service is the
     * main thread.
     */
    private Handler uiHandler = new Handler();
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the dial action is handled, and only type 2, also the default when the extra is
            // missing, dials; other types are ignored, and the number goes to UCSCall.dial as
            // given.
            if (intent.getAction().equals(UIDfineAction.ACTION_DIAL)) {
                // 呼出类型
                int type = intent.getIntExtra("type", 2);
                // 被叫号码
                String phone = intent.getStringExtra("call_phone");
                if (type == 2) {
                    // 外呼直拨
                    UCSCall.dial(CallType.DIRECT, phone, "");
                }
            }
        }
    };
    private Timer alergingTimer = new Timer();
    private TimerTask alergingTimerTask = new AlergingTimerTask();
    /**
     * Counters of the running call clock, reset by startCallTimer and advanced on the call timer's
     * thread.
     */
    private int secondDuration = 0, minuteDuration = 0, hourDuration = 0;
    /**
     * Null when no call clock runs; only the synchronized startCallTimer and stopCallTimer write
     * it.
     */
    private Timer callTimer = null;

    public void onCreate() {
        Log.i(TAG, "云之讯服务初始化成功");
        super.onCreate();
        // 设置回调事件
        UCSService.addConnectionListener(this);
        UCSCall.addCallStateListener(this);
        UCSService.init(this, true);
        // 初始化Action
        UIDfineAction.initAction(getPackageName());
        // 启动获取客户端定时器
        yunzxSdkHelper.startGetClientTimer();
        // The filter is built after initAction has run with this package name, so it reads
        // ACTION_DIAL afterwards.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UIDfineAction.ACTION_DIAL);// 发起呼叫
        // RECEIVER_NOT_EXPORTED, available from API 33, limits delivery to broadcasts from this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            // 仅持有本应用签名权限的发送方(本应用)可以发起呼叫
            registerReceiver(br, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void onDestroy() {
        // The receiver is removed first so no dial arrives during shutdown, and both timers stop
        // before UCSService.uninit.
        unregisterReceiver(br);
        stopAlergingTimer();
        stopCallTimer();
        // 反初始化
        UCSService.uninit();
        // 终止进程
        Process.killProcess(Process.myPid());
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void initPlayout(int playoutSampleRate, int nplayChannels, int nplayBitsPerSample) {
    }

    @Override
    public void initRecording(int recordingSampleRate, int nrecordingChannels, int nrecordingBitsPerSample) {
    }

    @Override
    public int readRecordingData(byte[] data, int len) {
        return 0;
    }

    @Override
    public int writePlayoutData(byte[] data, int len) {
        return 0;
    }

    // Incoming service call processing
    @Override
    public void onIncomingCall(String callid, String fromNum, String toNum, String fromName, String toName) {
        LogUtil.i(LOG_TAG, "onIncomingCall");
    }

    @Override
    public void onDialFailed(String callid, UcsReason reason) {
        LogUtil.i(LOG_TAG, "onDialFailed " + reason.getMsg());
        // Failure uses the same ACTION_DIAL_HANGUP broadcast as a hang-up but leaves the timers
        // running.
        sendBroadcast(new Intent(UIDfineAction.ACTION_DIAL_HANGUP));
    }

    @Override
    public void onConnecting(String callid) {
    }

    @Override
    public void onAlerting(String callid) {
        LogUtil.i(LOG_TAG, "onAlerting " + callid);
        this.alergingTime = TimeUtil.currentTimeMillis();
        this.uiHandler.post(() -> this.startAlergingTimer());
    }

    @Override
    public void onAnswer(String callid) {
        LogUtil.i(LOG_TAG, "onAnswer");
        // Stopping the alerting timer here keeps a ringing timeout from firing after pickup, and
        // the call clock restarts from zero on each answer.
        this.uiHandler.post(() -> {
            // 开始计时
                this.startCallTimer();
                this.stopAlergingTimer();
                sendBroadcast(new Intent(UIDfineAction.ACTION_ANSWER));
                UCSCall.startAutoVoice(this, "ring_remind.pcm", false);
            });
    }

    @Override
    public void onHangUp(String callid, UcsReason reason) {
        LogUtil.i(LOG_TAG, "onHangUp: " + callid + " " + reason.getMsg());
        // 清除定时
        this.stopCallTimer();
        this.stopAlergingTimer();
        sendBroadcast(new Intent(UIDfineAction.ACTION_DIAL_HANGUP));
    }

    @Override
    public void onRemoteCameraMode(UCSCameraType UCSCameraType) {
    }

    @Override
    public void singlePass(int num) {
    }

    @Override
    public void onTransPreviewImg(String callid, byte[] imgData, int type) {
    }

    @Override
    public void onCameraCapture(String filepath) {
    }

    @Override
    public void onEncryptStream(byte[] video, byte[] audio, int featureType, int[] dataSize) {
    }

    @Override
    public void onDecryptStream(byte[] video, byte[] audio, int featureType, int[] nlen) {
    }

    @Override
    public void onNetWorkState(int arg0, String arg1) {
        LogUtil.i(LOG_TAG, "onNetWorkState " + arg1);
    }

    /**
     * call back when receive DTMF information while in call
     */
    public void onDTMF(int dtmfCode) {
        LogUtil.i(LOG_TAG, "response DTMF: " + dtmfCode);
        // Only DTMF code 10 is forwarded, as the dtmf extra of ACTION_DTMF; every other key is
        // only logged.
        if (dtmfCode == 10) {
            sendBroadcast(new Intent(UIDfineAction.ACTION_DTMF).putExtra("dtmf", dtmfCode));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startAlergingTimer() {
        // A new Timer and task are made on each call because a cancelled Timer rejects new tasks
        // and a TimerTask cannot be scheduled twice; the first check runs 1 s later, then every
        // second.
        if (this.alergingTimer != null) {
            this.alergingTimer.cancel();
        }
        this.alergingTimer = new Timer();
        if (this.alergingTimerTask != null) {
            this.alergingTimerTask.cancel();
        }
        this.alergingTimerTask = new AlergingTimerTask();
        this.alergingTimer.schedule(this.alergingTimerTask, 1 * 1000, 1 * 1000);
    }

    private class AlergingTimerTask extends TimerTask {

        @Override
        public void run() {
            long now = TimeUtil.currentTimeMillis();
            if (YzxConnectionService.this.answer) {
                if (YzxConnectionService.this.alergingTimer != null) {
                    YzxConnectionService.this.alergingTimer.cancel();
                    YzxConnectionService.this.alergingTimer = null;
                }
            }
            else {
                // With alerting at 0 s, the check at 30 s sees 30 000, not above the limit, so the
                // timeout broadcast goes out at the 31 s tick and the timer is then cancelled and
                // nulled.
                if (now - YzxConnectionService.this.alergingTime > YzxConnectionService.this.alergingTimeLimit) {
                    // 振铃超时
                    sendBroadcast(new Intent(UIDfineAction.ACTION_DIAL_STATE).putExtra("state", 300221));
                    if (YzxConnectionService.this.alergingTimer != null) {
                        YzxConnectionService.this.alergingTimer.cancel();
                        YzxConnectionService.this.alergingTimer = null;
                    }
                }
            }
        }
    }

    /**
     * Nulling the field makes later calls, and the alerting task's own checks, skip the cancel.
     */
    private void stopAlergingTimer() {
        if (this.alergingTimer != null) {
            this.alergingTimer.cancel();
            this.alergingTimer = null;
        }
    }

    public void onConnectionSuccessful() {
        LogUtil.i(LOG_TAG, "连接云之讯成功");
    }

    public void onConnectionFailed(UcsReason reason) {
        LogUtil.i(LOG_TAG, "UCS connect failed: " + reason.getMsg());
    }

    @Override
    public void onLogin(UcsReason arg0) {
        LogUtil.i(LOG_TAG, "onLogin " + arg0.getMsg());
    }

    /**
     * 启动定时器
     */
    public synchronized void startCallTimer() {
        // Any previous clock is cancelled first, so callTimer is null here and a new Timer is
        // made.
        this.stopCallTimer();
        if (this.callTimer == null) {
            this.callTimer = new Timer();
        }
        this.secondDuration = 0;
        this.minuteDuration = 0;
        this.hourDuration = 0;
        // With delay 0 the first tick runs at once and sets secondDuration to 1; later ticks
        // follow every 1000 ms at a fixed rate.
        this.callTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                StringBuffer sb = new StringBuffer();
                YzxConnectionService.this.secondDuration++;

                // The 55th tick broadcasts ACTION_DIAL_HANGUP with state 300225 and cancels this
                // task only; the Timer and callTimer field remain until stopCallTimer.
                if (YzxConnectionService.this.secondDuration >= 55) {
                    // 超过通话时间中途断开
                    YzxConnectionService.this.sendBroadcast(new Intent(UIDfineAction.ACTION_DIAL_HANGUP).putExtra("state", 300225));
                    cancel();
                    return;
                }
                if (YzxConnectionService.this.secondDuration >= 60) {
                    ++YzxConnectionService.this.minuteDuration;
                    YzxConnectionService.this.secondDuration = 0;
                }
                if (YzxConnectionService.this.minuteDuration >= 60) {
                    ++YzxConnectionService.this.hourDuration;
                    YzxConnectionService.this.minuteDuration = 0;
                }

                // Hours appear only when nonzero, and minutes and seconds always take two digits,
                // so the 7th tick sends "00:07" with callduration 7, while 1 h 2 min 5 s would
                // format as "01:02:05" with 3725.
                if (YzxConnectionService.this.hourDuration != 0) {
                    if (YzxConnectionService.this.hourDuration < 10) {
                        sb.append(0);
                    }
                    sb.append(YzxConnectionService.this.hourDuration).append(":");
                }
                if (YzxConnectionService.this.minuteDuration < 10) {
                    sb.append(0);
                }
                sb.append(YzxConnectionService.this.minuteDuration).append(":");
                if (YzxConnectionService.this.secondDuration < 10) {
                    sb.append(0);
                }
                sb.append(YzxConnectionService.this.secondDuration);

                sendBroadcast(new Intent(UIDfineAction.ACTION_CALL_TIME).putExtra("callduration", YzxConnectionService.this.hourDuration * 60 * 60 + YzxConnectionService.this.minuteDuration * 60 + YzxConnectionService.this.secondDuration).putExtra("timer", sb.toString()));
            }
        }, 0, 1000);
    }

    /**
     * 停止定时器
     */
    public synchronized void stopCallTimer() {
        // Cancelling the Timer discards its pending ticks and ends its thread; nulling the field
        // lets startCallTimer create a new one.
        if (this.callTimer != null) {
            this.callTimer.cancel();
            this.callTimer = null;
        }
    }

}
