/*
 * Wraps an ORMLite-backed SQLite database holding four kinds of ad data: tracking rows with an
 * expiry time, per-community reward options, reward records awaiting upload, and hourly per-ad
 * play statistics. One lazily built instance owns the helper, and each data method fetches the
 * matching dao from it on every call. For the tracking, option and reward tables, writes go ahead
 * only when the dao is updatable and reads only when its table exists, and those tables keep times
 * as whole Unix seconds. Every SQLException is printed and swallowed, so callers see null, zero,
 * an empty array or no change instead of an error.
 */
package com.quatavan.ad;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quatavan.ad.Entity.AdOrderStatistics;
import com.quatavan.ad.Entity.EsellTrack;
import com.quatavan.ad.Entity.OpenRewardOption;
import com.quatavan.ad.Entity.OpenRewardRecord;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.TimeUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class AdDbManager {

    public static final String LOG_TAG = "AdManager";
    /**
     * String flags stored in the isUpload column of reward records: markOpenRewardRecordUploaded
     * writes DB_TRUE, listOpenRewardRecords selects DB_FALSE, and clearExpiredOpenRecordReward
     * deletes only DB_TRUE rows.
     */
    public static final String DB_TRUE = "1";
    public static final String DB_FALSE = "0";

    private AdDbHelper helper ;
    /**
     * Double-checked locking: volatile makes the fully constructed manager visible to other
     * threads, and the second null check inside the lock stops two racing callers from each
     * building one.
     */
    private static volatile AdDbManager instance;
    public static AdDbManager getInstance() {
        if (instance==null) {
            synchronized (AdDbManager.class) {
                if (instance==null) {
                    instance = new AdDbManager();
                }
            }
        }
        return instance;
    }

    private AdDbManager() {
        // The writable database is opened once here so write-ahead logging, which lets reads run
        // alongside a write, is on before any dao is used.
        helper = new AdDbHelper(QuatavanApplication.getInstance());
        SQLiteDatabase db= helper.getWritableDatabase();
        if (!db.isWriteAheadLoggingEnabled()) {
            db.enableWriteAheadLogging();
            Log.i(LOG_TAG, "enableWriteAheadLogging");
        }
        // onCreate is called directly on the open database, so whatever the helper does there runs
        // each time the singleton is first built in a process.
        helper.onCreate(db);
    }

    /**
     * The insert is skipped silently when the dao is missing or not updatable, and a failing
     * insert only prints its stack trace.
     */
    public void createEsellTrack(EsellTrack item) {
        try {
            Dao<EsellTrack, Integer> dao = helper.getEsellTrackDao();
            if (dao!=null && dao.isUpdatable()) {
                dao.create(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public void deleteEsellTrack(int id) {
        try {
            Dao<EsellTrack, Integer> dao = helper.getEsellTrackDao();
            if (dao!=null && dao.isUpdatable()) {
                dao.deleteById(id);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public void deleteExpiredEsellTrack() {
        try {
            Dao<EsellTrack, Integer> dao = helper.getEsellTrackDao();
            if (dao!=null && dao.isUpdatable()) {
                // The long division already drops milliseconds, e.g. 12345 ms gives 12, and the
                // cast yields whole seconds.
                int unix_time = (int)Math.floor(TimeUtil.currentTimeMillis()/1000);
                DeleteBuilder<EsellTrack, Integer> deleteBuilder = dao.deleteBuilder();
                // Strict less-than compares against the second written as text: a row whose
                // expiredTime equals the current second survives, and listEsellTrack, which
                // selects expiredTime >= now, still returns it.
                deleteBuilder.where().lt("expiredTime", unix_time+"");
                deleteBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * A missing id is a no-op; otherwise lastUploadTime gets the current second and the whole row
     * is written back.
     */
    public void touchEsellTrackUploadTime(int id) {
        try {
            Dao<EsellTrack, Integer> dao = helper.getEsellTrackDao();
            if (dao!=null && dao.isUpdatable()) {
                EsellTrack esellTrack = dao.queryForId(id);
                if (esellTrack == null) {
                    return;
                }
                int unix_time = (int)Math.floor(TimeUtil.currentTimeMillis()/1000);
                esellTrack.setLastUploadTime(unix_time);
                dao.update(esellTrack);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to limit unexpired tracking rows as JSON objects with seven fields; a missing
     * table or SQL error gives the empty array, so callers cannot tell failure from no data.
     */
    public JsonArray listEsellTrack(Long limit) {
        int unix_time = (int)Math.floor(TimeUtil.currentTimeMillis()/1000);
        JsonArray array = new JsonArray();
        try {
            Dao<EsellTrack, Integer> dao = helper.getEsellTrackDao();
            if (dao!=null && dao.isTableExists()) {
                QueryBuilder<EsellTrack, Integer> queryBuilder = dao.queryBuilder();
                queryBuilder.where().ge("expiredTime", unix_time);
                queryBuilder.limit(limit);
                List<EsellTrack> list = queryBuilder.query();
                for(EsellTrack item : list) {
                    JsonObject object = new JsonObject();
                    object.addProperty("id", item.getId());
                    object.addProperty("mediaId", item.getMediaId());
                    object.addProperty("orderId", item.getOrderId());
                    object.addProperty("aid", item.getAid());
                    object.addProperty("sid", item.getSid());
                    object.addProperty("createTime", item.getCreateTime());
                    object.addProperty("expiredTime", item.getExpiredTime());
                    array.add(object);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * updateTime is refreshed on both paths, createTime only on insert; nothing checks whether the
     * row exists, so isInsert must match the caller's knowledge, and a null option is ignored.
     */
    public void saveOpenRewardOption(OpenRewardOption option, boolean isInsert) {
        try {
            Dao<OpenRewardOption, Integer> dao = helper.getOpenRewardOptionDao();
            if (dao!=null && dao.isUpdatable() && option!=null) {
                int unix_time = (int)Math.floor(TimeUtil.currentTimeMillis()/1000);
                option.setUpdateTime(unix_time);
                if (isInsert) {
                    option.setCreateTime(unix_time);
                    dao.create(option);
                } else {
                    dao.update(option);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public OpenRewardOption getOpenRewardOptionByCode(String code) {
        try {
            // raw dao: the option is looked up by its community code
            Dao dao = helper.getOpenRewardOptionDao();
            if (dao!=null && dao.isTableExists()) {
                // Null comes back when the table is missing, the code has no row, or the query
                // fails.
                return  (OpenRewardOption) dao.queryForId(code);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public OpenRewardOption getOpenRewardOption() {
        String community_code = QuatavanApplication.getInstance().getCommunityCode();
        // An empty community code returns null without querying.
        if (!"".equals(community_code)) {
            return getOpenRewardOptionByCode(community_code);
        }
        return null;
    }


    /**
     * Local midnight of the current day in the default time zone, as Unix seconds; the reward
     * record queries use this value as their day key.
     */
    public static int getTodayStartTime(){
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        return (int)(Math.floor(todayStart.getTime().getTime()/1000));
    }
    public long countTodayOpenReward(String adOrderId) {
        try {
            Dao<OpenRewardRecord, Integer> dao = helper.getOpenRewardRecordDao();
            if (dao!=null && dao.isTableExists()) {
                int day_start = getTodayStartTime();
                // Only rows whose dateTime equals today's start second exactly are counted, and
                // saveOpenRewardRecord never sets dateTime, so the code building the record must;
                // a missing table or error yields 0.
                return dao.queryBuilder().where().eq("dateTime", day_start+"").and().eq("joinFromOrderId", adOrderId).countOf();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Unlike saveOpenRewardOption there is no update time; only the insert path stamps createTime.
     */
    public void saveOpenRewardRecord(OpenRewardRecord option, boolean isInsert) {
        try {
            Dao<OpenRewardRecord, Integer> dao = helper.getOpenRewardRecordDao();
            if (dao!=null && dao.isUpdatable() && option!=null) {
                int unix_time = (int)Math.floor(TimeUtil.currentTimeMillis()/1000);
                if (isInsert) {
                    option.setCreateTime(unix_time);
                    dao.create(option);
                } else {
                    dao.update(option);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearExpiredOpenRecordReward() {
        try {
            Dao<OpenRewardRecord, Integer> dao = helper.getOpenRewardRecordDao();
            if (dao!=null && dao.isUpdatable()) {
                int day_start = getTodayStartTime();
                DeleteBuilder<OpenRewardRecord, Integer> deleteBuilder = dao.deleteBuilder();
                // Records from earlier days are deleted only once uploaded; rows still DB_FALSE
                // stay however old, so listOpenRewardRecords keeps returning them.
                deleteBuilder.where().lt("dateTime", day_start+"").and().eq("isUpload", DB_TRUE);
                deleteBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every record not yet uploaded, with no limit, as JSON objects with five fields.
     */
    public JsonArray listOpenRewardRecords() {
        JsonArray array = new JsonArray();
        try {
            Dao<OpenRewardRecord, Integer> dao = helper.getOpenRewardRecordDao();
            if (dao!=null && dao.isTableExists()) {
                QueryBuilder<OpenRewardRecord, Integer> queryBuilder = dao.queryBuilder();
                queryBuilder.where().eq("isUpload", DB_FALSE);
                List<OpenRewardRecord> list = queryBuilder.query();
                for(OpenRewardRecord item : list) {
                    JsonObject object = new JsonObject();
                    object.addProperty("id", item.getId());
                    object.addProperty("accountId", item.getAccountId());
                    object.addProperty("joinFromOrderId", item.getJoinFromOrderId());
                    object.addProperty("openType", item.getOpenType());
                    object.addProperty("createTime", item.getCreateTime());
                    array.add(object);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return array;
    }

    public void markOpenRewardRecordUploaded(String accountId ) {
        try {
            // raw dao: the record id is passed as a string
            Dao dao = helper.getOpenRewardRecordDao();
            // Null or empty ids and unknown rows are ignored; setting DB_TRUE drops the row from
            // listOpenRewardRecords and lets clearExpiredOpenRecordReward remove it after its day
            // has passed.
            if (dao!=null && dao.isUpdatable() && accountId!=null && !accountId.isEmpty()) {
                OpenRewardRecord item = (OpenRewardRecord) dao.queryForId(accountId);
                if (item == null) {
                    return;
                }
                item.setIsUpload(DB_TRUE);
                dao.update(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * These statistics queries do not guard the dao and return null rather than an empty list on
     * SQLException; AdService.upload checks for that null.
     */
    public List<AdOrderStatistics> findAdOrderStatistics(String communityCode, String deviceId){
        try {
            QueryBuilder<AdOrderStatistics, Long> queryBuilder = helper.getAdRecordDao().queryBuilder();
            queryBuilder.where().eq("communityCode", communityCode).and().eq("deviceId", deviceId);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<AdOrderStatistics> findAdOrderStatisticsByDateHour(String communityCode, String deviceId, int dateHour){
        try {
            QueryBuilder<AdOrderStatistics, Long> queryBuilder = helper.getAdRecordDao().queryBuilder();
            // timeHour is a yyyyMMddHH integer and the comparison is strict, so rows for the given
            // hour itself are excluded.
            queryBuilder.where().eq("communityCode", communityCode).and().eq("deviceId", deviceId).and().lt("timeHour", dateHour);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches all five key fields; AdService uses the null that queryForFirst gives for no match
     * to choose between creating a row and incrementing one.
     */
    public AdOrderStatistics findAdOrderStatisticsFirst(String communityCode, String deviceId, String adOrderId, String mediaId, int timeHour){
        try {
            QueryBuilder<AdOrderStatistics, Long> queryBuilder = helper.getAdRecordDao().queryBuilder();
            queryBuilder.where().eq("communityCode", communityCode).and().eq("deviceId", deviceId).and()
                    .eq("adOrderId", adOrderId).and().eq("mediaId", mediaId).and().eq("timeHour", timeHour);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Binds the statistics dao to a fresh entity so AdService can call create, update and delete
     * on the entity itself; if fetching the dao throws, the entity is still returned unbound.
     */
    public AdOrderStatistics createAdOrderStatistics() {
        AdOrderStatistics record = new AdOrderStatistics();
        try {
            record.setDao(helper.getAdRecordDao());
        }catch (Exception e){
            e.printStackTrace();
        }
        return record;
    }
}
