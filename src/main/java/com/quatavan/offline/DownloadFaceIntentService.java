/*
 * Syncs face records from the server into the local database and then enrolls or removes them in
 * the face engine, running as a download intent service. onHandleIntent falls back to the
 * update-all command and, when the face helper is enabled, calls processCommand, which goes
 * through command to updateFace. updateFace fetches records after the latest stored image time,
 * saves them in imageTime order and then hands off to enrollFace. enrollFace takes up to 100
 * unsynced rows, downloads missing images, checks their MD5, registers each person and marks its
 * record state. A single resultBundle is shared by the stop receiver and the work path, and it is
 * sent to the caller's ResultReceiver.
 */
package com.quatavan.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import cn.quatavan.utils.CryptoUtil;
import cn.quatavan.utils.DownLoadUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.db.DBService;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.service.background.DownloadIntentService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 同步人脸 Intent Service
 *
 */
@Deprecated
public class DownloadFaceIntentService extends DownloadIntentService {

    public static final String LOG_TAG = "DownloadFaceIntentService";

    public DownloadFaceIntentService() {
        super("DownloadFaceIntentService");
    }

    /**
     * Set from each handled intent. The stop receiver uses whichever receiver was set last and
     * skips the send while it is still null.
     */
    ResultReceiver resultReceiver;
    /**
     * One Bundle reused across all starts and sent both on completion and on stop, so a STATE set
     * by a stop stays in later sends.
     */
    Bundle resultBundle = new Bundle();
    private BroadcastReceiver runningReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        LogUtil.d(LOG_TAG, "onStartCommand.startId: " + startId);
        // Only start id 1 registers the stop receiver. Any later start asks to stop with its own
        // id before handing the intent to super.
        if (startId == 1) {
            runningReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On the stop broadcast, STATE_STOP is reported with RESULT_SUCCEED, and then
                    // the service stops with the captured start id 1.
                    resultBundle.putInt(Constant.STATE, Constant.STATE_STOP);
                    if (null != resultReceiver) {
                        resultReceiver.send(Constant.RESULT_SUCCEED, resultBundle);
                    }
                    stopSelf(startId);
                }
            };
            // Registered on the application context, so onDestroy has to unregister it on that
            // same context.
            QuatavanApplication.getInstance().registerReceiver(runningReceiver, new IntentFilter("QUATAVAN_FACE_DOWNLOAD_STOP_ACTION"));
        } else {
            stopSelf(startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // If this extra is missing, the send below throws, and the exception is only logged.
            resultReceiver = intent.getParcelableExtra(Constant.RECEIVE_DATA);
            String command = intent.getStringExtra("command");
            // An absent, empty or whitespace-only command becomes COMMAND_UPDATE_ALL. The value
            // has no further effect, because command always runs updateFace.
            if (StringUtils.isEmpty(command) || StringUtils.isBlank(command)) {
                command = Constant.COMMAND_UPDATE_ALL;
            }
            // When the face helper is disabled nothing is synced, but the bundle is still sent.
            if (WfFaceHelper.getInstance().isEnabled()) {
                processCommand(command, resultBundle);
            }
            resultReceiver.send(Constant.RESULT_SUCCEED, resultBundle);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        QuatavanApplication.getInstance().unregisterReceiver(runningReceiver);
        super.onDestroy();
        LogUtil.d(LOG_TAG, "onDestroy");
    }

    @Override
    public Bundle command(String command, Bundle resultBundle) {
        // Ignores the command string, so every command performs the full face sync followed by
        // enrollment.
        return updateFace(resultBundle);
    }

    @Override
    public Bundle processCommand(String action, Bundle bundle) {
        LogUtil.d(LOG_TAG, "processCommand: " + action + " bundle: " + bundle);
        return command(action, bundle);
    }

    /**
     * 删除指令 删除人脸
     * 添加指令 添加人脸
     */
    private Bundle updateFace(Bundle resultBundle) {
        try {
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return resultBundle;
            }
            // The latest stored image time is the cursor for the request, sent together with the
            // face engine version.
            Integer lastedImageTime = DBService.getInstance().getLastedFaceImageTime();
            QuatavanApiResponse response = QuatavanApi.getInstance().getUnsyncFaces(lastedImageTime, WfFaceHelper.getInstance().getVersion());
            // Both success and validity must hold. Otherwise nothing is saved, but enrollFace
            // still runs on records already in the database.
            if (response.isSuccess() && response.isValid()) {
                JsonObject data = response.getDataJson();
                LogUtil.d(LOG_TAG, "getUnsyncFaces.lastedImageTime: " + lastedImageTime);
                JsonArray faceRecords;
                // A missing or JSON-null "faces" becomes an empty array, so the copy and save
                // loops do nothing.
                if (data.has("faces") && !data.get("faces").isJsonNull()) {
                    faceRecords = data.getAsJsonArray("faces");
                } else {
                    faceRecords = new JsonArray();
                }
                List<JsonObject> datas = new ArrayList<JsonObject>();
                Iterator<JsonElement> iterator = faceRecords.iterator();

                if (null != faceRecords) {
                    while (iterator.hasNext()) {
                        JsonObject face = iterator.next().getAsJsonObject();
                        datas.add(face);
                    }
                    // Sorts ascending by imageTime, treating a missing or null value as 0, so
                    // records are saved oldest first. For example, times 30, 10 and missing are
                    // saved in the order missing(0), 10, 30. The sort is stable, so ties keep the
                    // server's order.
                    Collections.sort(datas, new Comparator<JsonObject>() {
                        @Override
                        public int compare(JsonObject lhs, JsonObject rhs) {
                            Integer lhsItegerValue = lhs.has("imageTime") && !lhs.get("imageTime").isJsonNull() ? lhs.get("imageTime").getAsInt() : 0;
                            Integer rhsItegerValue = rhs.has("imageTime") && !rhs.get("imageTime").isJsonNull() ? rhs.get("imageTime").getAsInt() : 0;
                            return lhsItegerValue.compareTo(rhsItegerValue);
                        }
                    });
                }

                for (JsonObject face : datas) {
                    // Every missing or JSON-null field defaults to an empty string, 0 or an empty
                    // array before saving.
                    String faceCode = face.has("faceCode") && !face.get("faceCode").isJsonNull() ? face.get("faceCode").getAsString() : "";
                    String phone = face.has("phone") && !face.get("phone").isJsonNull() ? face.get("phone").getAsString() : "";
                    String accountId = face.has("accountId") && !face.get("accountId").isJsonNull() ? face.get("accountId").getAsString() : "";
                    Integer state = face.has("state") && !face.get("state").isJsonNull() ? face.get("state").getAsInt() : 0;
                    Integer forceUpdate = face.has("forceUpdate") && !face.get("forceUpdate").isJsonNull() ? face.get("forceUpdate").getAsInt() : 0;
                    Integer deleted = face.has("deleted") && !face.get("deleted").isJsonNull() ? face.get("deleted").getAsInt() : 0;
                    Integer imageTime = face.has("imageTime") && !face.get("imageTime").isJsonNull() ? face.get("imageTime").getAsInt() : 0;
                    Integer updateTime = face.has("updateTime") && !face.get("updateTime").isJsonNull() ? face.get("updateTime").getAsInt() : 0;
                    Integer createTime = face.has("createTime") && !face.get("createTime").isJsonNull() ? face.get("createTime").getAsInt() : 0;
                    JsonArray faceImages = face.has("images") && !face.get("images").isJsonNull() ? face.get("images").getAsJsonArray() : new JsonArray();
                    // State collapses to 1 for any positive value and to 0 otherwise. For example,
                    // 5 is saved as 1 and -1 as 0.
                    DBService.getInstance().saveFaceInfo(faceCode, accountId, phone, state > 0 ? 1 : 0, deleted, forceUpdate, imageTime, createTime, updateTime, faceImages);
                    LogUtil.d(LOG_TAG, "同步人脸: " + faceCode);
                }

            } else {
                LogUtil.d(LOG_TAG, "调用同步人脸接口出现异常");
            }
            LogUtil.d(LOG_TAG, "同步人脸任务完成");
            // Enrollment runs whether or not the server call succeeded. Only an exception skips
            // it, and in that case the bundle is returned unchanged.
            return enrollFace(resultBundle);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            return resultBundle;
        }
    }

    /**
     * 录入人脸
     */
    private Bundle enrollFace(Bundle resultBundle) {
        try {
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return resultBundle;
            }

            // At most 100 unsynced records are handled per run.
            JsonArray unSyncFaces = DBService.getInstance().getUnsyncFaces(100);
            LogUtil.d(LOG_TAG, "unSyncFaces.size(): " + unSyncFaces.size());
            if (null != unSyncFaces && unSyncFaces.size() > 0) {
                for (JsonElement json : unSyncFaces) {
                    JsonObject face = json.getAsJsonObject();
                    // Unlike the server parsing above, these fields are read without defaults. A
                    // missing one throws, and the outer catch abandons the rest of the batch.
                    String faceCode = face.get("faceCode").getAsString();
                    Integer recordState = face.get("recordState").getAsInt();
                    Integer deleted = face.get("deleted").getAsInt();
                    LogUtil.d(LOG_TAG, "face.faceCode: " + faceCode);
                    LogUtil.d(LOG_TAG, "face.deleted: " + deleted);
                    LogUtil.d(LOG_TAG, "face.recordState: " + recordState);
                    // Only deleted value 2 takes the registration path. Every other value takes
                    // the removal branch below.
                    if (deleted == 2) {
                        JsonArray faceImages = DBService.getInstance().getFaceImages(faceCode);
                        List<String> images = new ArrayList<String>();
                        for (JsonElement image : faceImages) {
                            JsonObject faceImage = image.getAsJsonObject();
                            Integer id = faceImage.get("id").getAsInt();
                            String url = faceImage.get("url").getAsString();
                            String file = faceImage.get("path").getAsString();
                            String md5 = faceImage.get("md5").getAsString();
                            // The stored digest is upper-cased before the comparison below, so it
                            // matches only a file digest given in upper case.
                            if (StringUtils.isNotBlank(md5) || StringUtils.isNotEmpty(md5)) {
                                md5 = md5.toUpperCase();
                            }
                            LogUtil.d(LOG_TAG, "faceImage.faceCode: " + faceCode);
                            LogUtil.d(LOG_TAG, "faceImage.url: " + url);
                            LogUtil.d(LOG_TAG, "faceImage.path: " + file);
                            LogUtil.d(LOG_TAG, "faceImage.md5: " + md5);
                            // An image without a URL is skipped entirely, even if it has a stored
                            // path.
                            if (StringUtils.isEmpty(url) || StringUtils.isBlank(url)) {
                                continue;
                            }

                            // An image is downloaded only when it has no stored path. It is saved
                            // under the face temp path with the current millis plus ".jpg" as its
                            // name.
                            if (StringUtils.isEmpty(file) || StringUtils.isBlank(file)) {
                                LogUtil.d(LOG_TAG, "faceImage.download: " + url);
                                try {
                                    // 开始下载文件
                                    String saveFile = DownLoadUtil.downloadFile(url, WfFaceHelper.getInstance().getFaceTempPath(), TimeUtil.currentTimeMillis() + ".jpg");
                                    // md5
                                    String downloadFileMd5 = CryptoUtil.md5File(new File(saveFile));
                                    // The path is stored and used only when the digests match. On a
                                    // mismatch or a failed download file stays empty and the image
                                    // is left out of registration.
                                    if (md5.equals(downloadFileMd5)) {
                                        DBService.getInstance().updateImagePathById(id, saveFile);
                                        file = saveFile;
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(LOG_TAG, e);
                                }
                            } else {
                                LogUtil.d(LOG_TAG, "faceImage.file: " + file);
                            }
                            // Only non-blank paths are passed to registration. A failed or
                            // mismatched download leaves the path empty.
                            if (!StringUtils.isEmpty(file) && !StringUtils.isBlank(file)) {
                                images.add(file);
                            }
                        }
                        // Any person stored under this face code is removed before the collected
                        // images are registered.
                        wffrapp.deletePersonbyName(faceCode);
                        // On success, the record state becomes 1 and the image files are deleted
                        // from disk. On failure, the record state is left unchanged.
                        if (WfFaceHelper.getInstance().registerUser(faceCode, images)) {
                            DBService.getInstance().updateRecordStateByFaceCode(faceCode, 1);
                            for (String imagePath : images) {
                                File imageFile = new File(imagePath);
                                if (imageFile.exists()) {
                                    imageFile.delete();
                                }
                            }
                        }
                    } else {
                        // The record state becomes 3 unless the delete call returns 50, in which
                        // case it is left unchanged.
                        if (wffrapp.deletePersonbyName(faceCode) != 50) {
                            DBService.getInstance().updateRecordStateByFaceCode(faceCode, 3);
                        }
                    }
                }
            }
            LogUtil.d(LOG_TAG, "同步人脸录入任务全部结束");
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return resultBundle;
    }
}
