/*
 * Periodically uploads the device's locally stored settings and applies the settings the backend
 * sends back. A Timer started in onCreate runs configTimerTask. That task skips the cycle when
 * offline, otherwise reads the volume, audio, face and door values from their SharedPreferences
 * files into one JsonObject and hands it to setDeviceRelated. That method sends the object through
 * JlbControlApiService. On success it writes the returned ads endpoints, volume and open-audio
 * settings (only when the server's settingTime is newer), face, door and MQTT settings back to
 * preferences or their managers, then reloads or restarts what changed. onDestroy cancels the
 * timer so no further cycles run.
 */
package com.quatavan.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.door.DoorConfig;
import com.quatavan.door.DoorManager;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.mqtt.MqttConfig;
import com.quatavan.mqtt.MqttManager;
import com.quatavan.openAudio.AudioUpdateService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.NetWorkUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class ConfigDeviceRelatedService extends BaseService {
    public static final String LOG_TAG = "ConfigDeviceRelatedService";

    public ConfigDeviceRelatedService() {
        super("ConfigDeviceRelatedService");
    }

    @Override
    public void onCreate() {
        LogUtil.i(LOG_TAG, "更新设备相关信息服务初始化成功");
        // super.onCreate runs before scheduling. The first sync fires 10 * 1000 ms = 10 s later
        // and then repeats every 300 * 1000 ms = 300 s (5 minutes) on the Timer's own background
        // thread.
        super.onCreate();

        // 用于更新当前系统的设备配置信息（本地配置和接口后台设置更新同步）
        timer.schedule(configTimerTask, 10 * 1000, 300 * 1000);
    }

    /**
     * Created at construction, before onCreate, so the schedule call there finds it ready. A
     * cancelled java.util.Timer cannot schedule again, so once onDestroy cancels it this service
     * instance does no more syncing.
     */
    private Timer timer = new Timer();
    /**
     * Each run rebuilds the upload payload from preferences, so every tick sends the values stored
     * at that moment, including any written by the previous tick's response.
     */
    private TimerTask configTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Exceptions are logged and swallowed here because an exception escaping a TimerTask
            // terminates the Timer thread and stops all later runs.
            try {
                // When offline the cycle is skipped entirely and the next attempt happens on the
                // following 5-minute tick.
                if (!NetWorkUtils.isNetworkConnected(QuatavanApplication.getInstance().getApplicationContext())) {
                    LogUtil.d(LOG_TAG, "当前无网络连接，未执行更新设备相关信息服务");
                    return;
                }

                // Payload shape: {"volume":{...},"audio":{...},"face":{...},"door":{...}}, each
                // section built by its getLocal method.
                JsonObject deviceConfigs = new JsonObject();
                deviceConfigs.add("volume", getLocalVolumeConfig());
                deviceConfigs.add("audio", getLocalAudioConfig());
                deviceConfigs.add("face", getLocalFaceConfig());
                deviceConfigs.add("door", getLocalDoorConfig());

                // The request completes asynchronously; the run returns here and the response is
                // handled in the callback inside setDeviceRelated.
                setDeviceRelated(deviceConfigs);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
            }
        }
    };

    /**
     * Top-level section names of the uploaded config object, matching the keys run adds.
     */
    public static final String UPLOAD_CONFIG_NAME_VOLUMN = "volume";
    public static final String UPLOAD_CONFIG_NAME_AUDIO = "audio";
    public static final String UPLOAD_CONFIG_NAME_FACE = "face";
    public static final String UPLOAD_CONFIG_NAME_DOOR = "door";

    /**
     * Maps stored preference keys to the backend's names, e.g. day_media_volume becomes
     * dayOpenVolume. Every missing key is sent as 0, including settingTime, which the apply step
     * later compares against the server's time.
     */
    private JsonObject getLocalVolumeConfig() {
        JsonObject volumeConfig = new JsonObject();
        SharedPreferences volumeSp = QuatavanApplication.getInstance().getSharedPreferences("volume_config", Context.MODE_PRIVATE);
        volumeConfig.addProperty("dayOpenVolume", volumeSp.getInt("day_media_volume", 0));
        volumeConfig.addProperty("nightOpenVolume", volumeSp.getInt("night_media_volume", 0));
        volumeConfig.addProperty("dayAdVolume", volumeSp.getInt("day_ad_volume", 0));
        volumeConfig.addProperty("nightAdVolume", volumeSp.getInt("night_ad_volume", 0));
        volumeConfig.addProperty("nightFrom", volumeSp.getInt("night_begintime_hour", 0));
        volumeConfig.addProperty("nightEnd", volumeSp.getInt("night_endtime_hour", 0));
        volumeConfig.addProperty("settingTime", volumeSp.getInt("volume_setting_time", 0));

        return volumeConfig;
    }

    /**
     * A missing openAudioId is sent as the string "0", the same value setDeviceRelated stores when
     * the backend asks for the default audio.
     */
    private JsonObject getLocalAudioConfig() {
        JsonObject audioConfig = new JsonObject();
        SharedPreferences audioSp = QuatavanApplication.getInstance().getSharedPreferences("audio_config", Context.MODE_PRIVATE);
        audioConfig.addProperty("openAudioId", audioSp.getString("audio_open", "0"));
        audioConfig.addProperty("settingTime", audioSp.getInt("audio_setting_time", 0));

        return audioConfig;
    }

    /**
     * Missing state flags default to WfFaceHelper.STATE_DISABLED, version to v741 and threshold to
     * 55. setDeviceRelated uses the same defaults when it reads these keys back for change
     * detection.
     */
    private JsonObject getLocalFaceConfig() {
        JsonObject faceConfig = new JsonObject();
        SharedPreferences faceSp = QuatavanApplication.getInstance().getSharedPreferences("face_config", Context.MODE_PRIVATE);
        faceConfig.addProperty("state", faceSp.getInt("state", WfFaceHelper.STATE_DISABLED));
        faceConfig.addProperty("faceDetectState", faceSp.getInt("androidFaceDetectState", WfFaceHelper.STATE_DISABLED));
        faceConfig.addProperty("simpleSpoofingState", faceSp.getInt("simpleSpoofingState", WfFaceHelper.STATE_DISABLED));
        faceConfig.addProperty("faceVersion", faceSp.getString("version", "v741"));
        faceConfig.addProperty("threshold", faceSp.getInt("threshold", 55));

        return faceConfig;
    }

    /**
     * Missing values are sent as state 0 and timeout 30, the same defaults applied to the server's
     * doorSetting.
     */
    private JsonObject getLocalDoorConfig() {
        JsonObject doorConfig = new JsonObject();
        SharedPreferences doorSp = QuatavanApplication.getInstance().getSharedPreferences("door_config", Context.MODE_PRIVATE);
        doorConfig.addProperty("state", doorSp.getInt("state", 0));
        doorConfig.addProperty("timeout", doorSp.getInt("timeout", 30));

        return doorConfig;
    }

    /**
     * Returns true for a null or JSON-null object, a missing key, or a JSON-null value. Callers
     * can therefore pass a possibly null section: for volumeConfig == null,
     * isNullJsonProperty(volumeConfig, "settingTime") is true and that section is skipped without
     * a NullPointerException.
     */
    private Boolean isNullJsonProperty(JsonObject jsonObject, String propertyKey) {
        if (jsonObject == null || jsonObject.isJsonNull() || !jsonObject.has(propertyKey) || jsonObject.get(propertyKey).isJsonNull()) {
            return true;
        }

        return false;
    }

    /**
     * Public entry point that takes any config payload and applies the response asynchronously. If
     * the response has no device object, or reading the ads settings fails, nothing else is
     * applied.
     */
    public void setDeviceRelated(JsonObject deviceConfigs) {
        LogUtil.d(LOG_TAG, "get & set DeviceRelated");

        JlbControlApiService.getInstance().getDeviceRelated(deviceConfigs, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                JsonObject device = null;
                try {
                    // getAsJsonObject throws when device is present but not an object; that is
                    // logged and the whole response is dropped.
                    if (data.has("device") && !data.get("device").isJsonNull()) {
                        device = data.getAsJsonObject("device");
                    }
                } catch (Exception e) {
                    LogUtil.e(LOG_TAG, e);
                    return;
                }

                if (device == null || device.isJsonNull()) {
                    LogUtil.d(LOG_TAG, "获取设备相关信息返回值device为空");
                    return;
                }
                
                // Built-in defaults used when the response lacks the ads host or URL.
                String ads_api_host = "http://ads.example";
                String ads_api_url = "http://ads.example/api";
                try {
                    // Absent or JSON-null values fall back to the defaults, and both keys are
                    // written every time. A device object without them therefore resets the stored
                    // endpoints to the defaults.
                    ads_api_host = device.has("adsApiHost") && !device.get("adsApiHost").isJsonNull() ? device.get("adsApiHost").getAsString() : "http://ads.example";
                    ads_api_url = device.has("adsApiUrl") && !device.get("adsApiUrl").isJsonNull() ? device.get("adsApiUrl").getAsString() : "http://ads.example/api";

                    SharedPreferences quatavanSp = getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);
                    SharedPreferences.Editor quatavanSpEditor = quatavanSp.edit();
                    quatavanSpEditor.putString("ads_api_host", ads_api_host);
                    quatavanSpEditor.putString("ads_api_url", ads_api_url);
                    // An exception anywhere in this block returns early, so none of the volume,
                    // audio, face, door or MQTT settings are applied.
                    quatavanSpEditor.commit();
                } catch (Exception e) {
                    LogUtil.e(LOG_TAG, e);
                    return;
                }

                // All remaining sections share this one try. An exception in an earlier section,
                // such as a non-numeric settingTime or a non-array audioList, skips every section
                // after it.
                try {
                    // 更新音量配置，当配置信息后台时间大于本地设置时间时更新配置（后台配置时间 > 本地配置时间）
                    JsonObject volumeConfig = isNullJsonProperty(device, "volume") ? null : device.getAsJsonObject("volume");
                    // Volume is applied only when the server gives a positive settingTime. A
                    // missing volume object or settingTime leaves local settings alone.
                    if (!isNullJsonProperty(volumeConfig, "settingTime") && volumeConfig.get("settingTime").getAsInt() > 0) {
                        SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("volume_config", Context.MODE_PRIVATE);
                        // Strictly newer wins: with local 1700 and server 1800 the config is
                        // applied; with server 1700 it is skipped, so an unchanged server config
                        // is not reapplied every tick.
                        if (sp.getInt("volume_setting_time", 0) < volumeConfig.get("settingTime").getAsInt()) {
                            SharedPreferences.Editor spEditor = sp.edit();
                            // Each field is overwritten only if the server sent it; absent fields
                            // keep their local values.
                            if (!isNullJsonProperty(volumeConfig, "dayOpenVolume")) {
                                spEditor.putInt("day_media_volume", volumeConfig.get("dayOpenVolume").getAsInt());
                            }
                            if (!isNullJsonProperty(volumeConfig, "dayAdVolume")) {
                                spEditor.putInt("day_ad_volume", volumeConfig.get("dayAdVolume").getAsInt());
                            }
                            if (!isNullJsonProperty(volumeConfig, "nightOpenVolume")) {
                                spEditor.putInt("night_media_volume", volumeConfig.get("nightOpenVolume").getAsInt());
                            }
                            if (!isNullJsonProperty(volumeConfig, "nightAdVolume")) {
                                spEditor.putInt("night_ad_volume", volumeConfig.get("nightAdVolume").getAsInt());
                            }
                            if (!isNullJsonProperty(volumeConfig, "nightFrom")) {
                                spEditor.putInt("night_begintime_hour", volumeConfig.get("nightFrom").getAsInt());
                            }
                            if (!isNullJsonProperty(volumeConfig, "nightEnd")) {
                                spEditor.putInt("night_endtime_hour", volumeConfig.get("nightEnd").getAsInt());
                            }

                            // Storing the server's time means the next tick skips this config and
                            // the next upload reports it. volume_state_v2 is set to 1 whenever a
                            // server volume config is applied.
                            spEditor.putInt("volume_setting_time", volumeConfig.get("settingTime").getAsInt());
                            spEditor.putInt("volume_state_v2", 1);
                            // commit writes synchronously, so the values are on disk before
                            // AudioManager reloads its configuration.
                            spEditor.commit();

                            // 更新当前服务配置
                            AudioManager.getInstance().loadConfig();
                        }
                    }

                    // 更新播放列表
                    if (!isNullJsonProperty(device, "audioList")) {
                        // The audio list has no timestamp check. When present, it is forwarded on
                        // every successful sync as a JSON array string in the list extra of a
                        // local broadcast.
                        Intent intent = new Intent();
                        intent.setAction("QUATAVAN_OPEN_SAVE_AUDIO_LIST");
                        intent.putExtra("list", device.get("audioList").getAsJsonArray().toString());
                        sendLocalBroadcast(intent);
                    }

                    // The open audio follows the same rule as volume: applied only when its
                    // settingTime is positive and greater than audio_setting_time.
                    JsonObject audioConfig = isNullJsonProperty(device, "openAudio") ? null : device.getAsJsonObject("openAudio");
                    if (!isNullJsonProperty(audioConfig, "settingTime") && audioConfig.get("settingTime").getAsInt() > 0) {
                        SharedPreferences audioSp = QuatavanApplication.getInstance().getSharedPreferences("audio_config", Context.MODE_PRIVATE);
                        if (audioSp.getInt("audio_setting_time", 0) < audioConfig.get("settingTime").getAsInt()) {
                            SharedPreferences.Editor audioSpEditor = audioSp.edit();
                            if (!isNullJsonProperty(audioConfig, "id")) {
                                audioSpEditor.putString("audio_open", audioConfig.get("id").getAsString());
                            }
                            // This put comes after the id put on the same key, so the later value
                            // wins. With id "42" and useDefault true, audio_open ends up as "0".
                            if (!isNullJsonProperty(audioConfig, "useDefault") && audioConfig.get("useDefault").getAsBoolean()) {
                                audioSpEditor.putString("audio_open", "0");
                            }
                            audioSpEditor.putInt("audio_setting_time", audioConfig.get("settingTime").getAsInt());
                            audioSpEditor.commit();

                            // 更新当前配置
                            AudioUpdateService.getInstance().loadAudio();
                        }
                    }

                    // The reward audio uses its own timestamp key, audio_reward_setting_time, in
                    // the same audio_config file. The two audio settings therefore update
                    // independently, and each triggers loadAudio.
                    JsonObject rewardAudioConfig = isNullJsonProperty(device, "openRewardAudio") ? null : device.getAsJsonObject("openRewardAudio");
                    if (!isNullJsonProperty(rewardAudioConfig, "settingTime") && rewardAudioConfig.get("settingTime").getAsInt() > 0) {
                        SharedPreferences audioSp = QuatavanApplication.getInstance().getSharedPreferences("audio_config", Context.MODE_PRIVATE);
                        if (audioSp.getInt("audio_reward_setting_time", 0) < rewardAudioConfig.get("settingTime").getAsInt()) {
                            SharedPreferences.Editor audioSpEditor = audioSp.edit();
                            if (!isNullJsonProperty(rewardAudioConfig, "id")) {
                                audioSpEditor.putString("audio_open_reward", rewardAudioConfig.get("id").getAsString());
                            }
                            if (!isNullJsonProperty(rewardAudioConfig, "useDefault") && rewardAudioConfig.get("useDefault").getAsBoolean()) {
                                audioSpEditor.putString("audio_open_reward", "0");
                            }
                            audioSpEditor.putInt("audio_reward_setting_time", rewardAudioConfig.get("settingTime").getAsInt());
                            audioSpEditor.commit();

                            // 更新当前服务配置
                            AudioUpdateService.getInstance().loadAudio();
                        }
                    }

                    // The face section runs only when faceSetting is read as a non-null object.
                    JsonObject faceConf = GsonUtil.getJsonObject(device, "faceSetting", null);
                    LogUtil.i(LOG_TAG, "setting face: " + faceConf);
                    if (faceConf != null) {
                        // Any positive value counts as enabled and anything else as disabled; for
                        // example, a state of 2 becomes STATE_ENABLED and -1 becomes
                        // STATE_DISABLED.
                        Integer state = GsonUtil.getInt(faceConf, "state", WfFaceHelper.STATE_DISABLED) > 0 ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
                        Integer faceDetectState = GsonUtil.getInt(faceConf, "faceDetectState", WfFaceHelper.STATE_DISABLED) > 0 ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
                        Integer simpleSpoofingState = GsonUtil.getInt(faceConf, "simpleSpoofingState", WfFaceHelper.STATE_DISABLED) > 0 ? WfFaceHelper.STATE_ENABLED : WfFaceHelper.STATE_DISABLED;
                        // A missing version yields an empty string, which the restart branch
                        // rejects through its isNotEmpty and isNotBlank checks.
                        String version = GsonUtil.getString(faceConf, "faceVersion", "");
                        Integer threshold = GsonUtil.getInt(faceConf, "threshold", 55);

                        SharedPreferences faceSp = QuatavanApplication.getInstance().getSharedPreferences("face_config", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = faceSp.edit();

                        faceSp.getString("version", "v741");
                        // The previously stored values are read so only changes trigger writes and
                        // a restart.
                        Integer statePre = faceSp.getInt("state", WfFaceHelper.STATE_DISABLED);
                        Integer faceDetectStatePre = faceSp.getInt("androidFaceDetectState", WfFaceHelper.STATE_DISABLED);
                        Integer simpleSpoofingStatePre = faceSp.getInt("simpleSpoofingState", WfFaceHelper.STATE_DISABLED);
                        Integer thresholdPre = faceSp.getInt("threshold", 55);

                        // A change in any state flag or the threshold, or a version that differs
                        // from WfFaceHelper's current one and that Constant.isSupport accepts,
                        // triggers the update. Every such update ends in one of the two restarts
                        // below.
                        if ((state != statePre) || (faceDetectState != faceDetectStatePre) ||  (simpleSpoofingState != simpleSpoofingStatePre) || (((!version.equals(WfFaceHelper.getInstance().getVersion())) && com.quatavan.face.Constant.isSupport(version))) || (thresholdPre != threshold)) {
                            if (!version.equals(WfFaceHelper.getInstance().getVersion()) && com.quatavan.face.Constant.isSupport(version)) {
                                editor.putString("version", version);
                            }

                            if (state != statePre) {
                                editor.putInt("state", state);
                            }

                            if (faceDetectState != faceDetectStatePre) {
                                editor.putInt("androidFaceDetectState", faceDetectState);
                            }

                            if (simpleSpoofingState != simpleSpoofingStatePre) {
                                editor.putInt("simpleSpoofingState", simpleSpoofingState);
                            }

                            // The threshold is handed to WfFaceHelper.setThreshold rather than
                            // written through this editor.
                            if (thresholdPre != threshold) {
                                WfFaceHelper.getInstance().setThreshold(threshold);
                            }
                            // The commit happens before either restart so the new values are
                            // persisted first.
                            editor.commit();

                            // 重启app
                            if (WfFaceHelper.getInstance().isEnabled() && StringUtils.isNotEmpty(version) && StringUtils.isNotBlank(version) && !version.equals(WfFaceHelper.getInstance().getVersion()) && com.quatavan.face.Constant.isSupport(version)) {
                                LogUtil.i(LOG_TAG, "force restart application");
                                WfFaceHelper.getInstance().setVersion(version);
                                WfFaceHelper.getInstance().resetDb();
                                QuatavanApplication.getInstance().seeYou();
                            } else {
                                LogUtil.i(LOG_TAG, "restart application");
                                QuatavanApplication.getInstance().restartApplication();
                            }
                        }
                    }

                    JsonObject door = GsonUtil.getJsonObject(device, "doorSetting", null);
                    LogUtil.i(LOG_TAG, "setting door: " + door);
                    if (door != null) {
                        // The cache is cleared before getConfig. Timeout defaults to 30. The state
                        // is copied into the config only when it resolves to 0; a positive state
                        // leaves the config's existing state unchanged.
                        DoorManager.getInstance().cleanCache();
                        DoorConfig config = DoorManager.getInstance().getConfig();
                        config.setTimeout(GsonUtil.getInt(door, "timeout", 30));
                        int state = GsonUtil.getInt(door, "state", 0) > 0 ? 1 : 0;
                        if (state == 0) {
                            config.setState(state);
                        }
                        DoorManager.getInstance().updateConfig(config);
                    }

                    JsonObject mqttConf = GsonUtil.getJsonObject(device, "mqttSetting", null);
                    LogUtil.i(LOG_TAG, "setting mqtt: " + mqttConf);
                    if (mqttConf != null) {
                        // A fresh MqttConfig is built entirely from the response, so any missing
                        // appId, cloudDeviceId or passwordToken replaces the stored one with an
                        // empty string.
                        int state = GsonUtil.getInt(mqttConf, "state", 0) > 0 ? 1 : 0;
                        String appId = GsonUtil.getString(mqttConf, "appId", "");
                        String cloudDeviceId = GsonUtil.getString(mqttConf, "cloudDeviceId", "");
                        String passwordToken = GsonUtil.getString(mqttConf, "passwordToken", "");

                        MqttManager.getInstance().cleanCache();
                        MqttConfig config = new MqttConfig();
                        config.setState(state);
                        config.setAppId(appId);
                        config.setCloudDeviceId(cloudDeviceId);
                        config.setPasswordToken(passwordToken);
                        MqttManager.getInstance().updateConfig(config);

                        Intent intent = new Intent();
                        intent.putExtra("state", state);
                        intent.setAction("QUATAVAN_MQTT_CONFIG_UPDATE_ACTION");
                        // Listeners for this action receive the normalized state, 0 or 1, in the
                        // state extra.
                        sendLocalBroadcast(intent);
                    }
                } catch (Exception e) {
                    LogUtil.e(LOG_TAG, e);
                }
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
                // Failures are only logged; the next timer tick retries with a freshly built
                // payload.
                LogUtil.d(LOG_TAG, "获取设备相关信息失败，原因：" + errorMsg);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer and task stops future runs. Setting both to null makes a repeated
        // onDestroy skip them through the null checks.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (configTimerTask != null) {
                configTimerTask.cancel();
                configTimerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
