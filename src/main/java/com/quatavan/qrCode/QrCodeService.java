/*
 * Receives QR code strings by broadcast and processes them one at a time on a background
 * HandlerThread. The receiver runs on the main thread and hands each code to QrCodeHandler as a
 * Message, and the handler's looper thread runs process(). The static isProcessQrCode flag is true
 * while process() runs; the receiver reads it to drop incoming codes, and other classes can read
 * it through the static getter. Only signed, unexpired parameter codes with the "setting" action
 * lead to any action; URL, prefix-matched and JSON codes are only logged.
 */
package com.quatavan.qrCode;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.webkit.URLUtil;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.common.AppManager;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.common.JlbQrCode;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import org.apache.commons.lang3.StringUtils;

public class QrCodeService extends Service {
    public static final String LOG_TAG = "QrCodeService";
    private BroadcastReceiver qrCodeReceiver;
    /**
     * Written by the handler thread in process() and read by the main-thread receiver, hence
     * volatile.
     */
    private static volatile boolean isProcessQrCode;


    public static boolean isProcessQrCode() {
        return isProcessQrCode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver runs on the main thread, as does onCreate, so no broadcast is handled
        // before qrCodeHandler is assigned below.
        qrCodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String code = intent.getStringExtra("code");
                LogUtil.d(LOG_TAG, "receive qrcode: " + code);
                // A code that arrives while another is being processed is dropped, not queued.
                if (isProcessQrCode) {
                    LogUtil.d(LOG_TAG, "is processing");
                    return;
                }
                Message msg = qrCodeHandler.obtainMessage();
                msg.obj = code;
                qrCodeHandler.sendMessage(msg);
            }
        };
        QuatavanApplication.getInstance().registerReceiver(qrCodeReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_RECEIVE_QRCODE_ACTION));

        // A dedicated thread with its own looper keeps parsing and signature checks off the main
        // thread, and its single message queue handles codes one after another.
        HandlerThread qrCodeThread = new HandlerThread(LOG_TAG);
        qrCodeThread.start();
        looper = qrCodeThread.getLooper();
        qrCodeHandler = new QrCodeHandler(looper);
    }
    @Override
    public void onDestroy() {
        // The receiver is unregistered before the looper quits so no new messages are posted to a
        // looper that is shutting down; quit() also discards messages still waiting in the queue.
        QuatavanApplication.getInstance().unregisterReceiver(qrCodeReceiver);
        looper.quit();
        super.onDestroy();
    }
    private Looper looper;
    private QrCodeHandler qrCodeHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * True only when the code has at least 7 characters and its first 7 match the fixed prefix,
     * ignoring case; a 6-character code returns false before substring could throw.
     */
    public static boolean isJkmQrCode(String code){
        if(code == null){
            return false;
        }
        if(code.length()<=6){
            return false;
        }
        String tmp = code.substring(0,7);
        return tmp.equalsIgnoreCase("FJQRJKM");
    }
    private class QrCodeHandler extends Handler {

        public QrCodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String code = msg.obj.toString();
            QrCodeService.this.process(code);
        }

    }

    /**
     * Branch order matters: a URL is tested first, then the prefix, then JSON, and anything else
     * is parsed as a parameter code that must pass the sign check. Any exception, including a
     * failed sign, an expired time or a non-numeric "t", is caught and logged so the flag below is
     * still cleared.
     */
    private void process(String code) {
        isProcessQrCode = true;
        LogUtil.d(LOG_TAG, "process qrcode: " + code);
        try {
            if (URLUtil.isHttpUrl(code) || URLUtil.isHttpsUrl(code)) {
                LogUtil.d(LOG_TAG, "qrcode is http url: " + code);
            }else if(isJkmQrCode(code)){
                LogUtil.i(LOG_TAG,"process jkm qrcode");
            } else if (GsonUtil.isJsonObject(code)) {
                //解析json，对应业务逻辑后续实现
                JsonObject json = GsonUtil.toJsonObject(code);
                if (json != null) {
                    LogUtil.d(LOG_TAG, "qrcode is json: "+json.toString());
                }
            } else {
                //default解析成参数
                JlbQrCode jlbQrCode = JlbQrCode.parse(code);

                // A false result from sign with the application's auth key aborts the code through
                // the catch below.
                if(!jlbQrCode.sign(QuatavanApplication.getInstance().getAuthKey())) {
                    throw new Exception("sign failed");
                }

                if ("setting".equals(jlbQrCode.getAction())) {
                    LogUtil.d(LOG_TAG,"params data: "+ jlbQrCode.getParams().toString());
                    String c = "", d = "", e = "";
                    if(jlbQrCode.getParams().containsKey("c")){
                        c = jlbQrCode.getParams().get("c");
                    }
                    if(jlbQrCode.getParams().containsKey("d")){
                        d = jlbQrCode.getParams().get("d");
                    }
                    if(jlbQrCode.getParams().containsKey("e")){
                        e = jlbQrCode.getParams().get("e");
                    }
                    // When "t" is absent it stays "0", so any current time is later and the code
                    // is treated as expired.
                    String t = "0";
                    if(jlbQrCode.getParams().containsKey("t")){
                        t = jlbQrCode.getParams().get("t");
                    }
                    Long exportTimeSecond = Long.parseLong(t);
                    long currentTime = TimeUtil.currentTimeMillis() / 1000;
                    LogUtil.d(LOG_TAG, "currentTime: " + currentTime);
                    LogUtil.d(LOG_TAG, "expiredTime: " + exportTimeSecond);
                    // Both sides are in seconds; for example t = 1000 and a current time of 1001
                    // seconds throws, while t equal to the current second still passes.
                    if (currentTime > exportTimeSecond) {
                        throw new Exception("code is expired");
                    }

                    LogUtil.d(LOG_TAG,"local.deviceId: " + QuatavanApplication.getInstance().getDeviceId_2());
                    // Only the "e" parameter is passed on; the service itself is the context.
                    AppManager.startPreferenceActivity(this, e);
                }
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        isProcessQrCode = false;
    }

    private boolean isJlbQueryStringQrCode(String code) {
        if(StringUtils.isBlank(code) || StringUtils.isEmpty(code) ||
                !code.contains("?") || !code.contains("#")){
            return false;
        }
        String[] qs = code.split("\\?");
        return false;
    }


}
