/*
 * Opens the settings screen when an NFC reading passes the admin card check. On creation it
 * subscribes to the local NFC listener action; BaseService re-delivers each such broadcast to
 * onHandleIntent on the worker thread, which hands the reading string to onReceivedData. Readings
 * within three seconds of the last accepted one are dropped before any verification.
 */
package com.quatavan.setting;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quatavan.common.AppManager;
import com.quatavan.community.model.Key;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.TimeUtil;

/*
 * 设置模块, 管理卡验证通过后, 进入设置页面
 */
public class SettingService extends BaseService {

    public static final String TAG = "SettingService";
    public static final String FORWARD_SETTING_ACTION = "forwardSettingAction";

    /**
     * Time of the last reading that was let through; starting at 0 lets the first reading pass.
     */
    private Long lastedReceivedTime = 0L;
    private BroadcastReceiver nFcReceiver;

    public SettingService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "设置服务初始化成功");
        // super.onCreate must come first, since it creates the local broadcast manager and
        // receiver list that listenLocalBroadcast uses.
        super.onCreate();
        listenLocalBroadcast(new IntentFilter("QUATAVAN_NFC_LISTENER_ACTION"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored.
        if(intent.getAction() == null)
            return;
        String action = intent.getAction();
        switch (action) {
            case "QUATAVAN_NFC_LISTENER_ACTION":
                Log.i(TAG, "设置服务接受NFC监听器回调");
                // The card data travels in the extra named nFCModuleData of the re-delivered
                // broadcast.
                onReceivedData(intent.getExtras().getString("nFCModuleData"));
                break;
        }
    }

    /* 系统进入设置界面 */
    private void forwardSetting() {
        Log.i(TAG, "页面跳转到设置页面");
        AppManager.startPreferenceActivity(this);
    }

    /* 收到读取的信息后, 进入读卡验证逻辑 */
    private void onReceivedData(String nFCModuleData) {
        long currentTime = TimeUtil.currentTimeMillis();
        synchronized (lastedReceivedTime) {
            long intervalTime = currentTime - lastedReceivedTime;
            // Example: last accepted at 10000 ms and a new reading at 12500 ms gives 2500, which
            // is dropped without moving the timestamp, so a reading at 13100 ms (3100) passes;
            // exactly 3000 is still dropped. The timestamp is updated before verification, so a
            // rejected card also starts a new three-second window.
            if (intervalTime <= 3000) {
                Log.i(TAG, "间隔小于3秒, 限制管理卡验证");
                return;
            } else {
                lastedReceivedTime = currentTime;
            }

            /* 管理卡验证通过, 则进入设置页面 */
            if(Key.verifyAdminCard(this, nFCModuleData)) {
                forwardSetting();
            }
        }
    }
}
