/*
 * Maps one row of the OpenRewardRecords table through ORMLite; every field is a plain column, and
 * beyond getters and setters the only behaviour is the Dao-backed create, update and refresh
 * inherited from BaseDaoEnabled.
 */
package com.quatavan.ad.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "OpenRewardRecords")
public class OpenRewardRecord extends BaseDaoEnabled implements Serializable {

    /**
     * String primary key supplied by the caller; nothing here generates one, so each record needs
     * a unique id before it is saved.
     */
    @DatabaseField(id=true)
    private String id;

    /**
     * Upload state is kept as text, not a boolean; this class gives its values no meaning, so the
     * code that writes and reads it must agree on them.
     */
    @DatabaseField
    private String isUpload;

    @DatabaseField
    private String accountId;

    /**
     * 打开类型
     */
    @DatabaseField
    private int openType;

    /**
     * 开门时间
     */
    @DatabaseField
    private int dateTime;

    /**
     * 创建时间
     */
    @DatabaseField
    private int createTime;

    /**
     * 这个参数用于标识这条记录是由哪个广告引出的..
     */
    @DatabaseField
    private String joinFromOrderId;

    /**
     * 这里记录本条记录上传的期限
     */
    @DatabaseField
    private int uploadExpiredTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsUpload() {
        return isUpload;
    }

    public void setIsUpload(String isUpload) {
        this.isUpload = isUpload;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public int getDateTime() {
        return dateTime;
    }

    public void setDateTime(int dateTime) {
        this.dateTime = dateTime;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public String getJoinFromOrderId() {
        return joinFromOrderId;
    }

    public void setJoinFromOrderId(String joinFromOrderId) {
        this.joinFromOrderId = joinFromOrderId;
    }
}
