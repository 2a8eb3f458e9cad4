package com.quatavan.mqtt;

import android.content.Intent;
import android.content.IntentFilter;

import com.quatavan.common.QuatavanApplication;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

import java.util.Objects;

/**
 * Keeps MQTTService in step with the MQTT config. On its start (from startServices) and on each
 * QUATAVAN_MQTT_CONFIG_UPDATE_ACTION it compares the stored config with the one MQTTService runs
 * with, and if it differs, stops MQTTService and starts it again when the config is valid.
 */
public class MQTTSystemService extends BaseService {
    public final static String TAG = "MQTTSystemService";

    /**
     * The login MQTTService was started with, or null when it is not running.
     */
    private String runningLogin = null;

    public MQTTSystemService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        listenLocalBroadcast(new IntentFilter("QUATAVAN_MQTT_CONFIG_UPDATE_ACTION"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MqttManager.getInstance().cleanCache();
        MqttConfig config = MqttManager.getInstance().getConfig();
        String login = config.isValid() ? config.getAppId() + "/" + config.getCloudDeviceId() + "/" + config.getPasswordToken() : null;
        LogUtil.i(TAG, "mqtt config valid: " + config.isValid() + ", changed: " + !Objects.equals(login, runningLogin));
        if (Objects.equals(login, runningLogin)) {
            return;
        }
        if (runningLogin != null) {
            QuatavanApplication.getInstance().stopMqttService();
        }
        if (login != null) {
            QuatavanApplication.getInstance().startMqttService();
        }
        runningLogin = login;
    }
}
