/*
 * Periodically fetches changed technician records from the control API and saves them to the
 * offline database. process runs updateTech at most once every thirty minutes, then always passes
 * the bundle to the next node. updateTech asks for records newer than the stored last tech update
 * time, saves one response's list in a single batch, and calls itself again until a request fails
 * or returns no technicians.
 */
package com.quatavan.offline.Node;

import android.os.Bundle;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.db.OfflineManager;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

@Deprecated
public class DownloadTechOfflineDataNode extends OfflineDataNode {

    public static final String LOG_TAG = DownloadTechOfflineDataNode.class.getSimpleName();

    public DownloadTechOfflineDataNode(Node next) {
        super(next);
    }

    // 30 分钟处理一次工程人员信息的更新操作
    public static final long INTERVAL_TIME = 30 * 60 * 1000;

    @Override
    public Bundle process(Bundle data) {
        setProcessing(true);

        long currentTime = TimeUtil.currentTimeMillis();
        // 30 * 60 * 1000 is 1800000 ms; the first call always runs because lastDownloadTime starts
        // at 0.
        if (currentTime - getLastDownloadTime() > INTERVAL_TIME) {
            LogUtil.i(LOG_TAG, "DownloadTechOfflineDataNode.process");

            data = this.updateTech(data);

            setLastDownloadTime(currentTime);
        }

        setProcessing(false);

        // The next node runs whether or not this node did any work.
        return getNextNode() == null ? data : getNextNode().process(data);
    }

    private Bundle updateTech(Bundle data) {
        try {
            final OfflineManager offlineManager = OfflineManager.getInstance();
            // Read again on each recursive call, so each request starts from the value stored
            // after the previous batch was saved.
            final int lastUpdateTime = offlineManager.getLastedTechUpdateTime();
            LogUtil.d(LOG_TAG, "getLastedTechUpdateTime: " + lastUpdateTime);
            final QuatavanApiResponse response =
                    JlbControlApi.getInstance().getOfflineTechniciansV3(lastUpdateTime, 200, "");

            if (!response.isSuccess() || !response.isValid()) {
                return data;
            }

            final JsonObject dataJson = response.getDataJson();
            // Success alone is not enough: the body must also carry a result field equal to "OK".
            if (!dataJson.has("result") || !dataJson.get("result").getAsString().equals("OK")) {
                return data;
            }

            final JsonArray technicians =
                    GsonUtil.getJsonArray(dataJson, "technicians", new JsonArray());

            LogUtil.d(LOG_TAG, dataJson);

            final Dao techDao = OfflineManager.getInstance().getTechDao();
            if (techDao == null) {
                return data;
            }
            // An empty list is the normal end of the recursion below.
            if (technicians == null || technicians.size() == 0) {
                return data;
            }
            // All saves of one response run through the DAO's batch call rather than one database
            // round trip each.
            techDao.callBatchTasks(() -> {

                for (int i = 0; i < technicians.size(); i++) {

                    final JsonObject techJson = technicians.get(i).getAsJsonObject();

                    // Missing fields take the defaults shown: techId "0", expiredTime -1, state 1,
                    // updateTime 0, and no community codes.
                    offlineManager.saveTech(
                            GsonUtil.getString(techJson, "techId", "0"),
                            GsonUtil.getString(techJson, "name", ""),
                            GsonUtil.getString(techJson, "phone", ""),
                            GsonUtil.getBoolean(techJson, "isAdminType", false) ? 1 : 2,     // 技师类型,1-管理员, 2-技师
                            GsonUtil.getString(techJson, "accountId", ""),
                            GsonUtil.getString(techJson, "faceCode", ""),
                            GsonUtil.getInt(techJson, "expiredTime", -1),
                            GsonUtil.getInt(techJson, "state", 1),
                            GsonUtil.getInt(techJson, "updateTime", 0),
                            GsonUtil.getJsonArray(techJson, "communityCodes", new JsonArray())
                    );
                }

                return null;
            });

            // Fetches the next batch; any exception is logged and returns the bundle as it stood.
            data = updateTech(data);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return data;
    }
}
