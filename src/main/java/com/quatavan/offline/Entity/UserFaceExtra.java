package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The face data of one face, keyed by faceCode and kept apart from UserFace and ResidentFace so
 * their rows stay small. base64 is the Base64 text of the face file the engine enrolls.
 */
@DatabaseTable(tableName = "OfflineUserFaceExtras")
public class UserFaceExtra extends BaseDaoEnabled implements Serializable {
    @DatabaseField(id = true)
    private String faceCode;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String base64;

    public void setFaceCode(String faceCode) {
        this.faceCode = faceCode;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }
}
