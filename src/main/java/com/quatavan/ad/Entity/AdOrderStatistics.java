/*
 * Maps one row of the AdStatistics table through ORMLite and turns it into JSON. Rows are read and
 * written with the create, update and refresh methods inherited from BaseDaoEnabled, which need a
 * Dao set on the instance first. The getters and setters only hold values, and toJsonObject builds
 * on toJsonString.
 */
package com.quatavan.ad.Entity;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "AdStatistics")
public class AdOrderStatistics extends BaseDaoEnabled implements Serializable {

    /**
     * Primary key supplied by the caller, not generated by the database, so it must be set before
     * the row is created, and a second row with the same id clashes with the first.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String communityCode;

    @DatabaseField
    private String deviceId;

    @DatabaseField
    private String adOrderId;

    @DatabaseField
    private String mediaId;

    @DatabaseField
    private int timeHour;

    @DatabaseField
    private int effectiveCount;

    @DatabaseField
    private int totalCount;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCommunityCode() {
        return communityCode;
    }

    public void setCommunityCode(String communityCode) {
        this.communityCode = communityCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAdOrderId() {
        return adOrderId;
    }

    public void setAdOrderId(String adOrderId) {
        this.adOrderId = adOrderId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public int getTimeHour() {
        return timeHour;
    }

    public void setTimeHour(int timeHour) {
        this.timeHour = timeHour;
    }

    public int getEffectiveCount() {
        return effectiveCount;
    }

    public void setEffectiveCount(int effectiveCount) {
        this.effectiveCount = effectiveCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String toJsonString() {
        return GsonUtil.toJsonString(this);
    }

    /**
     * Serializes this object to a string with toJsonString and parses that string back into a
     * tree; getAsJsonObject throws if the parsed element is not a JSON object.
     */
    public JsonObject toJsonObject() {
        return GsonUtil.toJsonElement(this.toJsonString()).getAsJsonObject();
    }
}
