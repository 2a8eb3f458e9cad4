package com.quatavan.mqtt;

import org.apache.commons.lang3.StringUtils;

/**
 * MQTT login settings from the server's mqttSetting, kept by MqttManager. update tells whether
 * the running MQTTService has taken the config up.
 */
public class MqttConfig {
    private int state;
    private String appId;
    private String cloudDeviceId;
    private String passwordToken;
    private boolean update;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCloudDeviceId() {
        return cloudDeviceId;
    }

    public void setCloudDeviceId(String cloudDeviceId) {
        this.cloudDeviceId = cloudDeviceId;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public void setPasswordToken(String passwordToken) {
        this.passwordToken = passwordToken;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    /**
     * Switched on (state 1) with an app id (the login user and topic product), a cloud device id
     * (the client id and topic device) and a token (the login password).
     */
    public boolean isValid() {
        return state == 1 && StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(cloudDeviceId)
                && StringUtils.isNotEmpty(passwordToken);
    }
}
