package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One row per floor of the buildings this device serves, keyed by the server's floor id. The table
 * is emptied and filled again with the whole list on each floor download.
 */
@DatabaseTable(tableName = "OfflineBuildingFloors")
public class BuildingFloor extends BaseDaoEnabled implements Serializable {
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private long buildingId;
    @DatabaseField
    private int number;
    @DatabaseField
    private String code;

    public void setId(long id) {
        this.id = id;
    }

    public void setBuildingId(long buildingId) {
        this.buildingId = buildingId;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
