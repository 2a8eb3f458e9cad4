/*
 * Pulls offline access data from the server in pages and stores it locally, then refreshes the
 * face recognition library from the downloaded faces. A call to process, limited to once a minute,
 * runs a fixed chain: identities, houses, keys, property members, resident faces, then face
 * enrollment and a final merge into the recognition database. Each stage reads a saved cursor and
 * requests up to 200 records changed since it. It writes them in one batch with a new cursor, and
 * calls itself again until a page comes back empty before handing off to the next stage. An
 * exception in any stage returns the bundle at once, so later stages are skipped until the next
 * run.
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
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.card.EntranceService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.CommunityManager;
import com.quatavan.constant.JlbConstant;
import com.quatavan.db.OfflineManager;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.offline.Entity.ResidentFace;
import com.quatavan.offline.Entity.UpdateMicroState;
import com.quatavan.offline.Entity.UserFaceExtra;
import com.quatavan.offline.Updater;
import com.quatavan.offline.Version.VersionRecord;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.Base64;

/**
 * A chain node: it does its own work when due and then passes the bundle to the next node, if
 * there is one.
 */
public class DownloadSimpleCommunityOfflineDataNode extends OfflineDataNode {
    public static final String LOG_TAG = DownloadSimpleCommunityOfflineDataNode.class.getSimpleName();

    /**
     * Minimum gap in milliseconds between two downloads: 60 * 1000 = 60000, one minute.
     */
    public static final long INTERVAL_TIME = 60 * 1000;

    public DownloadSimpleCommunityOfflineDataNode(Node nextNode) {
        super(nextNode);
    }

    /**
     * Marks the node busy around the work and runs download only if more than INTERVAL_TIME has
     * passed since the last one. It then forwards the bundle down the chain whether or not a
     * download ran.
     */
    @Override
    public Bundle process(Bundle bundle) {
        setProcessing(true);

        long now = TimeUtil.currentTimeMillis();
        // The comparison is strict. With the last download at 100000 ms, a call at 160000 skips
        // because the difference of 60000 is not greater, and a call at 160001 runs.
        if (now - getLastDownloadTime() > INTERVAL_TIME) {
            LogUtil.i(LOG_TAG, "DownloadSimpleCommunityOfflineDataNode.process");

            bundle = download(bundle);
            // The time was taken before the download started, so the next one-minute window counts
            // from the start of this run, not its end.
            setLastDownloadTime(now);
        }

        setProcessing(false);
        return getNextNode() == null ? bundle : getNextNode().process(bundle);
    }

    /**
     * Runs the full sync with an empty command string.
     */
    public Bundle download(Bundle bundle) {
        return command("", bundle);
    }

    /**
     * Prepares version bookkeeping through Updater and logs the local offline data version. It
     * then starts the stage chain at identities and logs the duration in whole seconds.
     */
    public Bundle command(String command, Bundle bundle) {
        // Versions are initialised only when Updater has none yet; updateVersions runs on every
        // call.
        if (Updater.getInstance().isVersionsEmpty()) {
            Updater.getInstance().initVersions();
        }

        Updater.getInstance().updateVersions();

        VersionRecord lastVersionRecord = OfflineManager.getInstance().getLastVersionRecord();
        // An empty string is logged when no version record exists yet.
        String _version = lastVersionRecord != null ? String.valueOf(lastVersionRecord.getVersionCode()) : "";
        LogUtil.i(LOG_TAG, "当前离线数据版本: " + _version);

        // Both ends divide milliseconds by 1000, so the logged cost is truncated to seconds: a run
        // from 1000999 ms to 1003000 ms logs 1003 - 1000 = 3.
        Long startTime = TimeUtil.currentTimeMillis() / 1000;

        //更新离线认证
        bundle = updateOfflineAccountIdentitiesTransaction(bundle);
        LogUtil.i(LOG_TAG, "离线下载 time_cost:" + (TimeUtil.currentTimeMillis() / 1000 - startTime));
        return bundle;
    }

    /**
     * The command text is only logged here; the work is the same full sync that command performs.
     */
    public Bundle processCommand(String command, Bundle bundle) {
        LogUtil.d(LOG_TAG, "processCommand: " + command + " bundle: " + bundle);
        return command(command, bundle);
    }

    /**
     * Stage I, the first link of the chain, downloads identity records page by page. After a
     * normal finish or an unsuccessful response it continues with houses.
     */
    private Bundle updateOfflineAccountIdentitiesTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线认证信息(I)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateMicroState = offlineManager.getIdentityUpdateState();
            // Without a saved state the cursor starts at 0, which requests records from the
            // beginning.
            long lastModified = updateMicroState != null ? updateMicroState.getLastedDownloadTime() : 0;

            // Requests at most 200 identities changed after lastModified.
            QuatavanApiResponse response = JlbControlApi.getInstance().getIdentityOfflineDataV2(lastModified, 200L);

            if (response.isSuccess() && response.isValid()) {
                Dao dao = offlineManager.getIdentityDao();
                if (dao != null) {
                    JsonObject dataJson = response.getDataJson();
                    JsonArray jsonArray = GsonUtil.getJsonArray(dataJson, "identities", new JsonArray());
                    Iterator<JsonElement> iterator = jsonArray.iterator();

                    // One ORMLite batch task wraps the community settings, every identity save and
                    // the cursor save. The iterator is created outside the task but consumed only
                    // inside it.
                    dao.callBatchTasks(() -> {
                        long lastModified2 = 0;
                        JsonObject community = GsonUtil.getJsonObject(dataJson, "communityInfo", new JsonObject());
                        // Community info is written on every page where it is present; the int
                        // values are widened and stored as longs in the community_state
                        // preferences.
                        if (community != null && !community.isJsonNull()) {
                            LogUtil.i(LOG_TAG, "update community info: " + community);
                            int identityState = GsonUtil.getInt(community, "identityState", 0);
                            int identityStartTime = GsonUtil.getInt(community, "identityStartTime", 0);

                            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("community_state", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putLong("community_identity_state", identityState);
                            edit.putLong("community_identity_start_time", identityStartTime);
                            edit.commit();
                        }
                        while (iterator.hasNext()) {
                            JsonElement jsonElement = iterator.next();
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            // Skipped elements add nothing to the cursor, and the page loop goes
                            // on.
                            if (jsonObject == null || jsonObject.isJsonNull()) {
                                continue;
                            }

                            Long sourceId = GsonUtil.getLong(jsonObject, "id", 0L);
                            String user_id = GsonUtil.getString(jsonObject, "communityCode", "");  //小区代码
                            String phone = GsonUtil.getString(jsonObject, "accountId", "0");
                            int state = GsonUtil.getInt(jsonObject, "certificationState", 0);
                            int certificationTime = GsonUtil.getInt(jsonObject, "certificationTime", 0);
                            int updateTime = GsonUtil.getInt(jsonObject, "updateTime", 0);

                            long update_time2 = GsonUtil.getLong(jsonObject, "updateMicroTime", 0L);
                            int created_time = GsonUtil.getInt(jsonObject, "createTime", 0);
                            // The new cursor is the largest updateMicroTime on the page. With
                            // times 500, 900 and 700 it ends at 900; an empty page leaves it at 0.
                            if (update_time2 > lastModified2) {
                                lastModified2 = update_time2;
                            }

                            offlineManager.saveIdentity(sourceId, phone, state, certificationTime, updateTime);
                        }
                        // Stores the page's highest time with the previous cursor beside it. The
                        // next call reads its starting point back through getIdentityUpdateState.
                        offlineManager.saveUpdateMicroState(12L, lastModified2, lastModified);
                        return null;
                    });

                    // Any non-empty page triggers another request by recursion. The stage ends
                    // only on an empty page, so recursion depth grows with the number of pages.
                    if (jsonArray.size() > 0) {
                        LogUtil.i(LOG_TAG, "离线认证更新下一页数据(I)");
                        return updateOfflineAccountIdentitiesTransaction(bundle);
                    } else {
                        LogUtil.i(LOG_TAG, "离线认证更新任务完成(I)");
                    }
                } else {
                    // A null DAO is raised as an error so that the catch below stops the whole
                    // chain, not just this stage.
                    throw new Exception("IdentityDao is null");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线认证异常(I)");
            }
        } catch (Exception e) {
            // Returning here skips houses, keys, property members and faces for this run.
            LogUtil.e(LOG_TAG, e);
            return bundle;
        }
        // Reached after the last empty page or after an unsuccessful response.
        return updateOfflineHousesTransaction(bundle);
    }

    /**
     * Stage A uses the same paging scheme as identities, for houses, and is followed by keys.
     */
    private Bundle updateOfflineHousesTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线房屋(A)");
        long now = TimeUtil.currentTimeMillis();
        // The check time is stamped before the request, and again on every page, so it advances
        // even when the download fails.
        EntranceService.lastedGetOfflineTime = now;

        try {
            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("offline_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Stored in seconds and cast to int.
            edit.putInt("key_check_time_v4", (int)(now/1000));
            edit.commit();

            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateMicroState = offlineManager.getHouseUpdateState();
            long lastModified = updateMicroState != null ? updateMicroState.getLastedDownloadTime() : 0;
            QuatavanApiResponse offlineResponseBean = QuatavanApi.getInstance().getHousesOfflineDatasV5(lastModified, 200);
            if (offlineResponseBean.isSuccess() && offlineResponseBean.isValid()) {
                Dao dao = offlineManager.getHouseDao();
                if (dao != null) {
                    LogUtil.i(LOG_TAG, "正在更新离线房屋数据(A)");
                    JsonArray houses = GsonUtil.getJsonArray(offlineResponseBean.getDataJson(), "houses", new JsonArray());
                    LogUtil.i(LOG_TAG, "houseOfflineData.houses.size: " + houses.size());

                    // Each page's house saves and its cursor update run as one batch.
                    dao.callBatchTasks(() -> {
                        long updateTime = 0;
                        Iterator<JsonElement> it = houses.iterator();
                        while (it.hasNext()) {
                            JsonElement jsonElement = it.next();
                            JsonObject houseObj = jsonElement.getAsJsonObject();
                            Long sourceId = GsonUtil.getLong(houseObj, "id", 0L);
                            Integer limitStartTime = GsonUtil.getInt(houseObj, "limitStartTime", 0);
                            Integer floor = GsonUtil.getInt(houseObj, "floor", 0);
                            Integer state = GsonUtil.getInt(houseObj, "state", 0);
                            Integer houseUpdateTime = GsonUtil.getInt(houseObj, "updateTime", 0);
                            long updateMicroTime = GsonUtil.getLong(houseObj, "updateMicroTime", 0L);
                            // Tracks the page maximum the same way as identities. The per-house
                            // updateTime saved with the house is a separate, int-valued field.
                            if (updateMicroTime > updateTime) {
                                updateTime = updateMicroTime;
                            }
                            offlineManager.saveHouse(sourceId, limitStartTime, floor, state, houseUpdateTime);
                        }
                        offlineManager.saveUpdateMicroState(1L, updateTime, lastModified);
                        return null;
                    });

                    // Recurses for the next page while records keep coming.
                    if (houses.size() > 0) {
                        LogUtil.i(LOG_TAG, "离线房屋更新下一页数据(A)");
                        return updateOfflineHousesTransaction(bundle);
                    } else {
                        LogUtil.i(LOG_TAG, "离线房屋更新任务完成(A)");
                    }
                } else {
                    throw new Exception("HouseDao is null");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线房屋异常(A)");
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            return bundle;
        }
        // Keys follow only when houses ended without an exception.
        return updateOfflineKeysTransaction(bundle);
    }

    /**
     * Stage B handles keys and wipes local keys when the server's key bit sizes change. It ends by
     * notifying CommunityManager and moving on to property members.
     */
    private Bundle updateOfflineKeysTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线钥匙(B)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateMicroState = offlineManager.getKeyUpdateState();
            long lastModified = updateMicroState != null ? updateMicroState.getLastedDownloadTime() : 0;
            QuatavanApiResponse response = QuatavanApi.getInstance().getKeysOfflineDatasV5(lastModified, 200);
            if (response.isSuccess() && response.isValid()) {
                Dao dao = offlineManager.getKeyDao();
                if (dao != null) {
                    LogUtil.i(LOG_TAG, "正在更新离线钥匙数据(B)");
                    JsonObject dataJson = response.getDataJson();
                    JsonArray jsonArray = GsonUtil.getJsonArray(dataJson, "keys", new JsonArray());
                    // keyBit describes the key format for this download; absent values read as 0.
                    JsonObject _keyBit = GsonUtil.getJsonObject(dataJson, "keyBit", new JsonObject());

                    //校验钥匙模块长度
                    int _bits = GsonUtil.getInt(_keyBit, "bits", 0);
                    int _hexBits = GsonUtil.getInt(_keyBit, "hexBits", 0);
                    LogUtil.i(LOG_TAG, "_bits: " + _bits + " _hexBits: " + _hexBits);

                    SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("offline_data", Context.MODE_PRIVATE);
                    int old_bits = sharedPreferences.getInt("key_bits", 0);
                    int old_hexbits = sharedPreferences.getInt("key_hexbits", 0);
                    // A wipe needs an earlier download (lastModified > 0) and both bits and
                    // hexBits to differ from the stored ones. A first download never wipes, and
                    // the stored sizes are written only after a page is saved below.
                    if (lastModified > 0 && old_bits != _bits && old_hexbits != _hexBits) {
                        LogUtil.i(LOG_TAG, "clean old keys data, retry download");
                        offlineManager.cleanLocalKeyData();
                        // After the wipe the stage restarts with a freshly read cursor, and the
                        // response fetched above is discarded.
                        return updateOfflineKeysTransaction(bundle);
                    }

                    Iterator<JsonElement> it = jsonArray.iterator();
                    dao.callBatchTasks(() -> {
                        long updateTime = 0;
                        while (it.hasNext()) {
                            JsonElement jsonElement = it.next();
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            LogUtil.d(LOG_TAG, jsonObject);
                            Long keyId = GsonUtil.getLong(jsonObject, "id", 0L);
                            Integer type = GsonUtil.getInt(jsonObject, "type", 0);
                            String guest_uri = GsonUtil.getString(jsonObject, "phone", "");
                            String devicePassKey = GsonUtil.getString(jsonObject, "keyMd5", "");
                            Long propertyMemberId = GsonUtil.getLong(jsonObject, "sourceId", 0L);
                            Integer propertyMemberType = GsonUtil.getInt(jsonObject, "sourceType", 0);
                            JsonArray jsonArray1 = GsonUtil.getJsonArray(jsonObject, "houseIds", new JsonArray());
                            Integer enable = GsonUtil.getInt(jsonObject, "state", 0);
                            Integer deleted = GsonUtil.getInt(jsonObject, "deleted", 0);
                            Integer updateTime1 = GsonUtil.getInt(jsonObject, "updateTime", 0);
                            long updateMicroTime = GsonUtil.getLong(jsonObject, "updateMicroTime", 0L);
                            if (updateMicroTime > updateTime) {
                                updateTime = updateMicroTime;
                            }
                            offlineManager.saveKey(keyId, type, guest_uri, devicePassKey, propertyMemberId, propertyMemberType, enable, deleted, updateTime1, jsonArray1);
                        }
                        // The cursor and this page's key bit sizes are saved in the same batch as
                        // the keys, so the next page compares against them.
                        offlineManager.saveUpdateMicroState(2L, updateTime, lastModified);

                        // Opening the preferences inside the batch keeps this write after the
                        // page's key saves.
                        SharedPreferences.Editor edit = QuatavanApplication.getInstance().getSharedPreferences("offline_data", Context.MODE_PRIVATE).edit();
                        edit.putInt("key_bits", _bits);
                        edit.putInt("key_hexbits", _hexBits);
                        edit.commit();
                        return null;
                    });

                    // CommunityManager is notified only after the final empty page, not once per
                    // page.
                    if (jsonArray.size() > 0) {
                        LogUtil.i(LOG_TAG, "离线钥匙更新下一页数据(B)");
                        return updateOfflineKeysTransaction(bundle);
                    } else {
                        CommunityManager.getInstance().sendOfflineUpdateAction();
                        LogUtil.i(LOG_TAG, "离线钥匙更新任务完成(B)");
                    }
                } else {
                    throw new Exception("KeyDao is null");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载钥匙异常(B)");
                // A failed key download still sends the update notice and then proceeds to
                // property members.
                CommunityManager.getInstance().sendOfflineUpdateAction();
                LogUtil.i(LOG_TAG, "离线钥匙更新任务完成(B)");
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            return bundle;
        }
        // Property members run next, and faces follow from there, so keys are stored before faces.
        return updateOfflinePropertyMembersTransaction(bundle);
    }

    /**
     * Stage R, the last data stage, pulls resident face records and saves each with its image
     * data. After the final page it enrolls the faces into the recognition engine.
     */
    private Bundle updateOfflineResidentFacesTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线住户人脸(R)");
        try {
            // With face handling disabled the stage returns without a request, and enrollment does
            // not run.
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return bundle;
            }
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateMicroState = offlineManager.getResidentFaceUpdateState();
            long lastModified = updateMicroState != null ? updateMicroState.getLastedDownloadTime() : 0;
            // The request also sends the local face engine version, which is compared with each
            // record's faceVersion below.
            QuatavanApiResponse offlineResponseBean = QuatavanApi.getInstance().getResidentFacesOfflineData(lastModified, 200, WfFaceHelper.getInstance().getVersion());
            if (offlineResponseBean.isSuccess() && offlineResponseBean.isValid()) {
                Dao dao = offlineManager.getHouseMemberDao();
                if (dao != null) {
                    LogUtil.d(LOG_TAG, "正在更新离线住户数据(R)");
                    JsonArray faces = GsonUtil.getJsonArray(offlineResponseBean.getDataJson(), "faces", new JsonArray());
                    dao.callBatchTasks(() -> {
                        long updateTime = 0;
                        for (JsonElement e : faces) {
                            JsonObject faceObj = e.getAsJsonObject();
                            LogUtil.d(LOG_TAG, "face: "+faceObj);
                            String accountId = GsonUtil.getString(faceObj, "accountId", "0");
                            String faceCode = GsonUtil.getString(faceObj, "faceCode", "");
                            String faceVersion = GsonUtil.getString(faceObj, "faceVersion", "");
                            String deviceId = GsonUtil.getString(faceObj, "deviceId", "");
                            String _base64 = GsonUtil.getString(faceObj, "base64", "");
                            Integer state = GsonUtil.getInt(faceObj, "state", 0);
                            JsonArray types = GsonUtil.getJsonArray(faceObj, "types", new JsonArray());

                            long updateMicroTime = GsonUtil.getLong(faceObj, "updateMicroTime", 0L);
                            if (updateMicroTime > updateTime) {
                                updateTime = updateMicroTime;
                            }
                            // The server state is first mapped through JlbConstant.State.convert;
                            // the checks below can only set it to 0, never raise it.
                            state = JlbConstant.State.convert(state);

                            LogUtil.d(LOG_TAG, "同步人脸: " + "accountId: " + accountId + "faceCode: " + faceCode);
                            // A face with a blank accountId is skipped; the rest of the page and the
                            // cursor save below still run.
                            if (StringUtils.isEmpty(accountId) || StringUtils.isBlank(accountId)) {
                                continue;
                            }


                            boolean isNew = false;
                            // Faces are keyed by accountId: an existing row is updated in place,
                            // otherwise a new one is created.
                            ResidentFace face = offlineManager.getUserFaceByAccountId(accountId);
                            if (face == null) {
                                isNew = true;
                                face = offlineManager.createResidentFace();
                            }
                            // Three conditions zero the state: a faceVersion that differs from the
                            // engine version (case ignored), a deviceId other than this device's
                            // getDeviceId_2, or an empty image string. A zero state makes
                            // enrollFace delete the face from the engine.
                            if (!WfFaceHelper.getInstance().getVersion().equalsIgnoreCase(faceVersion)) {
                                state = 0;
                            }

                            face.setRecordState(0);
                            face.setFaceCode(faceCode);
                            face.setAccountId(accountId);
                            face.setTypes(types);
                            if (!QuatavanApplication.getInstance().getDeviceId_2().equals(deviceId)) {
                                state = 0;
                            }
                            if (StringUtils.isEmpty(_base64) || StringUtils.isBlank(_base64)) {
                                state = 0;
                            }
                            face.setState(state);
                            // The image string goes to updateExtra; enrollFace later reads a
                            // base64 string per faceCode through getUserFaceExtra.
                            face.updateExtra(_base64);
                            if (isNew) {
                                face.create();
                            } else {
                                face.update();
                            }
                        }
                        offlineManager.saveUpdateMicroState(13L, updateTime, lastModified);
                        return null;
                    });
                    // Enrollment waits while pages keep arriving and runs once, after the empty
                    // page.
                    if (faces.size() > 0) {
                        LogUtil.i(LOG_TAG, "离线住户人脸更新下一页数据(R)");
                        return updateOfflineResidentFacesTransaction(bundle);
                    } else {
                        LogUtil.i(LOG_TAG, "离线住户人脸更新任务完成(R)");
                        Bundle ret = enrollFace(bundle);
                        // Detection is switched back on only when the service is in the
                        // foreground; otherwise it stays as enrollFace left it.
                        if (UserFaceStore.getInstance().getServiceState().isFront()) {
                            //如果在前台，载完离线人脸数据, 人脸录入完成， 直接开启人脸识别
                            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Detecting(): download face end is front");
                            UserFaceStore.getInstance().getDetectState().set2Detecting();
                        }
                        return ret;
                    }
                } else {
                    throw new Exception("HouseMemberDao is null");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线住户人脸异常(R)");
            }
            // Reached only after an unsuccessful response, because the empty-page path returned
            // above.
            LogUtil.i(LOG_TAG, "离线住户人脸更新任务完成(R)");
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        // Errors in this stage are logged and the bundle is returned; no later stage remains to
        // skip.
        return bundle;
    }


    /**
     * Enrolls pending faces in rounds of up to 200. Faces to drop are removed from the engine in
     * one call, and faces to add get their decoded data file staged in the face update directory.
     * When a round finds nothing pending, the staged files are merged.
     */
    private Bundle enrollFace(Bundle bundle) {
        try {
            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return bundle;
            }

            //暂停算法
            UserFaceStore.getInstance().getDetectState().set2Stop();

            // Fetches at most 200 pending faces per round.
            List<ResidentFace> unSyncFaces = OfflineManager.getInstance().getUnsyncResidentFaces(200L);
            LogUtil.d(LOG_TAG, "unSyncFaces.size(): " + unSyncFaces.size());
            if (unSyncFaces != null && unSyncFaces.size() > 0) {
                Map<String, ResidentFace> faceForTrainingMap = new HashMap<String, ResidentFace>();//用于人脸训练
                Set<String> faceForDelete = new HashSet<>();//用于人脸删除
                for (ResidentFace face : unSyncFaces) {
                    if (face == null) {
                        continue;
                    }
                    try {
                        String faceCode = face.getFaceCode();
                        Integer recordState = face.getRecordState();
                        Integer state = face.getState();
                        Integer deleted = face.getDeleted();
                        LogUtil.d(LOG_TAG, "face.faceCode: " + faceCode);
                        LogUtil.d(LOG_TAG, "face.deleted: " + deleted);
                        LogUtil.d(LOG_TAG, "face.state: " + state);
                        LogUtil.d(LOG_TAG, "face.recordState: " + recordState);

                        // Detection is stopped again before each face in case something restarted
                        // it during the round.
                        if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                            UserFaceStore.getInstance().getDetectState().set2Stop();
                        }

                        wffrapp.setState(0);
                        wffrapp.startExecution(new byte[0], 0, 0, "", WfFaceHelper.getInstance().openSimpleSpoof());

                        boolean needDelete = false;
                        //确定哪些数据需要先删除以更新它们
                        if (deleted == 1 || state == 0) {
                            needDelete = true;
                        }
                        // A face is dropped when flagged deleted or when its state is 0, which
                        // includes faces zeroed during download for a version, device or image
                        // mismatch. A null deleted or state throws on unboxing and lands in the
                        // catch below.
                        if (needDelete) {
                            faceForDelete.add(faceCode);
                            face.updateRecordStateDeleted();
                            LogUtil.d(LOG_TAG, "updateRecordStateDeleted: " + faceCode);
                            continue;
                        }
                        // A face without stored image data is dropped the same way, since there is
                        // nothing to enroll.
                        UserFaceExtra extra = OfflineManager.getInstance().getUserFaceExtra(faceCode);
                        if (extra == null || StringUtils.isEmpty(extra.getBase64()) || StringUtils.isBlank(extra.getBase64())) {
                            faceForDelete.add(faceCode);
                            face.updateRecordStateDeleted();
                            LogUtil.d(LOG_TAG, "base64 is empty updateRecordStateDeleted");
                            continue;
                        }
                        // The layout per face is <base64Dir>/<faceCode>/<faceCode>_/db.dat, and
                        // the outer faceCode folder is what gets copied to the update directory.
                        File base64Dir = new File(WfFaceHelper.getInstance().getBase64Dir() + File.separator + faceCode);
                        if (!base64Dir.exists()) {
                            base64Dir.mkdirs();
                        }
                        File newestImgDir = new File(WfFaceHelper.getInstance().getBase64Dir() + File.separator + faceCode + File.separator + faceCode + "_");
                        if (!newestImgDir.exists()) {
                            newestImgDir.mkdirs();
                        }
                        File datFile = new File(newestImgDir.getAbsolutePath() + File.separator + "db.dat");
                        LogUtil.i(LOG_TAG, "face dat file: " + datFile.getAbsolutePath());
                        // The base64 text is decoded to bytes and written over any earlier db.dat
                        // for the same face, because append is false.
                        byte[] datFileBytes = Base64.decodeBase64(extra.getBase64());
                        FileUtils.writeByteArrayToFile(datFile, datFileBytes, false);

                        // Only faces whose file now exists are queued for staging; the rest keep
                        // their current record state.
                        if (datFile.exists()) {
                            LogUtil.i(LOG_TAG, "add face dat file");
                            faceForTrainingMap.put(faceCode, face);
                        }
                    } catch (Exception e) {
                        // A failure on one face is logged, and the round goes on with the next
                        // face.
                        LogUtil.e(LOG_TAG, e);
                        face.updateRecordStateNormal();
                    }
                }

                // All drops of the round go to the engine in a single call keyed by faceCode.
                if (!faceForDelete.isEmpty()) {
                    if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                        LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                        UserFaceStore.getInstance().getDetectState().set2Stop();
                    }
                    int ret = wffrapp.DeletePersonByFirstNamesFromDb(faceForDelete);
                    LogUtil.d(LOG_TAG, "DeletePersonByFirstNamesFromDb: " + ret);
                }

                //第一层集合分析结束
                unSyncFaces.clear();
                // Each face's folder is copied into one shared update directory, so files from
                // several rounds build up there until merge.
                File targetDir = new File(WfFaceHelper.getInstance().getFaceUpdateDir());
                for (Map.Entry<String, ResidentFace> entry : faceForTrainingMap.entrySet()) {
                    String faceCode = entry.getKey();
                    ResidentFace face = entry.getValue();
                    if (entry == null || face == null) {
                        continue;
                    }
                    File srcDir = new File(WfFaceHelper.getInstance().getBase64Dir() + File.separator + faceCode);
                    if (!srcDir.exists()) {
                        continue;
                    }
                    LogUtil.i(LOG_TAG, "copy directory: " + srcDir.getAbsolutePath() + " > " + targetDir.getAbsolutePath());
                    FileUtils.copyDirectory(srcDir, targetDir);
                    // A face is marked normal only after its copy succeeded. A copy that throws
                    // ends the whole enrollment through the outer catch, without a merge.
                    face.updateRecordStateNormal();
                }
                // Repeats until getUnsyncResidentFaces returns nothing, then merges. Every face
                // handled here leaves the unsynced set by being marked deleted or normal; a face
                // whose handling throws is marked normal too, so it is not fetched again.
                return enrollFace(bundle);
            } else {
                //所有数据处理完毕，人脸数据要融入
                return merge(bundle);
            }
        } catch (Exception e) {
            // Any error outside the per-face handling stops further rounds and the merge, and
            // flags the bundle under the state key.
            LogUtil.e(LOG_TAG, e);
            bundle.putInt("state", 2);
        }
        return bundle;
    }

    /**
     * Moves all staged face files into the engine's main database directory at once and empties
     * the staging area. It then restarts the engine and has it reload from that directory.
     */
    private Bundle merge(Bundle bundle) {
        try {
            File targetDir = new File(WfFaceHelper.getInstance().getFaceUpdateDir());
            // No staging directory means nothing was staged, so the engine is left untouched.
            if (!targetDir.exists()) {
                return bundle;
            }
            LogUtil.i(LOG_TAG, "一次性融入特征值");
            LogUtil.i(LOG_TAG, "copy directory: " + targetDir.getAbsolutePath() + " > " + WfFaceHelper.getInstance().getWffrdbpcDir());
            FileUtils.copyDirectory(targetDir, new File(WfFaceHelper.getInstance().getWffrdbpcDir()));
            LogUtil.i(LOG_TAG, "clean directory: " + targetDir.getAbsolutePath());
            // Staging is emptied only after the copy, so a copy that throws leaves the files in
            // place for the next run.
            FileUtils.cleanDirectory(targetDir);

            if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                UserFaceStore.getInstance().getDetectState().set2Stop();
            }

            wffrapp.setState(0);
            wffrapp.startExecution(new byte[0], 0, 0, "", WfFaceHelper.getInstance().openSimpleSpoof());
            // The reload is the last step, after the files are in place and the engine has
            // restarted.
            wffrapp.updateFromPCDB();
            LogUtil.i(LOG_TAG, "一次性融入特征值完成");
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }

    /**
     * Stage F handles property members, paged like the others, and is followed by faces.
     */
    private Bundle updateOfflinePropertyMembersTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线物业人员(F)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateMicroState = offlineManager.getPropertyMemberUpdateState();
            // As in every stage, the cursor starts at 0 when no state has been saved.
            long lastModified = updateMicroState != null ? updateMicroState.getLastedDownloadTime() : 0;
            QuatavanApiResponse offlineResponseBean = QuatavanApi.getInstance().getPropertyMembersOfflineDatasV2(lastModified, 200);
            if (offlineResponseBean.isSuccess() && offlineResponseBean.isValid()) {
                Dao dao = offlineManager.getPropertyMemberDao();
                if (dao != null) {
                    LogUtil.i(LOG_TAG, "正在更新离线物业人员数据(F)");
                    JsonArray propertyMembers = GsonUtil.getJsonArray(offlineResponseBean.getDataJson(), "propertyMembers", new JsonArray());
                    Iterator<JsonElement> iterator = propertyMembers.iterator();

                    dao.callBatchTasks(() -> {
                        long updateTime = 0;
                        while (iterator.hasNext()) {
                            JsonObject member = iterator.next().getAsJsonObject();
                            Long sourceId = GsonUtil.getLong(member, "id", 0L);
                            Integer propertyMemberType = GsonUtil.getInt(member, "type", 0);
                            JsonArray houseIds = GsonUtil.getJsonArray(member, "houseIds", new JsonArray());

                            String phone = GsonUtil.getString(member, "phone", "");

                            Long accountId = GsonUtil.getLong(member, "accountId", 0L);
                            Integer enable = GsonUtil.getInt(member, "state", 0);

                            // Here the cursor comes from the updateTime field, not
                            // updateMicroTime, and the same value is saved with the member.
                            Long updateMicroTime = GsonUtil.getLong(member, "updateTime", 0L);
                            if (updateMicroTime > updateTime) {
                                updateTime = updateMicroTime;
                            }

                            offlineManager.savePropertyMember(sourceId,
                                    propertyMemberType, houseIds, phone, accountId, enable, updateMicroTime);
                        }
                        // The batch closes by saving the page's highest updateTime as this stage's
                        // cursor.
                        offlineManager.saveUpdateMicroState(4L, updateTime, lastModified);
                        return null;
                    });
                    // There is no else branch here: an empty page falls through to the completion
                    // log and on to faces.
                    if (propertyMembers.size() > 0) {
                        LogUtil.i(LOG_TAG, "离线物业人员更新下一页数据(F)");
                        return updateOfflinePropertyMembersTransaction(bundle);
                    }
                } else {
                    throw new Exception("PropertyMemberDao is null");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线物业人员异常(F)");
            }
            LogUtil.i(LOG_TAG, "离线物业人员更新任务完成(F)");
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            return bundle;
        }
        // Faces are reached after property members finish or after their download fails, but not
        // after an exception.
        return updateOfflineResidentFacesTransaction(bundle);
    }

}
