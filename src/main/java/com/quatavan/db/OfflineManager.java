/*
 * Keeps the device's offline copy of access data in an ORMLite-backed SQLite database and answers
 * entry and elevator-floor questions from it. The data covers houses, members, keys, identities,
 * building floors, technicians, face records and version records. A single lazily built instance
 * owns the database helper, and every DAO call goes through it. The save methods apply one synced
 * record at a time, inserting, updating or deleting by the record's state, and the update-state
 * methods store how far each kind of data has been downloaded. Permission checks find members or
 * keys, parse their JSON house-id lists with Gson, load those houses and test each house's
 * limitStartTime against the current time in seconds, while a short-lived in-memory map from key
 * hash to keys and floors sits beside the database.
 */
package com.quatavan.db;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.Floor;
import com.quatavan.elevator.ElevatorService;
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
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 离线数据管理器
 */
public class OfflineManager {

    /**
     * 门禁
     */
    private ConcurrentHashMap<String, Cache<List<Key>, Set<Floor>>> keyCache;
    /**
     * Opened once in the constructor; every DAO lookup and table check in this class is made
     * through this helper, so the class cannot work before construction has finished.
     */
    private DatabaseHelper helper;

    /**
     * 日志标签
     */
    public static final String LOG_TAG = "DbManager";

    /**
     * 无效记录
     */
    public static final int RECORD_STATE_UNRECORD = 0;

    /**
     * 正常
     */
    public static final int RECORD_STATE_NORMAL = 1;

    /**
     * 等待更新
     */
    public static final int RECORD_STATE_PENDING = 2;
    
    /**
     *  删除
     */
    public static final int RECORD_STATE_DELETED = 3;
    
    /**
     * Generic enabled flag; STATE_ENABLED (1) is the house state that getOfflineFloorNumbers
     * filters on.
     */
    public static final int STATE_DISABLED = 0;

    public static final int STATE_ENABLED = 1;

    /**
     * House states; only HOUSE_STATE_ENABLED (1) keeps a house row in saveHouse, and any other
     * value deletes it.
     */
    public static final int HOUSE_STATE_DISABLED = 0;

    public static final int HOUSE_STATE_ENABLED = 1;

    /**
     * Member state codes, kept with their spelling as declared; the member save methods test the
     * literal 1 rather than these constants.
     */
    public static final int MEMBER_STATE_DISABED = 0;

    public static final int MEMBER_STATE_ENABED = 1;

    public static final int MEMBER_STATE_DELETED = 2;

    /**
     * Member type codes stored in the type column; they decide which save method handles a member
     * and which permission branch it takes.
     */
    public static final int MEMBER_TYPE_OWNER = 1;

    public static final int MEMBER_TYPE_PROPERTYMEMBER = 4;
    // 租户
    public static final int MEMBER_TYPE_TENANTMEMBER = 3;
    // 家属
    public static final int MEMBER_TYPE_FAMILYMEMBER = 2;
    
    /**
     * Visitor type 14 is also the update-state number that saveUpdateMicroState maps to the
     * visitor state row.
     */
    public static final int MEMBER_TYPE_VISITORMEMBER = 14;

    /**
     * Key state values; saveKey keeps a key only when its state equals KEY_STATE_ENABLED.
     */
    public static final int KEY_STATE_DISABLED = 0;

    public static final int KEY_STATE_ENABLED = 1;

    /**
     * These deleted flags use 2 for "no" and 1 for "yes", the reverse of KEY_DELETED_NO and
     * KEY_DELETED_YES below; saveKey uses the KEY_ pair.
     */
    public static final int DELETED_NO = 2;

    public static final int DELETED_YES = 1;

    /**
     * Key types; an admin key (1) passes hasPermissionByOfflineKey at once and adds no floors in
     * getHouseFloorsByOfflineKey.
     */
    public static final int KEY_TYPE_NORMAL = 2;

    public static final int KEY_TYPE_ADMIN = 1;

    /**
     * Compared with the long stored under community_identity_state in isIdentityActive; any other
     * stored value turns identity checking off.
     */
    public static final int IdentityStateEnabled = 0x2;

    /**
     * Deleted flag values checked by saveKey: a key is kept only with deleted equal to 1.
     */
    public static final int KEY_DELETED_NO = 1;

    public static final int KEY_DELETED_YES = 2;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile OfflineManager instance;

    /**
     * Creates the key cache with room for 128 hashes before resizing, then opens the database with
     * the application context. Write-ahead logging is turned on only when it is off, which in
     * SQLite lets reads run while a write is in progress. The helper's onCreate is then called
     * directly on the open database, so table creation runs each time the singleton is built, not
     * only when the database file is new.
     */
    private OfflineManager() {
        keyCache = new ConcurrentHashMap<>(128);
        helper = new DatabaseHelper(QuatavanApplication.getInstance());

        //WAL
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!db.isWriteAheadLoggingEnabled()) {
            db.enableWriteAheadLogging();
            Log.i("db", "enableWriteAheadLogging");
        }
        helper.onCreate(db);
    }

    /**
     * The first call builds the instance and opens the database on the calling thread; later calls
     * skip the lock because the field is already set.
     */
    public static OfflineManager getInstance() {
        if (instance == null) {
            synchronized (OfflineManager.class) {
                if (instance == null) {
                    instance = new OfflineManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when an entry for the hash exists and its expiry has not passed; the
     * cached keys and floors are not examined. isBlank also covers null and empty, so null, "" and
     * "  " all return false. Expired entries stay in the map until addKeyCache replaces them, and
     * until then they answer false.
     */
    public boolean hasPermissionKeyByCache(String keyMd5) {
        if (StringUtils.isEmpty(keyMd5) || StringUtils.isBlank(keyMd5)) {
            return false;
        }
        if (keyCache.containsKey(keyMd5)) {
            Cache cache = keyCache.get(keyMd5);
            if (!cache.isExpired()) {
                LogUtil.d("DbManager", "hasPermissionKeyByCache:" + !cache.isExpired());
                return true;
            } else {
                LogUtil.d("DbManager", "hasPermissionKeyByCache:" + !cache.isExpired());
                return false;
            }
        }
        return false;
    }

    /**
     * Records that a key hash was just granted. A new hash gets a list holding the key, the given
     * floor set, and an expiry 30 seconds from now. For a known hash, an expired entry is started
     * again from just this key, while a live one keeps its keys and floors. The key is added only
     * when no cached key has the same id, the floors are merged in, and the expiry is pushed to 30
     * seconds from now.
     */
    public void addKeyCache(String keyMd5, Key key, Set<Floor> floors) {
        LogUtil.d("DbManager", "addKeyCache: " + keyMd5);
        if (StringUtils.isEmpty(keyMd5) || StringUtils.isBlank(keyMd5)) {
            return;
        }
        // Blank hashes were rejected above, so every map entry has a non-blank hash.
        if (!keyCache.containsKey(keyMd5)) {
            List<Key> keys = new ArrayList<>();
            keys.add(key);
            Cache<List<Key>, Set<Floor>> cache = new Cache<>(keys);
            cache.setExtra(floors);

            keyCache.put(keyMd5, cache);
            LogUtil.d("DbManager", "addKeyCache add." + "keyMd5:" + keyMd5);
        } else {
            Cache<List<Key>, Set<Floor>> cache = keyCache.get(keyMd5);
            // A replaced expired entry starts with no floors, so the floors set below come only
            // from this call.
            if (cache == null || cache.isExpired()) {
                List<Key> keys = new ArrayList<>();
                keys.add(key);
                cache = new Cache<>(keys);
            }
            List<Key> existsKeys = cache.getKey();
            if (existsKeys == null) {
                existsKeys = new ArrayList<>();
            }
            List<Key> keysToInsert = new ArrayList<>();
            keysToInsert.add(key);
            // Any cached key with the same id empties keysToInsert, so a repeated key is not
            // listed twice; for example adding id 7 to [7, 9] leaves [7, 9].
            for (Key k : existsKeys) {
                if (k.getId() == key.getId()) {
                    keysToInsert.clear();
                }
            }
            existsKeys.addAll(keysToInsert);
            if (cache.getExtra() == null) {
                cache.setExtra(floors);
            } else {
                // addAll writes into the set that an earlier call stored, so the caller's set from
                // that call grows as well.
                cache.getExtra().addAll(floors);
            }

            cache.setKey(existsKeys);
            // Each update restarts the 30-second window: adding at 10 s an entry first made at 0 s
            // moves its expiry from 30 s to 40 s.
            cache.setExpireTime(TimeUtil.currentTimeMillis() + Cache.DEFAULT_EXPIRE_TIME);
            keyCache.put(keyMd5, cache);
            LogUtil.d("DbManager", "addKeyCache update." + "keyMd5:" + keyMd5);
        }
    }

    /**
     * Null both when no house has the id and when the query throws; the error is only printed.
     */
    public House findHouseById(long id) {
        try {
            return helper.getHouseDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drops null ids and queries all houses whose id is in the rest. Ids parsed by Gson into
     * Object[] arrive as Double values by Gson's default, so a JSON list [101,102] is passed to
     * the IN clause as 101.0 and 102.0. Returns null for a null or empty array and on a query
     * error.
     */
    public List<House> findHouseByIds(Object[] ids) {
        try {
            if (ids != null && ids.length != 0) {
                List v = new ArrayList();
                for (Object id : ids) {
                    if (id != null) {
                        v.add(id);
                    }
                }
                return helper.getHouseDao().queryBuilder().where().in("id", v.toArray()).query();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when no identity row has the id or the query fails.
     */
    public Identity findIdentityById(long id) {
        try {
            return helper.getIdentityDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes all keys and, when the update-state table exists, the key update-state row (id 2)
     * and the key_bits and key_hexbits counters. commit() writes the preferences synchronously, so
     * they are zero once this returns. Houses, members and other data stay untouched.
     */
    public void cleanLocalKeyData() {
        try {
            LogUtil.d(LOG_TAG, "cleanLocalKeyData");
            if (helper.getKeyDao().isTableExists()) {
                helper.getKeyDao().deleteBuilder().delete();
            }
            if (helper.getUpdateMicroStateDao() != null && helper.getUpdateMicroStateDao().isTableExists()) {
                UpdateMicroState keyState = getKeyUpdateState();
                if (keyState != null) {
                    keyState.delete();
                }
                SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("offline_data", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("key_bits", 0);
                editor.putInt("key_hexbits", 0);
                editor.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wipes houses, members, keys, technicians, identities and building floors, and deletes the
     * house, key, house member, property member, visitor, identity and resident face update-state
     * rows. Face tables, version records, the building floor state row and the user face state row
     * are left in place. Each table is checked for existence first, so a missing table is skipped
     * rather than raising an error.
     */
    public void clearLocalData() {
        try {
            LogUtil.d(LOG_TAG, "clearLocalData");
            if (helper.getHouseDao().isTableExists()) {
                helper.getHouseDao().deleteBuilder().delete();
            }
            if (helper.getHouseMemberDao().isTableExists()) {
                helper.getHouseMemberDao().deleteBuilder().delete();
            }
            if (helper.getKeyDao().isTableExists()) {
                helper.getKeyDao().deleteBuilder().delete();
            }
            if (helper.getTechDao().isTableExists()) {
                helper.getTechDao().deleteBuilder().delete();
            }
            if (helper.getIdentityDao().isTableExists()) {
                helper.getIdentityDao().deleteBuilder().delete();
            }
            if (helper.getUpdateMicroStateDao() != null && helper.getUpdateMicroStateDao().isTableExists()) {
                UpdateMicroState houseMicroState = getHouseUpdateState();
                if (houseMicroState != null) {
                    houseMicroState.delete();
                }
                UpdateMicroState keyMicroState = getKeyUpdateState();
                if (keyMicroState != null) {
                    keyMicroState.delete();
                }

                UpdateMicroState houseMemberMicroState = getHouseMemberUpdateState();
                if (houseMemberMicroState != null) {
                    houseMemberMicroState.delete();
                }
                UpdateMicroState propMemberMicroState = getPropertyMemberUpdateState();
                if (propMemberMicroState != null) {
                    propMemberMicroState.delete();
                }
                UpdateMicroState visitorMemberMicroState = getVisitorMemberUpdateState();
                if (visitorMemberMicroState != null) {
                    visitorMemberMicroState.delete();
                }
                UpdateMicroState identityMicroState = getIdentityUpdateState();
                if (identityMicroState != null) {
                    identityMicroState.delete();
                }
                UpdateMicroState residentMicroState = getResidentFaceUpdateState();
                if (residentMicroState != null) {
                    residentMicroState.delete();
                }
            }

            if (helper.getDao(BuildingFloor.class).isTableExists()) {
                helper.getDao(BuildingFloor.class).deleteBuilder().delete();
            }
            // Unlike cleanLocalKeyData, these counters are reset whether or not the update-state
            // table exists.
            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("offline_data", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("key_bits", 0);
            editor.putInt("key_hexbits", 0);
            editor.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only download progress rows: the house, key, house member and property member micro
     * states, plus the user face state in the separate UpdateState table. The data rows themselves
     * remain.
     */
    public void clearLocalDataUpdateState() {
        try {
            LogUtil.d(LOG_TAG, "clearLocalData");

            if (helper.getUpdateMicroStateDao() != null && helper.getUpdateMicroStateDao().isTableExists()) {
                UpdateMicroState houseMicroState = getHouseUpdateState();
                if (houseMicroState != null) {
                    houseMicroState.delete();
                }
                UpdateMicroState keyMicroState = getKeyUpdateState();
                if (keyMicroState != null) {
                    keyMicroState.delete();
                }

                UpdateMicroState houseMemberMicroState = getHouseMemberUpdateState();
                if (houseMemberMicroState != null) {
                    houseMemberMicroState.delete();
                }
                UpdateMicroState propMemberMicroState = getPropertyMemberUpdateState();
                if (propMemberMicroState != null) {
                    propMemberMicroState.delete();
                }
            }

            if (helper.getUpdateStateDao() != null && helper.getUpdateStateDao().isTableExists()) {
                UpdateState faceState = getUserFaceUpdateState();
                if (faceState != null) {
                    faceState.delete();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all houses and the house update-state row (id 1) together, so the stored house
     * progress is gone along with the rows.
     */
    public void clearLocalHouseData() {
        try {
            LogUtil.d(LOG_TAG, "clearLocalHouseData");
            if (helper.getDao(House.class).isTableExists()){
                helper.getDao(House.class).deleteBuilder().delete();
            }
            if (helper.getUpdateMicroStateDao() != null && helper.getUpdateMicroStateDao().isTableExists()) {
                UpdateMicroState houseMicroState = getHouseUpdateState();
                if (houseMicroState != null) {
                    houseMicroState.delete();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes key rows only; unlike cleanLocalKeyData it leaves the key update state and the
     * key_bits counters alone.
     */
    public void clearLocalKeyData() {
        try {
            LogUtil.d(LOG_TAG, "clearLocalKeyData");
            if (helper.getDao(Key.class).isTableExists()){
                helper.getDao(Key.class).deleteBuilder().delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes members of every type, including property staff and visitors;
     * clearLocalMemberDataByType limits this to one type.
     */
    public void clearLocalMemberData() {
        try {
            LogUtil.d(LOG_TAG, "clearLocalMemberData");
            if (helper.getDao(HouseMember.class).isTableExists()){
                helper.getDao(HouseMember.class).deleteBuilder().delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes members whose type column equals memberType, for example 14 to drop only visitors.
     */
    public void clearLocalMemberDataByType(int memberType) {
        try {
            LogUtil.d(LOG_TAG, "clearLocalMemberDataByType");
            if (helper.getDao(HouseMember.class).isTableExists()){
                DeleteBuilder<HouseMember, Long> d = helper.getHouseMemberDao().deleteBuilder();
                d.where().eq("type", memberType);
                d.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the building floor table; saveBuildingFloor only ever inserts, so this is how old
     * floors are removed.
     */
    public void clearLocalFloorData() {
        try {
            LogUtil.d(LOG_TAG, "clearLocalFloorData");
            if (helper.getDao(BuildingFloor.class).isTableExists()){
                helper.getDao(BuildingFloor.class).deleteBuilder().delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whole-table reads; each returns null on a query error.
     */
    public List<House> findAllHouses() {
        try {
            return helper.getHouseDao().queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Key> findAllKeys() {
        try {
            return helper.getKeyDao().queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<HouseMember> findAllHouseMembers() {

        try {
            return helper.getHouseMemberDao().queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<HouseMember> findAllHouseMembersByType(int type) {
        try {
            return helper.getHouseMemberDao().queryBuilder().where().eq("type", type).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public HouseMember findHouseMemberById(long id) {
        try {
            return helper.getHouseMemberDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Key findKeyById(long id) {
        try {
            return helper.getKeyDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts return 0 on a query error as well as for an empty table, so the two cases look the
     * same to callers.
     */
    public long countKeys() {
        try {
            return helper.getKeyDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts member rows whose type is the visitor code 14.
     */
    public long countVisitors() {
        try {
            return helper.getVisitorMemberDao().queryBuilder().where().eq("type", OfflineManager.MEMBER_TYPE_VISITORMEMBER).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long countHouses() {
        try {
            return helper.getHouseDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts every member row, so owners, family, property staff and visitors are all included.
     */
    public long countResidents() {
        try {
            return helper.getHouseMemberDao().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * First key with this exact hash; saveKey stores hashes upper-cased, so callers should pass
     * the upper-case form.
     */
    public Key findKeyByKeyMd5(String keyMd5) {
        try {
            return helper.getKeyDao().queryBuilder().where().eq("keyMd5", keyMd5).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All keys sharing the hash; more than one row can exist because key ids, not hashes, identify
     * rows.
     */
    public List<Key> findKeysByKeyMd5(String keyMd5) {
        try {
            return helper.getKeyDao().queryBuilder().where().eq("keyMd5", keyMd5).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Key> findKeyByPhone(String phone) {
        try {
            return helper.getKeyDao().queryBuilder().where().eq("phone", phone).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First member with the phone; members of any type and state may match.
     */
    public HouseMember findHouseMemberByPhone(String phone) {
        try {
            return helper.getHouseMemberDao().queryBuilder().where().eq("phone", phone).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All members with the phone, used by the phone-based permission and house lookups.
     */
    public List<HouseMember> findHouseMembersByPhone(String phone) {
        try {
            return helper.getHouseMemberDao().queryBuilder().where().eq("phone", phone).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All members with the account id; the account-based permission, floor and expiry checks start
     * from this list.
     */
    public List<HouseMember> findHouseMembersByAccountId(Long accountId) {
        try {
            return helper.getHouseMemberDao().queryBuilder().where().eq("accountId", accountId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * LIKE match on accountId with the pattern built here around the given text; null on a query
     * error.
     */
    public List<HouseMember> findHouseMembersByFoggyAccountId(String foggyAccountId) {
        try {
            return helper.getDao(HouseMember.class).queryBuilder().where().like("accountId", "'%" + foggyAccountId + "'").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each create method returns a new entity with its DAO attached, so the entity's own create,
     * update and delete calls persist it. If getting the DAO throws, the error is printed and the
     * entity is returned without one.
     */
    public House createHouse() {
        House entity = new House();
        try {
            entity.setDao(helper.getHouseDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public Key createKey() {
        Key entity = new Key();
        try {
            entity.setDao(helper.getKeyDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public HouseMember createHouseMember() {
        HouseMember entity = new HouseMember();
        try {
            entity.setDao(helper.getHouseMemberDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public BuildingFloor createBuildingFloor() {
        BuildingFloor entity = new BuildingFloor();
        try {
            entity.setDao(helper.getBuildingFloorDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * The type set here is the update-state number (1 house, 2 key, 3 house member, 4 property
     * member, 5 floor, 12 identity, 13 resident face, 14 visitor).
     */
    public UpdateMicroState createUpdateMicroState(long type) {
        UpdateMicroState entity = new UpdateMicroState();
        entity.setType(type);
        try {
            entity.setDao(helper.getUpdateMicroStateDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Used for the user face state, type 11, which lives in the separate UpdateState table.
     */
    public UpdateState createUpdateState(long type) {
        UpdateState entity = new UpdateState();
        entity.setType(type);
        try {
            entity.setDao(helper.getUpdateStateDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public UserFace createUserFace() {
        UserFace entity = new UserFace();
        try {
            entity.setDao(helper.getUserFaceDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public ResidentFace createResidentFace() {
        ResidentFace entity = new ResidentFace();
        try {
            entity.setDao(helper.getResidentFaceDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public Identity createIdentity() {
        Identity entity = new Identity();
        try {
            entity.setDao(helper.getIdentityDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public UserFaceExtra createUserFaceExtra() {
        UserFaceExtra entity = new UserFaceExtra();
        try {
            entity.setDao(helper.getUserFaceExtraDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public HouseMemberExtra createHouseMemberExtra() {
        HouseMemberExtra entrance = new HouseMemberExtra();
        try {
            entrance.setDao(helper.getHouseMemberExtraDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entrance;
    }

    public EntranceService createEntranceService() {
        EntranceService entrance = new EntranceService();
        try {
            entrance.setDao(helper.getEntranceServiceDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entrance;
    }

    public Tech createTech() {
        Tech tech = new Tech();
        try {
            tech.setDao(helper.getTechDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tech;
    }

    /**
     * First entrance service row for the member, or null.
     */
    public EntranceService findEntranceServiceByMemberId(long memberId) {
        try {
            return helper.getEntranceServiceDao().queryBuilder().where().eq("memberId", memberId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when any member with this phone has at least one house that passes the time test. The
     * member's type and entrance service expiry are not looked at. The loop keeps going after a
     * match, so every qualifying house is logged.
     */
    public boolean hasPermissionByOfflinePhone(String phone) {
        LogUtil.d(LOG_TAG, "hasPermissionByOfflinePhone: " + phone);

        boolean flag = false;
        List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByPhone(phone);
        if (members != null && !members.isEmpty()) {
            long currentTimeSec = TimeUtil.currentTimeMillis() / 1000L;
            for (HouseMember member : members) {
                Gson gson = new Gson();
                // Parses the member's JSON house id list, for example "[101,102]", into an Object
                // array for findHouseByIds.
                Object[] houseIds = gson.fromJson(member.getHouseIds(), Object[].class);

                List<House> houses = findHouseByIds(houseIds);
                if (houses != null && !houses.isEmpty()) {
                    for (House house : houses) {
                        // A house counts when limitStartTime is 0, or is not earlier than the
                        // current second: with now at 1,700,000,000 a value of 1,800,000,000
                        // passes and 1,600,000,000 does not.
                        if ((house.getLimitStartTime() == 0) || (house.getLimitStartTime() >= currentTimeSec)) {
                            LogUtil.d(LOG_TAG, "hasPermission: " + house.getId());
                            flag = true;
                        }
                    }
                }
            }
        }
        return flag;
    }

	/**
	 * Returns the account id of the first member found that is property staff, taken without any
	 * house check, or that has a house passing the time test. 0L means no match. Entrance service
	 * expiry is not checked, and with several matches the row order of the query decides which id
	 * is returned.
	 */
	public Long hasPermissionByOfflineFoggyAccountId(String foggyAccountId) {
        LogUtil.d(LOG_TAG, "hasPermissionByOfflineFoggyAccountId: " + foggyAccountId);

        List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByFoggyAccountId(foggyAccountId);
        if (members != null && !members.isEmpty()) {
            long currentTimeSec = TimeUtil.currentTimeMillis() / 1000L;
            for (HouseMember member : members) {
            	LogUtil.d(LOG_TAG, "foggyAccountMember: " + member.getAccountId());
                Gson gson = new Gson();
                
                if(member.getType() == MEMBER_TYPE_PROPERTYMEMBER){
                	return member.getAccountId();
                }
                Object[] houseIds = gson.fromJson(member.getHouseIds(), Object[].class);

                List<House> houses = findHouseByIds(houseIds);
                if (houses != null && !houses.isEmpty()) {
                    for (House house : houses) {
                        if ((house.getLimitStartTime() == 0) || (house.getLimitStartTime() >= currentTimeSec)) {
                            LogUtil.d(LOG_TAG, "hasPermission: " + house.getId());
                            return member.getAccountId();
                        }
                    }
                }
            }
        }
        return 0L;
    }
	
	/**
	 * Collects every matching account id for an accountId LIKE search. Property staff and visitors
	 * are added without any house check, members whose entrance service has expired are skipped,
	 * and the rest are added when any of their houses passes the time test. The result is an empty
	 * set, never null, when nothing matches; the HashSet drops an id that matches through several
	 * members or houses.
	 */
	public Set<Long> bringHasPermissionAccountIdsByOfflineFoggyAccountId(String foggyAccountId) {
        LogUtil.d(LOG_TAG, "hasPermissionByOfflineFoggyAccountId: " + foggyAccountId);

        List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByFoggyAccountId(foggyAccountId);
        Set<Long> accountIds = new HashSet<>();
        if (members != null && !members.isEmpty()) {
            long currentTimeSec = TimeUtil.currentTimeMillis() / 1000L;
            for (HouseMember member : members) {
            	LogUtil.d(LOG_TAG, "foggyAccountMember: " + member.getAccountId());
                Gson gson = new Gson();
                
                if(member.getType() == MEMBER_TYPE_PROPERTYMEMBER){
                	accountIds.add(member.getAccountId());
                	continue;
                }else if(member.getType() == OfflineManager.MEMBER_TYPE_VISITORMEMBER){
                	accountIds.add(member.getAccountId());
                    continue;
                }else if(member.isEntranceServiceExpired()){
                    continue;
                }
                
                Object[] houseIds = gson.fromJson(member.getHouseIds(), Object[].class);

                List<House> houses = findHouseByIds(houseIds);
                if (houses != null && !houses.isEmpty()) {
                    for (House house : houses) {
                        if ((house.getLimitStartTime() == 0) || (house.getLimitStartTime() >= currentTimeSec)) {
                            LogUtil.d(LOG_TAG, "hasPermission: " + house.getId());
                            accountIds.add(member.getAccountId());
                        }
                    }
                }
            }
        }
        return accountIds;
    }
	
    /**
     * When identity checking is off (see isIdentityActive) every account passes. Otherwise the
     * account needs an enabled identity row, the newest by updateTime among rows with state 1. A
     * null accountId becomes the text "null" through String.valueOf and is searched for as such.
     */
    public boolean hasIdentityByAccountId(Long accountId) {
        if(!OfflineManager.getInstance().isIdentityActive()){
            return true;
        }

        Identity identity = OfflineManager.getInstance().getIdentityByAccountId(String.valueOf(accountId));
        if(identity == null){
            return false;
        }else if(!identity.isEnabled()){
            return false;
        }else{
            return true;
        }

    }


    /**
     * Returns the first property or visitor member for the account at once. Members with an
     * expired entrance service are skipped, and for the others the result is the last member that
     * has any house passing the time test. Null when none qualifies.
     */
    public HouseMember hasPermissionByOfflineAccountId(Long accountId) {
        LogUtil.d(LOG_TAG, "hasPermissionByOfflineAccountId: " + accountId);

        HouseMember flagMember = null;
        List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByAccountId(accountId);
        if (members != null && !members.isEmpty()) {
            long currentTimeSec = TimeUtil.currentTimeMillis() / 1000L;
            for (HouseMember member : members) {
            	LogUtil.d(LOG_TAG, "member.type: " + member.getType());
                Gson gson = new Gson();
                
                if(member.getType() == MEMBER_TYPE_PROPERTYMEMBER){
                	return member;
                }else if(member.getType() == OfflineManager.MEMBER_TYPE_VISITORMEMBER){
                	return member;
                }else if(member.isEntranceServiceExpired()){
                    continue;
                }
                
                Object[] houseIds = gson.fromJson(member.getHouseIds(), Object[].class);
				List<House> houses = findHouseByIds(houseIds);
				if (houses != null && !houses.isEmpty()) {
					for (House house : houses) {
						if ((house.getLimitStartTime() == 0) || (house.getLimitStartTime() >= currentTimeSec)) {
							LogUtil.d(LOG_TAG, "hasPermission: " + house.getId());
							flagMember = member;
						}
					}
				}
            }
        }
        return flagMember;
    }
    
    /**
     * True as soon as any member row of the account has the visitor type; no house or time test
     * applies.
     */
    public boolean hasVisitorPermissionByOfflineAccountId(Long accountId) {
        LogUtil.d(LOG_TAG, "hasVisitorPermissionByOfflineAccountId: " + accountId);

        List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByAccountId(accountId);
        if (members != null && !members.isEmpty()) {
            for (HouseMember member : members) {
            	if(member.getType() == OfflineManager.MEMBER_TYPE_VISITORMEMBER){
            		return true;
            	}
            }
        }
        return false;
    }

    /**
     * False when the account has no members or is property staff. Otherwise true only when every
     * one of its members has an expired entrance service: with one expired and one current member
     * the answer is false.
     */
    public boolean hasServiceExpiredByOfflineAccountId(Long accountId) {
        LogUtil.d(LOG_TAG, "hasServiceExpiredByOfflineAccountId: " + accountId);

        boolean isPropertyMember = false;

        boolean isMemberExpired = true;

        List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByAccountId(accountId);
        if (members != null && !members.isEmpty()) {
            for (HouseMember member : members) {
                if(member.getType() == MEMBER_TYPE_PROPERTYMEMBER){
                    isPropertyMember = true;
                }
                if(!member.isEntranceServiceExpired()){
                    isMemberExpired = false;
                }
            }
            if(isPropertyMember){
                return false;
            }
            return isMemberExpired;
        }
        return false;
    }
    
    /**
     * Admin keys pass at once. For other keys the JSON house list is loaded, and the first house
     * whose limitStartTime is 0 or not before the current second grants access. Both loops stop on
     * the first grant. With no keys for the hash the result is false.
     */
    public boolean hasPermissionByOfflineKey(String keyMd5) {
        LogUtil.d(LOG_TAG, "hasPermissionByOfflineKey: " + keyMd5);

        boolean flag = false;
        List<Key> keys = OfflineManager.getInstance().
                findKeysByKeyMd5(keyMd5);
        if (keys != null && !keys.isEmpty()) {
            for (Key key : keys) {
                if (key.getType() == KEY_TYPE_ADMIN) {
                    flag = true;
                    break;
                } else {
                    Gson gson = new Gson();
                    Object[] houseIds = gson.fromJson(key.getHousesIds(), Object[].class);
                    // The current second is read again for each key, so keys checked later use a
                    // later time.
                    long currentTimeSec = TimeUtil.currentTimeMillis() / 1000L;
                    LogUtil.d(LOG_TAG, "getHousesByOfflineKey.houseIds: " + houseIds.length);
                    List<House> houses = findHouseByIds(houseIds);
                    if (houses != null && !houses.isEmpty()) {
                        for (House house : houses) {
                            if ((house.getLimitStartTime() == 0) || (house.getLimitStartTime() >= currentTimeSec)) {
                                LogUtil.d(LOG_TAG, "hasPermission: " + house.getId());
                                flag = true;
                                break;
                            }
                        }
                        if (flag) {
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Concatenates the houses of all members with the phone, so a house shared by two members
     * appears twice. Returns null when no member has the phone, and an empty list when members
     * exist but none of their house ids resolve.
     */
    public List<House> getHousesByOfflinePhone(String phone) {
        LogUtil.d(LOG_TAG, "getHousesByOfflinePhone: " + phone);

        List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByPhone(phone);
        if (members != null && !members.isEmpty()) {
        	LogUtil.d(LOG_TAG, "getHousesByOfflinePhone.member.size(): " + members.size());
        	
            List<House> houses = new ArrayList<House>();
            for (HouseMember member : members) {
                Gson gson = new Gson();
                Object[] houseIds = gson.fromJson(member.getHouseIds(), Object[].class);
                LogUtil.d(LOG_TAG, "getHousesByOfflinePhone.house.ids: " + houseIds.length);
                
                List<House> _houses = findHouseByIds(houseIds);
                if (_houses != null && !_houses.isEmpty()){
                	LogUtil.d(LOG_TAG, "getHousesByOfflinePhone._houses.size(): " + _houses.size());
                	
                	houses.addAll(_houses);
                }
            }
            LogUtil.d(LOG_TAG, "getHousesByOfflinePhone.house.size(): " + houses.size());
            return houses;
        }
        return null;
    }
    
    /**
     * Same concatenation keyed by account id; null when the account has no members.
     */
    public List<House> getHousesByOfflineAccountId(Long accountId) {
        LogUtil.d(LOG_TAG, "getHousesByOfflineAccountId: " + accountId);
        
        List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByAccountId(accountId);
        if (members != null && !members.isEmpty()) {
        	LogUtil.d(LOG_TAG, "getHousesByOfflineAccountId.member.size(): " + members.size());
        	
        	List<House> houses = new ArrayList<House>();
            for (HouseMember member : members) {
                Gson gson = new Gson();
                Object[] houseIds = gson.fromJson(member.getHouseIds(), Object[].class);
                LogUtil.d(LOG_TAG, "getHousesByOfflineAccountId.house.ids: " + houseIds.length);
                
                List<House> _houses = findHouseByIds(houseIds);
                if (_houses != null && !_houses.isEmpty()){
                	LogUtil.d(LOG_TAG, "getHousesByOfflineAccountId._houses.size(): " + _houses.size());
                	
                	houses.addAll(_houses);
                }
            }
            LogUtil.d(LOG_TAG, "getHousesByOfflineAccountId.house.size(): " + houses.size());
            return houses;
        }
        return null;
    }


    /**
     * Unions the floors of the owners' houses for each non-admin key with the hash, looked up by
     * the key's phone. An admin-only hash therefore yields an empty set, as does an unknown hash.
     * The TreeSet orders and de-duplicates by Floor's natural ordering.
     */
    public Set<Floor> getHouseFloorsByOfflineKey(String keyMd5) {
        Set<Floor> floors = new TreeSet<Floor>();
        List<Key> keys = OfflineManager.getInstance().
                findKeysByKeyMd5(keyMd5);
        if (keys != null && !keys.isEmpty()) {
            Set<Floor> _floors = null;
            for (Key key : keys) {
                if (key.getType() != KEY_TYPE_ADMIN) {
                    _floors = getHouseFloorsByOfflinePhone(key.getPhone());
                    LogUtil.d(LOG_TAG, "floors.size: " + _floors.size());
                    floors.addAll(_floors);
                }
            }

            // The loop only logs each floor; the set is returned unchanged.
            Iterator it = floors.iterator();
            while(it.hasNext()){
            	LogUtil.d(LOG_TAG, "楼层: " + ((Floor)it.next()).getFloor());
            }
        }
        return floors;
    }

    /**
     * Builds the floor set for a phone from its houses; floor 0 is skipped, and a house on floor
     * 12 is passed to ElevatorService.createFloor as "12". No time limit or member state is
     * checked here.
     */
    public Set<Floor> getHouseFloorsByOfflinePhone(String phone) {
        LogUtil.d(LOG_TAG, "getHouseFloorsByOfflinePhone: " + phone);

        Set<Floor> floors = new TreeSet<Floor>();
        List<House> houses = OfflineManager.getInstance().getHousesByOfflinePhone(phone);
        if (houses != null && !houses.isEmpty()) {

            for (House house : houses) {
            	LogUtil.d(LOG_TAG, "getHouseFloorsByOfflinePhone.house.floor: " + house.getFloor());
            	
                if (house.getFloor() != 0) {
                	LogUtil.d(LOG_TAG, "手机号: " + phone + " 楼层: " + house.getFloor());
                    floors.add(ElevatorService.createFloor(String.valueOf(house.getFloor())));
                }
            }
        }
        return floors;
    }
    
    /**
     * True when any member row of the account has the property staff type.
     */
    public boolean isPropertyAccount(Long accountId) {
    	boolean isPropertyAcount = false;
    	
    	List<HouseMember> members = OfflineManager.getInstance().findHouseMembersByAccountId(accountId);
        for (HouseMember houseMember : members) {
        	if(houseMember.getType() == MEMBER_TYPE_PROPERTYMEMBER){
        		isPropertyAcount = true;
        	}
		}
    	return isPropertyAcount;
    }

    /**
     * Property staff get the floors of every enabled house. Others get the non-zero floors of
     * their own houses. The house time limit and the entrance service expiry are not applied here.
     */
    public Set<Floor> getHouseFloorsByOfflineAccountId(Long accountId) {
        LogUtil.d(LOG_TAG, "getHouseFloorsByOfflineAccountId: " + accountId);
        
        if(isPropertyAccount(accountId)){
        	return OfflineManager.getInstance().getOfflineFloorNumbers();
        }

        Set<Floor> floors = new TreeSet<Floor>();
        List<House> houses = OfflineManager.getInstance().getHousesByOfflineAccountId(accountId);
        if (houses != null && !houses.isEmpty()) {

            for (House house : houses) {
            	LogUtil.d(LOG_TAG, "getHouseFloorsByOfflineAccountId.house.floor: " + house.getFloor());
            	
                if (house.getFloor() != 0) {
                	LogUtil.d(LOG_TAG, "Account: " + accountId + " 楼层: " + house.getFloor());
                    floors.add(ElevatorService.createFloor(String.valueOf(house.getFloor())));
                }
            }
        }
        return floors;
    }
    
    /**
     * First enabled technician whose accountId ends with the given text, or null when none match.
     */
    public Tech getFirstMatchTechnicianDataByFogglyAccountId(String foggyAccountId){
    	List<Tech> techs = OfflineManager.getInstance().findTechsByFoggyAccountId(foggyAccountId);
    	if(null == techs || techs.isEmpty()){
    		return null;
    	}
    	return techs.get(0);
    }

    /**
     * All building floor rows as synced; null on a query error.
     */
    public List<BuildingFloor> getBuildingFloors() {
        try {
            return helper.getBuildingFloorDao().queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Floors of every house in the enabled state. Any exception is logged, and the floors gathered
     * before it are returned.
     */
    public Set<Floor> getOfflineFloorNumbers() {
        LogUtil.d(LOG_TAG, "getAllOfflineFloors");

        Set<Floor> floors = new TreeSet<Floor>();

        try {
            List<House> houses = helper.getHouseDao().queryBuilder().where().eq("state", STATE_ENABLED).query();
            if (houses == null) {
                return floors;
            }
            for (House house : houses) {
                floors.add(ElevatorService.createFloor(String.valueOf(house.getFloor())));
            }

        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return floors;
    }


    /**
     * These accessors hand the helper's DAOs to callers that query or write directly, bypassing
     * the null-on-error wrappers above.
     */
    public Dao getHouseDao() {
        return helper.getHouseDao();
    }

    public Dao getKeyDao() {
        return helper.getKeyDao();
    }

    public Dao getHouseMemberDao() {
        return helper.getHouseMemberDao();
    }

    public Dao getPropertyMemberDao() {
        return helper.getPropertyMemberDao();
    }
    
    public Dao getVisitorMemberDao() {
        return helper.getPropertyMemberDao();
    }

    public Dao getBuildingFloorDao() {
        return helper.getBuildingFloorDao();
    }

    public Dao getUpdateStateDao() {
        return helper.getUpdateStateDao();
    }

    public Dao getUpdateMicroStateDao() {
        return helper.getUpdateMicroStateDao();
    }
    
    public Dao getUserFaceDao() {
        return helper.getUserFaceDao();
    }
    
    public Dao getIdentityDao() {
        return helper.getIdentityDao();
    }

    public Dao getTechDao() {
        return helper.getTechDao();
    }

    public Dao getVersionRecordDao() {
        return helper.getVersionRecordDao();
    }

    public Dao getEntranceServiceDao() {
        return helper.getEntranceServiceDao();
    }

    /**
     * Update-state rows are fetched by fixed ids: 1 house, 2 key, 3 house member, 4 property
     * member, 5 building floor, 12 identity, 13 resident face and 14 visitor. These are the same
     * numbers that saveUpdateMicroState takes as its type. Each getter returns null when the row
     * is missing or the query fails.
     */
    public UpdateMicroState getHouseUpdateState() {
        try {
            UpdateMicroState st = helper.getUpdateMicroStateDao().queryForId(Long.valueOf(1));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public UpdateMicroState getKeyUpdateState() {
        try {
            UpdateMicroState st = helper.getUpdateMicroStateDao().queryForId(Long.valueOf(2));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public UpdateMicroState getHouseMemberUpdateState() {
        try {
            UpdateMicroState st = helper.getUpdateMicroStateDao().queryForId(Long.valueOf(3));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public UpdateMicroState getPropertyMemberUpdateState() {
        try {
            UpdateMicroState st = helper.getUpdateMicroStateDao().queryForId(Long.valueOf(4));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public UpdateMicroState getVisitorMemberUpdateState() {
        try {
            UpdateMicroState st = helper.getUpdateMicroStateDao().queryForId(Long.valueOf(14));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The user face state is the only row read from the UpdateState table, under id 11.
     */
    public UpdateState getUserFaceUpdateState() {
        try {
            UpdateState st = helper.getUpdateStateDao().queryForId(Long.valueOf(11));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public UpdateMicroState getIdentityUpdateState() {
        try {
            UpdateMicroState st = helper.getUpdateMicroStateDao().queryForId(Long.valueOf(12));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public UpdateMicroState getBuildingFloorUpdateState() {
        try {
            UpdateMicroState st = helper.getUpdateMicroStateDao().queryForId(Long.valueOf(5));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public UpdateMicroState getResidentFaceUpdateState() {
        try {
            UpdateMicroState st = helper.getUpdateMicroStateDao().queryForId(Long.valueOf(13));
            return st;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The face code is used as the row id, so this is a primary-key lookup; blank or null codes
     * return null without a query.
     */
    public UserFace getUserFaceByFaceCode(String faceCode){
		try {
			if (StringUtils.isEmpty(faceCode) || StringUtils.isBlank(faceCode)) {
				return null;
			}
			return helper.getUserFaceDao().queryForId(faceCode);
		} catch (SQLException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * Returns a ResidentFace looked up with the account id as its row id; blank or null ids return
     * null.
     */
    public ResidentFace getUserFaceByAccountId(String accountId){
        try {
            if (StringUtils.isEmpty(accountId) || StringUtils.isBlank(accountId)) {
                return null;
            }
            return helper.getResidentFaceDao().queryForId(accountId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Newest user face by imageTime, or null when the table is empty.
     */
    public UserFace getLastedUserFace() {
        try {
            return helper.getUserFaceDao().queryBuilder().orderBy("imageTime", false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 0 when no face is stored, otherwise the newest face's imageTime.
     */
    public int getLastedUserFaceImageTime() {
        UserFace userFace = getLastedUserFace();
        if (null == userFace) {
            return 0;
        } else {
            return userFace.getImageTime();
        }
    }
    
    /**
     * in() with one value acts as an equality test on accountId; a query error yields an empty
     * list.
     */
    public List<UserFace> getUserFacesByAccountId(String accountId) {
        List<UserFace> faces = new ArrayList<UserFace>();
        try {
            faces =  helper.getUserFaceDao().queryBuilder().where().in("accountId", accountId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            faces = new ArrayList<UserFace>();
        }
        return faces;
    }


    /**
     * Up to limit faces whose recordState is 0 (not recorded) or 2 (pending), the two states the
     * save methods leave for syncing.
     */
    public List<UserFace> getUnsyncFaces(long limit) {
        List<UserFace> faces = new ArrayList<UserFace>();
        try {
            faces =  helper.getUserFaceDao().queryBuilder().limit(limit).where().in("recordState", RECORD_STATE_UNRECORD, RECORD_STATE_PENDING).query();
        } catch (SQLException e) {
            e.printStackTrace();
            faces = new ArrayList<UserFace>();
        }
        return faces;
    }

    /**
     * Same unsynced filter and limit for resident faces.
     */
    public List<ResidentFace> getUnsyncResidentFaces(long limit) {
        List<ResidentFace> faces = new ArrayList<ResidentFace>();
        try {
            faces =  helper.getResidentFaceDao().queryBuilder().limit(limit).where().in("recordState", RECORD_STATE_UNRECORD, RECORD_STATE_PENDING).query();
        } catch (SQLException e) {
            e.printStackTrace();
            faces = new ArrayList<ResidentFace>();
        }
        return faces;
    }



    /**
     * All unsynced user faces with no limit.
     */
    public List<UserFace> getUnsyncFaces() {
        List<UserFace> faces = new ArrayList<UserFace>();
        try {
            faces =  helper.getUserFaceDao().queryBuilder().where().in("recordState", RECORD_STATE_UNRECORD, RECORD_STATE_PENDING).query();
        } catch (SQLException e) {
            e.printStackTrace();
            faces = new ArrayList<UserFace>();
        }
        return faces;
    }


    /**
     * Pages of two: page 0 reads rows 0 and 1, and page 3 starts at offset 6. Because the filter
     * is on recordState, faces whose state changes between calls shift the later pages.
     */
    public List<UserFace> getUnsyncFacesPage(long page) {
        List<UserFace> faces = new ArrayList<UserFace>();
        long pageSize = 2;
        long begin = pageSize * page;
        try {
            faces = helper.getUserFaceDao().queryBuilder().offset(begin).limit(pageSize).where().in("recordState", RECORD_STATE_UNRECORD, RECORD_STATE_PENDING).query();
        } catch (SQLException e) {
            e.printStackTrace();
            faces = new ArrayList<UserFace>();
        }
        return faces;
    }

    /**
     * Empties the user face, resident face and face extra tables. When the UpdateState table
     * exists it also removes the user face state (11) and the resident face micro state (13).
     */
    public void cleanUserFaces() {
        try {
            LogUtil.d("DbManager", "cleanUserFaces");
            if (helper.getDao(UserFace.class).isTableExists()) {
                helper.getDao(UserFace.class).deleteBuilder().delete();
            }
            if (helper.getDao(ResidentFace.class).isTableExists()) {
                helper.getDao(ResidentFace.class).deleteBuilder().delete();
            }
            if (helper.getDao(UserFaceExtra.class).isTableExists()) {
                helper.getDao(UserFaceExtra.class).deleteBuilder().delete();
            }
            if (helper.getUpdateStateDao() != null && helper.getUpdateStateDao().isTableExists()) {
                UpdateState faceState = getUserFaceUpdateState();
                if (faceState != null) {
                    faceState.delete();
                }
                UpdateMicroState residentState = getResidentFaceUpdateState();
                if (residentState != null) {
                    residentState.delete();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extra data keyed by face code; blank codes return null without a query.
     */
    public UserFaceExtra getUserFaceExtra(String faceCode) {
        try {
            if (StringUtils.isEmpty(faceCode) || StringUtils.isBlank(faceCode)) {
                return null;
            }

            return helper.getUserFaceExtraDao().queryForId(faceCode);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Null and 0 ids return null without a query.
     */
    public HouseMemberExtra getHouseMemberExtra(Long id) {
        try {
            if (id == null || id == 0L) {
                return null;
            }

            return helper.getHouseMemberExtraDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches any state; findValidTechByTechId adds the state 1 condition.
     */
    public Tech findTechByTechId(String techId) {
        try {
            if (techId == null || StringUtils.isEmpty(techId) || StringUtils.isBlank(techId)) {
                return null;
            }
            return helper.getTechDao().queryBuilder().where().eq("techId", techId).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * Only a technician with state 1 is returned.
     */
    public Tech findValidTechByTechId(String techId) {
        try {
            if (techId == null || StringUtils.isEmpty(techId) || StringUtils.isBlank(techId)) {
                return null;
            }
            return helper.getTechDao().queryBuilder().where()
                    .eq("techId", techId).and().eq("state", 1).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * All technician rows in any state.
     */
    public List<Tech> findALlTechs() {
        try {
            return helper.getTechDao().queryBuilder().query();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * Technicians in recordState 0 or 2, the states saveTech leaves for syncing.
     */
    public List<Tech> findUnSyncTechs() {
        try {
            return helper.getTechDao().queryBuilder().where().in("recordState", RECORD_STATE_UNRECORD, RECORD_STATE_PENDING).query();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * Phone, account and face code lookups all return only technicians with state 1.
     */
    public List<Tech> findTechsByPhone(String phone) {
        try {
            return helper.getTechDao().queryBuilder().where().eq("phone", phone).and().eq("state", 1).query();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    public Tech findTechByPhone(String phone) {
        try {
            return helper.getTechDao().queryBuilder().where().eq("phone", phone).and().eq("state", 1).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }


    public List<Tech> findTechsByAccountId(String accountId) {
        try {
            return helper.getTechDao().queryBuilder().where().eq("accountId", accountId).and().eq("state", 1).query();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    public Tech findTechByAccountId(String accountId) {
        try {
            return helper.getTechDao().queryBuilder().where().eq("accountId", accountId).and().eq("state", 1).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    public List<Tech> findTechsByFaceCode(String faceCode) {
        try {
            return helper.getTechDao().queryBuilder().where().
                    eq("faceCode", faceCode).and().eq("state", 1).query();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    public Tech findTechByFaceCode(String faceCode) {
        try {
            return helper.getTechDao().queryBuilder().where().
                    eq("faceCode", faceCode).and().eq("state", 1).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }
    
    /**
     * "%" + text matches accountIds ending in the text: "5678" matches "12345678" and "5678" but
     * not "56789". Only state 1 rows are returned.
     */
    public List<Tech> findTechsByFoggyAccountId(String foggyAccountId) {
        try {
            return helper.getTechDao().queryBuilder().where().like("accountId", "%"+foggyAccountId).and().eq("state", 1).query();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * Most recently updated technician in any state.
     */
    public Tech findLastedTech() {
        try {
            return helper.getTechDao().queryBuilder().orderBy("updateTime", false).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * 0 when no technician is stored, otherwise the newest updateTime.
     */
    public int getLastedTechUpdateTime() {
        Tech tech = findLastedTech();
        if (null == tech) {
            return 0;
        } else {
            return tech.getUpdateTime();
        }
    }

    public VersionRecord createVersionRecord() {
        VersionRecord record = new VersionRecord();
        try {
            record.setDao(helper.getVersionRecordDao());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return record;
    }
    /**
     * First record with this exact versionCode, or null.
     */
    public VersionRecord findVersionRecordByVersionCode(Integer versionCode) {
        try {
            return helper.getVersionRecordDao().queryBuilder().where().eq("versionCode", versionCode).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * The record with the highest versionCode.
     */
    public VersionRecord getLastVersionRecord() {
        try {
            return helper.getVersionRecordDao().queryBuilder().orderBy("versionCode", false).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return null;
    }

    /**
     * The highest versionCode as text, or "" when there are no records or the query fails.
     */
    public String getLastOfflineVersionCode() {
        try {
            VersionRecord record = helper.getVersionRecordDao().queryBuilder().orderBy("versionCode", false).queryForFirst();
            if(null == record){
                return "";
            }
            return String.valueOf(record.getVersionCode());
        } catch (SQLException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return "";
    }

    /**
     * Applies one synced house. An enabled state creates the house when no row exists, or when the
     * found row has id 0, and otherwise overwrites floor, state, time limit and update time. Any
     * other state deletes an existing row: state 0 with a stored row deletes it, and state 0 with
     * no row does nothing.
     */
    public void saveHouse(Long id, Integer limitStartTime, Integer floor, Integer state, Integer updateTime) throws SQLException {
        House foundHouse = findHouseById(id);

        if (isHouseStateEnabled(state)) {
            if (foundHouse == null || foundHouse.getId() == 0) {
                House house = createHouse();
                house.setId(id);
                house.setFloor(floor);
                house.setState(state);
                house.setLimitStartTime(limitStartTime);
                house.setUpdateTime(updateTime);

                house.create();

                LogUtil.i(LOG_TAG, "添加房屋: " + id);
            } else {
                foundHouse.setId(id);
                foundHouse.setFloor(floor);
                foundHouse.setState(state);
                foundHouse.setLimitStartTime(limitStartTime);
                foundHouse.setUpdateTime(updateTime);
                foundHouse.update();

                LogUtil.i(LOG_TAG, "更新房屋: " + id);
            }
        } else {
            if (foundHouse != null) {
                foundHouse.delete();
                LogUtil.i(LOG_TAG, "删除房屋: " + id);
            }
        }
    }

    /**
     * A key is stored only when its state is 1 and its deleted flag is 1. Otherwise an existing
     * row with the id is deleted, and nothing happens if there is none. The hash is saved
     * upper-cased and the house ids as JSON text, which hasPermissionByOfflineKey parses again.
     */
    public void saveKey(Long id, Integer type, String phone, String keyMd5, Long sourceId, Integer sourceType, Integer state, Integer deleted, Integer updateTime,
            JsonArray houseIdsJsonArray) throws SQLException {

        Key foundKey = findKeyById(id);

        if (KEY_STATE_ENABLED == state && KEY_DELETED_NO == deleted) {
            if (foundKey == null || foundKey.getId() == 0) {
                Key key = createKey();
                key.setId(id);
                key.setPhone(phone);
                key.setKeyMd5(keyMd5.toUpperCase());
                key.setType(type);
                key.setState(state);
                key.setDeleted(deleted);
                key.setHousesIds(houseIdsJsonArray.toString());
                key.setSourceId(sourceId);
                key.setSourceType(sourceType);
                key.create();
            } else {
                foundKey.setId(id);
                foundKey.setPhone(phone);
                foundKey.setKeyMd5(keyMd5.toUpperCase());
                foundKey.setType(type);
                foundKey.setState(state);
                foundKey.setDeleted(deleted);
                foundKey.setHousesIds(houseIdsJsonArray.toString());
                foundKey.setSourceId(sourceId);
                foundKey.setSourceType(sourceType);
                foundKey.update();
            }
        } else {
            if (foundKey != null) {
                foundKey.delete();
            }
        }
    }

    /**
     * Handles only family members (type 2); other types leave the table untouched. State 1 creates
     * or updates the row, then stores the entrance service expiry and the name. Any other state
     * deletes an existing row. Every change marks the account's user faces as pending so that
     * getUnsyncFaces picks them up again.
     */
    public void saveHouseMember(Long id, Integer type, JsonArray houseIdsJsonArray, String phone, String name, Long accountId, 
            Integer state, long updateTime, 
            Long entranceServiceExpiredTime) throws SQLException {
        HouseMember foundMember = findHouseMemberById(id);
        if(type == MEMBER_TYPE_FAMILYMEMBER && 1 != state){
            if(foundMember != null){
                foundMember.delete();
                LogUtil.d("DbManager", "删除住户: " + id);
                
                // After a family member is deleted the faces are marked pending, not deleted as in
                // savePropertyMember and saveVisitorMember.
                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStatePending();
                	}
                }
            }
        }else if(type == MEMBER_TYPE_FAMILYMEMBER && 1 == state){
            if (foundMember == null || foundMember.getId() == 0) {
                HouseMember member = createHouseMember();
                member.setId(id);
                member.setHouseIds(houseIdsJsonArray.toString());
                member.setType(type);
                member.setState(state);
                member.setPhone(phone);
                member.setAccountId(accountId);
                member.create();
                // Called after create, so the member has been stored under its id before its
                // expiry time and extra name are written.
                member.updateEntranceServiceExpiredTime(entranceServiceExpiredTime);
                member.updateExtra(name);
                
                LogUtil.d("DbManager", "添加住户: " + id);
                
                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStatePending();
                	}
                }

            } else {
                foundMember.setId(id);
                foundMember.setHouseIds(houseIdsJsonArray.toString());
                foundMember.setType(type);
                foundMember.setState(state);
                foundMember.setPhone(phone);
                foundMember.setAccountId(accountId);
                foundMember.update();
                foundMember.updateEntranceServiceExpiredTime(entranceServiceExpiredTime);
                foundMember.updateExtra(name);
                
                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStatePending();
                	}
                }
                
                LogUtil.d("DbManager", "更新住户: " + id);
            }
        }
    }

    /**
     * Handles only property staff (type 4). Deleting marks the account's faces deleted, while
     * creating or updating marks them pending. Neither an entrance service expiry nor a name is
     * stored for staff.
     */
    public void savePropertyMember(Long id, Integer type, JsonArray houseIdsJsonArray, String phone, Long accountId, 
            Integer state,
            long updateTime) throws SQLException {
        HouseMember foundMember = findHouseMemberById(id);
        if (type == MEMBER_TYPE_PROPERTYMEMBER && 1 != state) {
            if (foundMember != null) {
                foundMember.delete();
                LogUtil.d("DbManager", "删除物业人员: " + id);
                
                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStateDeleted();
                	}
                }
            }
        } else if (type == MEMBER_TYPE_PROPERTYMEMBER && 1 == state) {
            if (foundMember == null || foundMember.getId() == 0) {
                foundMember = createHouseMember();
                foundMember.setId(id);
                foundMember.setHouseIds(houseIdsJsonArray.toString());
                foundMember.setType(type);
                foundMember.setState(state);
                foundMember.setPhone(phone);
                foundMember.setAccountId(accountId);
                foundMember.create();
                
                LogUtil.d("DbManager", "添加物业人员: " + id);
                
                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStatePending();
                	}
                }

            } else {
                foundMember.setId(id);
                foundMember.setHouseIds(houseIdsJsonArray.toString());
                foundMember.setType(type);
                foundMember.setState(state);
                foundMember.setPhone(phone);
                foundMember.setAccountId(accountId);
                foundMember.update();
                
                LogUtil.d("DbManager", "更新物业人员: " + id);

                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStatePending();
                	}
                }
            }
        }
    }

    /**
     * Handles only visitors (type 14). No house ids are set, which matches the permission checks
     * that return visitors before reading houses. Faces go to deleted on removal and to pending on
     * create or update.
     */
    public void saveVisitorMember(Long id, Integer type, String phone, Long accountId, 
            Integer state,
            long updateTime) throws SQLException {
        HouseMember foundMember = findHouseMemberById(id);
        if (type == MEMBER_TYPE_VISITORMEMBER && 1 != state) {
            if (foundMember != null) {
                foundMember.delete();
                LogUtil.d("DbManager", "删除访客: " + id);
                
                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStateDeleted();
                	}
                }
            }
        } else if (type == MEMBER_TYPE_VISITORMEMBER && 1 == state) {
            if (foundMember == null || foundMember.getId() == 0) {
                LogUtil.d("DbManager", "添加访客: " + id);
                
                foundMember = createHouseMember();
                foundMember.setId(id);
                foundMember.setType(type);
                foundMember.setState(state);
                foundMember.setPhone(phone);
                foundMember.setAccountId(accountId);
                foundMember.create();

                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStatePending();
                	}
                }

            } else {
                LogUtil.d("DbManager", "更新访客: " + id);
                
                foundMember.setId(id);
                foundMember.setType(type);
                foundMember.setState(state);
                foundMember.setPhone(phone);
                foundMember.setAccountId(accountId);
                foundMember.update();
                
                List<UserFace> userFaceList = OfflineManager.getInstance().getUserFacesByAccountId(String.valueOf(accountId));
                if(userFaceList != null && !userFaceList.isEmpty()){
                	for(UserFace face : userFaceList){
                		face.updateRecordStatePending();
                	}
                }
            }
        }
    }

    /**
     * Inserts a fresh row every call without looking for an existing one; clearLocalFloorData
     * empties the table before a full reload.
     */
    public void saveBuildingFloor(Long id, Long buildingId, Integer number, String code) throws SQLException {
        BuildingFloor foundFloor = createBuildingFloor();
        foundFloor.setId(id);
        foundFloor.setBuildingId(buildingId);
        foundFloor.setNumber(number);
        foundFloor.setCode(code);
        foundFloor.create();
    }

    /**
     * Stores one synced technician and returns it. A null or blank techId, text that is not a
     * number, or an id of 0 makes it return null without writing. Admin type 1 always has
     * permission; other types need the application's community code among communityCodes. Without
     * permission the row is saved disabled, and with it the incoming fields are copied and
     * recordState is set to pending when anything relevant changed.
     */
    public Tech saveTech(String techId, String name, String phone, Integer isAdminType, String accountId,
                         String faceCode,Integer expiredTime,Integer state, Integer updateTime, JsonArray communityCodes) throws SQLException {
        Tech foundTech = null;
        if (techId == null || StringUtils.isEmpty(techId) || StringUtils.isBlank(techId)) {
            return foundTech;
        } else {
            try {
                Long id = Long.valueOf(techId);
                if (id.longValue() == 0L) {
                    return foundTech;
                }

                if (Long.valueOf(0L).equals(id))
                    return foundTech;
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
                return foundTech;
            }
        }

        // The lookup ignores state, so a disabled technician is updated in place rather than
        // created again.
        foundTech = findTechByTechId(techId);
        if (foundTech == null) {

            // 非管理员需匹配当前社区
            boolean hasPermission = (isAdminType == 1);
            if (isAdminType != 1) {
                for (JsonElement element : communityCodes) {
                    String _code = element.getAsString();
                    LogUtil.i(LOG_TAG, "code: " + _code);
                    if (QuatavanApplication.getInstance().getCommunityCode().equals(_code)) {
                        hasPermission = true;
                    }
                }
            }

            
            foundTech = OfflineManager.getInstance().createTech();
            foundTech.setTechId(techId);
            foundTech.setAccountId(accountId);
            foundTech.setExpiredTime(expiredTime);

            foundTech.setFaceCode(faceCode);
            foundTech.setName(name);
            foundTech.setPhone(phone);
            foundTech.setIsAdminType(isAdminType);
            foundTech.setState(state);
            if (!hasPermission) {
                // Without permission the stored state is forced to disabled, whatever state was passed
                // in.
                foundTech.setState(Tech.State_Disabled);
            }
            foundTech.setUpdateTime(updateTime);
            // New technicians always start as pending so that they are picked up by
            // findUnSyncTechs.
            foundTech.setRecordState(OfflineManager.RECORD_STATE_PENDING);
            LogUtil.i(LOG_TAG, "create tech: " + new Gson().toJson(foundTech));
            foundTech.create();
        } else {
            // Same community test as for a new technician: admin type 1 passes, others need a
            // matching code.
            boolean hasPermission = (isAdminType == 1);
            if (isAdminType != 1) {
                for (JsonElement element : communityCodes) {
                    LogUtil.i(LOG_TAG, "code: " + element.getAsString());
                    if (QuatavanApplication.getInstance().getCommunityCode().equals(element.getAsString())) {
                        hasPermission = true;
                    }
                }
            }


            // Without permission only state, recordState and updateTime change; the stored name,
            // phone and face code are kept.
            if (!hasPermission) {
                foundTech.setState(Tech.State_Disabled);
                foundTech.setRecordState(OfflineManager.RECORD_STATE_PENDING);
                foundTech.setUpdateTime(updateTime);
                foundTech.update();
            } else {
                foundTech.setTechId(techId);
                foundTech.setExpiredTime(expiredTime);
                foundTech.setName(name);

                // These comparisons read the stored values, so they must run before the setters
                // below: stored updateTime 100 against incoming 120 marks pending, while incoming
                // 100 with equal fields leaves recordState as it was.
                if(updateTime.intValue() > foundTech.getUpdateTime()
                || state.intValue() != foundTech.getState()
                || isAdminType.intValue() != foundTech.getIsAdminType()
                || !faceCode.equals(foundTech.getFaceCode())
                || !phone.equals(foundTech.getPhone())
                || !accountId.equals(foundTech.getAccountId())){
                    foundTech.updateRecordStatePending();
                }

                foundTech.setPhone(phone);

                foundTech.setAccountId(accountId);


                foundTech.setFaceCode(faceCode);
                foundTech.setIsAdminType(isAdminType);
                foundTech.setState(state);
                foundTech.setUpdateTime(updateTime);

                foundTech.update();
            }
            LogUtil.i(LOG_TAG, "update tech: " + new Gson().toJson(foundTech));
        }

        return foundTech;
    }

    /**
     * Looks up the progress row for the type; unknown types throw. Type 11 has no micro-state
     * getter, so it always goes down the create path. A new row starts at 0, and both paths store
     * currentLastedUpdateTime only when it is greater than the lastedDownloadTime argument. For
     * example 500 against 300 stores 500, while 200 against 300 leaves the value as it was.
     */
    public void saveUpdateMicroState(long type, long currentLastedUpdateTime, long lastedDownloadTime) throws SQLException {
        UpdateMicroState state;
        if (type == 1L) {
            state = getHouseUpdateState();
        } else if (type == 5L) {
            state = getBuildingFloorUpdateState();
        } else if (type == 3L) {
            state = getHouseMemberUpdateState();
        } else if (type == 2L) {
            state = getKeyUpdateState();
        } else if (type == 4L) {
            state = getPropertyMemberUpdateState();
        } else if (type == 11L) {
            state = null;
        } else if (type == 12L) {
            state = getIdentityUpdateState();
        } else if (type == 13L) {
            state = getResidentFaceUpdateState();
        } else if (type == 14L) {
            state = getVisitorMemberUpdateState();
        }else {
            throw new SQLException("undefined update state type");
        }
        if (state == null) {
            state = createUpdateMicroState(type);
            state.setLastedDownloadTime(Long.valueOf(0L));

            if (currentLastedUpdateTime > lastedDownloadTime)
                state.setLastedDownloadTime(Long.valueOf(currentLastedUpdateTime));
            state.create();
        } else {
            if (currentLastedUpdateTime > lastedDownloadTime) {
                state.setLastedDownloadTime(Long.valueOf(currentLastedUpdateTime));
            }
            state.update();
        }
    }

    /**
     * Only type 11, the user face state, is accepted; other types throw. The same rule applies
     * with int times: the stored value moves to currentLastedUpdateTime only when it is greater
     * than lastedDownloadTime.
     */
    public void saveUpdateState(long type, int currentLastedUpdateTime, int lastedDownloadTime) throws SQLException {
        UpdateState state;
        if (type == 11L) {
            state = getUserFaceUpdateState();
        }  else {
            throw new SQLException("undefined update state type");
        }
        if (state == null) {
            state = createUpdateState(type);
            state.setLastedDownloadTime(0);

            if (currentLastedUpdateTime > lastedDownloadTime)
                state.setLastedDownloadTime(currentLastedUpdateTime);
            state.create();
        } else {
            if (currentLastedUpdateTime > lastedDownloadTime) {
                state.setLastedDownloadTime(currentLastedUpdateTime);
            }
            state.update();
        }
    }

    /**
     * Newest identity by updateTime among rows with state 1 for the account; null for blank ids,
     * no match or a query error.
     */
    public Identity getIdentityByAccountId(String accountId) {
        try {
            if (StringUtils.isEmpty(accountId) || StringUtils.isBlank(accountId)) {
                return null;
            }
            Identity entity =  helper.getIdentityDao().queryBuilder().
                    orderBy("updateTime", false).where()
                    .eq("accountId", accountId).and().
                    eq("state", 1).
                    queryForFirst();
            return entity;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Identity.isEnabled(state) decides the path: create or update when enabled, otherwise delete
     * any row with the id.
     */
    public void saveIdentity(Long id, String accountId, Integer state, Integer time, Integer updateTime) throws SQLException{
        Identity foundIdentity = findIdentityById(id);

        if (Identity.isEnabled(state)) {
            if (foundIdentity == null || foundIdentity.getId() == 0) {
                Identity identity = createIdentity();
                identity.setId(id);
                identity.setAccountId(accountId);
                identity.setState(state);
                identity.setTime(time);
                identity.setUpdateTime(updateTime);
                identity.create();

                LogUtil.i(LOG_TAG, "添加认证: " + id);
            } else {
                foundIdentity.setId(id);
                foundIdentity.setAccountId(accountId);
                foundIdentity.setState(state);
                foundIdentity.setTime(time);
                foundIdentity.setUpdateTime(updateTime);
                foundIdentity.update();

                LogUtil.i(LOG_TAG, "更新认证: " + id);
            }
        } else {
            if (foundIdentity != null) {
                foundIdentity.delete();
                LogUtil.i(LOG_TAG, "删除认证: " + id);
            }
        }
    }

    /**
     * Active only when the stored state equals IdentityStateEnabled (2) and the current second is
     * after the stored start time. With start 1,700,000,000, the second 1,700,000,001 is active
     * and 1,700,000,000 is not. With no stored values the state reads 0 and checking is off.
     */
    public boolean isIdentityActive(){
        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("community_state", 0);
        long identityState = sharedPreferences.getLong("community_identity_state", 0L);
        long identityStartTime = sharedPreferences.getLong("community_identity_start_time", 0L);

        return identityState == IdentityStateEnabled && TimeUtil.currentTimeMillis() / 1000L > identityStartTime;
    }

    /**
     * Only state 1 counts as enabled; every other value, 0 included, is treated as disabled.
     */
    public static boolean isHouseStateEnabled(int state) {
        return HOUSE_STATE_ENABLED == state;
    }

    // Caches-->
    /**
     * key Cache
     * @param <T>
     * @param <E>
     */
    private class Cache<T, E> {

        /**
         * 30,000 ms: an entry made at 1,000 ms expires at 31,000 ms.
         */
        public static final long DEFAULT_EXPIRE_TIME = 30 * 1000L;//30s

        /**
         * Epoch milliseconds; 0 means the entry never expires.
         */
        private long expireTime;

        /**
         * Holds the cached keys; addKeyCache stores a list of keys here.
         */
        private T keys;

        /**
         * Holds the floor set for the cached keys.
         */
        private E extra;

        public E getExtra() {
            return extra;
        }

        public void setExtra(E extra) {
            this.extra = extra;
        }

        public T getKey() {
            return keys;
        }


        public void setKey(T key) {
            this.keys = key;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        /**
         * An expiry of 0 never expires; otherwise the entry counts as expired from the exact
         * expiry millisecond on, so at 31,000 ms an entry with expiry 31,000 ms is already
         * expired.
         */
        public boolean isExpired() {
            if (Long.valueOf(0L).equals(expireTime))
                return false;
            return getExpireTime() <= TimeUtil.currentTimeMillis();
        }

        /**
         * Sets the expiry DEFAULT_EXPIRE_TIME after the current time.
         */
        public Cache(T key) {
            this(key, TimeUtil.currentTimeMillis() + DEFAULT_EXPIRE_TIME);
        }

        /**
         * Takes an absolute expiry time; passing 0 makes an entry that never expires.
         */
        public Cache(T key, long expireTime) {
            this.keys = key;
            this.expireTime = expireTime;
        }
    }
    // <--Caches

    public boolean hasTechPermission(Tech tech) {
        // Only null is refused; the technician's state, expiry time and admin type are not looked
        // at here.
        return tech != null;
    }
}
