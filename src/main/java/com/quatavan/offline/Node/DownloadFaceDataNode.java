/*
 * Pulls offline face records from the server in pages, stores them locally, writes each face's
 * decoded data to disk and merges it into the face engine's database. process runs updateFace at
 * most once per interval. updateFace records a check time and calls getLimitFace, which fetches
 * pages after a stored imageTime cursor until one comes back empty, then calls enrollFace.
 * enrollFace works through local unsynced faces 200 at a time, removing deleted or unpermitted
 * people and staging face files; merge then copies the staged files into the engine directory and
 * reloads it. The UpdateState cursor and each face's record state carry progress between runs.
 */
package com.quatavan.offline.Node;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.quatavan.access.UserFaceStore;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.db.OfflineManager;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.offline.Entity.UpdateState;
import com.quatavan.offline.Entity.UserFace;
import com.quatavan.offline.Entity.UserFaceExtra;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.Base64;

/*
 * 拉取离线人脸数据
 */
@Deprecated
public class DownloadFaceDataNode extends OfflineDataNode {

    public static final String LOG_TAG = DownloadFaceDataNode.class.getSimpleName();
    /**
     * Minimum gap between downloads: 1 * 60 * 1000 * 3 = 180000 ms, three minutes.
     */
    public static final long INTERVAL_TIME = 1 * 60 * 1000 * 3;

    public DownloadFaceDataNode(Node nextNode) {
        super(nextNode);
    }

    /**
     * Downloads only when more than INTERVAL_TIME has passed since the time from the inherited
     * getter; e.g. last 0 and now 200000 gives 200000 > 180000, so it runs and stores 200000. The
     * time is stored even if the download failed, since updateFace catches its own exceptions.
     */
    @Override
    public Bundle process(Bundle bundle) {
        setProcessing(true);
        long currentTime = TimeUtil.currentTimeMillis();
        long lastTime = getLastDownloadTime();
        if (currentTime - lastTime > INTERVAL_TIME) {
            LogUtil.i(LOG_TAG, "DownloadFaceDataNode.process");
            bundle = updateFace(bundle);
            setLastDownloadTime(currentTime);
        }
        setProcessing(false);
        return getNextNode().process(bundle);
    }

    /**
     * Clears offline face image records and stops if the helper is disabled. Otherwise it saves
     * the check time and starts the paged download. Any exception is logged and the bundle passed
     * in is returned.
     */
    private Bundle updateFace(Bundle bundle) {
        try {
            // 清除离线人脸图片记录
            WfFaceHelper.getInstance().cleanOfflineFaceRecord();

            // 如果不是离线环境或者没有加载
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return bundle;
            }

            // 记录当前时间
            long currentTime = TimeUtil.currentTimeMillis();
            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("offline_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Milliseconds divided by 1000 and cast to int, so the stored value is whole seconds.
            edit.putInt("face_check_time_v4", (int) (currentTime / 1000));
            // commit() writes synchronously, so the time is saved before the download starts.
            edit.commit();

            bundle = getLimitFace(bundle);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }


    /**
     * Fetches one page of up to 200 faces after the stored cursor, upserts them in one batch and
     * calls itself while the page was non-empty. Only the call that gets an empty page or a failed
     * response reaches enrollFace and the detection restart; the earlier calls just return its
     * bundle.
     */
    private Bundle getLimitFace(Bundle bundle) {
        try {

            // 如果不是离线环境或者没有加载
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return bundle;
            }

            OfflineManager mOfflineManager = OfflineManager.getInstance();

            // With no UpdateState yet the cursor is 0, so the first request asks from imageTime 0.
            int lastedDownloadTime = 0;
            UpdateState updateState = mOfflineManager.getUserFaceUpdateState();
            if (updateState != null) {
                lastedDownloadTime = updateState.getLastedDownloadTime();
            }

            int lastedImageTime = lastedDownloadTime;

            final long limitVal = 200;

            LogUtil.d(LOG_TAG, "getUnsyncFullFaces.lastedImageTime: " + lastedImageTime);
            LogUtil.d(LOG_TAG, "getUnsyncFullFaces.limit: " + limitVal);

            int size = 0;

            JlbControlApi api = JlbControlApi.getInstance();
            // 查询服务器离线数据
            QuatavanApiResponse response = api.getUnsyncFullFaces(lastedImageTime, WfFaceHelper.getInstance().getVersion(), limitVal);
            // A failed or invalid response leaves size at 0, so the method falls through to
            // enrolling the faces already stored.
            if (response.isSuccess() && response.isValid()) {
                LogUtil.i(LOG_TAG, "getUnsyncFullFaces.data: " + response.getData());
                final Dao<UserFace, Long> mUserFaceDao = mOfflineManager.getUserFaceDao();
                // Thrown so the outer catch logs it and skips the batch, the recursion and
                // enrolling.
                if (mUserFaceDao == null) {
                    throw new Exception("UserFaceDao is null");
                }
                JsonObject data = response.getDataJson();
                LogUtil.d(LOG_TAG, "getUnsyncFullFaces.lastedImageTime: " + lastedImageTime);
                JsonArray imagesDataList = GsonUtil.getJsonArray(data, "faces", new JsonArray());
                final List<JsonObject> dataList = new ArrayList<>();
                Iterator<JsonElement> iterator = imagesDataList.iterator();
                if (imagesDataList != null) {
                    while (iterator.hasNext()) {
                        JsonObject inst = iterator.next().getAsJsonObject();
                        dataList.add(inst);
                    }
                    // Sorted by imageTime ascending so the last handled row has the largest value,
                    // which becomes the cursor; e.g. 300, 100, 200 are handled as 100, 200, 300
                    // and the cursor ends at 300. A missing imageTime counts as 0.
                    Collections.sort(dataList, new Comparator<JsonObject>() {
                        @Override
                        public int compare(JsonObject o1, JsonObject o2) {
                            Integer default_value = Integer.valueOf(0);
                            Integer v1 = GsonUtil.getInt(o1, "imageTime", default_value);
                            Integer v2 = GsonUtil.getInt(o2, "imageTime", default_value);
                            return v1.compareTo(v2);
                        }
                    });
                    // size counts rows before filtering, so a page of only null or blank rows
                    // still triggers another fetch.
                    size = dataList.size();
                }

                LogUtil.i(LOG_TAG, "faces list size: " + dataList.size());

                // Copied into a final local so the anonymous Callable can read it.
                final long originImageTime = lastedImageTime;

                // All row writes and the cursor update run in one callBatchTasks call; an
                // exception from it reaches the outer catch.
                mUserFaceDao.callBatchTasks(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {

                        boolean updateImageTime = false;

                        long currentImageTime = originImageTime;

                        for (int i = 0; i < dataList.size(); i++) {

                            JsonObject faceData = dataList.get(i);
                            // Null entries are skipped without moving the cursor.
                            if (faceData == null || faceData.isJsonNull()) {
                                continue;
                            }

                            LogUtil.i(LOG_TAG, "faceData: " + faceData);

                            Integer default_value = Integer.valueOf(0);

                            String faceCode = GsonUtil.getString(faceData, "faceCode", "");
                            String phone = GsonUtil.getString(faceData, "phone", "");
                            String accountId = GsonUtil.getString(faceData, "accountId", "");
                            Integer state = GsonUtil.getInt(faceData, "state", default_value);
                            Integer forceUpdate = GsonUtil.getInt(faceData, "forceUpdate", default_value);
                            Integer deleted = GsonUtil.getInt(faceData, "deleted", default_value);
                            Integer imageTime = GsonUtil.getInt(faceData, "imageTime", default_value);
                            Integer updateTime = GsonUtil.getInt(faceData, "updateTime", default_value);
                            Integer createTime = GsonUtil.getInt(faceData, "createTime", default_value);
                            // Any state other than 1 is stored as 0.
                            state = state == 1 ? 1 : 0;
                            String base64 = GsonUtil.getString(faceData, "base64", "");

                            LogUtil.d(LOG_TAG, "同步人脸: " + faceCode + " imageTime: " + imageTime);

                            if (StringUtils.isEmpty(faceCode) || StringUtils.isBlank(faceCode)) {
                                // A blank faceCode row is skipped, but the cursor still moves past
                                // it.
                                updateImageTime = true;
                                currentImageTime = imageTime;
                                continue;
                            }

                            boolean isAdd = false;

                            // Looked up by faceCode so a repeated download updates the existing
                            // row instead of adding a second one.
                            UserFace mUserFace = mOfflineManager.getUserFaceByFaceCode(faceCode);
                            if (mUserFace == null) {
                                isAdd = true;
                                mUserFace = mOfflineManager.createUserFace();
                            }

                            // Whatever record state enrollFace set earlier is overwritten with 0
                            // each time the row is downloaded.
                            mUserFace.setRecordState(0);
                            mUserFace.setFaceCode(faceCode);
                            mUserFace.setPhone(phone);
                            mUserFace.setAccountId(accountId);
                            mUserFace.setState(state);
                            mUserFace.setForceUpdate(forceUpdate);
                            mUserFace.setDeleted(deleted);
                            mUserFace.setImageTime(imageTime);
                            mUserFace.setUpdateTime(updateTime);
                            mUserFace.setCreateTime(createTime);
                            // The base64 payload is kept through updateExtra; enrollFace reads it
                            // back with getUserFaceExtra.
                            mUserFace.updateExtra(base64);

                            if (isAdd) {
                                mUserFace.create();
                            } else {
                                mUserFace.update();
                            }

                            updateImageTime = true;
                            currentImageTime = imageTime;
                        }

                        // If the page held no usable rows the cursor is saved unchanged. The int
                        // cast cannot lose data because every cursor value came from an int.
                        UpdateState updateState = mOfflineManager.getUserFaceUpdateState();
                        if (updateState == null) {
                            // Created on first run. The cursor is set only if at least one row was
                            // handled.
                            updateState = mOfflineManager.createUpdateState(11L);
                            if (updateImageTime) {
                                LogUtil.i(LOG_TAG, "更新人脸数据时间记录: " + currentImageTime);
                                updateState.setLastedDownloadTime((int) currentImageTime);
                            }
                            updateState.create();
                        } else {
                            if (updateImageTime) {
                                LogUtil.i(LOG_TAG, "更新人脸数据时间记录: " + currentImageTime);
                                updateState.setLastedDownloadTime((int) currentImageTime);
                            }
                            updateState.update();
                        }

                        return null;
                    }
                });

            } else {
                LogUtil.d(LOG_TAG, "调用同步人脸接口出现异常");
            }

            // 如果列表有数据则依次同步
            if (size > 0) {
                // 递归调用直到为0
                return getLimitFace(bundle);
            }

            // 如果无数据
            bundle = enrollFace(bundle);

            // 重新开启人脸识别
            if (UserFaceStore.getInstance().getServiceState().isFront()) {
                LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Detecting(): download face end is front");
                UserFaceStore.getInstance().getDetectState().set2Detecting();
            }

        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

        return bundle;
    }

    // 录入人脸
    private Bundle enrollFace(Bundle bundle) {
        // Handles up to 200 unsynced faces per pass. It stops detection and sorts each face into
        // removal, skipped or staged. The removal set is deleted from the engine in one call,
        // staged directories are copied into the update directory, and the method calls itself for
        // the next batch. When the query returns none, merge runs instead. An exception outside
        // the per-face handler puts state 2 into the bundle.
        try {

            final SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf",
                    Context.MODE_PRIVATE);

            // 如果不是离线环境或者没有加载
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return bundle;
            }

            // 停止监听
            UserFaceStore.getInstance().getDetectState().set2Stop();

            final OfflineManager mOfflineManager = OfflineManager.getInstance();
            List<UserFace> faces = mOfflineManager.getUnsyncFaces(200);
            LogUtil.d(LOG_TAG, "unSyncFaces.size(): " + faces.size());

            if (faces != null && faces.size() > 0) {

                final Map<String, UserFace> faceCodeMap = new HashMap<>();
                Set<String> deleteTargets = new HashSet<>();
                for (UserFace face : faces) {

                    if (face == null) {
                        continue;
                    }

                    try {
                        String faceCode = face.getFaceCode();
                        Integer recordState = face.getRecordState();
                        Integer deleted = face.getDeleted();

                        LogUtil.d(LOG_TAG, "face.faceCode: " + faceCode);
                        LogUtil.d(LOG_TAG, "face.deleted: " + deleted);
                        LogUtil.d(LOG_TAG, "face.recordState: " + recordState);

                        // Checked again for each face, so detection stays stopped even if it was
                        // restarted during the loop.
                        if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                            UserFaceStore.getInstance().getDetectState().set2Stop();
                        }

                        // Before each face the engine is reset with state 0 and an empty byte
                        // array of zero size.
                        wffrapp.setState(0);
                        wffrapp.startExecution(new byte[0], 0, 0, "", WfFaceHelper.getInstance().openSimpleSpoof());

                        // Deleted faces are gathered and removed from the engine in one call after
                        // the loop, not one by one.
                        if (deleted == 1) {
                            deleteTargets.add(faceCode);
                            face.updateRecordStateDeleted();
                            LogUtil.d(LOG_TAG, "updateRecordStateDeleted");
                            continue;
                        }

                        // A non-numeric accountId makes Long.valueOf throw. The per-face catch
                        // then skips the face and marks it normal.
                        if (mOfflineManager.hasPermissionByOfflineAccountId(Long.valueOf(face.getAccountId())) == null) {
                            deleteTargets.add(faceCode);
                            face.updateRecordStateDeleted();
                            LogUtil.d(LOG_TAG, "no permission updateRecordStateDeleted");
                            continue;
                        }

                        UserFaceExtra mUserFaceExtra = mOfflineManager.getUserFaceExtra(faceCode);

                        // A face with no stored base64 is marked normal and nothing is written to
                        // disk.
                        if (mUserFaceExtra == null || StringUtils.isEmpty(mUserFaceExtra.getBase64()) || StringUtils.isBlank(mUserFaceExtra.getBase64())) {
                            face.updateRecordStateNormal();
                            LogUtil.d(LOG_TAG, "base64 is empty updateRecordStateNormal");
                            continue;
                        }

                        // The faceCode names both the person directory and, with a trailing
                        // underscore, its inner directory: base64Dir/F/F_/db.dat for faceCode F.
                        String firstName = faceCode;

                        File base64Dir = new File(WfFaceHelper.getInstance().getBase64Dir());
                        File data_file_dir = new File(WfFaceHelper.getInstance().getBase64Dir() + File.separator + firstName);
                        File firstNameFile = new File(WfFaceHelper.getInstance().getBase64Dir() + File.separator + firstName + File.separator + firstName + "_");

                        // isInsideDir rejects faceCodes whose paths resolve outside base64Dir,
                        // such as ones with .. segments.
                        if (!isInsideDir(base64Dir, data_file_dir) || !isInsideDir(base64Dir, firstNameFile)) {
                            face.updateRecordStateNormal();
                            LogUtil.d(LOG_TAG, "faceCode is not a valid directory name updateRecordStateNormal");
                            continue;
                        }

                        if (!data_file_dir.exists()) {
                            data_file_dir.mkdirs();
                        }

                        if (!firstNameFile.exists()) {
                            firstNameFile.mkdirs();
                        }

                        File faceData = new File(firstNameFile.getAbsolutePath() + File.separator + "db.dat");

                        LogUtil.i(LOG_TAG, "face dat file: " + faceData.getAbsolutePath());

                        // The decoded bytes replace any earlier db.dat, because append is false.
                        FileUtils.writeByteArrayToFile(faceData, Base64.decodeBase64(mUserFaceExtra.getBase64()), false);

                        // Only faces whose file exists are copied and marked normal after the
                        // loop.
                        if (faceData.exists()) {
                            LogUtil.i(LOG_TAG, "add face dat file");
                            faceCodeMap.put(faceCode, face);
                        }

                    } catch (Exception e) {
                        // A failure on one face marks it normal, and the loop goes on to the next
                        // face.
                        LogUtil.e(LOG_TAG, e);
                        face.updateRecordStateNormal();
                    }
                }

                if (!deleteTargets.isEmpty()) {
                    if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                        LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                        UserFaceStore.getInstance().getDetectState().set2Stop();
                    }

                    // Runs once per batch, after every face has been examined, with detection
                    // stopped first.
                    int delete = wffrapp.DeletePersonByFirstNamesFromDb(deleteTargets);
                    LogUtil.d(LOG_TAG, "DeletePersonByFirstNamesFromDb: " + delete);
                }

                faces.clear();

                final File faceUpdateDir = new File(WfFaceHelper.getInstance().getFaceUpdateDir());

                // copyDirectory copies the contents of base64Dir/F, so faceUpdateDir receives
                // F_/db.dat for each staged face.
                for (Map.Entry<String, UserFace> entry : faceCodeMap.entrySet()) {
                    String key = entry.getKey();
                    UserFace value = entry.getValue();

                    if (entry == null || value == null) {
                        continue;
                    }

                    File data_file_dir = new File(WfFaceHelper.getInstance().getBase64Dir() + File.separator + key);

                    if (!data_file_dir.exists()) {
                        continue;
                    }

                    LogUtil.i(LOG_TAG, "copy directory: " + data_file_dir.getAbsolutePath() + " > " + faceUpdateDir.getAbsolutePath());
                    FileUtils.copyDirectory(data_file_dir, faceUpdateDir);

                    // A face is marked normal only after its directory was copied.
                    value.updateRecordStateNormal();

                }

                // 递归调用直到为0
                return enrollFace(bundle);

            } else {
                // 一次性融入特征值
                return merge(bundle);
            }

        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            bundle.putInt("state", 2);
        }

        return bundle;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. A separator is added to the
     * base so a sibling such as /data/base2 does not match /data/base. Example: base /data/base
     * and faceCode ../x give /data/x, which lacks the prefix /data/base/, so the result is false.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * 一次性融入特征值
     */
    private Bundle merge(Bundle bundle) {

        // Acts only when faceUpdateDir exists. It copies its contents into the directory from
        // getWffrdbpcDir, stops detection, resets the engine and reloads the database with
        // updateFromPCDB. Exceptions are logged and the bundle is returned unchanged.
        try {

            File faceUpdateDir = new File(WfFaceHelper.getInstance().getFaceUpdateDir());

            if (faceUpdateDir.exists()) {

                LogUtil.i(LOG_TAG, "一次性融入特征值");

                LogUtil.i(LOG_TAG, "copy directory: " + faceUpdateDir.getAbsolutePath() + " > " + WfFaceHelper.getInstance().getWffrdbpcDir());
                FileUtils.copyDirectory(faceUpdateDir, new File(WfFaceHelper.getInstance().getWffrdbpcDir()));
                LogUtil.i(LOG_TAG, "clean directory: " + faceUpdateDir.getAbsolutePath());
                // Emptying the staging directory keeps the next merge from copying the same files
                // again.
                FileUtils.cleanDirectory(faceUpdateDir);

                if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                    LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                    UserFaceStore.getInstance().getDetectState().set2Stop();
                }

                wffrapp.setState(0);
                wffrapp.startExecution(new byte[0], 0, 0, "", WfFaceHelper.getInstance().openSimpleSpoof());

                // 更新数据库到内存
                wffrapp.updateFromPCDB();

                LogUtil.i(LOG_TAG, "一次性融入特征值完成");
            }

        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

        return bundle;
    }
}
