/*
 * Maps a technician row in OfflineTechnicians, keyed by techId. Each row holds a face code,
 * account, phone and name, plus int fields for state, record state, admin type, update time and
 * expiry time. The update methods change one status field and save the whole row at once.
 * notChange reports whether incoming values equal the stored ones, and getUserFace follows
 * faceCode to the matching UserFace row through OfflineManager.
 */
package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.quatavan.db.OfflineManager;

import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "OfflineTechnicians")
public class Tech extends BaseDaoEnabled implements Serializable {
    /**
     * Values for the state column; update2Enabled and update2Disabled write them.
     */
    public static final int State_Enabled = 1;
    public static final int State_Disabled = 2;

    @DatabaseField(id = true)
    private String techId;
    /**
     * Matches UserFace.faceCode; getUserFace uses it to look the face up.
     */
    @DatabaseField
    private String faceCode;
    @DatabaseField
    private String accountId;
    @DatabaseField
    private String phone;
    @DatabaseField
    private int state;
    @DatabaseField
    private int updateTime;
    @DatabaseField
    private int recordState;
    @DatabaseField
    private String name;
    @DatabaseField
    private int isAdminType;
    @DatabaseField
    private int expiredTime;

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


    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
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

    public String getTechId() {
        return techId;
    }

    public void setTechId(String techId) {
        this.techId = techId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsAdminType() {
        return isAdminType;
    }

    public void setIsAdminType(int isAdminType) {
        this.isAdminType = isAdminType;
    }

    public int getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(int expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * The recordState codes 1, 2 and 3 match those written by ResidentFace and UserFace. Each call
     * saves every column through update(), not just recordState.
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
     * Sets state to State_Enabled and saves the full row; SQLException from update() propagates.
     */
    public void update2Enabled() throws SQLException{
        setState(State_Enabled);
        update();
    }
    public void update2Disabled() throws SQLException{
        setState(State_Disabled);
        update();
    }

    /**
     * True only when techId, phone, accountId, faceCode and name are all non-null and equal to the
     * stored values, and updateTime and expiredTime match. A null argument always counts as changed, even when
     * the stored field is also null.
     */
    public boolean notChange(String techId, String phone, String accountId, String faceCode, String name, int updateTime, int expiredTime) {
        // Example: stored name "A" and argument "A", with all else equal, gives true; a different
        // expiredTime, or a null phone, gives false.
        return techId != null && techId.equals(getTechId())
                && phone != null && phone.equals(getPhone())
                && accountId != null && accountId.equals(getAccountId())
                && faceCode != null && faceCode.equals(getFaceCode())
                && name != null && name.equals(getName())
                && updateTime == getUpdateTime()
                && expiredTime == getExpiredTime();
    }
    /**
     * Looks the face up by the current faceCode on each call; nothing is kept on this object.
     */
    public UserFace getUserFace(){
        return OfflineManager.getInstance().getUserFaceByFaceCode(getFaceCode());
    }

}
