package com.quatavan.mqtt;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import java.util.concurrent.TimeUnit;

/**
 * The MQTT config, saved in the mqtt_config preferences from the server's mqttSetting and cached
 * for a minute.
 */
public class MqttManager {
    public static final String TAG = "MqttManager";
    private static MqttManager instance = new MqttManager();
    private static final String CacheConfigKey = "mqttConfig";
    private Cache<String, MqttConfig> cache = CacheBuilder.newBuilder()
            .maximumSize(1)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    /**
     * Set when MQTTService starts with the config, cleared by a new config and by reset. Kept in
     * memory only, as MQTTService lives no longer than the process.
     */
    private volatile boolean updated = false;

    private MqttManager() {
    }

    public static MqttManager getInstance() {
        return instance;
    }

    /**
     * On a cache miss, the config is read from the mqtt_config preferences, defaulting to state 0
     * and empty strings.
     */
    public MqttConfig getConfig() {
        MqttConfig config = cache.getIfPresent(CacheConfigKey);
        if (config == null) {
            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("mqtt_config", Context.MODE_PRIVATE);
            config = new MqttConfig();
            config.setState(sharedPreferences.getInt("state", 0));
            config.setAppId(sharedPreferences.getString("appId", ""));
            config.setCloudDeviceId(sharedPreferences.getString("cloudDeviceId", ""));
            config.setPasswordToken(sharedPreferences.getString("passwordToken", ""));
            cache.put(CacheConfigKey, config);
        }
        config.setUpdate(updated);
        return config;
    }

    public void cleanCache() {
        LogUtil.i(TAG, "cleanCache");
        cache.invalidateAll();
    }

    public void updateConfig(MqttConfig config) {
        // The token is left out of the log.
        LogUtil.i(TAG, "update mqtt config: state " + config.getState() + ", appId " + config.getAppId() + ", cloudDeviceId " + config.getCloudDeviceId());
        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("mqtt_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("state", config.getState());
        editor.putString("appId", config.getAppId());
        editor.putString("cloudDeviceId", config.getCloudDeviceId());
        editor.putString("passwordToken", config.getPasswordToken());
        if (editor.commit()) {
            updated = false;
            cleanCache();
        }
    }

    public void setConfig2Updated() {
        updated = true;
    }

    public void reset() {
        updated = false;
        cleanCache();
    }
}
