/*
 * Opens the SQLite file through OrmLite and manages its tables and DAOs. onCreate creates fourteen
 * entity tables, then fills the DAO fields through getDao, which caches each DAO in the daos map.
 * onUpgrade drops those same fourteen tables and calls onCreate again. The getters only hand out
 * the fields, so a field stays null until onCreate has run on this instance. setKeyDao can replace
 * the key DAO afterwards, until onCreate reassigns it.
 */
package com.quatavan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quatavan.offline.Entity.BuildingFloor;
import com.quatavan.offline.Entity.EntranceService;
import com.quatavan.offline.Entity.House;
import com.quatavan.offline.Entity.HouseMember;
import com.quatavan.offline.Entity.HouseMemberExtra;
import com.quatavan.offline.Entity.Identity;
import com.quatavan.offline.Entity.Key;
import com.quatavan.offline.Entity.ResidentFace;
import com.quatavan.offline.Entity.Tech;
import com.quatavan.offline.Entity.UpdateMicroState;
import com.quatavan.offline.Entity.UpdateState;
import com.quatavan.offline.Entity.UserFace;
import com.quatavan.offline.Entity.UserFaceExtra;
import com.quatavan.offline.Version.VersionRecord;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * OrmLite open helper for the jlb-offline.db file. It creates the schema and holds one DAO per
 * entity from com.quatavan.offline.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * When the stored file has an older version than 5, the base helper calls onUpgrade, which
     * drops and rebuilds the whole schema.
     */
    private static final String DATABASE_NAME = "jlb-offline.db";
    private static final int DATABASE_VERSION = 5;

    private static DatabaseHelper instance;
    /**
     * Backing map for getDao, keyed by simple class name, so classes with the same simple name in
     * different packages map to a single entry.
     */
    private Map<String, Dao> daos = new HashMap<>();
    private Dao<House, Long> houseDao;
    private Dao<HouseMember, Long> houseMemberDao;
    private Dao<ResidentFace, String> residentFaceDao;
    /**
     * propertyMemberDao and visitorMemberDao come from the same HouseMember lookup as
     * houseMemberDao; through the getDao cache all three are one DAO object over one table.
     */
    private Dao<HouseMember, Long> propertyMemberDao;
    private Dao<HouseMember, Long> visitorMemberDao;
    private Dao<BuildingFloor, Long> buildingFloorDao;
    private Dao<UserFace, String> userFaceDao;
    private Dao<UserFaceExtra, String> userFaceExtraDao;
    private Dao<HouseMemberExtra, Long> houseMemberExtraDao;
    private Dao<EntranceService, Long> entranceServiceDao;
    private Dao<Tech, String> techDao;
    private Dao<VersionRecord, Integer> versionRecordDao;
    private Dao<Identity, Long> identityDao;
    private Dao<UpdateMicroState, Long> updateMicroStateDao;
    private Dao<Key, Long> keyDao;
    private Dao<UpdateState, Long> updateStateDao;

    /**
     * Each getter returns the field onCreate last assigned and does no lookup of its own.
     */
    public Dao<Tech, String> getTechDao() {
        return techDao;
    }

    public Dao<House, Long> getHouseDao() {
        return houseDao;
    }

    public Dao<HouseMember, Long> getHouseMemberDao() {
        return houseMemberDao;
    }

    public Dao<HouseMember, Long> getPropertyMemberDao() {
        return propertyMemberDao;
    }

    public Dao<HouseMember, Long> getVisitorMemberDao() {
        return visitorMemberDao;
    }

    public Dao<BuildingFloor, Long> getBuildingFloorDao() {
        return buildingFloorDao;
    }

    public Dao<Key, Long> getKeyDao() {
        return keyDao;
    }

    public Dao<UserFaceExtra, String> getUserFaceExtraDao(){
        return userFaceExtraDao;
    }

    public Dao<HouseMemberExtra, Long> getHouseMemberExtraDao(){
        return houseMemberExtraDao;
    }

    public Dao<UserFace, String> getUserFaceDao() {
        return userFaceDao;
    }

    public Dao<Identity, Long> getIdentityDao(){
        return identityDao;
    }

    public Dao<EntranceService, Long> getEntranceServiceDao() {
        return entranceServiceDao;
    }

    public Dao<ResidentFace, String> getResidentFaceDao(){
        return residentFaceDao;
    }

    /**
     * Replaces what getKeyDao returns; a later onCreate, for example one run from onUpgrade,
     * overwrites it again.
     */
    public void setKeyDao(Dao<Key, Long> keyDao) {
        this.keyDao = keyDao;
    }

    public Dao<UpdateState, Long> getUpdateStateDao(){
        return updateStateDao;
    }

    public Dao<UpdateMicroState, Long> getUpdateMicroStateDao() {
        return updateMicroStateDao;
    }

    public Dao<VersionRecord, Integer> getVersionRecordDao() {
        return versionRecordDao;
    }
    /**
     * The version is handed to the base helper, which compares it with the stored one to choose
     * onCreate or onUpgrade; the null argument is the cursor factory.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            // Logs whether write-ahead logging is on for this connection; it changes no setting.
            Log.i("DatabaseHelper","isWriteAheadLoggingEnabled："+sqLiteDatabase.isWriteAheadLoggingEnabled());
            // The IfNotExists form leaves a table that is already present untouched instead of
            // raising an error.
            TableUtils.createTableIfNotExists(connectionSource, House.class);
            TableUtils.createTableIfNotExists(connectionSource, HouseMember.class);
            TableUtils.createTableIfNotExists(connectionSource, HouseMemberExtra.class);
            TableUtils.createTableIfNotExists(connectionSource, Key.class);
            TableUtils.createTableIfNotExists(connectionSource, BuildingFloor.class);
            TableUtils.createTableIfNotExists(connectionSource, UpdateMicroState.class);
            TableUtils.createTableIfNotExists(connectionSource, UserFace.class);
            TableUtils.createTableIfNotExists(connectionSource, UserFaceExtra.class);
            TableUtils.createTableIfNotExists(connectionSource, EntranceService.class);
            TableUtils.createTableIfNotExists(connectionSource, Tech.class);
            TableUtils.createTableIfNotExists(connectionSource, VersionRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, Identity.class);
            TableUtils.createTableIfNotExists(connectionSource, ResidentFace.class);
            TableUtils.createTableIfNotExists(connectionSource, UpdateState.class);


            // DAOs are fetched only after all tables exist; each call goes through the caching
            // getDao, so when onUpgrade reruns onCreate it gets the already cached objects.
            houseDao = (Dao<House, Long>) getDao(House.class);
            keyDao = (Dao<Key, Long>) getDao(Key.class);
            houseMemberDao = (Dao<HouseMember, Long>) getDao(HouseMember.class);
            propertyMemberDao = (Dao<HouseMember, Long>) getDao(HouseMember.class);
            visitorMemberDao = (Dao<HouseMember, Long>) getDao(HouseMember.class);
            buildingFloorDao = (Dao<BuildingFloor, Long>) getDao(BuildingFloor.class);
            updateMicroStateDao = (Dao<UpdateMicroState, Long>) getDao(UpdateMicroState.class);
            userFaceDao = (Dao<UserFace, String>) getDao(UserFace.class);
            userFaceExtraDao = (Dao<UserFaceExtra, String>) getDao(UserFaceExtra.class);
            houseMemberExtraDao = (Dao<HouseMemberExtra, Long>) getDao(HouseMemberExtra.class);
            entranceServiceDao = (Dao<EntranceService, Long>) getDao(EntranceService.class);
            techDao = (Dao<Tech, String>) getDao(Tech.class);
            versionRecordDao = (Dao<VersionRecord, Integer>) getDao(VersionRecord.class);
            identityDao = (Dao<Identity, Long>)getDao(Identity.class);
            residentFaceDao = (Dao<ResidentFace, String>) getDao(ResidentFace.class);
            updateStateDao = (Dao<UpdateState, Long>) getDao(UpdateState.class);


        } catch (SQLException caught) {
            // The error is logged and swallowed: tables and DAO fields after the failing step stay
            // unset, and the caller sees no exception.
            Log.e(DatabaseHelper.class.getName(), "Can't create database", caught);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int previousVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // The true flag ignores errors, so a table missing from the old file does not stop the
            // sequence; stored rows are lost on each upgrade, for example from version 4 to 5.
            TableUtils.dropTable(connectionSource, House.class, true);
            TableUtils.dropTable(connectionSource, HouseMember.class, true);
            TableUtils.dropTable(connectionSource, HouseMemberExtra.class, true);
            TableUtils.dropTable(connectionSource, Key.class, true);
            TableUtils.dropTable(connectionSource, BuildingFloor.class, true);
            TableUtils.dropTable(connectionSource, UpdateMicroState.class, true);
            TableUtils.dropTable(connectionSource, UserFace.class, true);
            TableUtils.dropTable(connectionSource, UserFaceExtra.class, true);
            TableUtils.dropTable(connectionSource, EntranceService.class, true);
            TableUtils.dropTable(connectionSource, Tech.class, true);
            TableUtils.dropTable(connectionSource, VersionRecord.class, true);
            TableUtils.dropTable(connectionSource, Identity.class, true);
            TableUtils.dropTable(connectionSource, ResidentFace.class, true);
            TableUtils.dropTable(connectionSource, UpdateState.class, true);



            // Recreates the schema and reassigns the DAO fields; this is reached only when none of
            // the drops threw.
            onCreate(database, connectionSource);
        } catch (SQLException caught) {
            // A failed drop stops the upgrade before any table is recreated, and the error is only
            // logged.
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", caught);
        }
    }

    @Override
    public void close() {
        // The daos map keeps its entries, so a getDao call after close still returns the cached
        // DAO objects.
        super.close();

        for (String key : daos.keySet()) {
            Dao dao = daos.get(key);
        }
    }

    // Caches DAOs by entity class simple name
    @Override
    public synchronized Dao getDao(Class clazz) throws SQLException {
        // Only the simple name is used, for example "House" for a House class from any package.
        String className = clazz.getSimpleName();

        if (daos.containsKey(className)) {
            return daos.get(className);
        }

        // On a miss the base helper builds the DAO; the synchronized method keeps two threads from
        // both missing and storing different DAOs under one name.
        Dao dao = super.getDao(clazz);
        daos.put(className, dao);

        return dao;
    }
}
