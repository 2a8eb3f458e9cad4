/*
 * Maps a resident face row in OfflineResidentAccessFaces, keyed by account id. Each row holds a
 * face code, timestamps, several int flags and a types string that holds a JSON array. The
 * updateRecordState methods set recordState to 1, 2 or 3 and write the row at once. updateExtra
 * stores a base64 value in a UserFaceExtra row keyed by the face code, found through the same
 * OfflineManager lookup that UserFace uses.
 */
package com.quatavan.offline.Entity;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonArray;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.quatavan.db.OfflineManager;

import java.io.Serializable;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "OfflineResidentAccessFaces")
public class ResidentFace extends BaseDaoEnabled implements Serializable {

    /**
     * Primary key, so each account has a single row in this table.
     */
    @DatabaseField(id = true)
    private String accountId;
    @DatabaseField
    private long imageTime;
    @DatabaseField
    private long createTime;
    @DatabaseField
    private long updateTime;
    @DatabaseField
    private String faceCode;
    @DatabaseField
    private int state;
    @DatabaseField
    private int deleted;
    @DatabaseField
    private int forceUpdate;
    @DatabaseField
    private int recordState;
    /**
     * Holds the JSON text of an array; written by setTypes(JsonArray) and parsed by getTypesJson.
     */
    @DatabaseField
    private String types;

    public String getFaceCode() {
        return faceCode;
    }

    public void setFaceCode(String faceCode) {
        this.faceCode = faceCode;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }


    public long getImageTime() {
        return imageTime;
    }

    public void setImageTime(long imageTime) {
        this.imageTime = imageTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Each of these three methods changes only recordState, but update() rewrites every column
     * from this object, so any unsaved changes to other fields are written too; SQLException
     * propagates.
     */
    public void updateRecordStateNormal() throws SQLException {
        setRecordState(1);
        update();
    }
    public void updateRecordStatePending() throws SQLException {
        setRecordState(2);
        update();
    }
    public void updateRecordStateDeleted() throws SQLException {
        setRecordState(3);
        update();
    }
    public void updateExtra(String extra) throws SQLException {
        // Does nothing when the face code is null, empty or whitespace-only, because the extra row
        // is keyed by it. Otherwise it inserts or updates that row with the given base64 text.
        if (getFaceCode() == null || StringUtils.isEmpty(getFaceCode()) || StringUtils.isBlank(getFaceCode())) return;
            UserFaceExtra uerFaceExtra =  OfflineManager.getInstance().getUserFaceExtra(getFaceCode());
            boolean isCreate = false;
            if (uerFaceExtra == null) {
                uerFaceExtra = OfflineManager.getInstance().createUserFaceExtra();
                isCreate = true;
            }

        uerFaceExtra.setFaceCode(getFaceCode());
        uerFaceExtra.setBase64(extra);
        if (isCreate){
            uerFaceExtra.create();
        }else {
            uerFaceExtra.update();
        }

    }
    public String getTypes(){
        return types;
    }
    public void setTypes(String judgeTypes){
        this.types = judgeTypes;
    }
    /**
     * A null array leaves types unchanged; any exception raised while converting is ignored and
     * also leaves it unchanged.
     */
    public void setTypes(JsonArray judgeTypes){
        if (judgeTypes != null){
            try {
                setTypes(judgeTypes.toString());
            }catch (Exception e){

            }
        }
    }
    /**
     * Any exception thrown while parsing types is replaced by a new empty JsonArray rather than
     * passed to the caller.
     */
    public JsonArray getTypesJson(){
        try {
            return GsonUtil.toJsonArray(getTypes());
        }catch (Exception e){
            return new JsonArray();
        }
    }
}
