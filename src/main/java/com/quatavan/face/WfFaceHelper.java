/*
 * Keeps the face-recognition settings and working folders for the wffrapp engine in one shared
 * instance. Settings live in the "face_config" shared preferences. reset and resetBase copy them
 * into fields, and the setters write them back. Turning the engine on or off marks the app for a
 * restart, which restartAtIdle carries out. init pushes threshold, spoofing and asset path into
 * wffrapp and runs one-time setup steps keyed by version codes stored in preferences. Other
 * methods handle enrollment, offline records named by minute, database wiping and status checks,
 * body-detect broadcasts, and loading native libraries for the stored version and device ABI.
 */
package com.quatavan.face;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.quatavan.utils.DateUtil;

import com.quatavan.common.QuatavanApplication;
import com.quatavan.db.DBService;
import com.quatavan.db.OfflineManager;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class WfFaceHelper {

    public static final String LOG_TAG = "WfFaceHelper";
    public static final String INTENT_KEY_FACECODE = "faceCode";

    public static final Integer STATE_ENABLED = 1;
    public static final Integer STATE_DISABLED = 0;

    /**
     * Must stay above instance: static fields initialise in text order, and the constructor calls
     * reset, which reads this map through getSerialPortIndex. If instance were built first, the
     * map would still be null at that point.
     */
    private static final Map<String, Integer> serialIndexMap = getSerialPortIndexMap();
    /**
     * This is built eagerly when the class loads. QuatavanApplication must already hold its instance
     * by then, because the constructor reads the application context from it.
     */
    private static WfFaceHelper instance = new WfFaceHelper();

    /**
     * Each flag is true only when its stored int equals STATE_ENABLED (1). A missing key or any
     * other number counts as off.
     */
    private boolean enabled, maskEnabled, bodyDetectEnabled,
            androidFaceDetectEnabled, spoofingEnabled, simpleSpoofingEnabled;
    /**
     * init sets filePath to the asset path with a trailing separator.
     */
    private String version, filePath = "";
    /**
     * bodyDetectPortIndex stays -1 when the stored port name is not in serialIndexMap.
     */
    private int threshold, bodyDetectPortIndex = -1;
    private String spoofingLevel = "";
    private String pcDir = "pc";
    private String tempDir = "download_temp";         // 下载临时图片保存地址
    private String tempDirBase64 = "base64_temp";         // 下载临时图片保存地址
    private String dirBase64 = "base64";         // 下载转换 base64 图片保存地址
    private String offlineDir = "offline";         // 离线人脸记录保存地址

    private String faceUpdate = "face_update";

    /**
     * Volatile so a write from one thread is seen by others; nothing else here synchronises on it.
     */
    private volatile boolean detecting = false;

    public boolean isDetecting() {
        return detecting;
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    /**
     * Like the other folder getters, this builds a path under wffrapp.getAssetPath(), creates the
     * folder and any parents when missing, and returns the path with no trailing separator.
     */
    public String getDownloadTempDir() {
        File file = new File(wffrapp.getAssetPath() + File.separator + tempDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + tempDir;
    }

    public String getDownloadBase64TempDir() {
        File file = new File(wffrapp.getAssetPath() + File.separator + tempDirBase64);
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + tempDirBase64;
    }

    public String getBase64Dir() {
        File file = new File(wffrapp.getAssetPath() + File.separator + dirBase64);
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + dirBase64;
    }

    public String getFaceUpdateDir() {
        File file = new File(wffrapp.getAssetPath() + File.separator + faceUpdate);
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + faceUpdate;
    }

    public String getPcDir() {
        File file = new File(wffrapp.getAssetPath() + File.separator + pcDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + pcDir;
    }

    public String getWffrdbpcDir() {
        File file = new File(wffrapp.getAssetPath() + File.separator + "wffrdbpc");
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + "wffrdbpc";
    }

    public String getWffrdbpcTestDirA() {
        File file = new File(wffrapp.getAssetPath() + File.separator + "wffrdbpc_test_a");
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + "wffrdbpc_test_a";
    }

    public String getWffrdbpcTestDirB() {
        File file = new File(wffrapp.getAssetPath() + File.separator + "wffrdbpc_test_b");
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + "wffrdbpc_test_b";
    }

    /**
     * Empties pc/wffrdbpc but keeps the folder itself. Any failure is swallowed. This is a
     * different folder from getWffrdbpcDir, which sits directly under the asset path.
     */
    public void cleanPcDir() {
        try {
            File file = new File(wffrapp.getAssetPath() + File.separator + pcDir + File.separator + "wffrdbpc");
            if (file.exists()) {
                FileUtils.cleanDirectory(file);
            }
        } catch (Exception e) {
        }
    }

    public String getOfflineFaceRecordDir() {
        File file = new File(wffrapp.getAssetPath() + File.separator + offlineDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return wffrapp.getAssetPath() + File.separator + offlineDir;
    }

    // 删除离线人脸数据文件
    public void deleteOfflineFaceRecord() {
        try {
            // getOfflineFaceRecordDir creates the folder first, so cleanDirectory always has a
            // directory to act on; it removes files and subfolders alike.
            FileUtils.cleanDirectory(new File(getOfflineFaceRecordDir()));
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    /**
     * 离线文件过期清除
     */
    public void cleanOfflineFaceRecord() {
        try {
            // Only .txt files at the top level are listed, because the false flag turns off
            // recursion.
            Collection<File> files = FileUtils.listFiles(new File(getOfflineFaceRecordDir()), new String[]{"txt"}, false);
            if (files == null) {
                return;
            }
            long currentTime = TimeUtil.currentTimeMillis();
            for (File file : files) {
                if (file == null || !file.exists()) {
                    continue;
                }
                String name = cn.trinea.android.common.util.FileUtils.getFileNameWithoutExtension(file.getAbsolutePath());
                LogUtil.i(LOG_TAG, "offline.face.filename: " + name);
                try {
                    // Names come from freeOfflineFaceRecordTime. A file named for the minute 25
                    // hours ago gives a difference of about 90,000,000 ms, which is above
                    // 86,400,000, so it is deleted. One from 23 hours ago is kept.
                    Date date = DateUtil.parse(name, "yyyyMMddHHmm");
                    LogUtil.i(LOG_TAG, "file.date: " + DateUtil.format(date, "yyyyMMddHHmm"));
                    if (currentTime - date.getTime() > OFFLINE_RECORD_TIME) {
                        LogUtil.i(LOG_TAG, "file 过期删除");
                        file.delete();
                    }
                } catch (Exception e) {
                    LogUtil.e(LOG_TAG, e);
                    file.delete();
                }
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    /**
     * The current minute as yyyyMMddHHmm, moved on a minute at a time while a record file of that
     * name exists (同一分钟内已有文件时顺延一分钟，保留已有记录).
     */
    private String freeOfflineFaceRecordTime() {
        Date date = TimeUtil.newDate();
        String time = DateUtil.format(date, "yyyyMMddHHmm");
        // If the current minute's file exists, the next minute is tried, and so on. A name can
        // therefore lie minutes ahead of the clock, and cleanOfflineFaceRecord then expires that
        // file the same number of minutes later.
        while (new File(getOfflineFaceRecordDir() + File.separator + time + ".txt").exists()) {
            date = new Date(date.getTime() + 60000L);
            time = DateUtil.format(date, "yyyyMMddHHmm");
        }
        return time;
    }

    /**
     * 保存离线人脸数据文件
     */
    public void saveOfflineFaceRecord(String json) {
        try {
            // isBlank also covers null and empty, so null or whitespace-only JSON writes nothing.
            if (StringUtils.isEmpty(json) || StringUtils.isBlank(json)) {
                return;
            }
            String time = freeOfflineFaceRecordTime();
            StringBuffer sb = new StringBuffer();
            sb.append(time);
            sb.append(".txt");
            // The name comes from freeOfflineFaceRecordTime, so an existing record is not
            // overwritten. The text is written as UTF-8.
            FileUtils.write(new File(getOfflineFaceRecordDir() + File.separator + sb), json, "utf-8");
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    /**
     * 保存离线人脸数据文件
     */
    public File saveOfflineFaceRecordFile(String json) {
        try {
            if (StringUtils.isEmpty(json) || StringUtils.isBlank(json)) {
                return null;
            }
            String time = freeOfflineFaceRecordTime();
            StringBuffer sb = new StringBuffer();
            sb.append(time);
            sb.append(".txt");
            File file = new File(getOfflineFaceRecordDir() + File.separator + sb);
            FileUtils.write(file, json, "utf-8");
            return file;
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * 单张照片注册
     */
    public boolean registerUser(String bRegPerson, String filePath) {
        LogUtil.i(LOG_TAG, "registerUser: " + bRegPerson);
        // Refused while wffrapp.currentState is above zero. Success means the engine returned 0.
        if (wffrapp.currentState > 0) {
            return false;
        }
        return wffrapp.runEnrollFromJpegFile(filePath, bRegPerson) == 0;
    }

    /**
     * 多张照片注册
     */
    public boolean registerUser(String bRegPerson, List<String> fileArr) {
        LogUtil.i(LOG_TAG, "registerUser: " + bRegPerson);
        // A null or empty list fails before the engine state is checked.
        if (fileArr == null || fileArr.isEmpty()) {
            return false;
        }
        if (wffrapp.currentState > 0) {
            return false;
        }
        LogUtil.i(LOG_TAG, "registerUser.images: " + (fileArr != null ? fileArr.size() : 0));
        return wffrapp.runEnrollFromJpegFiles(bRegPerson, fileArr) == 0;
    }

    /**
     * When face recognition is off this reports success without doing anything. Otherwise it only
     * clears user faces through OfflineManager and leaves the engine's wffrdb folder alone.
     */
    public boolean deleteFaceDb() {
        if (!this.isEnabled()) {
            return true;
        }
        try {
            OfflineManager.getInstance().cleanUserFaces();
            return true;
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return false;
    }

    /**
     * 从本地库中清除人脸数据
     */
    public boolean resetDb() {
        if (!this.isEnabled()) {
            return true;
        }
        // The steps run in order: empty the wffrdb folder, reset face rows in DBService, then
        // wffrapp.deleteDatabase. An exception returns false, but steps already done stay done.
        String path = wffrapp.getAssetPath() + File.separator + "wffrdb";
        try {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                FileUtils.cleanDirectory(file);
            }
            DBService.getInstance().resetFaceToUnrecord();
            wffrapp.deleteDatabase();
            return true;
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return false;
    }

    public boolean deleteDb() {
        try {
            // Local data is cleared even when face recognition is off, unlike resetDb. Only then
            // does the disabled check return early.
            OfflineManager.getInstance().clearLocalData();
            if (!this.isEnabled()) {
                return true;
            }
            String path = wffrapp.getAssetPath() + File.separator + "wffrdb";
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                FileUtils.cleanDirectory(file);
            }
            OfflineManager.getInstance().cleanUserFaces();
            wffrapp.deleteDatabase();
            // Offline record files are wiped last, after the engine database.
            deleteOfflineFaceRecord();
            return true;
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return false;
    }

    /**
     * 获取本地库中人脸数量
     */
    public int getLocalFaceCount() {
        if (!this.isEnabled()) {
            return -1;
        }
        // Names are read only once getDatabase returns 0. The result is -1 when disabled, when
        // that call fails, or when there are no names; 0 is a valid empty count.
        if (wffrapp.getDatabase() == 0) {
            Object[] objects = wffrapp.getDatabaseNames();
            if (objects != null) {
                return objects.length;
            }
        }
        return -1;
    }

    /**
     * Same checks as getLocalFaceCount, but each failure gets its own label: disabled, names
     * unavailable, or database read failure.
     */
    public String getLocalFaceCountString() {
        if (!this.isEnabled()) {
            return "未启用";
        }
        if (wffrapp.getDatabase() == 0) {
            Object[] objects = wffrapp.getDatabaseNames();
            if (objects != null) {
                return String.valueOf(objects.length);
            }
            return "获取错误";
        }
        return "读取错误";
    }

    //校验本地人脸库文件
    public boolean checkDbDatFile() {
        try {
            File dbFile = new File(new StringBuilder().append(wffrapp.getAssetPath()).append("/wffrdb/db.dat").toString());
            // A missing db.dat counts as valid. Only a zero-length file or an exception gives
            // false.
            if (!dbFile.exists()) {
                return true;
            }
            if (dbFile.exists() && dbFile.length() <= 0) {
                return false;
            }
            if (dbFile.exists() && dbFile.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Labels the same cases as checkDbDatFile, adding a distinct label when an exception is
     * thrown.
     */
    public String checkDbDatFileString() {
        try {
            File dbFile = new File(new StringBuilder().append(wffrapp.getAssetPath()).append("/wffrdb/db.dat").toString());
            if (!dbFile.exists()) {
                return "不存在";
            }
            if (dbFile.exists() && dbFile.length() <= 0) {
                return "文件为空";
            }
            if (dbFile.exists() && dbFile.length() > 0) {
                return "正常";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "读取异常";
        }
        return "未读取";
    }

    // 授权文件
    public boolean hasPermLic() {
        try {
            // Checks only that the license file exists, not what it contains.
            File file = new File(new StringBuilder().append(wffrapp.getAssetPath()).append("/perm.lic").toString());
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 授权文件
    public boolean hasLiclist() {
        try {
            File file = new File(new StringBuilder().append(wffrapp.getAssetPath()).append("/liclist.dat").toString());
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setThreshold(int threshold) {
        // Values outside 55..100 become 55: 40 and 120 both store 55, while 60 stays 60. The
        // engine is not updated here; init passes the threshold to wffrapp.
        if (threshold < 55 || threshold > 100) {
            this.threshold = 55;
        } else {
            this.threshold = threshold;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("threshold", this.threshold);
        editor.commit();
    }

    public int getThreshold() {
        // Clamped again on read, so a field set by other paths still returns a value in 55..100.
        return threshold < 55 || threshold > 100 ? 55 : threshold;
    }

    public void reset() {
        SharedPreferences prefs = getPreferences();
        // Missing keys fall back to disabled, threshold 55, an empty port (index -1) and version
        // "v741".
        Integer state = prefs.getInt("state", STATE_DISABLED);
        Integer maskState = prefs.getInt("mask_state", STATE_DISABLED);
        Integer bodyDetectState = prefs.getInt("bodyDetectState", STATE_DISABLED);
        Integer androidFaceDetectState = prefs.getInt("androidFaceDetectState", STATE_DISABLED);
        Integer spoofingState = prefs.getInt("spoofingState", STATE_DISABLED);
        Integer simpleSpoofingState = prefs.getInt("simpleSpoofingState", STATE_DISABLED);
        String spoofingLevel = prefs.getString("spoofingLevel", "");
        int threshold = prefs.getInt("threshold", 55);
        if (threshold < 55 || threshold > 100) {
            this.threshold = 55;
        } else {
            this.threshold = threshold;
        }
        bodyDetectPortIndex = getSerialPortIndex(prefs.getString("port", ""));
        this.enabled = STATE_ENABLED.equals(state);
        this.maskEnabled = STATE_ENABLED.equals(maskState);
        this.bodyDetectEnabled = STATE_ENABLED.equals(bodyDetectState);
        this.androidFaceDetectEnabled = STATE_ENABLED.equals(androidFaceDetectState);
        this.spoofingEnabled = STATE_ENABLED.equals(spoofingState);
        this.simpleSpoofingEnabled = STATE_ENABLED.equals(simpleSpoofingState);
        this.spoofingLevel = spoofingLevel;
        this.version = prefs.getString("version", "v741");
    }

    // 与 reset 相同，但不读取启用状态
    public void resetBase() {
        SharedPreferences prefs = getPreferences();
        Integer bodyDetectState = prefs.getInt("bodyDetectState", STATE_DISABLED);
        Integer maskState = prefs.getInt("mask_state", STATE_DISABLED);
        Integer androidFaceDetectState = prefs.getInt("androidFaceDetectState", STATE_DISABLED);
        Integer spoofingState = prefs.getInt("spoofingState", STATE_DISABLED);
        Integer simpleSpoofingState = prefs.getInt("simpleSpoofingState", STATE_DISABLED);
        String spoofingLevel = prefs.getString("spoofingLevel", "");
        int threshold = prefs.getInt("threshold", 55);
        if (threshold < 55 || threshold > 100) {
            this.threshold = 55;
        } else {
            this.threshold = threshold;
        }
        bodyDetectPortIndex = getSerialPortIndex(prefs.getString("port", ""));
        this.bodyDetectEnabled = STATE_ENABLED.equals(bodyDetectState);
        this.maskEnabled = STATE_ENABLED.equals(maskState);
        this.androidFaceDetectEnabled = STATE_ENABLED.equals(androidFaceDetectState);
        this.spoofingEnabled = STATE_ENABLED.equals(spoofingState);
        this.simpleSpoofingEnabled = STATE_ENABLED.equals(simpleSpoofingState);
        this.spoofingLevel = spoofingLevel;
        this.version = prefs.getString("version", "v741");
    }

    public String getVersion() {
        return version;
    }

    public boolean isV741() {
        return "v741".equals(getVersion());
    }

    public boolean isSimpleSpoof() {
        return "v741".equals(getVersion());
    }

    public boolean openSimpleSpoof() {
        // getInstance returns the same object as this, since instance is the only one built. The
        // result is true only for version v741 with simple spoofing turned on.
        WfFaceHelper helper = WfFaceHelper.getInstance();
        return helper.isSimpleSpoof() && helper.isSimpleSpoofingEnabled();
    }

    public void setVersion(String version) {
        // An unsupported version changes neither the preference nor the field.
        if (!Constant.isSupport(version)) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("version", version);
        this.version = version;
        editor.commit();
    }

    public void setEnabled() {
        LogUtil.d(LOG_TAG, "setEnabled");
        //已启用，直接返回
        if (this.isEnabled()) {
            return;
        }
        // Only a real change sets needRestart. reset then reloads the fields, so isEnabled
        // reflects the new state immediately while the restart waits for restartAtIdle.
        needRestart = true;
        getPreferences().edit().putInt("state", STATE_ENABLED).commit();
        reset();
    }

    private boolean needRestart = false;

    public void setDisabled() {
        LogUtil.d(LOG_TAG, "setDisabled");
        //未启用，直接返回
        if (!this.isEnabled()) {
            return;
        }
        // Mirrors setEnabled, including marking the app for a restart.
        needRestart = true;
        getPreferences().edit().putInt("state", STATE_DISABLED).commit();
        reset();
    }

    public void restartAtIdle() {
        if (!needRestart) {
            return;
        }
        // The flag is cleared before restarting, so a second call does nothing until the state
        // changes again.
        needRestart = false;
        QuatavanApplication.getInstance().restartApplication();
    }

    public static WfFaceHelper getInstance() {
        return instance;
    }

    private Context context;
    private DBService dbService;
    private OfflineManager dbManager;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reading the application context requires QuatavanApplication to be set up first. reset runs
     * last so every field is loaded from preferences before getInstance can return the object.
     */
    private WfFaceHelper() {
        this.context = QuatavanApplication.getInstance().getApplicationContext();
        this.dbService = DBService.getInstance();
        this.dbManager = OfflineManager.getInstance();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        reset();
    }

    public String getFaceTempPath() {
        // Lives under the app's private files directory, not under the engine asset path like the
        // other folders.
        return context.getFilesDir() + File.separator + FACE_IMAGE_TEMP_PATH;
    }

    public void init() {
        // reset runs first so the stored on/off state decides whether any engine call happens.
        // When disabled, init returns before touching wffrapp.
        reset();
        if (!this.isEnabled()) {
            return;
        }
        AssetFileManager assetFileManager = AssetFileManager.getInstance();
        SharedPreferences prefs = getPreferences();
        int threshold = getThreshold();
        // The int threshold, already clamped to 55..100, is passed to the engine as a float.
        wffrapp.SetRecognitionThreshold(Integer.valueOf(threshold).floatValue());
        wffrapp.SetMinFaceDetectionSizePercent(15);
        wffrapp.setAndroidVerbose(false);

        // Online licensing is turned on only for that one community code.
        if ("50191".equals(QuatavanApplication.getInstance().getCommunityCode()))
            wffrapp.SetOnlineLicensing(true);
        else
            wffrapp.SetOnlineLicensing(false);

        // When spoofing is on, sensitivity is set only if the stored level is a key in
        // FaceDetectService.spoofingLevelMap. Otherwise the engine keeps whatever sensitivity it
        // already had.
        if (this.isSpoofingEnabled()) {
            wffrapp.recognitionSpoofing = 1;
            int spoofingSensitivity = this.getSpoofingSensitivity(this.spoofingLevel);
            if (spoofingSensitivity != -1) {
                wffrapp.SetSpoofingSensitivity(spoofingSensitivity);
            }
        } else {
            wffrapp.recognitionSpoofing = 0;
        }

        this.filePath = assetFileManager.getFilePath() + File.separator;
        LogUtil.i(LOG_TAG, "version: " + this.getVersion());
        LogUtil.i(LOG_TAG, "asset path: " + this.filePath);
        LogUtil.i(LOG_TAG, "spoofing: " + wffrapp.recognitionSpoofing);
        LogUtil.i(LOG_TAG, "spoofingSensitivity: " + wffrapp.GetSpoofingSensitivity());
        LogUtil.i(LOG_TAG, "spoofingRecognitionThreshold: " + wffrapp.GetRecognitionThreshold());
        LogUtil.i(LOG_TAG, "minFaceSizePercent: " + wffrapp.GetMinFaceDetectionSizePercent());
        // The asset path is set before the one-time steps below, which may point it elsewhere.
        wffrapp.setAssetPath(this.filePath);
        wffrapp.SetDeleteExistingNamePCDBUpdate(1);
        LogUtil.i(LOG_TAG, "GetDeleteExistingNamePCDBUpdate: " + wffrapp.GetDeleteExistingNamePCDBUpdate());
        // Runs while the stored marker is below this code. The marker is written only after the
        // asset copy returns, so an exception from the copy leaves the step to run again on the
        // next init.
        if (20220322 > prefs.getInt("initialized_source_v741_version_code", 0)) {
            try {
                // Creates wffrdbpc under the v741 asset path. The assignment inside this
                // expression also sets filePath to that folder.
                File wffrdbpc = new File(this.filePath = assetFileManager.getFilePath("v741") + File.separator + "/wffrdbpc");
                if (!wffrdbpc.exists()) {
                    wffrdbpc.mkdir();
                }
            } catch (Exception e) {
            }
            assetFileManager.copyFilesFromAssets("v741");
            prefs.edit().putInt("initialized_source_v741_version_code", 20220322).commit();
        }
        // The marker is committed before the work, so this step runs at most once even if a later
        // line throws. It resets face_check_time_v4 in offline_data, forces v741, re-points the
        // asset path, sets and pushes threshold 60, then clears face data with resetDb.
        if (20190217 > prefs.getInt("initialized_version_code", 0)) {
            prefs.edit().putInt("initialized_version_code", 20190217).commit();
            SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("offline_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("face_check_time_v4", 0);
            editor.commit();
            this.setVersion("v741");
            this.filePath = assetFileManager.getFilePath() + File.separator;
            wffrapp.setAssetPath(this.filePath);
            setThreshold(60);
            wffrapp.SetRecognitionThreshold(Integer.valueOf(getThreshold()).floatValue());
            LogUtil.i(LOG_TAG, "new asset path: " + wffrapp.getAssetPath());
            LogUtil.i(LOG_TAG, "set threshold: " + wffrapp.GetRecognitionThreshold());
            LogUtil.d(LOG_TAG, "delete face db");
            // getInstance() is this same object.
            getInstance().resetDb();
        }
        // With version v741 the engine uses detection algorithm type 1. The log lines that follow
        // record the resulting settings and whether both license files are present.
        if (this.isV741()) {
            wffrapp.SetDetectionAlgoType(1);
            LogUtil.i(LOG_TAG, "GetSingleCamSpoofThreshold: " + wffrapp.getSingleCamSpoofThreshold());
            LogUtil.i(LOG_TAG, "GetDetectionAlgoType: " + wffrapp.GetDetectionAlgoType());
            LogUtil.i(LOG_TAG, "hasLiclist: " + hasLiclist());
            LogUtil.i(LOG_TAG, "hasPermLic: " + hasPermLic());
        }
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("face_config", Context.MODE_PRIVATE);
    }

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long OFFLINE_RECORD_TIME = 86400000L;    // 离线缓存毫秒

    public static final String FACE_IMAGE_TEMP_PATH = "temp/faces";

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMaskEnabled() {
        return maskEnabled;
    }

    public boolean isBodyDetectEnabled() {
        return this.bodyDetectEnabled;
    }

    public boolean isAndroidFaceDetectEnabled() {
        return this.androidFaceDetectEnabled;
    }

    public boolean isSpoofingEnabled() {
        return this.spoofingEnabled;
    }

    public boolean isSimpleSpoofingEnabled() {
        return this.simpleSpoofingEnabled;
    }

    public int getBodyDetectPortIndex() {
        return this.bodyDetectPortIndex;
    }

    public void delayStartBodyDetect(final Context context, long delay) {
        LogUtil.d(LOG_TAG, "delayStartBodyDetect: " + delay);
        // context is only checked for null and is not otherwise used.
        if (context == null) {
            return;
        }
        if (!this.isBodyDetectEnabled()) {
            return;
        }
        // A no-argument Handler binds to the calling thread's Looper, so this must be called from
        // a thread that has one, such as the main thread. The enabled flag is checked again by
        // startBodyDetect when the delay ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(LOG_TAG, "startBodyDetect");
                startBodyDetect();
            }
        }, delay);
    }

    public void startBodyDetect() {
        // Start is sent only when body detection is enabled. Stop is sent unconditionally.
        if (!this.isBodyDetectEnabled()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_BODY_DETECT_START_ACTION ");
        localBroadcastManager.sendBroadcast(intent);
    }

    public void stopBodyDetect() {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_BODY_DETECT_STOP_ACTION");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an anonymous HashMap subclass that maps four serial device names to indices 0 through
     * 3.
     */
    private static Map<String, Integer> getSerialPortIndexMap() {
        return new HashMap<String, Integer>() {
            {
                put("/dev/ttyGS0", 0);
                put("/dev/ttyGS1", 1);
                put("/dev/ttyGS2", 2);
                put("/dev/ttyGS3", 3);
            }
        };
    }

    private int getSerialPortIndex(String portName) {
        Map<String, Integer> map = WfFaceHelper.serialIndexMap;
        // An unknown or empty port name gives -1.
        return map.containsKey(portName) ? map.get(portName) : -1;
    }

    private int getSpoofingSensitivity(String spoofingLevel) {
        Map<String, Integer> map = FaceDetectService.spoofingLevelMap;
        // -1 means the level is not in the map, and init then leaves the engine's sensitivity as
        // it is.
        return map.containsKey(spoofingLevel) ? map.get(spoofingLevel) : -1;
    }

    public void initFaceSources() {
        AssetFileManager.getInstance().copySources();
    }

    public void loadFaceLibs() {
        // armeabi-v7a is the default and arm64-v8a is used on 64-bit devices. A library therefore
        // loads from filesDir/sources/<version>/libs/arm64-v8a/<lib> on such a device.
        String abi = "armeabi-v7a";
        if (QuatavanApplication.getInstance().isArm64()) {
            abi = "arm64-v8a";
        }
        LogUtil.d(LOG_TAG, "abi: " + abi);
        // Reads the same "face_config" file as getPreferences, but through the application
        // directly, so it does not rely on this object's context field.
        String faceVersion = QuatavanApplication.getInstance().getSharedPreferences("face_config", Context.MODE_PRIVATE)
                .getString("version", "v741");
        LogUtil.d(LOG_TAG, "face.version: " + faceVersion);
        try {
            File filesDir = QuatavanApplication.getInstance().getFilesDir();
            LogUtil.d(LOG_TAG, "files dir: " + filesDir.getAbsolutePath());
            File sourceFolder = new File(filesDir.getAbsolutePath() + File.separator + "sources" + File.separator);
            if (!sourceFolder.exists()) {
                sourceFolder.mkdirs();
            }
            // An unknown version makes libs null, and the loop then throws a NullPointerException
            // that is caught and logged, as is a library that does not load.
            String[] libs = AssetFileManager.SOURCE_LIB_MAP.get(faceVersion);
            // Libraries load in array order. The first failure jumps to the catch and skips the
            // rest.
            for (String lib : libs) {
                File file = new File(filesDir.getAbsolutePath() + File.separator + "sources" + File.separator + faceVersion + "/libs/" + abi + File.separator + lib);
                LogUtil.i(LOG_TAG, "load lib: " + file.getAbsolutePath());
                System.load(file.getAbsolutePath());
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

}
