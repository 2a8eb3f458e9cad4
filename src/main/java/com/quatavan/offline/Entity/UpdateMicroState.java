/*
 * Maps a row of OfflineUpdateMicroState keyed by a numeric type, recording a download time as a
 * long and a start value. It has the same shape as UpdateState but widens the time field to long.
 */
package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "OfflineUpdateMicroState")
public class UpdateMicroState extends BaseDaoEnabled implements Serializable {
    @DatabaseField(id = true)
    private long type;
    /**
     * Kept as long, unlike UpdateState's int field of the same name, so values beyond the int
     * range fit.
     */
    @DatabaseField
    private long lastedDownloadTime;
    @DatabaseField
    private int start;

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getLastedDownloadTime() {
        return lastedDownloadTime;
    }

    public void setLastedDownloadTime(long lastedDownloadTime) {
        this.lastedDownloadTime = lastedDownloadTime;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
