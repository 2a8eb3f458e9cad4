/*
 * Keeps the device's prompt sounds on disk and tracks which file to play for door opening, prize
 * wins and expired identity. A prompt list arrives as the "QUATAVAN_OPEN_SAVE_AUDIO_LIST" intent
 * and goes to onHandleIntent, then saveAudioList and AudioListSaveTask. That task downloads new
 * entries into files/audios/list and stores them as JSON strings under "audio_list" in the
 * "audio_config" preferences. A timer polls JlbAdsApi for ad sounds every six minutes, downloads
 * them into files/audios/adList and stores them under "audio_ad_list". After each save,
 * loadAudioByDevice or loadAudioByAd refreshes the cached path fields that the getters read, and a
 * daily timer deletes stale files from both folders.
 */
package com.quatavan.openAudio;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import cn.quatavan.utils.CryptoUtil;
import cn.quatavan.utils.DownLoadUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatavan.base.quatavan.JlbAdsApi;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

/**
 * 更新提示音资源的服务
 */
public class AudioUpdateService extends BaseService {
    public static final String TAG = "AudioUpdateService";

    public AudioUpdateService(){
        super("AudioUpdateService");
    }
    /**
     * The four path fields below are caches filled by loadAudioByDevice and loadAudioByAd; an
     * empty string means "not set", and the getters then fall back to the next source.
     */
    private String deviceOpenAudioPath = "";  //设备的开门提示音路径
    private String deviceOpenRewardAudioPath = ""; //设备的中奖提示音路径
    private String defaultOpenAudioPath = "";  //设备的默认开门提示音路径
    private String defaultOpenRewardAudioPath = ""; //设备的默认中奖提示音路径
    private String defaultErrorIdentityAudioPath = "";  //默认的提示身份过期提提示音路径
    /**
     * Set from the first stored ad entry; when non-empty it takes precedence over every other open
     * sound.
     */
    private String adOpenAudioPath = "";  //广告提示音路径
    private Timer clearFileTimer = new Timer();
    private Timer adDownloadTimer = new Timer();
    private JlbAdsApi jlbAdsApi;
    /**
     * Set while the ad task walks the downloaded list; a run that finds it true returns before
     * downloading or rewriting "audio_ad_list".
     */
    private boolean isDownLoading = false;
    /**
     * Runs about 50 seconds after onCreate and then every 24 hours, pruning each folder against
     * its own stored list.
     */
    private TimerTask clearFileTimerTask = new TimerTask() {

        @Override
        public void run() {
            LogUtil.d(TAG, "---执行音频文件清除----》");
            clearFromList(getAudioList(), getAudioListDir());
            clearFromList(getAdAudioList(), getAdAudioListDir());
        }
    };
    /**
     * Static guard checked and set by saveAudioList and cleared at the end of
     * AudioListSaveTask.run; while true, further save requests are ignored.
     */
    private static Boolean audioListSaving = false;  //是否正在保存音频序列
    private AudioListSaveTask audioListSaveTask = new AudioListSaveTask();  //保存音频序列的任务

    //广告提示音信息更新线程
    private TimerTask adDownloadTimerTask = new TimerTask() {

        // Runs about 2 seconds after onCreate, then every 360000 ms (six minutes), and rebuilds
        // the stored ad list from the server response.
        @Override
        public void run() {
            // 获取广告信息
            JsonObject jsonObject = jlbAdsApi.getAdAudios();
            // Only a response whose "result" is the string "OK" is used; any other response is
            // logged and the previously stored ad list and files stay untouched.
            if (jsonObject.isJsonNull() || !jsonObject.has("result") || jsonObject.get("result").isJsonNull() || !(jsonObject.get("result").getAsString().equals("OK"))) {
                String message = jsonObject.has("message") ? jsonObject.get("message").getAsString() : "";
                LogUtil.d(TAG, "声音广告请求返回错误信息:"+message);
                return;
            }
            LogUtil.i(TAG, "获取到广告声音信息为:"+jsonObject);

            // 解析并保存信息到本地环境
            HashSet<String> set = new HashSet<>();
            SharedPreferences sp = AudioUpdateService.this.getSharedPreferences("audio_config", MODE_PRIVATE);
            JsonArray audios = new JsonArray();
            // When "audios" is missing or not an array, the list stays empty; the run then stores
            // an empty set, so the ad prompt is cleared and the device or default sound plays.
            if (jsonObject.has("audios") && !jsonObject.get("audios").isJsonNull() && jsonObject.get("audios").isJsonArray()) {
                audios = jsonObject.get("audios").getAsJsonArray();
            }
            LogUtil.i(TAG, "audios:"+audios.toString());
            // 如果处于下载中，则跳过
            if (isDownLoading) {
                LogUtil.d(TAG, "声音广告已在下载中");
                return;
            }
            isDownLoading = true;
            // Each entry is normalised first; it is kept only if a stored entry already has the
            // same id and md5, or if the new download's file hash matches. A failed download (null
            // path) or any exception drops just that entry.
            for (JsonElement jsonElement : audios) {
                try {
                    JsonObject jsonObject1 = jsonElement.getAsJsonObject();
                    JsonObject resJsonObject = convert2AdJsonObject(jsonObject1);
                    LogUtil.i(TAG, resJsonObject.get("url"));
                    //下载文件
                    if (!isAdExist(resJsonObject.get("id").getAsString(), resJsonObject.get("md5").getAsString())) {
                        String fileAbsPath = DownLoadUtil.downloadFile(resJsonObject.get("url").getAsString(), getAdAudioListDir(), resJsonObject.get("filename").getAsString());
                        LogUtil.i(TAG, "保存路径为：" + fileAbsPath + ", jsonElement:"+jsonElement.toString());
                        if (fileAbsPath == null) {
                            continue;
                        }
                        // 对比文件md5
                        File adAdudioFile = new File(fileAbsPath);
                        String fileMd5 = CryptoUtil.md5File(adAdudioFile);
                        // The expected hash is upper-cased before an exact string comparison with
                        // the computed file hash; on mismatch the downloaded file stays on disk
                        // but is not recorded.
                        if (fileMd5.equals(resJsonObject.get("md5").getAsString().toUpperCase())) {
                            set.add(resJsonObject.toString());
                        }
                    } else {
                        LogUtil.i(TAG, "exists ad audio: " + resJsonObject.get("targetPath").getAsString() + "，" + resJsonObject.get("url").getAsString());
                        set.add(resJsonObject.toString());
                    }
                } catch (Exception e) {
                    LogUtil.d(TAG, "保存屏保文件出错," + e.getMessage());
                    e.printStackTrace();
                }
            }
            // The new set replaces "audio_ad_list" outright, so ads missing from this response are
            // forgotten; their files become eligible for the daily cleanup once older than three
            // hours.
            SharedPreferences.Editor editor = sp.edit();
            //存入set值
            editor.putStringSet("audio_ad_list", set);
            editor.commit();

            isDownLoading = false;
            // 更新当前提示音路径
            AudioUpdateService.instance.loadAudioByAd();
        }
    };

    /**
     * jlbAdsApi is assigned before the ad timer is scheduled because the ad task calls it on its
     * first run. getInstance is static, so loadAudio runs on the static instance, which is created
     * with the constructor if none is set.
     */
    @Override
    public void onCreate() {
        LogUtil.i(TAG,"开门音频更新服务初始化成功");
        super.onCreate();

        jlbAdsApi = JlbAdsApi.getInstance();

        //更新当前提示音
        this.getInstance().loadAudio();

        // The filter's action is the same one onHandleIntent handles, so a local broadcast of a
        // new prompt list ends in saveAudioList.
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_SAVE_AUDIO_LIST"));

        //设置定时清除不用的缓存文件定时器，每一天清除一次
        clearFileTimer.schedule(clearFileTimerTask, 1000 * 50, 1000 * 60 * 60 * 24);

        // 定时更新广告信息
        adDownloadTimer.schedule(adDownloadTimerTask, 2000, 360000L);
    }

    /**
     * 从列表中清理不用的音频文件
     *
     * @param contrastList  跟路径下的音频文件名比较的列表
     * @param resourceDir   要清理缓存文件的路径
     */
    private void clearFromList(ArrayList<JsonObject> contrastList, String resourceDir) {
        // Names of every stored entry that has a "filename" are collected; files with these names
        // are never deleted here, whatever their age.
        Set filenameSet = new HashSet<String>();
        for (int i = 0; i < contrastList.size(); i++) {
            JsonObject jsonObj = contrastList.get(i);
            if (!jsonObj.isJsonNull() && jsonObj.has("filename") && !jsonObj.get("filename").isJsonNull()) {
                filenameSet.add(jsonObj.get("filename").getAsString());
            }
        }

        try {
            File resourceFile = new File(resourceDir);
            // A file is deleted only if it is a regular file, was last modified more than 3 hours
            // (10,800,000 ms) ago, and is not listed. For example, an unlisted file from 4 hours
            // ago is removed, while an unlisted file from 2 hours ago is kept until a later run.
            // Any exception ends the pass silently.
            Long currentTime = TimeUtil.currentTimeMillis();
            //文件存放的最长时间3个小时
            Long audioPlayTimeout = 1000 * 60 * 60 * 3L;
            //获取存储音频资源文件目录音频文件
            if (resourceFile.isDirectory()&&resourceFile.exists()) {
                File[] files = resourceFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isFile() && (currentTime - file.lastModified()) > audioPlayTimeout && !filenameSet.contains(file.getName())) {
                        LogUtil.d(TAG, "删除音频文件 ： " + resourceDir + "/" + file.getName());
                        FileUtils.deleteQuietly(file);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取当前提示音的文件路径
     *
     * @return
     */
    public String getCurrentOpenAudioPath() {
        // 首选广告提示音
        if (!this.adOpenAudioPath.isEmpty()) {
            // Precedence is ad, then the device's chosen sound, then the default. For example,
            // with no stored ads and "audio_open" matching a downloaded entry, the device path is
            // returned.
            return adOpenAudioPath;
        }
        if (!this.deviceOpenAudioPath.isEmpty()) {
            return this.deviceOpenAudioPath;
        }
        return this.defaultOpenAudioPath;
    }

    /**
     * 获取当前奖品提示音的文件路径
     *
     * @return
     */
    public String getCurrentRewardAudioPath() {
        // Prize sounds never use the ad path, only the device choice or the default.
        if(!this.deviceOpenRewardAudioPath.isEmpty()){
            return this.deviceOpenRewardAudioPath;
        }

        return this.defaultOpenRewardAudioPath;
    }

    /**
     * 获取当前提示身份过期的提示音的路径
     * @return
     */
    public String getCurrentErrorIdentityAudioPath(){
        // No per-device choice exists for this sound; the value comes only from the entry flagged
        // isDefaultErrorIdentityAudio.
        return this.defaultErrorIdentityAudioPath;
    }

    /**
     * The two loads set disjoint fields, so their order only matters for timing, not for the
     * result.
     */
    public void loadAudio(){
        loadAudioByAd();
        loadAudioByDevice();
    }

    /**
     * The list is built from a hash set, so which ad counts as the first one follows the set's
     * iteration order, not the server's order. An entry without a usable "targetPath" clears the
     * ad path.
     */
    public void loadAudioByAd() {
        // 加载广告声音

        ArrayList<JsonObject> audioList = this.getAdAudioList();
        if (audioList.size() > 0) {
            JsonObject jsonObject = audioList.get(0).getAsJsonObject();
            this.adOpenAudioPath = (jsonObject == null || jsonObject.isJsonNull() || !jsonObject.has("targetPath") || jsonObject.get("targetPath").isJsonNull()) ? "" : jsonObject.get("targetPath").getAsString();
        } else {
            this.adOpenAudioPath = "";
        }
    }

    /**
     * Resolves every non-ad path from "audio_list". Only entries marked isDownloaded are
     * considered. The selected ids are read from "audio_open" and "audio_open_reward", with "0" as
     * the default when unset.
     */
    public void loadAudioByDevice() {
        String deviceAudioPath = "";
        String deviceRewardAudioPath = "";
        SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("audio_config", MODE_PRIVATE);
        //获取当前提示音的id
        String deviceAudioId = sp.getString("audio_open","0");
        String deviceRewardAudioId = sp.getString("audio_open_reward","0");
        //在集合中获取提示音信息
        HashSet<String> audioList = (HashSet<String>) sp.getStringSet("audio_list", new HashSet<>());
        Iterator<String> it = audioList.iterator();
        while(it.hasNext()){
            try {
                String audioJsonTxt = it.next().toString();
                Gson gson = new GsonBuilder().create();
                JsonObject jsonObj = gson.fromJson(audioJsonTxt, JsonObject.class);
                // The default fields are overwritten by each flagged entry, so the last one met in
                // set order wins. They are never cleared when no entry is flagged, unlike the
                // device fields, which start at "" on every call.
                if(jsonObj != null && !jsonObj.isJsonNull() && jsonObj.has("isDownloaded") && !jsonObj.get("isDownloaded").isJsonNull() && jsonObj.get("isDownloaded").getAsBoolean()){
                    if(jsonObj.has("isDefaultOpenAudio") && !jsonObj.get("isDefaultOpenAudio").isJsonNull() && jsonObj.get("isDefaultOpenAudio").getAsBoolean()) {
                        this.defaultOpenAudioPath =  jsonObj.has("targetPath") && !jsonObj.get("targetPath").isJsonNull() ? jsonObj.get("targetPath").getAsString() : "";
                    }
                    if(jsonObj.has("isDefaultRewardAudio") && !jsonObj.get("isDefaultRewardAudio").isJsonNull() && jsonObj.get("isDefaultRewardAudio").getAsBoolean()) {
                        this.defaultOpenRewardAudioPath = jsonObj.has("targetPath") && !jsonObj.get("targetPath").isJsonNull() ? jsonObj.get("targetPath").getAsString() : "";
                    }
                    if(jsonObj.has("isDefaultErrorIdentityAudio") && !jsonObj.get("isDefaultErrorIdentityAudio").isJsonNull() && jsonObj.get("isDefaultErrorIdentityAudio").getAsBoolean()){
                        this.defaultErrorIdentityAudioPath = jsonObj.has("targetPath") && !jsonObj.get("targetPath").isJsonNull() ? jsonObj.get("targetPath").getAsString() : "";
                    }
                    if(jsonObj.has("id") && !jsonObj.get("id").isJsonNull()){
                        // For example, with "audio_open" set to "12" and a downloaded entry whose
                        // id is "12", that entry's targetPath becomes the device open sound. If no
                        // entry matches, the field ends up "" and getCurrentOpenAudioPath falls
                        // back to the default.
                        if(deviceAudioId.equals(jsonObj.get("id").getAsString())){
                            deviceAudioPath = jsonObj.has("targetPath") && !jsonObj.get("targetPath").isJsonNull() ? jsonObj.get("targetPath").getAsString() : "";
                        }
                        if(deviceRewardAudioId.equals(jsonObj.get("id").getAsString())){
                            deviceRewardAudioPath = jsonObj.has("targetPath") && !jsonObj.get("targetPath").isJsonNull() ? jsonObj.get("targetPath").getAsString() : "";
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.d(TAG,"getCurrentAudioFile字串转json解析失败");
            }
        }
        this.deviceOpenAudioPath = deviceAudioPath;
        this.deviceOpenRewardAudioPath = deviceRewardAudioPath;
    }

    /**
     * 获取在设备上的提示音列表
     * @return
     */
    public ArrayList<JsonObject> getAudioList(){
        return this.getList("audio_list");
    }

    /**
     * 获取在设备上的广告声音列表
     *
     * @return
     */
    public ArrayList<JsonObject> getAdAudioList() {
        return this.getList("audio_ad_list");
    }

    /**
     * 根据配置键获取在设备上的音频列表
     * @return
     */
    private ArrayList<JsonObject> getList(String spKeyName){
        // Parses each stored JSON string; strings that fail to parse are logged and skipped, so
        // the result can be shorter than the stored set.
        ArrayList<JsonObject> audioList = new ArrayList<JsonObject>();
        SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("audio_config", MODE_PRIVATE);
        //在集合中获取提示音信息
        HashSet<String> audioOrginList = (HashSet<String>) sp.getStringSet(spKeyName, new HashSet<>());
        Iterator<String> it = audioOrginList.iterator();
        while(it.hasNext()){
            try {
                String audioJsonTxt = it.next().toString();
                Gson gson = new GsonBuilder().create();
                JsonObject jsonObj = gson.fromJson(audioJsonTxt, JsonObject.class);
                if(jsonObj != null && !jsonObj.isJsonNull()){
                    audioList.add(jsonObj);
                }
            } catch (Exception e) {
                LogUtil.d(TAG,"audio list字串转json解析失败");
            }
        }
        return audioList;
    }

    /**
     * 获取APP的提示音的文件夹
     *
     * @return
     */
    private String getAudioListDir() {
        // Folder for prompt-list files; convertJsonObject builds each targetPath from it and
        // checks that filenames stay inside it.
        return getFilesDir().getAbsolutePath() + "/audios/list";
    }

    /**
     * 获取APP的广告提示音的文件夹
     * @return
     */
    private String getAdAudioListDir() {
        // Folder for ad files, used by the ad download, by convert2AdJsonObject and by the
        // cleanup.
        return getFilesDir().getAbsolutePath() + "/audios/adList";
    }

    /**
     * 把提示音列表信息保存到本地配置
     * @param jsonArray
     */
    public void saveAudioList(JsonArray jsonArray){
        // A request arriving while a save is in progress is dropped, not queued. run() is called
        // directly, so downloads happen on the calling thread and the method returns only after
        // the preferences are written.
        if(AudioUpdateService.audioListSaving){
            return;
        }
        //同步保存音频列表文件
        AudioUpdateService.audioListSaving = true;
        this.audioListSaveTask = new AudioListSaveTask();
        this.audioListSaveTask.setList(jsonArray);
        this.audioListSaveTask.run();
    }

    /**
     * 保存音频列表信息的任务
     */
    class AudioListSaveTask implements Runnable {
        /**
         * The incoming list set by saveAudioList just before run; each element is expected to be a
         * JSON object.
         */
        private JsonArray list;

        /**
         * 设置音频更新消息
         *
         * @param list
         */
        public void setList(JsonArray list) {
            this.list = list;
        }

        /**
         * 保存音频列表到本地配置文件
         */
        @Override
        public void run() {
            //获取本地文件中的所有提示音信息
            HashSet<String> set = new HashSet<String>();
            // Reads the currently stored entries, which decide whether each incoming item needs a
            // download.
            SharedPreferences sp = AudioUpdateService.this.getSharedPreferences("audio_config", MODE_PRIVATE);
            HashSet<String> audioList = (HashSet<String>) sp.getStringSet("audio_list", new HashSet<>());
            LogUtil.i(TAG, "localAudioListSize:" + audioList.size());
            // An incoming item counts as already present only when a stored entry has the same
            // non-empty id, isDownloaded true, and the same md5. Any difference, such as a changed
            // md5 for the same id, triggers a fresh download to the same filename.
            for (JsonElement jsonElement : list) {
                try {
                    JsonObject resJsonObject = jsonElement.getAsJsonObject();
                    resJsonObject = convertJsonObject(resJsonObject);
                    String localAudioJsonTxt = "";
                    boolean isNew = true;
                    Iterator<String> it = audioList.iterator();
                    while (it.hasNext()) {
                        try {
                            localAudioJsonTxt = it.next().toString();
                            Gson gson = new GsonBuilder().create();
                            JsonObject jsonObj = gson.fromJson(localAudioJsonTxt, JsonObject.class);
                            //判断如果是新添加的提示音
                            if (!resJsonObject.get("id").getAsString().isEmpty() && jsonObj.has("id") && !jsonObj.get("id").isJsonNull()
                                    && resJsonObject.get("id").getAsString().equals(jsonObj.get("id").getAsString()) && jsonObj.has("isDownloaded")
                                    && !jsonObj.get("isDownloaded").isJsonNull() && jsonObj.get("isDownloaded").getAsBoolean() && jsonObj.has("md5")
                                    && !jsonObj.get("md5").isJsonNull() && jsonObj.get("md5").getAsString().equals(resJsonObject.get("md5").getAsString())) {
                                isNew = false;
                            }
                        } catch (Exception e) {
                            LogUtil.d(TAG, " String转Json出错,略过。" + e.getMessage());
                        }
                    }
                    if (isNew) {
                        String targetPath = DownLoadUtil.downloadFile(resJsonObject.get("url").getAsString(), getAudioListDir(), resJsonObject.get("filename").getAsString());
                        // A failed download returns null and the item is left out of the new set.
                        // An existing item is kept and marked downloaded without fetching again.
                        if (targetPath != null) {
                            resJsonObject.addProperty("isDownloaded", true);
                            set.add(resJsonObject.toString());
                        }
                    } else {
                        resJsonObject.addProperty("isDownloaded", true);
                        set.add(resJsonObject.toString());
                    }
                } catch (Exception e) {
                    LogUtil.d(TAG, "保存提示音文件出错," + e.getMessage());
                    e.printStackTrace();
                }
            }
            // The new set replaces "audio_list" entirely, so stored items absent from the incoming
            // list are dropped. An empty incoming list empties the stored list.
            SharedPreferences.Editor editor = sp.edit();
            //存入set值
            editor.putStringSet("audio_list", set);
            editor.commit();

            // 更新当前提示音路径
            if (AudioUpdateService.instance != null) {
                // Re-resolves the device and default paths so the getters reflect the list just
                // saved.
                AudioUpdateService.instance.loadAudioByDevice();
            }

            // Cleared only after the write and reload, so a request arriving during the save is
            // dropped.
            AudioUpdateService.audioListSaving = false;
        }
    }

    /**
     * 把原始的json转换为新的JsonObject
     * 增加默认的以下的值
     * suffix：文件的后缀
     * filename：文件的名称
     * targetPath：存储的绝对路径
     * @param jsonObject
     * @return
     */
    private JsonObject convertJsonObject(JsonObject jsonObject){
        // Builds a fresh object holding only the known fields, with defaults for missing keys. For
        // example, {"id":"7","ext":"mp3"} gives suffix ".mp3", filename "7.mp3" and targetPath
        // ".../audios/list/7.mp3". Without "id", filename and targetPath are "", and the default
        // flags fall back to false.
        JsonObject jsonObj = new JsonObject();
        String suffix = jsonObject.has("ext") ? "." + jsonObject.get("ext").getAsString() : "";
        String url =  jsonObject.has("url") ?  jsonObject.get("url").getAsString() : "";
        String name =  jsonObject.has("name") ?  jsonObject.get("name").getAsString() : "";
        String id = !jsonObject.has("id") ? "" : jsonObject.get("id").getAsString();
        String filename = jsonObject.has("id") ? (id + suffix) : "";
        // A filename that does not resolve directly inside the list folder, such as one built from
        // an id like "../x", throws. The caller catches this per item, so only that item is
        // dropped.
        if (!filename.isEmpty() && !isInsideDir(getAudioListDir(), filename)) {
            throw new IllegalArgumentException("invalid audio filename: " + filename);
        }
        String targetPath = filename != "" ? getAudioListDir() + "/" + filename : "";
        String md5 = !jsonObject.has("md5") ? "" : jsonObject.get("md5").getAsString();
        boolean isDefaultOpenAudio = jsonObject.has("isDefaultOpenAudio") ? jsonObject.get("isDefaultOpenAudio").getAsBoolean() : false;
        boolean isDefaultRewardAudio = jsonObject.has("isDefaultRewardAudio") ? jsonObject.get("isDefaultRewardAudio").getAsBoolean() : false;
        boolean isDefaultErrorIdentityAudio = jsonObject.has("isDefaultErrorIdentityAudio") ? jsonObject.get("isDefaultErrorIdentityAudio").getAsBoolean() : false;

        jsonObj.addProperty("id", id);
        jsonObj.addProperty("suffix", suffix);
        jsonObj.addProperty("filename", filename);
        jsonObj.addProperty("url", url);
        jsonObj.addProperty("name", name);
        jsonObj.addProperty("targetPath", targetPath);
        jsonObj.addProperty("md5", md5);
        jsonObj.addProperty("isDefaultOpenAudio", isDefaultOpenAudio);
        jsonObj.addProperty("isDefaultRewardAudio", isDefaultRewardAudio);
        jsonObj.addProperty("isDefaultErrorIdentityAudio", isDefaultErrorIdentityAudio);

        return jsonObj;
    }

    /**
     * 把原始的json转换为新的JsonObject
     * 增加默认的以下的值
     * suffix：文件的后缀
     * filename：文件的名称
     * targetPath：存储的绝对路径
     *
     * @param jsonObject
     * @return
     */
    private JsonObject convert2AdJsonObject(JsonObject jsonObject){
        // Same normalisation as convertJsonObject, but paths point to the ad folder and no default
        // flags are added. The id and md5 produced here are what isAdExist compares later.
        JsonObject jsonObj = new JsonObject();
        String suffix = jsonObject.has("ext") ? "." + jsonObject.get("ext").getAsString() : "";
        String url =  jsonObject.has("url") ?  jsonObject.get("url").getAsString() : "";
        String name =  jsonObject.has("name") ?  jsonObject.get("name").getAsString() : "";
        String id = !jsonObject.has("id") ? "" : jsonObject.get("id").getAsString();
        String filename = jsonObject.has("id") ? (id + suffix) : "";
        if (!filename.isEmpty() && !isInsideDir(getAdAudioListDir(), filename)) {
            throw new IllegalArgumentException("invalid audio filename: " + filename);
        }
        String targetPath = filename != "" ? getAdAudioListDir() + "/" + filename : "";
        String md5 = !jsonObject.has("md5") ? "" : jsonObject.get("md5").getAsString();

        jsonObj.addProperty("id", id);
        jsonObj.addProperty("suffix", suffix);
        jsonObj.addProperty("filename", filename);
        jsonObj.addProperty("url", url);
        jsonObj.addProperty("name", name);
        jsonObj.addProperty("targetPath", targetPath);
        jsonObj.addProperty("md5", md5);

        return jsonObj;
    }
    //判断文件名是否直接位于指定目录下
    private boolean isInsideDir(String dir, String filename) {
        // Both paths are canonicalised, and the target must have the base folder as its direct
        // parent. For example, "a/b.mp3" fails because its parent is the folder's "a" subfolder.
        // An IOException during canonicalisation counts as outside.
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    //判断已保存的广告提示音记录中是否存在相同id和md5的项
    private boolean isAdExist(String id, String fileMd5){
        // Matches on exact id and md5 strings among stored entries that also have a "targetPath"
        // key. Only the stored record is checked, not whether the file is still on disk.
        SharedPreferences sp = this.getSharedPreferences("audio_config", MODE_PRIVATE);
        //在集合中获取提示音信息
        HashSet<String> set = (HashSet<String>) sp.getStringSet("audio_ad_list", new HashSet<>());
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            try {
                String localAudioJsonTxt = it.next().toString();
                Gson gson = new GsonBuilder().create();
                JsonObject jsonObj = gson.fromJson(localAudioJsonTxt, JsonObject.class);
                if (jsonObj.has("targetPath") && jsonObj.has("id") && jsonObj.get("id").getAsString().equals(id) && jsonObj.has("md5") && jsonObj.get("md5").getAsString().equals(fileMd5)) {
                            return true;
                }
            }catch (Exception e){
                LogUtil.d(TAG," String转Json出错,略过。"+e.getMessage());
            }
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without an action is ignored; the only action acted on is the prompt-list
        // save.
        if(intent.getAction() == null){
            return;
        }

        JsonParser jsonParser = new JsonParser();
        switch (intent.getAction()){
            case "QUATAVAN_OPEN_SAVE_AUDIO_LIST":
                // A missing or unparseable "list" extra leaves an empty array, which is still
                // saved. For example, a malformed extra empties "audio_list" and the device sounds
                // fall back to "".
                JsonArray audioList = new JsonArray();
                try {
                    audioList = jsonParser.parse(intent.getStringExtra("list")).getAsJsonArray();
                } catch (Exception e) {}
                this.saveAudioList(audioList);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling both timers stops any further cleanup and ad runs. Clearing the static
        // instance makes AudioListSaveTask skip its reload.
        try {
            //服务销毁时，清除相关变量
            if (instance != null) {
                instance = null;
            }
            if (audioListSaveTask != null) {
                audioListSaveTask = null;
            }
            if (clearFileTimer != null) {
                clearFileTimer.cancel();
                clearFileTimer = null;
            }
            if (adDownloadTimer != null) {
                adDownloadTimer.cancel();
                adDownloadTimer = null;
            }

            if (clearFileTimerTask != null) {
                clearFileTimerTask.cancel();
                clearFileTimerTask = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; work arrives only through intents.
        return null;
    }

    /**
     * Shared handle used by the ad task, AudioListSaveTask and onCreate to reach the path fields;
     * onDestroy resets it to null.
     */
    public static AudioUpdateService instance = null;

    /**
     * Creates an instance with the plain constructor when none is set, and returns the same object
     * until onDestroy clears it.
     */
    public static AudioUpdateService getInstance() {
        if (AudioUpdateService.instance == null) {
            AudioUpdateService.instance = new AudioUpdateService();
        }
        return AudioUpdateService.instance;
    }
}
