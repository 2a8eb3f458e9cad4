package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One row per house, keyed by the server's house id. Members and keys point at houses through the
 * JSON id arrays they store. limitStartTime and updateTime are in seconds, and a floor of 0 means
 * the house has no floor.
 */
@DatabaseTable(tableName = "OfflineDataHouses")
public class House extends BaseDaoEnabled implements Serializable {
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private int floor;
    @DatabaseField
    private int state;
    @DatabaseField
    private int limitStartTime;
    @DatabaseField
    private int updateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getLimitStartTime() {
        return limitStartTime;
    }

    public void setLimitStartTime(int limitStartTime) {
        this.limitStartTime = limitStartTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }
}
