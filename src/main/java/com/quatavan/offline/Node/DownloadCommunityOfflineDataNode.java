/*
 * Pulls offline access data from the server in a fixed chain: identities, houses, keys, residents,
 * and then face records, which are written to disk and loaded into the `wffrapp` face engine.
 * `process` runs `download` at most once per `INTERVAL_TIME` and then hands the bundle to the next
 * node. `download` calls `command`, and `command` starts the chain at
 * `updateOfflineAccountIdentitiesTransaction`. Each stage requests pages of up to 200 items from
 * its own cursor, writes a page inside one DAO batch, and calls itself again until a page comes
 * back empty; then it returns the result of the next stage. The stages share state only through
 * `OfflineManager`'s stored update states, the `SharedPreferences` files and the `UserFaceStore`
 * detect state. An exception in any stage ends the whole chain, because each later stage is called
 * from inside the earlier stage's try block.
 */
package com.quatavan.offline.Node;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.quatavan.utils.CryptoUtil;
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
import com.quatavan.db.OfflineManager;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.offline.Entity.Tech;
import com.quatavan.offline.Entity.UpdateMicroState;
import com.quatavan.offline.Entity.UpdateState;
import com.quatavan.offline.Entity.UserFace;
import com.quatavan.offline.Entity.UserFaceExtra;
import com.quatavan.offline.Updater;
import com.quatavan.offline.Version.VersionRecord;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
 * Node that downloads and stores offline data. Every stage method takes the incoming Bundle and
 * returns either the result of the next stage or, when its try block fails, that same Bundle.
 * Apart from `enrollFace`, which puts "state" 2 on failure, none of these methods adds anything to
 * the Bundle.
 */
public class DownloadCommunityOfflineDataNode extends OfflineDataNode {
    public static final String LOG_TAG = "DownloadCommunityOfflineDataNode";

    /**
     * Minimum gap in milliseconds between two downloads started by `process`; the elapsed time
     * must be strictly greater than this value.
     */
    public static final long INTERVAL_TIME = 60000;

    public DownloadCommunityOfflineDataNode(Node next) {
        super(next);
    }

    /**
     * Wraps the optional download in `setProcessing(true/false)` and always forwards to the next
     * node, whether the download ran or was skipped because of the interval.
     */
    @Override
    public Bundle process(Bundle bundle) {
        setProcessing(true);

        Bundle executedBundle = bundle;
        long currentTime = TimeUtil.currentTimeMillis();
        // Example: with the last download at 100000 ms, a call at 150000 gives 50000, which is not
        // > 60000, so the bundle passes through unchanged. A call at 160001 gives 60001 and runs
        // the download.
        if ((currentTime - getLastDownloadTime()) > INTERVAL_TIME) {
            LogUtil.i(LOG_TAG, "DownloadCommunityOfflineDataNode.process");
            executedBundle = download(bundle);
            // Stores the time read before the download started, so the next interval is measured
            // from the start of this run and not from its end.
            setLastDownloadTime(currentTime);
        }

        setProcessing(false);
        // Without a next node, the chain ends here and the downloaded (or untouched) bundle goes
        // back to the caller.
        if (getNextNode() == null) {
            return executedBundle;
        } else {
            return getNextNode().process(executedBundle);
        }
    }

    /**
     * Entry point for the download, with an empty command string.
     */
    public Bundle download(Bundle bundle) {
        return DownloadCommunityOfflineDataNode.this.command("", bundle);
    }

    /**
     * Refreshes the `Updater` versions, logs the current offline data version (an empty string
     * when no `VersionRecord` exists), then runs the whole download chain and logs how long it
     * took.
     */
    public Bundle command(String cmd, Bundle bundle) {
        // The versions are initialised only when the list is empty; `updateVersions` runs on every
        // call.
        if (Updater.getInstance().isVersionsEmpty()) {
            Updater.getInstance().initVersions();
        }
        Updater.getInstance().updateVersions();
        VersionRecord versionRecord = OfflineManager.getInstance().getLastVersionRecord();

        String currentVersion = "";
        if (versionRecord != null) {
            currentVersion = String.valueOf(versionRecord.getVersionCode());
        }

        LogUtil.i(LOG_TAG, "当前离线数据版本: " + currentVersion);
        // Times are in whole seconds from integer division, so a 1999 ms run logs a cost of 1, and
        // a run under one second can log 0.
        Long start = Long.valueOf(TimeUtil.currentTimeMillis() / 1000);
        Bundle result = updateOfflineAccountIdentitiesTransaction(bundle);
        LogUtil.i(LOG_TAG, "离线下载 time_cost:" + (Long.valueOf(TimeUtil.currentTimeMillis() / 1000) - start));
        return result;
    }

    /**
     * Logs the command and bundle, then delegates to `command`.
     */
    public Bundle processCommand(String cmd, Bundle bundle) {
        LogUtil.d(LOG_TAG, "processCommand: " + cmd + " bundle: " + bundle);
        return command(cmd, bundle);
    }

    /**
     * First stage of the chain. It pages identity data from the cursor stored in the identity
     * update state, saves each identity, and stores the community status in preferences. After the
     * last page it moves on to houses.
     */
    private Bundle updateOfflineAccountIdentitiesTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线认证信息(I)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateState = offlineManager.getIdentityUpdateState();
            // A missing update state means nothing has been downloaded yet, so the request starts
            // from cursor 0.
            long last_time = 0;
            if (updateState != null) {
                last_time = updateState.getLastedDownloadTime();
            }
            QuatavanApiResponse response = JlbControlApi.getInstance().getIdentityOfflineDataV2(last_time, 200);
            // A failed or invalid response skips saving and paging but still continues to the
            // house stage below.
            if (response.isSuccess() && response.isValid()) {
                Dao accountIdentityDao = offlineManager.getIdentityDao();
                if (accountIdentityDao == null) {
                    // A missing DAO throws, and the catch below then ends the whole chain for this
                    // run.
                    throw new Exception("IdentityDao is null");
                }

                JsonObject jsonObj = response.getDataJson();
                // The defaults keep `jsonCommunity` and `identities` non-null, so a response
                // without these keys is handled as an empty community object and an empty page.
                JsonObject jsonCommunity = GsonUtil.getJsonObject(jsonObj, "communityInfo", new JsonObject());
                JsonArray identities = GsonUtil.getJsonArray(jsonObj, "identities",
                        new JsonArray());
                long finalLast_time = last_time;
                // Everything inside the lambda runs as one ORMLite batch, so the community
                // preferences, the identities and the new update state for this page are written
                // together.
                accountIdentityDao.callBatchTasks(() -> {
                    if (jsonCommunity != null && !jsonCommunity.isJsonNull()) {
                        LogUtil.i(LOG_TAG, "update community info: " + jsonCommunity);
                        Integer identityState = GsonUtil.getInt(jsonCommunity, "identityState",
                                0);
                        Integer identityStartTime = GsonUtil.getInt(jsonCommunity, "identityStartTime",
                                0);
                        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().
                                getSharedPreferences("community_state",
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The int values are stored with `putLong`, so readers of
                        // "community_state" must use `getLong` for these keys.
                        editor.putLong("community_identity_state", identityState);
                        editor.putLong("community_identity_start_time", identityStartTime);
                        // `commit` writes synchronously, so the values are on disk before the
                        // identity rows are saved.
                        editor.commit();
                    }


                    // Tracks the largest `updateMicroTime` in the page. It stays 0 when the page
                    // is empty or no item carries the field.
                    Long updateMicroTime = 0L;
                    Iterator<JsonElement> it = identities.iterator();
                    while (it.hasNext()) {
                        JsonObject jsonObject = it.next().getAsJsonObject();
                        // Items whose object is null or JsonNull are skipped and do not count
                        // toward the cursor.
                        if (jsonObject == null || jsonObject.isJsonNull()) {
                            continue;
                        }

                        Long id = GsonUtil.getLong(jsonObject, "id", 0L);
                        String communityCode = GsonUtil.getString(jsonObject, "communityCode", "");
                        String accountId = GsonUtil.getString(jsonObject, "accountId", "0");
                        Integer certificationState = GsonUtil.getInt(jsonObject,
                                "certificationState", 0);
                        Integer certificationTime = GsonUtil.getInt(jsonObject, "certificationTime",
                                0);
                        Integer updateTime = GsonUtil.getInt(jsonObject, "updateTime", 0);
                        Long u_updateMicroTime = GsonUtil.getLong(jsonObject,
                                "updateMicroTime", 0L);
                        Integer createTime = GsonUtil.getInt(jsonObject, "createTime", 0);

                        // Example: items with `updateMicroTime` 5, 9 and 7 leave `updateMicroTime`
                        // at 9, whatever their order.
                        if (u_updateMicroTime > updateMicroTime) {
                            updateMicroTime = u_updateMicroTime;
                        }
                        offlineManager.saveIdentity(id, accountId, certificationState, certificationTime, updateTime);
                    }

                    // Records this page's highest `updateMicroTime` with the cursor the page was
                    // requested with, under state id 12. The recursive call below reads its cursor
                    // back through `getIdentityUpdateState`, so paging moves forward only as far
                    // as this stored state does.
                    offlineManager.saveUpdateMicroState(12L, updateMicroTime, finalLast_time);
                    return null;
                });

                // A non-empty page triggers another request; each page adds one level of
                // recursion, and only an empty page lets the chain move on.
                if (identities.size() > 0) {
                    LogUtil.i(LOG_TAG, "离线认证更新下一页数据(I)");
                    return updateOfflineAccountIdentitiesTransaction(bundle);
                } else {
                    LogUtil.i(LOG_TAG, "离线认证更新任务完成(I)");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线认证异常(I)");
            }

            //离线房屋
            return updateOfflineHousesTransaction(bundle);

        } catch (Exception e) {
            // The exception is logged and the original bundle is returned, so houses, keys,
            // residents and faces are not updated in this run.
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }

    /**
     * Second stage. It records the check time, pages house data from the house update state, saves
     * each house, and then moves on to keys.
     */
    private Bundle updateOfflineHousesTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线房屋(A)");
        long check_time = TimeUtil.currentTimeMillis();
        // The check time in milliseconds is published on `EntranceService` on every entry,
        // including each recursive page, so it ends up as the time of the last page requested.
        EntranceService.lastedGetOfflineTime = check_time;
        try {
            SharedPreferences spf = QuatavanApplication.getInstance()
                    .getSharedPreferences("offline_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spf.edit();
            // The same time is stored in seconds as an int; for example 12345678 ms becomes 12345.
            editor.putInt("key_check_time_v4",
                    (int) (check_time / 1000));
            editor.commit();

            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateState = offlineManager.getHouseUpdateState();
            long last_time = 0;
            if (updateState != null) {
                last_time = updateState.getLastedDownloadTime();
            }
            QuatavanApiResponse response = QuatavanApi.getInstance().getHousesOfflineDatasV5(last_time, 200);
            if (response.isSuccess() && response.isValid()) {
                Dao houseDao = offlineManager.getHouseDao();
                if (houseDao == null) {
                    throw new Exception("HouseDao is null");
                }

                LogUtil.i(LOG_TAG, "正在更新离线房屋数据(A)");
                JsonObject jsonObj = response.getDataJson();
                // A missing "houses" key gives an empty array, which ends the paging just as an
                // empty page does.
                JsonArray houses = GsonUtil.getJsonArray(jsonObj, "houses", new JsonArray());
                LogUtil.i(LOG_TAG, "houseOfflineData.houses.size: " + houses.size());
                long finalLast_time = last_time;
                // Saves all houses of the page and their update state in one ORMLite batch.
                houseDao.callBatchTasks(() -> {
                    Long updateMicroTime = 0L;
                    Iterator<JsonElement> it = houses.iterator();
                    while (it.hasNext()) {
                        // Unlike the identity stage, items are not checked for null, so a
                        // non-object element throws and ends the chain.
                        JsonObject jsonObject = it.next().getAsJsonObject();

                        Long id = GsonUtil.getLong(jsonObject, "id", 0L);
                        Integer limitStartTime = GsonUtil.getInt(jsonObject, "limitStartTime", 0);
                        Integer floor = GsonUtil.getInt(jsonObject, "floor", 0);
                        Integer state = GsonUtil.getInt(jsonObject, "state", 0);
                        Integer updateTime = GsonUtil.getInt(jsonObject, "updateTime", 0);
                        Long u_updateMicroTime = GsonUtil.getLong(jsonObject, "updateMicroTime", 0L);

                        if (u_updateMicroTime > updateMicroTime) {
                            updateMicroTime = u_updateMicroTime;
                        }

                        offlineManager.saveHouse(id, limitStartTime, floor, state, updateTime);
                    }

                    // Stores the page's highest `updateMicroTime` and the request cursor under
                    // state id 1. The next recursive call reads its cursor from this state.
                    offlineManager.saveUpdateMicroState(1L, updateMicroTime, finalLast_time);
                    return null;
                });

                // Recursion continues until the server returns an empty house page.
                if (houses.size() > 0) {
                    LogUtil.i(LOG_TAG, "离线房屋更新下一页数据(A)");
                    return updateOfflineHousesTransaction(bundle);
                } else {
                    LogUtil.i(LOG_TAG, "离线房屋更新任务完成(A)");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线房屋异常(A)");
            }

            //离线钥匙数据
            return updateOfflineKeysTransaction(bundle);

        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }

    /**
     * Third stage. It pages key data, watches the server's "keyBit" values to decide whether the
     * local keys must be rebuilt, saves each key, and finally notifies `CommunityManager` before
     * the resident stage.
     */
    private Bundle updateOfflineKeysTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线钥匙(B)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateState = offlineManager.getKeyUpdateState();
            long last_time = 0;
            if (updateState != null) {
                last_time = updateState.getLastedDownloadTime();
            }
            QuatavanApiResponse response = QuatavanApi.getInstance().getKeysOfflineDatasV5(last_time, 200);
            if (response.isSuccess() && response.isValid()) {
                Dao keyDao = offlineManager.getKeyDao();
                if (keyDao == null) {
                    throw new Exception("KeyDao is null");
                }

                LogUtil.i(LOG_TAG, "正在更新离线钥匙数据(B)");
                JsonObject jsonObj = response.getDataJson();
                JsonArray keys = GsonUtil.getJsonArray(jsonObj, "keys", new JsonArray());
                // "bits" and "hexBits" default to 0 when the "keyBit" object or its fields are
                // missing.
                JsonObject jsonKeyBit = GsonUtil.getJsonObject(jsonObj, "keyBit", new JsonObject());
                Integer _bits = GsonUtil.getInt(jsonKeyBit, "bits", 0);
                Integer _hexBits = GsonUtil.getInt(jsonKeyBit, "hexBits", 0);
                LogUtil.i(LOG_TAG, "_bits: " + _bits + " _hexBits: " + _hexBits);
                SharedPreferences spf = QuatavanApplication.getInstance()
                        .getSharedPreferences("offline_data", Context.MODE_PRIVATE);
                // The values saved by the last successful key page; both are 0 before any key page
                // has been stored.
                int _local_bits = spf.getInt("key_bits", 0);
                int _local_hexBits = spf.getInt("key_hexbits", 0);
                // The reset happens only after an earlier download (cursor > 0) and only when both
                // values differ. Example: local 8/2 and server 16/4 clean the keys and retry;
                // local 8/2 and server 8/4 keep the local keys and just store the new values with
                // this page.
                if (last_time > 0 && _local_bits != _bits && _local_hexBits != _hexBits) {
                    LogUtil.i(LOG_TAG, "clean old keys data, retry download");
                    offlineManager.cleanLocalKeyData();
                    // Retries from the start after `cleanLocalKeyData`. The retry reads the key
                    // update state again to get its cursor.
                    return updateOfflineKeysTransaction(bundle);
                }
                long finalLast_time = last_time;
                // Saves the keys, the key update state (id 2) and the new "key_bits"/"key_hexbits"
                // values in one batch, so the stored bit values match the keys that were last
                // written.
                keyDao.callBatchTasks(() -> {
                    Long updateMicroTime = 0L;
                    Iterator<JsonElement> it = keys.iterator();
                    while (it.hasNext()) {
                        JsonObject jsonObject = it.next().getAsJsonObject();
                        LogUtil.d(LOG_TAG, jsonObject);

                        Long id = GsonUtil.getLong(jsonObject, "id", 0L);
                        Integer type = GsonUtil.getInt(jsonObject, "type", 0);
                        String phone = GsonUtil.getString(jsonObject, "phone", "");
                        String keyMd5 = GsonUtil.getString(jsonObject, "keyMd5", "");
                        Long sourceId = GsonUtil.getLong(jsonObject, "sourceId", 0L);
                        Integer sourceType = GsonUtil.getInt(jsonObject, "sourceType", 0);
                        // Each key keeps its own list of house ids, passed to `saveKey` as the raw
                        // JSON array.
                        JsonArray houseIds = GsonUtil.getJsonArray(jsonObject, "houseIds", new JsonArray());
                        Integer state = GsonUtil.getInt(jsonObject, "state", 0);
                        Integer deleted = GsonUtil.getInt(jsonObject, "deleted", 0);
                        Integer updateTime = GsonUtil.getInt(jsonObject, "updateTime", 0);
                        Long u_updateMicroTime = GsonUtil.getLong(jsonObject, "updateMicroTime", 0L);
                        if (u_updateMicroTime > updateMicroTime) {
                            updateMicroTime = u_updateMicroTime;
                        }

                        offlineManager.saveKey(id, type, phone, keyMd5,
                                sourceId, sourceType, state, deleted, updateTime, houseIds);
                    }

                    offlineManager.saveUpdateMicroState(2L, updateMicroTime, finalLast_time);
                    SharedPreferences.Editor editor = QuatavanApplication.getInstance()
                            .getSharedPreferences("offline_data", Context.MODE_PRIVATE).edit();
                    // The bit values are written after the keys, so the check above compares
                    // against the values of the last page that was stored.
                    editor.putInt("key_bits", _bits);
                    editor.putInt("key_hexbits", _hexBits);
                    editor.commit();
                    return null;
                });

                // Another page is fetched while pages are non-empty; each recursive level returns
                // the deeper call's result directly.
                if (keys.size() > 0) {
                    LogUtil.i(LOG_TAG, "离线钥匙更新下一页数据(B)");
                    return updateOfflineKeysTransaction(bundle);
                } else {
                    LogUtil.i(LOG_TAG, "离线钥匙更新任务完成(B)");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载钥匙异常(B)");
            }

            // Only the deepest call reaches this line, so the notification runs once per completed
            // key stage, including after a failed response.
            CommunityManager.getInstance().sendOfflineUpdateAction();

            //离线住户数据
            return updateOfflineResidentsTransaction(bundle);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

        return bundle;
    }

    /**
     * Fourth stage. It pages resident (house member) data from its update state and saves each
     * member, then continues to the face update.
     */
    private Bundle updateOfflineResidentsTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线住户(R)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateState = offlineManager.getHouseMemberUpdateState();
            long last_time = 0;
            if (updateState != null) {
                last_time = updateState.getLastedDownloadTime();
            }
            QuatavanApiResponse response = QuatavanApi.getInstance().getResidentsOfflineDatasV3(last_time, 200);
            if (response.isSuccess() && response.isValid()) {
                Dao houseMemberDao = offlineManager.getHouseMemberDao();
                if (houseMemberDao == null) {
                    throw new Exception("HouseMemberDao is null");
                }

                LogUtil.d(LOG_TAG, "正在更新离线住户数据(R)");
                JsonObject jsonObj = response.getDataJson();
                JsonArray houseMembers = GsonUtil.getJsonArray(jsonObj, "houseMembers", new JsonArray());
                LogUtil.d(LOG_TAG, "houseMembers.size: " + houseMembers.size());
                long finalLast_time = last_time;
                houseMemberDao.callBatchTasks(() -> {
                    Long updateMicroTime = 0L;
                    Iterator<JsonElement> it = houseMembers.iterator();
                    while (it.hasNext()) {
                        JsonObject jsonObject = it.next().getAsJsonObject();
                        LogUtil.d(LOG_TAG, "houseMember: " + jsonObject.toString());

                        Long id = GsonUtil.getLong(jsonObject, "id", 0L);
                        Integer type = GsonUtil.getInt(jsonObject, "type", 0);
                        JsonArray houseIds = GsonUtil.getJsonArray(jsonObject, "houseIds", new JsonArray());
                        String phone = GsonUtil.getString(jsonObject, "phone", "");
                        String name = GsonUtil.getString(jsonObject, "name", "");
                        Long accountId = GsonUtil.getLong(jsonObject, "accountId", 0L);
                        Integer state = GsonUtil.getInt(jsonObject, "state", 0);
                        // `updateTime` is read as a Long here, while the house and key stages read
                        // it as an Integer.
                        Long updateTime = GsonUtil.getLong(jsonObject, "updateTime", 0L);
                        Long u_updateMicroTime = GsonUtil.getLong(jsonObject, "updateMicroTime", 0L);
                        // A missing "entranceServiceExpiredTime" is saved as 0.
                        Long serviceExpiredTime = GsonUtil.getLong(jsonObject,
                                "entranceServiceExpiredTime", 0L);
                        if (u_updateMicroTime > updateMicroTime) {
                            updateMicroTime = u_updateMicroTime;
                        }

                        offlineManager.saveHouseMember(id, type, houseIds, phone, name,
                                accountId, state, updateTime, serviceExpiredTime);
                    }

                    // Stores the page's highest `updateMicroTime` and the request cursor under
                    // state id 3.
                    offlineManager.saveUpdateMicroState(3L, updateMicroTime, finalLast_time);
                    return null;
                });

                // Paging repeats until the server returns no members.
                if (houseMembers.size() > 0) {
                    LogUtil.i(LOG_TAG, "离线住户更新下一页数据(R)");
                    return updateOfflineResidentsTransaction(bundle);
                } else {
                    LogUtil.i(LOG_TAG, "离线住户更新任务完成(R)");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线住户异常(R)");
            }

            // Hands over to the face chain: `updateFace`, then `getLimitFace`, then `enrollFace`,
            // then `merge`.
            return updateFace(bundle);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }

    /**
     * Clears the offline face records through `WfFaceHelper`, then returns at once when face
     * support is disabled. Otherwise it stores the face check time and starts paging face data.
     */
    private Bundle updateFace(Bundle bundle) {
        try {
            LogUtil.i(LOG_TAG, "人脸数据更新任务开始(U): " + WfFaceHelper.getInstance().isEnabled());
            // The cleanup runs before the enabled check, so it happens even when face support is
            // off.
            WfFaceHelper.getInstance().cleanOfflineFaceRecord();
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return bundle;
            }

            long check_time = TimeUtil.currentTimeMillis();

            SharedPreferences spf = QuatavanApplication.getInstance()
                    .getSharedPreferences("offline_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spf.edit();
            // The check time is stored in seconds as an int, in the same way as
            // "key_check_time_v4".
            editor.putInt("face_check_time_v4",
                    (int) (check_time / 1000));
            editor.commit();
            return getLimitFace(bundle);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }

    /**
     * Pages face records newer than the stored image-time cursor, saves them as `UserFace` rows
     * marked for enrolment, and repeats until a page is empty. After that it enrols the pending
     * faces.
     */
    private Bundle getLimitFace(Bundle bundle) {
        try {
            // This check is repeated here because the method calls itself for every page.
            if (!WfFaceHelper.getInstance().isEnabled()) {
                return bundle;
            }

            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateState updateState = offlineManager.getUserFaceUpdateState();
            // `faceCount` decides whether another page is requested. It stays 0 when the response
            // fails, which moves straight on to enrolment.
            int faceCount = 0;
            // The face cursor is an int image time kept in an `UpdateState`, not the
            // `UpdateMicroState` used by the data stages.
            int last_time = 0;
            if (updateState != null) {
                last_time = updateState.getLastedDownloadTime();
            }

            LogUtil.d(LOG_TAG, "getUnsyncFullFaces.lastedImageTime: " + last_time);
            LogUtil.d(LOG_TAG, "getUnsyncFullFaces.limit: " + 200);
            LogUtil.d(LOG_TAG, "getUnsyncFullFaces.version: " + WfFaceHelper.getInstance().getVersion());

            // The request carries the engine version from `WfFaceHelper`, so the server can match
            // the face data to that version.
            QuatavanApiResponse response = JlbControlApi.getInstance().getUnsyncFullFaces(last_time,
                    WfFaceHelper.getInstance().getVersion(), 200);
            if (response.isSuccess() && response.isValid()) {
                LogUtil.i(LOG_TAG, "getUnsyncFullFaces.data: " + response.getData());
                Dao userFaceDao = offlineManager.getUserFaceDao();
                if (userFaceDao == null) {
                    throw new Exception("UserFaceDao is null");
                }

                JsonObject jsonObj = response.getDataJson();
                int lastedImageTime = last_time;
                LogUtil.d(LOG_TAG, "getUnsyncFullFaces.lastedImageTime: " + lastedImageTime);
                JsonArray faces = GsonUtil.getJsonArray(jsonObj, "faces", new JsonArray());
                List<JsonObject> list_faces = new ArrayList<>();
                Iterator<JsonElement> it = faces.iterator();
                if (faces != null) {
                    while (it.hasNext()) {
                        list_faces.add(it.next().getAsJsonObject());
                    }

                    // Sorts the page by "imageTime", ascending, with 0 for missing values, so the
                    // last item processed holds the largest image time and becomes the new cursor.
                    Collections.sort(list_faces, new Comparator<JsonObject>() {
                        @Override
                        public int compare(JsonObject o1, JsonObject o2) {
                            Integer it1 = GsonUtil.getInt(o1, "imageTime", 0);
                            Integer it2 = GsonUtil.getInt(o2, "imageTime", 0);
                            return it1.compareTo(it2);
                        }
                    });
                    // Counts every element, including those skipped later in the batch, so a page
                    // made only of skipped items still triggers another request.
                    faceCount = list_faces.size();
                }
                LogUtil.i(LOG_TAG, "faces list size: " + list_faces.size());
                int finalLast_time = last_time;
                userFaceDao.callBatchTasks(() -> {
                    // The cursor starts at the stored value and only changes when at least one
                    // item is processed (`flag`).
                    int lastedImageTime_ = finalLast_time;
                    boolean flag = false;
                    for (int i = 0; i < list_faces.size(); i++) {
                        JsonObject jsonFaceData = list_faces.get(i);
                        if (jsonFaceData == null || jsonFaceData.isJsonNull()) {
                            continue;
                        }

                        LogUtil.i(LOG_TAG, "faceData: " + jsonFaceData);
                        String faceCode = GsonUtil.getString(jsonFaceData, "faceCode", "");
                        String phone = GsonUtil.getString(jsonFaceData, "phone", "");
                        String accountId = GsonUtil.getString(jsonFaceData, "accountId", "");
                        Integer state = GsonUtil.getInt(jsonFaceData, "state", 0);
                        Integer forceUpdate = GsonUtil.getInt(jsonFaceData, "forceUpdate", 0);
                        Integer deleted = GsonUtil.getInt(jsonFaceData, "deleted", 0);
                        Integer imageTime = GsonUtil.getInt(jsonFaceData, "imageTime", 0);
                        Integer updateTime = GsonUtil.getInt(jsonFaceData, "updateTime", 0);
                        Integer createTime = GsonUtil.getInt(jsonFaceData, "createTime", 0);
                        // Only state 1 is kept as 1; any other value, for example 2, is stored as
                        // 0.
                        Integer u_state = (state == 1) ? 1 : 0;
                        String base64 = GsonUtil.getString(jsonFaceData, "base64", "");

                        LogUtil.d(LOG_TAG, "同步人脸: " + faceCode + " imageTime: " + imageTime);
                        // A blank faceCode cannot be saved, but its imageTime still advances the
                        // cursor, so the same item is not fetched again.
                        if (StringUtils.isEmpty(faceCode) || StringUtils.isBlank(faceCode)) {
                            lastedImageTime_ = imageTime;
                            flag = true;
                            continue;
                        }

                        boolean isNew = false;
                        // The row is looked up by faceCode, so a repeated faceCode updates the
                        // existing face instead of adding a second one.
                        UserFace userFace = offlineManager.getUserFaceByFaceCode(faceCode);
                        if (userFace == null) {
                            userFace = offlineManager.createUserFace();
                            isNew = true;
                        }
                        // Record state 0 is set on every saved face, new or updated; `enrollFace`
                        // later moves each face to normal or deleted.
                        userFace.setRecordState(0);
                        userFace.setFaceCode(faceCode);
                        userFace.setPhone(phone);
                        userFace.setAccountId(accountId);
                        userFace.setState(u_state);
                        userFace.setForceUpdate(forceUpdate);
                        userFace.setDeleted(deleted);
                        userFace.setImageTime(imageTime);
                        userFace.setUpdateTime(updateTime);
                        userFace.setCreateTime(createTime);
                        // Stores the base64 image data through `updateExtra`, which `enrollFace`
                        // reads back with `getUserFaceExtra`.
                        userFace.updateExtra(base64);
                        if (isNew) {
                            userFace.create();
                        } else {
                            userFace.update();
                        }
                        // Example: sorted image times 10, 20, 30 leave the cursor at 30 after the
                        // loop.
                        lastedImageTime_ = imageTime;
                        flag = true;
                    }

                    // The update state is created with id 11 on first use. Without `flag` it is
                    // created or saved with the old cursor, so an empty page leaves the cursor as
                    // it was.
                    UpdateState updateState_ = offlineManager.getUserFaceUpdateState();
                    if (updateState_ == null) {
                        updateState_ = offlineManager.createUpdateState(11L);
                        if (flag) {
                            LogUtil.i(LOG_TAG, "更新人脸数据时间记录: " + lastedImageTime_);
                            updateState_.setLastedDownloadTime(lastedImageTime_);
                        }
                        updateState_.create();
                    } else {
                        if (flag) {
                            LogUtil.i(LOG_TAG, "更新人脸数据时间记录: " + lastedImageTime_);
                            updateState_.setLastedDownloadTime(lastedImageTime_);
                        }
                        updateState_.update();
                    }
                    return null;
                });
            } else {
                LogUtil.d(LOG_TAG, "调用同步人脸接口出现异常");
            }

            // Repeats while the last page had any faces; an empty page or a failed call leads to
            // enrolment.
            if (faceCount > 0) {
                return getLimitFace(bundle);
            } else {
                Bundle newBundle = enrollFace(bundle);
                // Detection is restarted after enrolment only when the face service is in the
                // front state.
                if (UserFaceStore.getInstance().getServiceState().isFront()) {
                    LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Detecting(): download face end is front");
                    UserFaceStore.getInstance().getDetectState().set2Detecting();
                }
                return newBundle;
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }

    /**
     * Moves faces pending enrolment into the engine in batches of 200. Each face is either marked
     * deleted, marked normal, or its feature file is written and staged in the update directory.
     * The method repeats until no pending faces are left and then calls `merge`.
     */
    private Bundle enrollFace(Bundle bundle) {
        try {
            // Opens the "quatavan_conf" preferences without reading from them.
            QuatavanApplication.getInstance()
                    .getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);

            if (!WfFaceHelper.getInstance().isEnabled()) {
                return bundle;
            }

            // Detection is stopped before the engine database and files are changed.
            UserFaceStore.getInstance().getDetectState().set2Stop();

            // Each batch asks for at most 200 pending faces; the method calls itself until this
            // returns an empty list.
            List<UserFace> unSyncFaces = OfflineManager.getInstance().getUnsyncFaces(200);
            LogUtil.d(LOG_TAG, "unSyncFaces.size(): " + unSyncFaces.size());
            if (unSyncFaces != null && unSyncFaces.size() > 0) {
                // Maps faceCode to face for every face whose `db.dat` was written; only these are
                // copied to the update directory after the loop.
                Map<String, UserFace> deldirs = new HashMap<>();

                // Collects the faceCodes to remove from the engine in a single call after the
                // loop; the Set removes duplicates.
                Set<String> del_faceCodes = new HashSet<>();
                for (UserFace face : unSyncFaces) {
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
                        // Detection is stopped again for each face, in case it was restarted while
                        // the batch was running.
                        if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                            UserFaceStore.getInstance().getDetectState().set2Stop();
                        }

                        //认证加载
                        wffrapp.setState(0);
                        // Resets and restarts the engine before each face, ahead of the permission
                        // checks and the file write.
                        wffrapp.startExecution(new byte[0], 0, 0,
                                "", WfFaceHelper.getInstance().openSimpleSpoof());

                        // Faces that belong to a technician with permission skip the deletion,
                        // expiry and permission checks below.
                        Tech tech = OfflineManager.getInstance().findTechByFaceCode(faceCode);
                        boolean istech = OfflineManager.getInstance().hasTechPermission(tech);
                        LogUtil.i(LOG_TAG, "face: " + faceCode + " is tech = " + istech);
                        //删除已过期人脸
                        if (!istech && deleted == 1) {
                            // A non-technician face flagged as deleted is queued for engine
                            // removal and marked deleted; no file is written for it.
                            del_faceCodes.add(faceCode);
                            face.updateRecordStateDeleted();
                            LogUtil.d(LOG_TAG, "updateRecordStateDeleted: " + faceCode);
                            continue;
                        }

                        // Long.valueOf throws NumberFormatException for an empty or non-numeric
                        // accountId. The per-face catch then skips that face and marks it normal.
                        // An expired service only logs: the face is neither deleted nor
                        // skipped, and it goes on to the file write below.
                        if (!istech && OfflineManager.getInstance()
                                .hasServiceExpiredByOfflineAccountId(Long.valueOf(
                                        face.getAccountId()))) {
                            // Only logs; the face continues to the base64 check and file write
                            // below.
                            LogUtil.d(LOG_TAG, "service expired ignore!");
                        } else if (!istech &&
                                OfflineManager.getInstance().hasPermissionByOfflineAccountId(
                                        Long.valueOf(face.getAccountId())) == null) {
                            //删除已失去权限人脸
                            del_faceCodes.add(faceCode);
                            // A non-technician whose account has no permission is queued for
                            // removal and marked deleted.
                            face.updateRecordStateDeleted();
                            LogUtil.d(LOG_TAG, "no permission updateRecordStateDeleted: " + faceCode);
                            continue;
                        }

                        // Faces without stored base64 data are marked normal without being
                        // enrolled, so they leave the pending set with no file.
                        UserFaceExtra faceExtra = OfflineManager.getInstance().getUserFaceExtra(faceCode);
                        if (faceExtra == null ||
                                StringUtils.isEmpty(faceExtra.getBase64()) ||
                                StringUtils.isBlank(faceExtra.getBase64())) {
                            face.updateRecordStateNormal();
                            LogUtil.d(LOG_TAG, "base64 is empty updateRecordStateNormal: " + faceCode);
                            continue;
                        }

                        // The base directory is used as the root that both the per-face directory
                        // and its inner folder must stay under.
                        File base64Dir = new File(WfFaceHelper.getInstance().getBase64Dir());
                        File parent = new File(WfFaceHelper.getInstance().getBase64Dir() +
                                File.separator + faceCode);
                        File base64Path = new File(WfFaceHelper.getInstance().getBase64Dir() +
                                File.separator + faceCode +
                                File.separator + faceCode + "_");
                        // `isInsideDir` compares canonical paths, so a faceCode containing ".." or
                        // separators that would point outside the base directory is skipped and
                        // marked normal. An IOException from the canonical path lookup goes to the
                        // per-face catch.
                        if (!isInsideDir(base64Dir, parent) || !isInsideDir(base64Dir, base64Path)) {
                            face.updateRecordStateNormal();
                            LogUtil.d(LOG_TAG, "invalid faceCode updateRecordStateNormal: " + faceCode);
                            continue;
                        }

                        if (!parent.exists()) {
                            // `mkdirs` on the inner path below also creates this parent, so this
                            // call only matters when the inner path already exists.
                            parent.mkdirs();
                        }

                        if (!base64Path.exists()) {
                            base64Path.mkdirs();
                        }

                        // The feature data for a face is stored at
                        // `<base64Dir>/<faceCode>/<faceCode>_/db.dat`.
                        File fileDB = new File(base64Path.getAbsolutePath() + File.separator + "db.dat");
                        LogUtil.i(LOG_TAG, "face dat file: " + fileDB.getAbsolutePath());
                        // Decodes with commons-net Base64 and replaces any existing file (`append`
                        // is false).
                        byte[] bytes = Base64.decodeBase64(faceExtra.getBase64());
                        FileUtils.writeByteArrayToFile(fileDB, bytes, false);
                        if (fileDB.exists()) {
                            LogUtil.i(LOG_TAG, "add face dat file");
                            // The face is staged for copying only when the file exists after the
                            // write.
                            deldirs.put(faceCode, face);
                        }

                    } catch (Exception e) {
                        // Any failure for one face (such as an invalid accountId or an I/O error)
                        // is logged and the face is marked normal, so the batch continues and the
                        // face is not retried.
                        LogUtil.e(LOG_TAG, e);
                        face.updateRecordStateNormal();
                    }
                }

                // Deletes all queued faceCodes from the engine database at once, with detection
                // stopped first.
                if (!del_faceCodes.isEmpty()) {
                    if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                        LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                        UserFaceStore.getInstance().getDetectState().set2Stop();
                    }
                    //删除人脸
                    int d_out = wffrapp.DeletePersonByFirstNamesFromDb(del_faceCodes);
                    LogUtil.d(LOG_TAG, "DeletePersonByFirstNamesFromDb: " + d_out);
                }

                // Clears the local list after all faces have been handled; the next batch is
                // loaded fresh by the recursive call.
                unSyncFaces.clear();

                // The staging directory that `merge` later copies into the engine's PCDB
                // directory.
                File faceUpdatePath = new File(WfFaceHelper.getInstance().getFaceUpdateDir());

                //放到update目录中处理
                for (Map.Entry<String, UserFace> entry : deldirs.entrySet()) {
                    String faceCode = entry.getKey();
                    UserFace userFace = entry.getValue();
                    if (entry == null || userFace == null) {
                        continue;
                    }

                    // The whole `<base64Dir>/<faceCode>` folder is copied, so the update directory
                    // gets a `<faceCode>_/db.dat` entry for each staged face.
                    File base64Path = new File(WfFaceHelper.getInstance().getBase64Dir() +
                            File.separator + faceCode);
                    if (!base64Path.exists()) {
                        continue;
                    }

                    LogUtil.i(LOG_TAG, "copy directory: " + base64Path.getAbsolutePath() + " > " +
                            faceUpdatePath.getAbsolutePath());
                    // `copyDirectory` copies the contents of the face folder into the update
                    // directory, merging with faces that are already staged.
                    FileUtils.copyDirectory(base64Path, faceUpdatePath);
                    // The face is marked normal only after its copy succeeded; a failed copy
                    // throws into the outer catch, which leaves this face's state unchanged.
                    userFace.updateRecordStateNormal();

                }

                // Loads the next batch of pending faces; only an empty batch moves on to `merge`.
                return enrollFace(bundle);

            } else {
                return merge(bundle);
            }

        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            // The outer catch marks the bundle with "state" 2 and returns it, which stops the face
            // chain before `merge`.
            bundle.putInt("state", 2);
        }
        return bundle;
    }

    /**
     * Checks that `target` lies strictly under `base`, after resolving "..", "." and links through
     * canonical paths.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops a sibling with a shared prefix from matching. Example: base
        // "/a/faces" gives prefix "/a/faces/", so "/a/faces2/x" fails while "/a/faces/x" passes. A
        // target equal to the base also fails.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Copies the bundled asset image to the engine asset path and logs its MD5. `testMerge` then
     * enrols the face from this file.
     */
    private void enrollTestFace() {
        InputStream myInput = null;
        FileOutputStream myOutput = null;
        try {
            myInput = QuatavanApplication.getInstance().getAssets().open("FA1801950080.jpeg");
            myOutput = new FileOutputStream(new File(wffrapp.getAssetPath() +
                    "/FA1801950080.jpeg"));

            LogUtil.i(LOG_TAG, "copy FA1801950080.jpeg: " + wffrapp.getAssetPath() + "/FA1801950080.jpeg");

            // Streams the asset in 1024-byte chunks until `read` returns -1.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }

            LogUtil.i(LOG_TAG, "FA1801950080.jpeg md5:" + CryptoUtil.md5File(new File(wffrapp.getAssetPath() +
                    "/FA1801950080.jpeg")));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The output is flushed before it is closed, and each close has its own catch, so a
            // failure closing one stream does not skip closing the other.
            if (myOutput != null) {
                try {
                    myOutput.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (myInput != null) {
                try {
                    myInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (myOutput != null) {
                try {
                    myOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads all staged feature files into the engine at once. It copies the update directory into
     * the PCDB directory, empties the staging area, and then restarts the engine and runs
     * `updateFromPCDB`.
     */
    private Bundle merge(Bundle bundle) {
        try {
            File dir = new File(WfFaceHelper.getInstance().getFaceUpdateDir());
            // When the update directory does not exist, nothing is merged and the bundle is
            // returned unchanged.
            if (dir.exists()) {
                LogUtil.i(LOG_TAG, "一次性融入特征值");
                LogUtil.i(LOG_TAG, "copy directory: " + dir.getAbsolutePath() + " > " +
                        WfFaceHelper.getInstance().getWffrdbpcDir());
                // The copy must finish before the clean below; reversing these two steps would
                // lose the staged files.
                FileUtils.copyDirectory(dir, new File(WfFaceHelper.getInstance().getWffrdbpcDir()));
                LogUtil.i(LOG_TAG, "clean directory: " + dir.getAbsolutePath());
                // Emptying the staging directory stops the same faces from being copied again in
                // the next run.
                FileUtils.cleanDirectory(dir);

                if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                    LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                    UserFaceStore.getInstance().getDetectState().set2Stop();
                }

                //认证加载
                wffrapp.setState(0);
                // Restarts the engine with detection stopped, so `updateFromPCDB` below reads the
                // newly copied files.
                wffrapp.startExecution(new byte[0], 0, 0,
                        "", WfFaceHelper.getInstance().openSimpleSpoof());

                //更新人脸
                wffrapp.updateFromPCDB();
                LogUtil.i(LOG_TAG, "一次性融入特征值完成");
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

        return bundle;
    }

    /**
     * Enrols the asset test face directly from its JPEG, and only when its `UserFace` row exists
     * with record state 0 or 2.
     */
    private Bundle testMerge(Bundle bundle) {
        try {
            if (!UserFaceStore.getInstance().getDetectState().isStop()) {
                LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): download face processing");
                UserFaceStore.getInstance().getDetectState().set2Stop();
            }
            UserFace faceTest = OfflineManager.getInstance().getUserFaceByFaceCode("FA1801950080");
            // A missing row, or any record state other than 0 and 2, returns the bundle untouched.
            if (faceTest == null ||
                    (faceTest.getRecordState() != 2 &&
                            faceTest.getRecordState() != 0)) {

                return bundle;
            }

            // The record is marked normal before enrolment, so a later call takes the early return
            // above even if enrolment fails.
            faceTest.updateRecordStateNormal();

            enrollTestFace();
            LogUtil.i(LOG_TAG, "enroll test face: " + "FA1801950080");

            //认证加载
            wffrapp.setState(0);
            wffrapp.startExecution(new byte[0], 0, 0,
                    "", WfFaceHelper.getInstance().openSimpleSpoof());

            // Enrols the copied JPEG into the engine under the same code used to look up the test
            // face.
            wffrapp.runEnrollFromJpegFile(wffrapp.getAssetPath() + "/" +
                    "FA1801950080.jpeg", "FA1801950080");
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }


        return bundle;
    }

    /**
     * Pages property member data from its update state and saves each member, then continues to
     * `updateTech`.
     */
    private Bundle updateOfflinePropertyMembersTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线物业人员(F)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateState = offlineManager.getPropertyMemberUpdateState();
            long last_time = 0;
            if (updateState != null) {
                last_time = updateState.getLastedDownloadTime();
            }
            QuatavanApiResponse response = QuatavanApi.getInstance().getPropertyMembersOfflineDatasV2(last_time, 200);
            if (response.isSuccess() && response.isValid()) {
                Dao propertyMemberDao = offlineManager.getPropertyMemberDao();
                if (propertyMemberDao == null) {
                    throw new Exception("PropertyMemberDao is null");
                }

                LogUtil.i(LOG_TAG, "正在更新离线物业人员数据(F)");
                JsonObject jsonObj = response.getDataJson();
                JsonArray commycodes = GsonUtil.getJsonArray(jsonObj, "propertyMembers", new JsonArray());
                long finalLast_time = last_time;
                propertyMemberDao.callBatchTasks(() -> {
                    Long updateMicroTime = 0L;
                    Iterator<JsonElement> it = commycodes.iterator();
                    while (it.hasNext()) {
                        JsonObject jsonObject = it.next().getAsJsonObject();

                        Long id = GsonUtil.getLong(jsonObject, "id", 0L);
                        Integer type = GsonUtil.getInt(jsonObject, "type", 0);
                        JsonArray houseIds = GsonUtil.getJsonArray(jsonObject, "houseIds", new JsonArray());
                        String phone = GsonUtil.getString(jsonObject, "phone", "");
                        Long accountId = GsonUtil.getLong(jsonObject, "accountId", 0L);
                        Integer state = GsonUtil.getInt(jsonObject, "state", 0);
                        Long updateTime = GsonUtil.getLong(jsonObject, "updateTime", 0L);
                        // The cursor comes from each item's "updateTime", not "updateMicroTime".
                        // Example: update times 40 and 55 store 55.
                        if (updateTime > updateMicroTime) {
                            updateMicroTime = updateTime;
                        }

                        offlineManager.savePropertyMember(id, type, houseIds, phone, accountId, state, updateTime);
                    }

                    // Stores the page maximum and the request cursor under state id 4.
                    offlineManager.saveUpdateMicroState(4L, updateMicroTime, finalLast_time);
                    return null;
                });

                // Paging repeats until an empty page arrives, then `updateTech` runs.
                if (commycodes.size() > 0) {
                    LogUtil.i(LOG_TAG, "离线物业人员更新下一页数据(F)");
                    return updateOfflinePropertyMembersTransaction(bundle);
                } else {
                    LogUtil.i(LOG_TAG, "离线物业人员更新任务完成(F)");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线物业人员异常(F)");
            }

            return updateTech(bundle);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

        return bundle;
    }

    /**
     * Pages visitor data from its update state and saves each visitor, then goes to the face
     * update.
     */
    private Bundle updateOfflineVisitorMembersTransaction(Bundle bundle) {
        LogUtil.i(LOG_TAG, "检查更新离线访客(F2)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            UpdateMicroState updateState = offlineManager.getVisitorMemberUpdateState();
            long last_time = 0;
            if (updateState != null) {
                last_time = updateState.getLastedDownloadTime();
            }
            QuatavanApiResponse response = QuatavanApi.getInstance().getVisitorMembersOfflineDatas(last_time, 200);
            if (response.isSuccess() && response.isValid()) {
                Dao visitorMemberDao = offlineManager.getVisitorMemberDao();
                if (visitorMemberDao == null) {
                    throw new Exception("VisitorMemberDao is null");
                }

                LogUtil.i(LOG_TAG, "正在更新离线访客数据(F2)");
                JsonObject jsonObj = response.getDataJson();
                JsonArray visitors = GsonUtil.getJsonArray(jsonObj, "visitorMembers", new JsonArray());
                long finalLast_time = last_time;
                visitorMemberDao.callBatchTasks(() -> {
                    Long updateMicroTime = 0L;
                    Iterator<JsonElement> it = visitors.iterator();
                    while (it.hasNext()) {
                        JsonObject jsonObject = it.next().getAsJsonObject();

                        Long id = GsonUtil.getLong(jsonObject, "id", 0L);
                        Integer type = GsonUtil.getInt(jsonObject, "type", 0);
                        String phone = GsonUtil.getString(jsonObject, "phone", "");
                        Long accountId = GsonUtil.getLong(jsonObject, "accountId", 0L);
                        Integer state = GsonUtil.getInt(jsonObject, "state", 0);
                        Long updateTime = GsonUtil.getLong(jsonObject, "updateTime", 0L);

                        // As with property members, "updateTime" serves as the cursor value.
                        if (updateTime > updateMicroTime) {
                            updateMicroTime = updateTime;
                        }

                        offlineManager.saveVisitorMember(id, type, phone, accountId, state, updateTime);
                    }

                    // Stores the page maximum and the request cursor under state id 14.
                    offlineManager.saveUpdateMicroState(14L, updateMicroTime, finalLast_time);
                    return null;
                });

                if (visitors.size() > 0) {
                    LogUtil.i(LOG_TAG, "离线访客更新下一页数据(F2)");
                    return updateOfflineVisitorMembersTransaction(bundle);
                } else {
                    LogUtil.i(LOG_TAG, "离线访客更新任务完成(F2)");
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线访客异常(F2)");
            }
            // This stage leads straight to `updateFace`, not to `updateTech`.
            return updateFace(bundle);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }

    /**
     * Replaces the local floor table with the full floor list for this device. There is no cursor
     * or paging, and this stage ends the chain.
     */
    private Bundle updateOfflineFloorsTransaction(Bundle bundle) {
        LogUtil.d(LOG_TAG, "检查更新楼层数据(G)");
        try {
            OfflineManager offlineManager = OfflineManager.getInstance();
            QuatavanApiResponse response = QuatavanApi.getInstance().getBuildingFloorsByDevice();
            if (response.isSuccess() && response.isValid()) {
                Dao buildingFloorDao = offlineManager.getBuildingFloorDao();
                if (buildingFloorDao == null) {
                    throw new Exception("BuildingFloorDao is null");
                }

                LogUtil.d(LOG_TAG, "正在更新离线楼层数据(G)");
                JsonObject jsonObj = response.getDataJson();
                // The local floors are cleared before the batch starts, so the table then holds
                // exactly the floors in this response.
                offlineManager.clearLocalFloorData();
                JsonArray floorList = GsonUtil.getJsonArray(jsonObj, "floors", new JsonArray());
                // Saves every floor from the response in one batch; a missing "floors" key gives
                // an empty list.
                buildingFloorDao.callBatchTasks(() -> {
                    Iterator<JsonElement> it = floorList.iterator();
                    while (it.hasNext()) {
                        JsonObject jsonObject = it.next().getAsJsonObject();
                        Long id = GsonUtil.getLong(jsonObject, "id", 0L);
                        Long buildingId = GsonUtil.getLong(jsonObject, "buildingId", 0L);
                        Integer number = GsonUtil.getInt(jsonObject, "number", 0);
                        String floorCode = GsonUtil.getString(jsonObject, "code", "");
                        offlineManager.saveBuildingFloor(id, buildingId, number, floorCode);
                    }
                    return null;
                });

                LogUtil.d(LOG_TAG, "离线楼层数据更新任务完成(G)");
            } else {
                LogUtil.d(LOG_TAG, "下载离线楼层数据异常(G)");
            }
            // This line is logged even when the floor download failed, since it sits outside the
            // success check.
            LogUtil.d(LOG_TAG, "离线数据全部任务完毕(Completed)");
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }

    /**
     * Pages technician data, saves each technician, and creates or updates their face rows for
     * enrolment. It repeats until a page is empty and then runs `updateFace`.
     */
    private Bundle updateTech(Bundle bundle) {
        try {
            LogUtil.d(LOG_TAG, "检查更新工程人员数据(T)");
            OfflineManager offlineManager = OfflineManager.getInstance();

            // The cursor comes from the stored technicians through `OfflineManager`, not from an
            // update-state row.
            int last_time = offlineManager.getLastedTechUpdateTime();
            LogUtil.d(LOG_TAG, "getLastedTechUpdateTime: " + last_time);
            // The engine version is sent only when face support is enabled; otherwise an empty
            // string is sent.
            QuatavanApiResponse api_response = JlbControlApi.getInstance().
                    getOfflineTechniciansV3(last_time,200,
                            WfFaceHelper.getInstance().isEnabled() ? WfFaceHelper.getInstance().getVersion() : "");
            if (api_response.isSuccess() && api_response.isValid()) {
                JsonObject jsonObj = api_response.getDataJson();
                // Beyond a successful response, the data must contain "result" equal to "OK".
                // Otherwise nothing is saved and the method goes on to `updateFace`.
                if (jsonObj.has("result") && jsonObj.get("result").getAsString().equals("OK")) {
                    LogUtil.d(LOG_TAG, "正在更新离线工程人员数据(T)");
                    JsonArray technicians = GsonUtil.getJsonArray(jsonObj, "technicians",
                            new JsonArray());
                    LogUtil.d(LOG_TAG, jsonObj);
                    Dao dao = OfflineManager.getInstance().getTechDao();
                    if (dao == null) {
                        throw new Exception("Tech DAO is null");
                    }

                    dao.callBatchTasks(() -> {
                        for (int i = 0; i < technicians.size(); i++) {
                            JsonObject technician = technicians.get(i).getAsJsonObject();
                            String techId = GsonUtil.getString(technician, "techId", "0");
                            String name = GsonUtil.getString(technician, "name", "");
                            String phone = GsonUtil.getString(technician, "phone", "");
                            // A true "isAdminType" is stored as 1 and false or missing as 2.
                            Integer isAdmin = GsonUtil.getBoolean(technician, "isAdminType",
                                    false) ? 1 : 2;
                            String accountId = GsonUtil.getString(technician, "accountId", "");
                            String faceCode = GsonUtil.getString(technician, "faceCode", "");
                            // A missing expiry is saved as -1 and a missing state as 1.
                            Integer expiredTime = GsonUtil.getInt(technician, "expiredTime", -1);
                            Integer state = GsonUtil.getInt(technician, "state", 1);
                            Integer updateTime = GsonUtil.getInt(technician, "updateTime", 0);
                            JsonArray communityCodes = GsonUtil.getJsonArray(technician, "communityCodes",
                                    new JsonArray());

                            // The technician is saved before the face check, so technicians
                            // without a faceCode are still stored.
                            offlineManager.saveTech(techId, name, phone, isAdmin, accountId,
                                    faceCode, expiredTime, state, updateTime, communityCodes);

                            // The nested "face" object supplies the face state, the deleted flag
                            // and the base64 data; phone and accountId come from the technician
                            // itself.
                            JsonObject face = GsonUtil.getJsonObject(technician, "face",
                                    new JsonObject());
                            GsonUtil.getString(face, "phone", "");
                            GsonUtil.getString(face, "accountId", "");
                            Integer faceState = GsonUtil.getInt(face, "state", 0);
                            Integer faceDeleted = GsonUtil.getInt(face, "deleted", 0);
                            GsonUtil.getInt(face, "imageTime", 0);
                            // As in `getLimitFace`, only face state 1 stays 1 and any other value
                            // becomes 0.
                            Integer u_state = (faceState == 1) ? 1 : 0;
                            String base64 = GsonUtil.getString(face, "base64", "");

                            // A blank faceCode skips only the face part for this technician.
                            if (StringUtils.isEmpty(faceCode) || StringUtils.isBlank(faceCode)) {
                                continue;
                            }

                            LogUtil.d(LOG_TAG, "更新工程人员人脸: " + faceCode);

                            boolean isNew = false;
                            UserFace userFace = offlineManager.getUserFaceByFaceCode(faceCode);
                            if (userFace == null) {
                                userFace = offlineManager.createUserFace();
                                isNew = true;
                                // New technician faces start with image, update and create times
                                // of 0; existing rows keep their times.
                                userFace.setImageTime(0); //初始化
                                userFace.setUpdateTime(0);
                                userFace.setCreateTime(0);
                            }

                            // Record state 0 marks the face as pending, so `enrollFace` handles it
                            // with the other faces.
                            userFace.setRecordState(0);
                            userFace.setFaceCode(faceCode);
                            userFace.setPhone(phone);
                            userFace.setAccountId(accountId);
                            userFace.setState(u_state);
                            userFace.setDeleted(faceDeleted);
                            userFace.updateExtra(base64);
                            if (isNew) {
                                userFace.create();
                            } else {
                                userFace.update();
                            }
                        }
                        return null;
                    });

                    // Each non-empty page triggers another request, which reads the new cursor
                    // from `getLastedTechUpdateTime`.
                    if (technicians.size() > 0) {
                        return updateTech(bundle);
                    } else {
                        LogUtil.i(LOG_TAG, "离线工程人员更新任务完成(T)");
                    }
                }
            } else {
                LogUtil.i(LOG_TAG, "下载离线工程人员异常(T)");
            }

            // Reached after the last technician page, after a "result" other than "OK", or after a
            // failed response; the chain always continues to the face update.
            return updateFace(bundle);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return bundle;
    }


}
