/*
 * Singleton that keeps day and night volume percentages and a night-hour window, read from the
 * volume_config preferences, and turns them into 0.0–1.0 volume factors based on the current hour.
 * initConfig writes defaults once, guarded by the volume_state_v2 flag, and then reloads the
 * fields through loadConfig. loadConfig can be called alone later to pick up changed preferences.
 * isNightTime compares the device's current hour with the window, including windows that wrap past
 * midnight, and both volume getters use it to choose between the night and day values.
 */
package com.quatavan.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatavan.util.LogUtil;

import java.util.Calendar;

/**
 * Eager singleton. The constructor reads preferences, so QuatavanApplication.getInstance() must
 * already be usable when this class first loads.
 */
public class AudioManager {
    public static final String LOG_TAG = "AudioManager";
    
    /**
     * Built at class load, so until initConfig runs on an empty preference store, the volumes read
     * here are 0 and both getters return 0.0.
     */
    private static AudioManager instance = new AudioManager();
    
    // 夜间开始时间，如20:00
    private int nightBeginTimeHour = 0;

    // 夜间结束时间，如8:00
    private int nightEndTimeHour = 0;

    // 日间多媒体音量
    private int normalMediaVolume = 0;

    // 日间广告音量
    private int normalAdVolume = 0;

    // 夜间多媒体音量
    private int nightMediaVolume = 0;

    // 夜间广告音量
    private int nightAdVolume = 0;

    private AudioManager() {
        loadConfig();
    };

    public static AudioManager getInstance() {
        return instance;
    }

    // 加载音量配置
    public void loadConfig() {
        SharedPreferences sharedPreferences = QuatavanApplication.getInstance()
                .getSharedPreferences("volume_config", Context.MODE_PRIVATE);

        // 音量大小是百分比0-100
        normalMediaVolume = sharedPreferences.getInt("day_media_volume", 0);
        nightMediaVolume = sharedPreferences.getInt("night_media_volume", 0);
        normalAdVolume = sharedPreferences.getInt("day_ad_volume", 0);
        nightAdVolume = sharedPreferences.getInt("night_ad_volume", 0);

        // Missing keys give 0 for the volumes but 20 and 8 for the hours, the same hours that
        // initConfig writes as defaults.
        nightBeginTimeHour = sharedPreferences.getInt("night_begintime_hour", 20);
        nightEndTimeHour = sharedPreferences.getInt("night_endtime_hour", 8);
    }

    // 初始化配置
    public void initConfig() {
        SharedPreferences sharedPreferences = QuatavanApplication.getInstance()
                .getSharedPreferences("volume_config", Context.MODE_PRIVATE);
        // The flag stays 0 until the defaults below are committed, so on later calls this block is
        // skipped and values already stored are not overwritten.
        int config_state = sharedPreferences.getInt("volume_state_v2", 0);

        // 尚未初始化时写入默认音量配置
        if (config_state == 0) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("day_ad_volume", 80);
            edit.putInt("day_media_volume", 80);
            edit.putInt("night_media_volume", 40);
            edit.putInt("night_ad_volume", 20);
            edit.putInt("night_begintime_hour", 20);
            edit.putInt("night_endtime_hour", 8);
            edit.putInt("volume_state_v2", 1);

            // commit writes synchronously, so the values are stored before loadConfig below reads
            // them back.
            edit.commit();
        }

        loadConfig();
    }

    /**
     * 获取当前音量值
     * 
     * @return 返回1-0之间的浮点数，如音量为70%，则返回0.7
     */
    public float getCurrentMediaVolume(Context context) {
        if (isNightTime()) {
            // Converts a percentage to a factor: a stored 40 gives 40 * 1.0f / 100 = 0.4f.
            // Multiplying by the float first keeps integer division from truncating the result to
            // 0.
            return nightMediaVolume * 1.0f / 100;
        }

        LogUtil.i(LOG_TAG, "获取默认系统音量: " + normalMediaVolume * 1.0f / 100);

        return normalMediaVolume * 1.0f / 100;
    }

    /**
     * 获取广告当前音量值
     * 
     * @return 返回1-0之间的浮点数，如音量为70%，则返回0.7
     */
    public float getCurrentAdVolume(Context context) {

        int currentVolumn = 0;

        if (isNightTime()) {
            currentVolumn = nightAdVolume;
        } else {
            currentVolumn = normalAdVolume;
        }

        return currentVolumn * 1.0f / 100;
    }

    /**
     * 判断当前时间是否为夜间
     * 
     * @return true当前为夜间， false为正常模式
     */
    public boolean isNightTime() {
        boolean isNight = false;

        int currentHour = getCurrentHour();

        // 开始时间早于结束时间, 夜间时间段为: [nightBeginTimeHour--nightEndTimeHour)
        if (nightBeginTimeHour < nightEndTimeHour) {
            // 当前时间大于等于开始时间, 且小于结束时间
            if (currentHour >= nightBeginTimeHour && currentHour < 24
                    && currentHour < nightEndTimeHour && currentHour >= 0) {
                // With begin 1 and end 6 (begin < end), hours 1 through 5 are night and hour 6 is
                // not. The 0 and 24 bounds always hold for HOUR_OF_DAY.
                isNight = true;
            } else {
                isNight = false;
            }
        } else if (nightBeginTimeHour > nightEndTimeHour) {
            // 开始时间晚于结束时间, 夜间时间段为: [nightBeginTimeHour--24]和[0--nightEndTimeHour]
            if (currentHour >= nightBeginTimeHour && currentHour < 24) {
                // The window wraps midnight: with the defaults 20 and 8, hour 22 matches here,
                // hour 3 matches the next branch, and hours 8 or 12 are day.
                isNight = true;
            } else if (currentHour < nightEndTimeHour && currentHour >= 0) {
                isNight = true;
            } else {
                isNight = false;
            }
        } else {
            // Equal begin and end hours, for example both 0, mean there is no night period at all.
            isNight = false;
        }

        return isNight;
    }

    public int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY runs from 0 to 23 in the device's default time zone.
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        return currentHour;
    }
}
