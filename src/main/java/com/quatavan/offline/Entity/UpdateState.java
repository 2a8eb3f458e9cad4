/*
 * Maps a row of OfflineUpdateState keyed by a numeric type, so each type has one row holding its
 * last download time and a start value.
 */
package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "OfflineUpdateState")
public class UpdateState extends BaseDaoEnabled implements Serializable {
    @DatabaseField(id = true)
    private long type;
    /**
     * Stored as an int, so values must fit in 32 bits; UpdateMicroState keeps the same field as a
     * long.
     */
    @DatabaseField
    private int lastedDownloadTime;
    @DatabaseField
    private int start;

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public int getLastedDownloadTime() {
        return lastedDownloadTime;
    }

    public void setLastedDownloadTime(int lastedDownloadTime) {
        this.lastedDownloadTime = lastedDownloadTime;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
