package com.quatavan.offline.Version;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The stored mark of one upgrade step that has run, keyed by the step's version code. The highest
 * stored code is reported as the offline data version.
 */
@DatabaseTable(tableName = "OfflineVersionRecords")
public class VersionRecord extends BaseDaoEnabled implements Serializable {
    @DatabaseField(id = true)
    private int versionCode;
    @DatabaseField
    private String message;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
