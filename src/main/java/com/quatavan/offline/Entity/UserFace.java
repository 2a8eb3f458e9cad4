/*
 * Maps a face row in OfflineUserFaces, keyed by face code, with the owning account and phone, int
 * timestamps and flags for state, deletion, forced update and record state. The updateRecordState
 * methods set recordState to 1, 2 or 3 and save the row at once. updateExtra writes base64 text to
 * the UserFaceExtra row that shares this face code. Tech reaches this entity through its own
 * faceCode via getUserFace.
 */
package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.quatavan.db.OfflineManager;

import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "OfflineUserFaces")
public class UserFace extends BaseDaoEnabled implements Serializable {

    /**
     * Primary key, shared with the UserFaceExtra row key and with Tech.faceCode.
     */
    @DatabaseField(id = true)
    private String faceCode;
    @DatabaseField
    private int imageTime;
    @DatabaseField
    private int createTime;
    @DatabaseField
    private int updateTime;
    @DatabaseField
    private String accountId;
    @DatabaseField
    private String phone;
    @DatabaseField
    private int state;
    @DatabaseField
    private int deleted;
    @DatabaseField
    private int forceUpdate;
    @DatabaseField
    private int recordState;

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


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getImageTime() {
        return imageTime;
    }

    public void setImageTime(int imageTime) {
        this.imageTime = imageTime;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }
    /**
     * Each changes only recordState, but update() writes every column from this object, so pending
     * edits to other fields are saved too; an SQLException propagates to the caller.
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

    /**
     * Upsert of the extra row for this face code: a found row is updated and a missing one is
     * created. Unlike ResidentFace.updateExtra, it does not check the face code first, so a null
     * or blank code is passed straight to the lookup.
     */
    public void updateExtra(String extra) throws SQLException {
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
}
