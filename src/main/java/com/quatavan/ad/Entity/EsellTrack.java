/*
 * ORMLite entity for the EsellTracks table. BaseDaoEnabled lets a row save or refresh itself once
 * a DAO is attached, and each annotated field becomes a column of the same name.
 */
package com.quatavan.ad.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One e-sell tracking event waiting for upload. The id is set by the caller (the creation second).
 * The times are in seconds; rows past expiredTime are neither listed nor kept.
 */
@DatabaseTable(tableName = "EsellTracks")
public class EsellTrack extends BaseDaoEnabled implements Serializable {

    /**
     * Primary key supplied by the caller rather than generated, so two tracks stored with the same
     * value share one key.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String mediaId;

    @DatabaseField
    private String orderId;

    @DatabaseField
    private String aid;

    @DatabaseField
    private String sid;

    /**
     * createTime and expiredTime hold whole seconds in an int, so a millisecond time must be
     * divided by 1000 before it is set.
     */
    @DatabaseField
    private int createTime;

    @DatabaseField
    private int expiredTime;

    @DatabaseField
    private int lastUploadTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(int expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setLastUploadTime(int lastUploadTime) {
        this.lastUploadTime = lastUploadTime;
    }
}
