/*
 * Keeps the app's local SQLite store in one shared database handle. The store holds open records,
 * daily open counters, face entries with their images, and technician entries with their images.
 * getInstance builds the single instance and runs initDb, which opens the file and creates each
 * table if it is missing; every other method then works on that one db field. Rows are written
 * from ContentValues and read back as Gson JsonObjects or arrays, built column by column from
 * cursors. Face and technician rows carry a record state (unrecorded, normal, pending, deleted)
 * that the "unsync"/"unrecord" queries read and the update methods change.
 */
package com.quatavan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quatavan.utils.DateUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.support.OpenResult;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * None of the methods are synchronized, and there is no transaction handling here; each call runs
 * its own statements on the db handle that initDb opened.
 */
public class DBService {
    public static final String LOG_TAG = "DBService";

    public final static String DATABASE_NAME = "quatavan.db";
    public final static int DATABASE_VERSION = 1;

    /**
     * Values stored in jlb_userfaces.recordState and jlb_technicians.faceRecordState. Rows in
     * UNRECORD or PENDING are the ones returned by getUnsyncFaces and getUnRecordFaceTechnicians.
     */
    public static final int RECORD_STATE_UNRECORD = 0;
    public static final int RECORD_STATE_NORMAL = 1;
    public static final int RECORD_STATE_PENDING = 2;
    public static final int RECORD_STATE_DELETED = 3;

    /**
     * Stored as-is in the state column of face rows; nothing in this class branches on it.
     */
    public static final int STATE_DISABLED = 0;
    public static final int STATE_ENABLED = 1;

    /**
     * DELETED_NO is 2, not 0. saveFace only tests for DELETED_YES, so 0, 2 or any other value all
     * take the not-deleted path.
     */
    public static final int DELETED_YES = 1;
    public static final int DELETED_NO = 2;

    /**
     * Stored as-is in jlb_technicians.isAdminType.
     */
    public static final int TECHNICIAN_TYPE_ADMIN = 1;
    public static final int TECHNICIAN_TYPE_NORMAL = 2;

    /**
     * Assigned once in initDb and used by every method. It is not closed anywhere in this class.
     */
    private SQLiteDatabase db;

    private static DBService instance = null;
    /**
     * Lazy creation. The application instance must already exist, because initDb reads the
     * database path from it.
     */
    public static DBService getInstance() {
        if (instance == null) {
            instance = new DBService();
            instance.initDb();
        }
        return instance;
    }

    private void initDb() {
        // Only the parent directory is taken from getDatabasePath; the file name is appended again
        // below.
        File dbDir = QuatavanApplication.getInstance().getDatabasePath(DATABASE_NAME).getParentFile();
        if (!dbDir.exists())
            dbDir.mkdirs();

        // For example, a parent of /data/data/<pkg>/databases gives
        // /data/data/<pkg>/databases/quatavan.db.
        String dbPath = dbDir.getAbsolutePath() + "/" + DATABASE_NAME;

        // Creates the file if it is absent. The null factory selects the default cursor
        // implementation.
        db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

        // Open records are keyed by openId. openTime holds epoch milliseconds (from Date.getTime
        // in insertOpenLog), and isUpload is 0 until setOpenLogUpload sets it to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS jlb_open_records ( " +
                "openId TEXT PRIMARY KEY , " +
                "deviceId TEXT , " +
                "openTime NUMERIC , " +
                "type INTEGER , " +
                "message TEXT, " +
                "extra TEXT, " +
                "result INTEGER, " +
                "isUpload INTEGER" +
                ");");
        // One counter row per openType and day. date is the day-start value from DateUtil and
        // updateTime is in seconds, both written by saveOpenCount.
        db.execSQL("CREATE TABLE IF NOT EXISTS jlb_open_counts ( " +
                "id INTEGER PRIMARY KEY, " +
                "openType INTEGER , " +
                "successCount INTEGER , " +
                "failCount INTEGER , " +
                "date INTEGER , " +
                "updateTime INTEGER" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS jlb_faces ( " +
                "faceCode TEXT PRIMARY KEY , " +
                "state INTEGER , " +
                "deleted INTEGER , " +
                "recordState INTEGER , " +
                "forceUpdate INTEGER , " +
                "accountId TEXT , " +
                "imageTime INTEGER , " +
                "createTime INTEGER , " +
                "updateTime INTEGER" +
                ");");
        // Face rows are keyed by faceCode, so saveFace must update an existing code rather than
        // insert it again.
        db.execSQL("CREATE TABLE IF NOT EXISTS jlb_userfaces ( " +
                "faceCode TEXT PRIMARY KEY , " +
                "state INTEGER , " +
                "deleted INTEGER , " +
                "recordState INTEGER , " +
                "forceUpdate INTEGER , " +
                "accountId TEXT , " +
                "phone TEXT , " +
                "imageTime INTEGER , " +
                "createTime INTEGER , " +
                "updateTime INTEGER" +
                ");");
        // id is an alias of the SQLite rowid, so ids start at 1. No unique constraint exists on
        // faceCode+md5; saveFaceImage enforces that pairing itself by looking up before inserting.
        db.execSQL("CREATE TABLE IF NOT EXISTS jlb_face_images ( " +
                "id INTEGER PRIMARY KEY , " +
                "faceCode TEXT , " +
                "url TEXT , " +
                "path TEXT , " +
                "md5 TEXT" +
                ");");
        // Keyed by techId, so a second insert of the same techId fails and saveTechnician returns
        // -1.
        db.execSQL("CREATE TABLE IF NOT EXISTS jlb_technicians ( " +
                        "techId TEXT PRIMARY KEY , " +
                        "phone TEXT , " +
                        "name TEXT , " +
                        "isAdminType INTEGER , " +
                        "accountId TEXT , " +
                        "faceCode TEXT , " +
                        "faceRecordState INTEGER , " +
                        "expiredTime INTEGER" +
                        ");");
        // Same shape as jlb_face_images but with no path column.
        db.execSQL("CREATE TABLE IF NOT EXISTS jlb_tech_face_images ( " +
                "id INTEGER PRIMARY KEY , " +
                "faceCode TEXT , " +
                "url TEXT , " +
                "md5 TEXT" +
                ");");
    }

    /*******************************************************************************************************
     *
     * OPEN RECORD OPs
     *
     ******************************************************************************************************/

    public void insertOpenLog(String openId, String deviceId, Date openTime, Integer type, String message, String extra, Integer result) {
        // openTime must not be null, since getTime is called on it directly.
        ContentValues cv = new ContentValues();
        cv.put("openId", openId);
        cv.put("deviceId", deviceId);
        cv.put("openTime", openTime.getTime());
        cv.put("type", type);
        cv.put("message", message);
        cv.put("extra", extra);
        cv.put("result", result);
        // Starting at 0 puts the record into listUnUploadOpenLogs and countUnUploadLogs.
        cv.put("isUpload", 0);

        LogUtil.i(LOG_TAG, "insertOpenLog: " + cv);
        // SQLiteDatabase.insert returns -1 rather than throwing on a constraint failure. A
        // duplicate openId therefore leaves the existing row unchanged, and the result is
        // discarded here.
        db.insert("jlb_open_records", null, cv);
    }

    public void setOpenLogUpload(String openId) {
        ContentValues cv = new ContentValues();
        // Setting 1 removes the record from the unuploaded list and count; the row itself is kept
        // until deleted or cleared.
        cv.put("isUpload", 1);

        LogUtil.i(LOG_TAG, "setOpenLogUpload: openId=" + openId);
        db.update("jlb_open_records", cv, "openId=?", new String[]{openId});
    }

    public void updateExtra(String openId, String extra) {
        ContentValues cv = new ContentValues();
        cv.put("extra", extra);

        // When no row has this openId, nothing is written and no error is raised.
        db.update("jlb_open_records", cv, "openId=?", new String[]{openId});
    }

    public void deleteOpenLog(String openId) {
        ContentValues cv = new ContentValues();

        LogUtil.i(LOG_TAG, "deleteOpenLog: openId=" + openId);
        db.delete("jlb_open_records", "openId=?", new String[]{openId});
    }

    public JsonObject findOpenLogByOpenId(String openId) {
        // Starts as an empty object, so a missing openId yields {} rather than null; callers can
        // test has("openId").
        JsonObject log = new JsonObject();
        // The limit of 1 means the loop body runs at most once.
        Cursor c = db.query("jlb_open_records", null, "openId=?", new String[]{openId}, null, null, null, " 1");
        if (c.moveToFirst()) {
            do {
                log = new JsonObject();
                log.addProperty("openId", c.getString(c.getColumnIndex("openId")));
                // Every column is read as a string here. openTime comes back as digit text such as
                // "1700000000000", unlike the numeric values produced by listUnUploadOpenLogs.
                log.addProperty("openTime", c.getString(c.getColumnIndex("openTime")));
                log.addProperty("deviceId", c.getString(c.getColumnIndex("deviceId")));
                log.addProperty("type", c.getString(c.getColumnIndex("type")));
                log.addProperty("message", c.getString(c.getColumnIndex("message")));
                log.addProperty("result", c.getString(c.getColumnIndex("result")));
                log.addProperty("extra", c.getString(c.getColumnIndex("extra")));
            } while (c.moveToNext());
        }
        c.close();
        return log;
    }

    public List<JsonObject> listUnUploadOpenLogs(Integer limitNum) {
        List<JsonObject> logs = new LinkedList<>();
        // The limit is built as text from limitNum. There is no ORDER BY, so which unuploaded rows
        // come first is left to SQLite.
        Cursor c = db.query("jlb_open_records", null, "isUpload=?", new String[]{"0"}, null, null, null, " " + limitNum);
        if (c.moveToFirst()) {
            do {
                JsonObject log = new JsonObject();
                log.addProperty("openId", c.getString(c.getColumnIndex("openId")));
                log.addProperty("deviceId", c.getString(c.getColumnIndex("deviceId")));
                // Typed getters keep openTime, type, result and isUpload numeric in the JSON, in
                // contrast to findOpenLogByOpenId.
                log.addProperty("openTime", c.getLong(c.getColumnIndex("openTime")));
                log.addProperty("type", c.getInt(c.getColumnIndex("type")));
                log.addProperty("message", c.getString(c.getColumnIndex("message")));
                log.addProperty("extra", c.getString(c.getColumnIndex("extra")));
                log.addProperty("result", c.getInt(c.getColumnIndex("result")));
                log.addProperty("isUpload", c.getInt(c.getColumnIndex("isUpload")));
                logs.add(log);
            } while (c.moveToNext());
        }
        c.close();
        return logs;
    }

    public long countUnUploadLogs() {
        // COUNT(*) always yields one row, so the return of 0 below applies only if the cursor
        // cannot move.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM jlb_open_records WHERE isUpload=0", null);
        if (c.moveToFirst()) {
            long count = c.getLong(0);
            c.close();
            return count;
        }

        c.close();
        return 0;
    }

    /*******************************************************************************************************
     *
     * FACE OPs
     *
     ******************************************************************************************************/

    @Deprecated
    public long saveFaceInfo(String faceCode, String accountId, String phone, Integer state, Integer deleted, Integer forceUpdate, Integer imageTime, Integer createTime, Integer updateTime, JsonArray images) {
        // An absent or empty image array returns -1 before anything is written. Otherwise the
        // result is saveFace's value: a new rowid on insert, or the number of rows changed on
        // update. The images result is ignored.
        if (images == null || !images.isJsonArray() || images.size() <= 0)
            return -1;

        long id = saveFace(faceCode, accountId, phone, state, deleted, forceUpdate, imageTime, createTime, updateTime);
        saveFaceImages(faceCode, images);

        return id;
    }

    @Deprecated
    public long saveFace(String faceCode, String accountId, String phone, Integer state, Integer deleted, Integer forceUpdate, Integer imageTime, Integer createTime, Integer updateTime) {
        ContentValues cv = new ContentValues();
        cv.put("faceCode", faceCode);
        cv.put("accountId", accountId);
        cv.put("phone", phone);
        cv.put("state", state);
        // This default stays in cv for every path unless a branch below replaces it.
        cv.put("recordState", RECORD_STATE_UNRECORD);
        cv.put("forceUpdate", forceUpdate);
        cv.put("deleted", deleted);
        cv.put("imageTime", imageTime);
        cv.put("createTime", createTime);
        cv.put("updateTime", updateTime);

        //check if the face already exists, update it if so
        JsonObject dbFace = findFaceByFaceCode(faceCode);
        String dbFaceCode = dbFace.has("faceCode") ? dbFace.get("faceCode").getAsString() : "";
        // isBlank alone already covers the empty case; either way, a blank or missing code leads
        // to an insert.
        if (StringUtils.isEmpty(dbFaceCode) || StringUtils.isBlank(dbFaceCode)) {
            cv.put("recordState", RECORD_STATE_UNRECORD);
            return db.insert("jlb_userfaces", null, cv);
        } else {
            // deleted is unboxed in the comparison below, so it must not be null.
            int currentRecordState = dbFace.has("recordState") ? dbFace.get("recordState").getAsInt() : RECORD_STATE_UNRECORD;
            //deleted
            if (deleted == DELETED_YES) {
                //already marked deleted, nothing to do
                if (currentRecordState == RECORD_STATE_DELETED) {
                    // The early return of 1 writes nothing, so other field changes passed in this
                    // call are not stored.
                    return 1;
                }
                //already pending, nothing to do
                else if (currentRecordState == RECORD_STATE_PENDING) {
                    return 1;
                }
                //recorded, mark it pending
                else if (currentRecordState == RECORD_STATE_NORMAL) {
                    // For example, stored state 1 with deleted=1 writes state 2 together with all
                    // the other columns.
                    cv.put("recordState", RECORD_STATE_PENDING);
                } else if (currentRecordState == RECORD_STATE_UNRECORD) {
                    cv.put("recordState", RECORD_STATE_DELETED);
                }
            } else {
                //was marked deleted, so set it back to unrecorded
                if (currentRecordState == RECORD_STATE_DELETED) {
                    cv.put("recordState", RECORD_STATE_UNRECORD);
                }
            }

            //overwrite it
            return db.update("jlb_userfaces", cv, "faceCode=?", new String[]{faceCode});
        }
    }

    @Deprecated
    public long saveFaceImages(String faceCode, JsonArray images) {
        // Returns -1 for an absent or empty array, otherwise the last non-negative result from
        // saveFaceImage.
        if (images == null || !images.isJsonArray() || images.size() <= 0)
            return -1;

        long ret = -1;
        for (JsonElement elem : images) {
            // Each element must be a JSON object; Gson's getAsJsonObject throws for any other kind
            // of element.
            JsonObject image = elem.getAsJsonObject();
            if (image == null)
                continue;

            // A missing url or md5 becomes "". Images without an md5 then share the lookup key
            // (faceCode, "").
            String url = image.has("url") ? image.get("url").getAsString() : "";
            String md5 = image.has("md5") ? image.get("md5").getAsString() : "";

            // The path is passed as "", and on update it overwrites any stored path as well.
            long id = saveFaceImage(faceCode, url, md5, "");
            if (id >= 0) {
                // Insert rowids and update counts are mixed here. For example, inserts giving 7
                // and 8 followed by an update giving 1 return 1.
                ret = id;
            }
        }
        return ret;
    }

    @Deprecated
    public long saveFaceImage(String faceCode, String url, String md5, String path) {
        ContentValues cv = new ContentValues();
        cv.put("faceCode", faceCode);
        cv.put("url", url);
        cv.put("md5", md5);
        cv.put("path", path);

        JsonObject face = findFaceImageByFaceCodeAndMd5(faceCode, md5);
        // An empty object from the lookup gives 0. Real rowids start at 1, so id > 0 means a
        // matching row exists.
        int id = face.has("id") ? face.get("id").getAsInt() : 0;
        if (id > 0) {
            return db.update("jlb_face_images", cv, "faceCode=? AND md5=?", new String[]{faceCode, md5});
        } else {
            return db.insert("jlb_face_images", null, cv);
        }
    }

    @Deprecated
    public long updateRecordStateByFaceCode(String faceCode, Integer recordState) {
        ContentValues cv = new ContentValues();
        cv.put("recordState", recordState);

        return db.update("jlb_userfaces", cv, "faceCode=?", new String[]{faceCode});
    }

    @Deprecated
    public long updateImagePathById(Integer id, String path) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);

        // The id is matched as text; a null id becomes "null" and matches no row.
        return db.update("jlb_face_images", cv, "id=?", new String[]{"" + id});
    }

    @Deprecated
    public int getLastedFaceImageTime() {
        Cursor c = db.query("jlb_userfaces", null, null, null, null, null, " imageTime DESC", " 1");
        if (c.moveToFirst()) {
            int time = c.getInt(c.getColumnIndex("imageTime"));
            c.close();
            return time;
        }
        c.close();
        return 0;
    }

    @Deprecated
    public JsonArray getUnsyncFaces(Integer limitNum) {
        JsonArray faces = new JsonArray();
        Cursor c = db.query("jlb_userfaces", null, " recordState=? OR recordState=?", new String[]{String.valueOf(RECORD_STATE_UNRECORD), String.valueOf(RECORD_STATE_PENDING)}, null, null, null, " " + limitNum);
        if (c.moveToFirst()) {
            do {
                JsonObject face = new JsonObject();
                face.addProperty("faceCode", c.getString(c.getColumnIndex("faceCode")));
                face.addProperty("accountId", c.getString(c.getColumnIndex("accountId")));
                face.addProperty("phone", c.getString(c.getColumnIndex("phone")));
                face.addProperty("state", c.getInt(c.getColumnIndex("state")));
                face.addProperty("recordState", c.getInt(c.getColumnIndex("recordState")));
                face.addProperty("forceUpdate", c.getInt(c.getColumnIndex("forceUpdate")));
                face.addProperty("deleted", c.getInt(c.getColumnIndex("deleted")));
                face.addProperty("imageTime", c.getInt(c.getColumnIndex("imageTime")));
                face.addProperty("createTime", c.getInt(c.getColumnIndex("createTime")));
                face.addProperty("updateTime", c.getInt(c.getColumnIndex("updateTime")));
                faces.add(face);
            } while (c.moveToNext());
        }
        c.close();
        return faces;
    }

    @Deprecated
    public JsonArray getFaceImages(String faceCode) {
        JsonArray images = new JsonArray();
        Cursor c = db.query("jlb_face_images", null, "faceCode=?", new String[]{faceCode}, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                JsonObject image = new JsonObject();
                image.addProperty("id", c.getInt(c.getColumnIndex("id")));
                image.addProperty("faceCode", c.getString(c.getColumnIndex("faceCode")));
                image.addProperty("url", c.getString(c.getColumnIndex("url")));
                image.addProperty("md5", c.getString(c.getColumnIndex("md5")));
                image.addProperty("path", c.getString(c.getColumnIndex("path")));
                images.add(image);
            } while (c.moveToNext());
        }
        c.close();
        return images;
    }

    @Deprecated
    public JsonObject findFaceImageByFaceCodeAndMd5(String faceCode, String md5) {
        JsonObject image = new JsonObject();
        Cursor c = db.query("jlb_face_images", null, "faceCode=? AND md5=?", new String[]{faceCode, md5}, null, null, null, " 1");
        if (c.moveToFirst()) {
            do {
                image = new JsonObject();
                image.addProperty("id", c.getInt(c.getColumnIndex("id")));
                image.addProperty("faceCode", c.getString(c.getColumnIndex("faceCode")));
                image.addProperty("url", c.getString(c.getColumnIndex("url")));
                image.addProperty("md5", c.getString(c.getColumnIndex("md5")));
                image.addProperty("path", c.getString(c.getColumnIndex("path")));
            } while (c.moveToNext());
        }
        c.close();
        return image;
    }

    @Deprecated
    public JsonObject findFaceByFaceCode(String faceCode) {
        JsonObject face = new JsonObject();
        Cursor c = db.query("jlb_userfaces", null, "faceCode=?", new String[]{faceCode}, null, null, null, " 1");
        if (c.moveToFirst()) {
            do {
                face = new JsonObject();
                face.addProperty("faceCode", c.getString(c.getColumnIndex("faceCode")));
                face.addProperty("phone", c.getString(c.getColumnIndex("phone")));
                face.addProperty("accountId", c.getString(c.getColumnIndex("accountId")));
                face.addProperty("state", c.getInt(c.getColumnIndex("state")));
                face.addProperty("recordState", c.getInt(c.getColumnIndex("recordState")));
                face.addProperty("forceUpdate", c.getInt(c.getColumnIndex("forceUpdate")));
                face.addProperty("deleted", c.getInt(c.getColumnIndex("deleted")));
                face.addProperty("imageTime", c.getInt(c.getColumnIndex("imageTime")));
                face.addProperty("createTime", c.getInt(c.getColumnIndex("createTime")));
                face.addProperty("updateTime", c.getInt(c.getColumnIndex("updateTime")));
            } while (c.moveToNext());
        }
        c.close();
        return face;
    }

    @Deprecated
    public void deleteFaceDb() {
        db.execSQL("DELETE FROM jlb_userfaces");
        db.execSQL("DELETE FROM jlb_face_images");
    }

    /*******************************************************************************************************
     *
     * TECHNICIAN OPs
     *
     ******************************************************************************************************/

    public JsonArray getUnRecordFaceTechnicians() {
        JsonArray techs = new JsonArray();
        Cursor c = db.query("jlb_technicians", null,
                " faceRecordState=? OR faceRecordState=?",
                new String[]{String.valueOf(RECORD_STATE_UNRECORD), String.valueOf(RECORD_STATE_PENDING)},
                null, null, null, null);
        if (c.moveToFirst()) {
            do {
                JsonObject tech = new JsonObject();
                tech.addProperty("techId", c.getString(c.getColumnIndex("techId")));
                tech.addProperty("faceCode", c.getString(c.getColumnIndex("faceCode")));
                tech.addProperty("accountId", c.getString(c.getColumnIndex("accountId")));
                tech.addProperty("phone", c.getString(c.getColumnIndex("phone")));
                tech.addProperty("name", c.getString(c.getColumnIndex("name")));
                tech.addProperty("faceRecordState", c.getInt(c.getColumnIndex("faceRecordState")));
                tech.addProperty("expiredTime", c.getInt(c.getColumnIndex("expiredTime")));
                techs.add(tech);
            } while (c.moveToNext());
        }
        c.close();
        return techs;
    }

    /**
     * Matches by faceCode, so every technician sharing that code is updated. Returns the count of
     * rows changed.
     */
    public long updateTechnicianRecordStateByFaceCode(String faceCode, Integer recordState) {
        ContentValues cv = new ContentValues();
        cv.put("faceRecordState", recordState);

        return db.update("jlb_technicians", cv, "faceCode=?", new String[]{faceCode});
    }

    /**
     * Returns the technician insert result only. The images are saved under faceCode, even when
     * the insert returns -1.
     */
    public long saveTechnicianAndFaces(String techId, String name, String phone, Integer isAdminType, String accountId, String faceCode, Integer expiredTime, JsonArray images) {
        long id = saveTechnician(techId, name, phone, isAdminType, accountId, faceCode, expiredTime);
        saveTechnicianFaceImages(faceCode, images);
        return id;
    }

    /**
     * Plain insert with state UNRECORD. Saving a techId that already exists returns -1 and keeps
     * the old row, so the tables must be cleared first to replace it.
     */
    public long saveTechnician(String techId, String name, String phone, Integer isAdminType, String accountId, String faceCode, Integer expiredTime) {
        ContentValues cv = new ContentValues();
        cv.put("techId", techId);
        cv.put("faceCode", faceCode);
        cv.put("accountId", accountId);
        cv.put("phone", phone);
        cv.put("name", name);
        cv.put("faceRecordState", RECORD_STATE_UNRECORD);
        cv.put("isAdminType", isAdminType);
        cv.put("expiredTime", expiredTime);

        return db.insert("jlb_technicians", null, cv);
    }

    /**
     * Same loop as saveFaceImages. It returns -1 for an absent or empty array, otherwise the last
     * non-negative result.
     */
    public long saveTechnicianFaceImages(String faceCode, JsonArray images) {
        if (images == null || !images.isJsonArray() || images.size() <= 0)
            return -1;

        long ret = -1;
        for (JsonElement elem : images) {
            JsonObject image = elem.getAsJsonObject();
            if (image == null)
                continue;

            String url = image.has("url") ? image.get("url").getAsString() : "";
            String md5 = image.has("md5") ? image.get("md5").getAsString() : "";

            long id = saveTechnicianFaceImage(faceCode, url, md5);
            if (id >= 0) {
                ret = id;
            }
        }
        return ret;
    }

    public long saveTechnicianFaceImage(String faceCode, String url, String md5) {
        ContentValues cv = new ContentValues();
        cv.put("faceCode", faceCode);
        cv.put("url", url);
        cv.put("md5", md5);

        // Only the id column is fetched, so it is read at index 0.
        Cursor c = db.query("jlb_tech_face_images", new String[]{"id"}, "faceCode=? AND md5=?", new String[]{faceCode, md5}, null, null, null, " 1");
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        // A found row is updated in place, keeping its id; otherwise a new row is inserted.
        if (id > 0) {
            return db.update("jlb_tech_face_images", cv, "faceCode=? AND md5=?", new String[]{faceCode, md5});
        } else {
            return db.insert("jlb_tech_face_images", null, cv);
        }
    }

    /**
     * Both tables are emptied together so no images are left for removed technicians.
     */
    public void clearTechnicianAndFaceDb() {
        db.execSQL("DELETE FROM jlb_technicians");  //技师
        db.execSQL("DELETE FROM jlb_tech_face_images"); //技师人脸图片
    }

    /******************************************************************************************************
     *
     * CLEANUP OPs
     *
     *****************************************************************************************************/

    public void clearOpenRecordData() {
        // Deletes all open records, including those not yet uploaded.
        db.execSQL("DELETE FROM jlb_open_records");
    }

    /**
     * The database rows go first, then the contents of both image directories; the directories
     * themselves are kept. Any exception is logged and swallowed, so a failure skips the steps
     * after it.
     */
    public void clearOpenRecordDataAndImage() {
        try {
            clearOpenRecordData();
            String[] imageDirs = {
                    QuatavanApplication.getInstance().getImageSaveDir(),
                    QuatavanApplication.getInstance().getMiniFaceImageSaveDir()
            };
            for (String dir : imageDirs) {
                LogUtil.i(LOG_TAG, "image save dir: " + dir);
                File dir1 = new File(dir);
                // A missing path, or a path that is not a directory, is skipped rather than
                // created.
                if (dir1.exists() && dir1.isDirectory()) {
                    FileUtils.cleanDirectory(dir1);
                }
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    public void resetFaceToUnrecord() {
        // Applies to every face row, so the next getUnsyncFaces calls return all faces again.
        db.execSQL("UPDATE jlb_userfaces SET \"recordState\"=" + RECORD_STATE_UNRECORD);
    }

    /**
     * Unlike the other find methods, this returns null, not an empty object, when no row matches.
     */
    public JsonObject findOpenCountByTypeAndDate(int openType, int date) {
        JsonObject itemJsonObj = null;
        Cursor c = db.query("jlb_open_counts", null, "openType = ? AND date = ? ", new String[]{"" + openType, "" + date}, null, null, null, " 1");
        if (c.moveToFirst()) {
            do {
                itemJsonObj = new JsonObject();
                itemJsonObj.addProperty("id", c.getInt(c.getColumnIndex("id")));
                // The counts are stored in the JSON as strings; saveOpenCount parses them back
                // with getAsInt.
                itemJsonObj.addProperty("openType", c.getString(c.getColumnIndex("openType")));
                itemJsonObj.addProperty("successCount", c.getString(c.getColumnIndex("successCount")));
                itemJsonObj.addProperty("failCount", c.getString(c.getColumnIndex("failCount")));
                itemJsonObj.addProperty("date", c.getInt(c.getColumnIndex("date")));
                itemJsonObj.addProperty("updateTime", c.getInt(c.getColumnIndex("updateTime")));
            } while (c.moveToNext());
        }
        c.close();
        return itemJsonObj;
    }

    public void clearOpenCount() {
        db.execSQL("DELETE FROM jlb_open_counts");
    }

    /**
     * Returns all counter rows in no stated order; an empty list when there are none.
     */
    public List<JsonObject> getOpenCounts() {
        List<JsonObject> list = new ArrayList<>();
        Cursor c = db.query("jlb_open_counts", null, null, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                JsonObject itemJsonObj = new JsonObject();
                itemJsonObj.addProperty("id", c.getInt(c.getColumnIndex("id")));
                itemJsonObj.addProperty("openType", c.getString(c.getColumnIndex("openType")));
                itemJsonObj.addProperty("successCount", c.getString(c.getColumnIndex("successCount")));
                itemJsonObj.addProperty("failCount", c.getString(c.getColumnIndex("failCount")));
                itemJsonObj.addProperty("date", c.getInt(c.getColumnIndex("date")));
                itemJsonObj.addProperty("updateTime", c.getInt(c.getColumnIndex("updateTime")));
                list.add(itemJsonObj);
            } while (c.moveToNext());
        }

        c.close();

        return list;
    }

    /**
     * Adds one to today's success or failure counter for openType, creating the day's row if
     * needed. It returns rows changed on update, or the new rowid on insert.
     */
    public long saveOpenCount(int openType, int openResult) {
        int date = DateUtil.getTodayBeginTime();
        // Epoch milliseconds divided down to whole seconds, e.g. 1700000000123 gives 1700000000.
        int time = (int)Math.floor(TimeUtil.currentTimeMillis() / 1000);

        ContentValues cv = new ContentValues();
        cv.put("openType", openType);
        cv.put("date", date);
        cv.put("updateTime", time);

        String columnName = "";
        // Any result other than Success counts as a failure.
        if (openResult == OpenResult.Success.getValue()) {
            columnName = "successCount";
        } else {
            columnName = "failCount";
        }

        JsonObject openCount = findOpenCountByTypeAndDate(openType, date);
        // Both a null result and an object without an id lead to the insert branch.
        int id = openCount != null && openCount.has("id") ? openCount.get("id").getAsInt() : 0;
        if (id > 0) {
            LogUtil.d("Open", "in " + openCount.get(columnName).getAsInt());
            // Only the chosen column is written, so the other count keeps its stored value. For
            // example, a stored successCount of "4" becomes 5.
            cv.put(columnName, openCount.has(columnName) && openCount.get(columnName)!=null ? openCount.get(columnName).getAsInt() + 1 : 1);
            return db.update("jlb_open_counts", cv, "openType=? AND date=?", new String[]{"" + openType, "" + date});
        } else {
            // A new day row starts at 1 for the hit column and 0 for the other.
            if (openResult == OpenResult.Success.getValue()) {
                cv.put("failCount", 0);
                cv.put("successCount", 1);
            } else {
                cv.put("failCount", 1);
                cv.put("successCount", 0);
            }
            // Puts the same date already in cv, so the value is unchanged.
            cv.put("date", date);
            return db.insert("jlb_open_counts", null, cv);
        }
    }
}
