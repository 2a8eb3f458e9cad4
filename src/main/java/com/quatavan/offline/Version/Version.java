/*
 * Base for one-time data upgrade steps, each identified by an integer code and a message. A step
 * counts as applied once OfflineManager finds a VersionRecord for its code. Subclasses implement
 * update(), which checks isUpdated() before doing any work and calls saveVersionRecord() after it.
 */
package com.quatavan.offline.Version;

import com.quatavan.db.OfflineManager;

import java.sql.SQLException;

public abstract class Version {

    protected  int versionCode;
    protected String message;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Version(int versionCode, String message){
        this.versionCode = versionCode;
        this.message = message;
    }
    public Version(){

    }

    /**
     * Matches on the code alone, so a stored record with a different message still counts as
     * applied.
     */
    public  boolean isUpdated(){
        OfflineManager offlineManager = OfflineManager.getInstance();
        VersionRecord record = offlineManager.findVersionRecordByVersionCode(getVersionCode());
        return record!=null;
    }

    /**
     * Writes a record only when none exists for the code, so repeated calls keep a single record;
     * returns true unless an SQLException escapes.
     */
    public  boolean saveVersionRecord() throws SQLException {
        OfflineManager offlineManager = OfflineManager.getInstance();
        VersionRecord record = offlineManager.findVersionRecordByVersionCode(getVersionCode());
        if(record==null){
            record = offlineManager.createVersionRecord();
            record.setVersionCode(getVersionCode());
            record.setMessage(getMessage());
            record.create();
        }
        return true;
    }

    public abstract boolean update();
}
