/*
 * ORMLite entity for one offline key. BaseDaoEnabled lets a row that was created or loaded through
 * its DAO save, refresh or delete itself. The setters fill a row before it is written, and the
 * getters serve lookups.
 */
package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One row per offline key (card), keyed by id. keyMd5 is stored upper-cased and, like phone, is
 * indexed for lookups. housesIds holds the JSON array of the house ids the key opens.
 */
@DatabaseTable(tableName = "OfflineDataKeys")
public class Key extends BaseDaoEnabled implements Serializable {
    /**
     * This is the primary key. BaseDaoEnabled's update, refresh and delete find the row by this
     * value, so it must be set before any of them is called.
     */
    @DatabaseField(id = true)
    private long id;
    /**
     * Indexed column, so queries by this value don't scan the whole table.
     */
    @DatabaseField(index = true)
    private String keyMd5;
    @DatabaseField(index = true)
    private String phone;
    @DatabaseField
    private int type;
    @DatabaseField
    private int state;
    @DatabaseField
    private int deleted;
    /**
     * Stored as one text column. Nothing here parses it, so readers must decode the JSON
     * themselves.
     */
    @DatabaseField
    private String housesIds;
    @DatabaseField
    private long sourceId;
    @DatabaseField
    private int sourceType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKeyMd5(String keyMd5) {
        this.keyMd5 = keyMd5;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getHousesIds() {
        return housesIds;
    }

    public void setHousesIds(String housesIds) {
        this.housesIds = housesIds;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }
}
