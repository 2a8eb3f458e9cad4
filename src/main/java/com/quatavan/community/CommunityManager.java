/*
 * Holds the shared community operations that the services call: wiping local offline data,
 * starting and stopping the offline download service, unbinding the device from its community, and
 * broadcasting an offline update. The instance and its database helpers are created together on
 * the first getInstance call. clearOlderData runs a fixed series of clean-up steps. unbinding asks
 * the server to unbind. Only when the server answers SUCCESS does it blank the stored community
 * settings, run clearOlderData and open the setup screen.
 */
package com.quatavan.community;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.AppManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.db.DBService;
import com.quatavan.db.OfflineManager;
import com.quatavan.offline.DownloadOfflineDataIntentServiceV2;
import com.quatavan.offline.IntentServiceController;
import com.quatavan.ui.support.Toast;
import com.quatavan.util.LogUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class CommunityManager {
    public static final String TAG = "CommunityService";
    /**
     * Set only by getInstance, and the constructor is private, so any instance method runs after
     * dbManager and dbService have been assigned.
     */
    private static CommunityManager instance;
    private static OfflineManager dbManager;
    private static DBService dbService;

    private CommunityManager() {

    }

    /**
     * The first call creates the instance and fetches the OfflineManager and DBService singletons
     * into the static fields. Every later call returns the cached instance unchanged.
     */
    public static CommunityManager getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new CommunityManager();
        dbManager = OfflineManager.getInstance();
        dbService = DBService.getInstance();

        return instance;
    }

    /**
     * The steps run in sequence with no local try/catch, so an exception in one step skips the
     * steps after it. CommunityService catches and logs such exceptions.
     */
    public void clearOlderData() {
        IntentServiceController.getInstance().sendOfflineServiceCleanFaceDataAction();
        clearOlderOpenRecord();
        resetOfflineKeyCheckTimeAndUpdateTime();
        resetOfflineFaceCheckTime();
        clearOpenImages();
    }

    private void clearOlderOpenRecord() {

        Log.i(TAG, "清除开门记录");
        dbService.clearOpenRecordData();
    }

    /**
     * 重置强制更新时间
     */
    private void resetOfflineKeyCheckTimeAndUpdateTime() {

        // Preferences mode 0 is MODE_PRIVATE. commit() writes synchronously, so both zeroed keys
        // are stored before clearOlderData moves to the next step.
        Log.i(TAG, "重置离线钥匙数据 更新 下载时间");

        SharedPreferences setting = QuatavanApplication.getInstance().getSharedPreferences("offline_data", 0);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("key_check_time_v4", 0);
        editor.putInt("key_lasted_download_time_v4", 0);
        editor.commit();
    }

    /**
     * 重置强制更新时间
     */
    private void resetOfflineFaceCheckTime() {

        Log.i(TAG, "重置离线人脸数据 更新 下载时间");

        SharedPreferences setting = QuatavanApplication.getInstance().getSharedPreferences("offline_data", 0);
        SharedPreferences.Editor editor = setting.edit();
        // Only the face check time is zeroed here. No face download-time key is touched.
        editor.putInt("face_check_time_v4", 0);
        editor.commit();
    }

    private void clearOpenImages() {

        Log.i(TAG, "清除开门记录图片");
        // Deletes only the direct entries of the image directory, and the results of delete() are
        // ignored. listFiles() returns null if the path cannot be listed, which the null check
        // skips.
        String savePath = QuatavanApplication.getInstance().getImageSaveDir();
        File file = new File(savePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null && listFiles.length > 0) {

                    int len = listFiles.length;
                    for (int i = 0; i < len; i++) {
                        listFiles[i].delete();
                    }
                }
            }
        }
    }

    public void stopOfflineDataDownServices() {

        // 停止离线人脸
        Log.i(TAG, "停止离线人脸下载");
        Log.i(TAG, "停止离线钥匙下载");

        // A single stopService call on DownloadOfflineDataIntentServiceV2 stands for both
        // downloads logged above.
        QuatavanApplication.getInstance()
                        .stopService(new Intent(
                                        QuatavanApplication.getInstance(), DownloadOfflineDataIntentServiceV2.class));
    }

    public void startOfflineDataDownServices() {

        // 开始离线人脸
        Log.i(TAG, "开始离线人脸下载");
        Log.i(TAG, "开始离线钥匙下载");

        // Starting an already running service does not create a second one. Android delivers the
        // new Intent to the running instance.
        QuatavanApplication.getInstance()
                        .startService(new Intent(
                                        QuatavanApplication.getInstance(), DownloadOfflineDataIntentServiceV2.class));

    }

    public void unbinding() {
        // The server is contacted only when a community code is set and is not whitespace-only.
        // Otherwise the user gets a toast saying there is no binding to remove.
        if (!StringUtils.isEmpty(QuatavanApi.COMMUNITY_CODE) && !StringUtils.isBlank(QuatavanApi.COMMUNITY_CODE)) {
            // 解绑

            QuatavanApiService.getInstance()
                           .unBindCommunity(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                               @Override
                               public void onSuccess(JsonObject jres) {
                                   // The dialog is cancelled before parsing, so it closes even if
                                   // reading the response throws.
                                   QuatavanApplication.getInstance().cancelDialog();
                                   try {
                                       LogUtil.d(TAG, "onSuccess resolve thread in main" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                                       // A missing "result" or "msg" field makes get() return
                                       // null, and the call on it throws. The catch below only
                                       // logs this, so the user sees no toast in that case.
                                       String result = jres.get("result").getAsString();
                                       String msg = jres.get("msg").getAsString();

                                       if (result != null && result.equals("SUCCESS")) {
                                           // The settings are reset before clearOlderData, and the
                                           // setup activity is launched last, after local data is
                                           // gone.
                                           resetCommunitySetting();
                                           clearOlderData();
                                           AppManager.startCodeScanNewSetupActivity(QuatavanApplication.getInstance());
                                       } else {
                                           Toast.makeText(QuatavanApplication.getInstance(), "处理错误, 由于" + msg, Toast.LENGTH_SHORT)
                                                .show();
                                       }
                                   } catch (Exception e) {
                                       LogUtil.d(TAG, "处理返回数据出错:" + e.toString());
                                   }
                               }

                               @Override
                               public void onFailure(String url, String error_code, String error_msg) {
                                   // The url and error code are ignored. The user only gets a
                                   // generic retry message.
                                   Toast.makeText(QuatavanApplication.getInstance(), "解绑失败， 请稍后重试", Toast.LENGTH_SHORT)
                                        .show();
                               }
                           });
        } else {
            Toast.makeText(QuatavanApplication.getInstance(), "无小区绑定信息, 无需解绑", Toast.LENGTH_SHORT)
                 .show();
        }
    }

    public void resetCommunitySetting() {
        Log.i(TAG, "重置小区api code");

        // Blanks all seven stored community and entrance strings. QuatavanApi's in-memory code and
        // URL are reset before the single commit writes them.
        SharedPreferences setting = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("community_code", "");
        editor.putString("api_url", "");
        editor.putString("community_name", "");
        editor.putString("entrance_id", "");
        editor.putString("entrance_name", "");
        editor.putString("entrance_location_name", "");
        editor.putString("entrance_location", "");

        QuatavanApi.resetCommunityApiAndCode();
        editor.commit();
    }

    public void sendOfflineUpdateAction() {
        LogUtil.d(TAG, "sendOfflineUpdateAction");

        Intent intent = new Intent();
        intent.setAction("QUATAVAN_OFFLINE_UPDATE_ACTION");

        // Sent through the application's sendLocalBroadcast rather than Context.sendBroadcast.
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }
}
