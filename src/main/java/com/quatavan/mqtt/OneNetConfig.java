package com.quatavan.mqtt;

import android.content.Context;

import com.quatavan.common.QuatavanApplication;

/**
 * Where MQTTService connects: the broker URL from the mqtt_config setting broker_url, and the
 * client id, which is the cloud device id of the MqttManager config (also the device name in the
 * topics).
 */
public class OneNetConfig {
    public static final String DEFAULT_URL = "tcp://mqtt.example:1883";

    public String oneNetUrl;
    public String clientId;

    public OneNetConfig() {
        oneNetUrl = QuatavanApplication.getInstance().getSharedPreferences("mqtt_config", Context.MODE_PRIVATE)
                .getString("broker_url", DEFAULT_URL);
        clientId = MqttManager.getInstance().getConfig().getCloudDeviceId();
    }
}
