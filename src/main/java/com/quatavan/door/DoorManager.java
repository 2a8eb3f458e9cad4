/*
 * Holds the door-sensor settings. getConfig reads state, port, port path and timeout from the
 * door_config shared preferences and keeps the result in a one-entry cache for up to a minute.
 * updateConfig writes the settings back and empties that cache when the commit succeeds.
 * DoorService and DoorWarning read settings through the lazily created singleton, and
 * createWarning hands out a new warning tracker on each call.
 */
package com.quatavan.door;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.quatavan.util.LogUtil;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.quatavan.common.QuatavanApplication;

import java.util.concurrent.TimeUnit;

@SuppressLint("CheckResult")
public class DoorManager {
    public static final String TAG = "DoorManager";
    private static DoorManager instance;
    private static final String CacheConfigKey = "doorConfig";
    private Gson gson = new Gson();
    /**
     * Holds one entry, dropped one minute after it was written, so preference changes made outside
     * updateConfig show up within a minute.
     */
    private Cache<String, DoorConfig> cache = CacheBuilder.newBuilder()
            .maximumSize(1)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    private DoorManager(){

    }
    public static DoorManager getInstance() {
        if (instance == null) {
            instance = new DoorManager();
        }
        return instance;
    }

    public DoorConfig getConfig(){
        DoorConfig doorConfig = cache.getIfPresent(CacheConfigKey);
        if (doorConfig != null){
            return doorConfig;
        }
        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("door_config", Context.MODE_PRIVATE);
        doorConfig = new DoorConfig();
        // Defaults used when nothing is stored: state 0, port -1, empty path and a 30-second
        // timeout.
        doorConfig.setState(sharedPreferences.getInt("state", 0));
        doorConfig.setPort(sharedPreferences.getInt("port", -1));
        doorConfig.setPortPath(sharedPreferences.getString("portPath", ""));
        doorConfig.setTimeout(sharedPreferences.getInt("timeout", 30));
        cache.put(CacheConfigKey, doorConfig);
        return doorConfig;
    }

    public void cleanCache() {
        LogUtil.i(TAG, "cleanCache");
        cache.invalidateAll();
    }

    public void updateConfig(DoorConfig config){
        LogUtil.i(TAG, "update door config: " + gson.toJson(config));
        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("door_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("state", config.getState());
        editor.putString("portPath", config.getPortPath());
        editor.putInt("port", config.getPort());
        editor.putInt("timeout", config.getTimeout());

        // commit writes synchronously and reports success; if it fails the cache is kept, so
        // getConfig can return the old values until the entry expires.
        if (editor.commit()) {
            // 保存成功后清除缓存
            cleanCache();
        }
    }

    public DoorWarning createWarning() {
        return new DoorWarning();
    }
}
