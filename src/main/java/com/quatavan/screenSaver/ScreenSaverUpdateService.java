/*
 * Keeps the screen-saver ad media on disk in step with the ad server, using two timers on separate
 * Timer threads. The fetch timer asks for the ad list for the screen's slot every 3 minutes. When
 * the response hash differs from the stored one, or the last save was incomplete, it downloads new
 * files into the medias directory, replaces the stored descriptor sets and hash in the
 * "screen_saver" preferences, and broadcasts an update. The cleanup timer later reads those same
 * descriptor sets and deletes old files that no descriptor names. The isDownLoading and saveAll
 * fields pass state between the fetch task and saveMedias.
 */
package com.quatavan.screenSaver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import cn.quatavan.utils.CryptoUtil;
import cn.quatavan.utils.DownLoadUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.JlbAdsApi;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;
import com.quatavan.util.ScreenUtil;
import com.quatavan.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

public class ScreenSaverUpdateService extends Service {

    private static final String TAG = "ScreenSaverUService";

    /**
     * 获取文件存放目录
     */
    private String getSaveDir() {
        // Files live under the app's private files directory; convertJsonObject builds target
        // paths from this, and the cleanup task scans it.
        return this.getFilesDir().getAbsolutePath() + "/medias";
    }

    private JlbAdsApi jlbAdsApi;
    /**
     * Set for the whole download-and-store step so another fetch pass does not start a second
     * download.
     */
    private boolean isDownLoading = false;
    /**
     * Reset to true before each save; saveMedias sets it false when any entry throws, and the
     * stored value forces a retry on the next poll.
     */
    private boolean saveAll = true;
    private Timer timer = new Timer();
    private Timer clearFileTimer = new Timer();// 广告文件清除timer

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "屏保内容更新服务初始化成功");
        super.onCreate();
        // First fetch after 2 minutes, then every 3 minutes.
        timer.schedule(timerTask, 2 * 60 * 1000, 3 * 60 * 1000);// 2分钟延迟，3分钟一次
        jlbAdsApi = JlbAdsApi.getInstance();
        // First cleanup after 1 minute, then every 2*24*60*60*1000 = 172,800,000 ms, which still
        // fits in an int.
        clearFileTimer.schedule(clearFileTimerTask, 1 * 60 * 1000, 2 * 24 * 60 * 60 * 1000);// 1分钟延迟，2天一次
    }

    /**
     * 计时器用于发送获取服务端最新广告资料任务
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            String playPosition = "";
            // A device whose size type is "13.3" uses the 13.3 slot; any other device uses the
            // 21.5 slot.
            if (ScreenUtil.getScreenSizeType(ScreenSaverUpdateService.this) == "13.3") {
                playPosition = "Entrance_Home_13.3_V1";
            } else {
                playPosition = "Entrance_Home_21.5_V1";
            }
            LogUtil.d(TAG, "当前广告位标识：" + playPosition);
            //获取广告数据列表
            JsonObject jsonObject = jlbAdsApi.getAdMediasV2(playPosition);
            // Only a "result" of "OK" is processed; otherwise the server's "message" is logged and
            // nothing is stored.
            if (jsonObject.has("result") && jsonObject.get("result").getAsString().equals("OK")) {
                LogUtil.i(TAG, "获取到屏保信息为:" + jsonObject);
                SharedPreferences prefs = getSharedPreferences("screen_saver", Context.MODE_PRIVATE);
                String currentMD5 = prefs.getString("screen_saver_media_md5", "");
                Boolean allSaved = prefs.getBoolean("screen_saver_media_all", true);
                // The hash of the whole response, with a fixed suffix, is what gets compared, so
                // any change in the response triggers a save; an empty stored hash never matches.
                String newMd5 = CryptoUtil.md5Code(jsonObject.toString()) + "VersionJson";
                // Descriptors saved on the last pass; saveMedias uses them to skip files that were
                // already downloaded.
                HashSet<String> oldJsonSet = (HashSet<String>) prefs.getStringSet("screen_saver_media_json_values", new HashSet<String>());//原来储存的 json list
                HashSet<String> oldDefaultJsonSet = (HashSet<String>) prefs.getStringSet("screen_saver_default_ad_json_values", new HashSet<String>());
                LogUtil.i(TAG, "new ads md5: " + newMd5);
                LogUtil.i(TAG, "local ads md5: " + currentMD5);
                int cycleTimes = (jsonObject.has("cycleTimes") ? jsonObject.get("cycleTimes").getAsInt() : 0);
                JsonArray ads = (jsonObject.has("medias") ? jsonObject.get("medias").getAsJsonArray() : new JsonArray());
                JsonArray defaultAds = (jsonObject.has("defaultAdMedias") ? jsonObject.get("defaultAdMedias").getAsJsonArray() : new JsonArray());

                LogUtil.i(TAG, "medias:" + ads.toString());
                LogUtil.i(TAG, "defaultAd medias:" + defaultAds.toString());

                // Saves when the content changed or when the previous save left saveAll false, so
                // failed downloads are retried even if the response is identical.
                if (!currentMD5.equals(newMd5) || !allSaved) {
                    if (isDownLoading) {
                        LogUtil.d(TAG, "已在下载或资料无变化，等待下次轮回吧");
                    } else {
                        isDownLoading = true;//防止重复下载
                        saveAll = true;

                        // The returned sets contain only ads from this response, so descriptors
                        // for ads the server dropped are removed from storage and their files
                        // become eligible for cleanup.
                        Set<String> mediasSet = saveMedias(ads, oldJsonSet);
                        Set<String> defaultAdsSet = saveMedias(defaultAds, oldDefaultJsonSet);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("screen_saver_media_md5", newMd5);
                        editor.putStringSet("screen_saver_media_json_values", mediasSet);
                        editor.putStringSet("screen_saver_default_ad_json_values", defaultAdsSet);
                        editor.putBoolean("screen_saver_media_all", saveAll);
                        editor.putInt("screen_saver_media_cycle_times", cycleTimes);
                        // commit writes synchronously, so receivers of the broadcast sent below
                        // read the new values.
                        editor.commit();
                        isDownLoading = false;
                        saveAll = true;

                        //发送广播消息
                        LogUtil.i(TAG, "发送屏保信息更新广播消息");
                        Intent intent = new Intent();
                        intent.setAction(BroadcastFilterAction.QUATAVAN_SCREEN_SAVER_UPDATE_ACTION);
                        sendBroadcast(intent);
                    }
                } else {
                    LogUtil.d(TAG, "已在下载或资料无变化，等待下次轮回吧");
                }
            } else {
                String message = "";
                if (jsonObject.has("message")) {
                    message = jsonObject.get("message").getAsString();
                }
                LogUtil.d(TAG, "广告数据请求返回错误信息:" + message);
            }
        }
    };

    /**
     * 文件清除计时器
     */
    private TimerTask clearFileTimerTask = new TimerTask() {
        @Override
        public void run() {
            LogUtil.d(TAG, "---执行广告视频文件清除----》");
            SharedPreferences prefs = QuatavanApplication.getInstance().getSharedPreferences("screen_saver", Context.MODE_PRIVATE);
            // A null default lets the null checks below skip a set that was never stored.
            Set<String> mediasSet = prefs.getStringSet("screen_saver_media_json_values", null);
            Set<String> defaultAdsSet = prefs.getStringSet("screen_saver_default_ad_json_values", null);
            Set<String> fileNames = new HashSet<String>();
            JsonObject jo;
            try {
                if (null != mediasSet && mediasSet.size() > 0) {
                    String jsons[] = (String[]) mediasSet.toArray(new String[mediasSet.size()]);
                    for (int i = 0; i < jsons.length; i++) {
                        jo = new GsonBuilder().create().fromJson(
                                jsons[i], JsonObject.class);
                        if (!jo.isJsonNull() && jo.has("filename") && !jo.get("filename").isJsonNull()) {
                            fileNames.add(jo.get("filename").getAsString());
                        }
                    }
                }
                if (null != defaultAdsSet && defaultAdsSet.size() > 0) {
                    String jsons[] = (String[]) defaultAdsSet.toArray(new String[defaultAdsSet.size()]);
                    for (int i = 0; i < jsons.length; i++) {
                        jo = new GsonBuilder().create().fromJson(
                                jsons[i], JsonObject.class);
                        if (!jo.isJsonNull() && jo.has("filename") && !jo.get("filename").isJsonNull()) {
                            fileNames.add(jo.get("filename").getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "media解析为JsonObject出错,不作删除");
                return;
            }
            try {
                File file = new File(getSaveDir());
                Long currentTime = TimeUtil.currentTimeMillis();
                // 3 hours = 10,800,000 ms.
                final Long expiredMiniSeconds = 3 * 60 * 60 * 1000L;//3小时的毫秒
                if (file.isDirectory() && file.exists()) {
                    for (File childFile : file.listFiles()) {
                        // A file is deleted only when all three hold; for example, an unreferenced
                        // file modified 4 hours ago is deleted, while one modified 2 hours ago is
                        // kept.
                        if (childFile.isFile() && (currentTime - childFile.lastModified()) > expiredMiniSeconds && !fileNames.contains(childFile.getName())) {
                            LogUtil.d(TAG, "删除视频文件 ： " + childFile.getName());
                            FileUtils.deleteQuietly(childFile);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Normalizes each ad and downloads its file unless an old descriptor has the same targetPath.
     * It returns the descriptors to store: reused ones, plus new ones whose download returned a
     * non-null name. An ad that throws is left out and clears saveAll.
     */
    private Set<String> saveMedias(JsonArray ads, Set<String> oldJsonSet) {
        Set<String> adsJsonSet = new HashSet<String>();
        boolean download;
        String filename;
        JsonObject jsonObject;
        for (JsonElement jsonElement : ads) {
            try {
                jsonObject = convertJsonObject(jsonElement.getAsJsonObject());
                LogUtil.i(TAG, jsonObject.get("url"));
                download = true;
                // Matches on targetPath, which is built from id and extension, so an ad whose id
                // and extension are unchanged is not downloaded again.
                for (Object obj : oldJsonSet) {
                    try {
                        String str = obj.toString();
                        JsonObject jo = new GsonBuilder().create().fromJson(str, JsonObject.class);
                        // An old descriptor without targetPath throws here, and the inner catch
                        // skips it as a match candidate.
                        LogUtil.d(TAG, jo.get("targetPath").getAsString() + "=" + jsonObject.get("targetPath").getAsString());
                        if (jo.has("targetPath") && jo.get("targetPath").getAsString().equals(jsonObject.get("targetPath").getAsString())) {
                            download = false;
                        }
                    } catch (Exception e) {
                        LogUtil.d(TAG, " String转Json出错,略过。" + e.getMessage());
                    }
                }
                if (download) {
                    LogUtil.i(TAG, "download medias: " + jsonObject.get("url").getAsString());
                    // The file is saved under the normalized filename in the medias directory.
                    filename = DownLoadUtil.downloadFile(jsonObject.get("url").getAsString(), getSaveDir(), jsonObject.get("filename").getAsString());
                    LogUtil.i(TAG, "保存路径为：" + filename + ", jsonElement:" + jsonElement.toString());
                    if (null != filename) {//保存成功则加入列表
                        adsJsonSet.add(jsonObject.toString());
                    }
                } else {
                    LogUtil.i(TAG, "exists medias: " + jsonObject.get("targetPath").getAsString() + "，" + jsonObject.get("url").getAsString());
                    adsJsonSet.add(jsonObject.toString());//已存在的这批也要继续加入
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "保存屏保文件出错," + e.getMessage());
                saveAll = false;
                e.printStackTrace();
            }
        }
        return adsJsonSet;
    }

    /**
     * Copies the known fields into a new object with defaults, and derives filename and
     * targetPath. For example, id "42" with no "ext" gives "42.mp4" and "<medias dir>/42.mp4",
     * while ext "jpg" gives ".jpg". Without an id, filename and targetPath stay empty.
     */
    private JsonObject convertJsonObject(JsonObject ele) {
        JsonObject resultObject = new JsonObject();
        String ext = (ele.has("ext") ? "." + ele.get("ext").getAsString() : ".mp4");//扩展名
        String url = (ele.has("url") ? ele.get("url").getAsString() : "");//资料地址
        String id = "";
        String filename = "";
        if (ele.has("id")) {
            id = ele.get("id").getAsString();//文件名
            filename = id + ext;
            // A name such as "../x" or "a/b" resolves outside the directory, and the exception
            // thrown here is caught in saveMedias.
            if (!isInsideSaveDir(filename)) {
                throw new IllegalArgumentException("invalid media filename: " + filename);
            }
        }
        String targetPath = (filename != "" ? getSaveDir() + "/" + filename : "");//存储路径
        String orderId = (ele.has("orderId") ? ele.get("orderId").getAsString() : "");
        String advertiserId = (ele.has("advertiserId") ? ele.get("advertiserId").getAsString() : "");
        String startTime = (ele.has("startTime") ? ele.get("startTime").getAsString() : "");
        String stopTime = (ele.has("stopTime") ? ele.get("stopTime").getAsString() : "");
        String videoTime = (ele.has("videoTime") ? ele.get("videoTime").getAsString() : "");
        int seq = (ele.has("seq") ? ele.get("seq").getAsInt() : 0);
        // A missing "esell" is added as null, which Gson stores as a JSON null member.
        JsonObject esell = (ele.has("esell") ? ele.get("esell").getAsJsonObject() : null);
        resultObject.addProperty("id", id);
        resultObject.addProperty("suffix", ext);
        resultObject.addProperty("filename", filename);
        resultObject.addProperty("url", url);
        resultObject.addProperty("videoTime", videoTime);
        resultObject.addProperty("targetPath", targetPath);
        resultObject.addProperty("orderId", orderId);
        resultObject.addProperty("startTime", startTime);
        resultObject.addProperty("stopTime", stopTime);
        resultObject.addProperty("advertiserId", advertiserId);
        resultObject.addProperty("seq", seq);
        resultObject.add("esell", esell);
        return resultObject;
    }

    /**
     * Resolves both paths canonically and accepts the name only when the resolved file's parent is
     * exactly the save directory; an I/O failure counts as outside.
     */
    private boolean isInsideSaveDir(String filename) {
        try {
            File base = new File(getSaveDir()).getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels both timers and their tasks and drops the references, so no fetch or cleanup
        // starts after destruction.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (clearFileTimer != null) {
                clearFileTimer.cancel();
                clearFileTimer = null;
            }
            if (clearFileTimerTask != null) {
                clearFileTimerTask.cancel();
                clearFileTimerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
