/*
 * Opens the SQLite database for ad data through OrmLite and hands out DAOs for four entity types.
 * On first creation, onCreate makes the four tables if absent and fills the typed DAO fields
 * through getDao, which caches each DAO in a map keyed by the class's simple name. An upgrade
 * drops only the EsellTrack table and reruns onCreate; the other three tables keep their rows
 * because their creation is skipped when they already exist.
 */
package com.quatavan.ad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quatavan.ad.Entity.AdOrderStatistics;
import com.quatavan.ad.Entity.EsellTrack;
import com.quatavan.ad.Entity.OpenRewardOption;
import com.quatavan.ad.Entity.OpenRewardRecord;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AdDbHelper extends OrmLiteSqliteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "quatavanAd.db";

    private Dao<EsellTrack,Integer> esellTrackDao;
    private Dao<OpenRewardOption,Integer> openRewardOptionDao;
    private Dao<OpenRewardRecord,Integer> openRewardRecordDao;
    private Dao<AdOrderStatistics,Long> adRecordDao;
    private static AdDbHelper instance;
    /**
     * Cache used by getDao, keyed by simple class name and guarded by getDao being synchronized.
     */
    private Map<String,Dao> daos = new HashMap<String,Dao>();

    public Dao<EsellTrack, Integer> getEsellTrackDao() {
        return esellTrackDao;
    }

    public Dao<OpenRewardOption, Integer> getOpenRewardOptionDao() {
        return openRewardOptionDao;
    }

    public Dao<OpenRewardRecord, Integer> getOpenRewardRecordDao() {
        return openRewardRecordDao;
    }

    public Dao<AdOrderStatistics, Long> getAdRecordDao() {
        return adRecordDao;
    }

    public AdDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(AdDbHelper.class.getName(), "onCreate");
            Log.i("AdDbHelper", "isWriteAheadLoggingEnabled：" + database.isWriteAheadLoggingEnabled());
            // createTableIfNotExists lets onUpgrade reuse this method without failing on tables
            // that survived the drop.
            TableUtils.createTableIfNotExists(connectionSource, EsellTrack.class);
            TableUtils.createTableIfNotExists(connectionSource, OpenRewardOption.class);
            TableUtils.createTableIfNotExists(connectionSource, OpenRewardRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, AdOrderStatistics.class);

            esellTrackDao = getDao(EsellTrack.class);
            openRewardOptionDao = getDao(OpenRewardOption.class);
            openRewardRecordDao = getDao(OpenRewardRecord.class);
            adRecordDao = getDao(AdOrderStatistics.class);
        } catch (SQLException e) {
            Log.e(AdDbHelper.class.getName(), "Can't create database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {
        try {
            Log.i(AdDbHelper.class.getName(), "onUpgrade");
            TableUtils.dropTable(connectionSource, EsellTrack.class, true);
            // after we drop the old databases, we create the new ones
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(AdDbHelper.class.getName(), "Can't drop databases", e);
        }
    }

    @Override
    public void close() {
        super.close();
        for (String className : daos.keySet()) {
            Dao dao = daos.get(className);
        }
    }

    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        String className = clazz.getSimpleName();

        if (daos.containsKey(className)) {
            return daos.get(className);
        }
        Dao dao = super.getDao(clazz);
        daos.put(className, dao);
        return dao;
    }

}
