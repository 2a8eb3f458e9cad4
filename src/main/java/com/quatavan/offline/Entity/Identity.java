/*
 * Maps a row of the OfflineDataIdentities table: an id with a time value, an account id, an update
 * time and a state. The state is drawn from the three State_ constants, which the instance and
 * static isEnabled and isDeleted checks compare against.
 */
package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "OfflineDataIdentities")
public class Identity extends BaseDaoEnabled implements Serializable {
    /**
     * Codes stored in the state column. Only 1 passes isEnabled and only 3 passes isDeleted; 2, or
     * any other value, passes neither.
     */
    public static final int State_Enabled = 1;
    public static final int State_Disabled = 2;
    public static final int State_Deleted = 3;
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private int time;
    @DatabaseField
    private int state;
    @DatabaseField(index=true)
    private String accountId;
    @DatabaseField(index=true)
    private int updateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }
    public Identity(){}
    /**
     * The expiredTime argument is stored in the time field, so getTime() returns it.
     */
    public Identity(long id, int expiredTime, int state, String AccountId, int UpdateTime){
        this.id = id;
        this.time = expiredTime;
        this.state = state;
        this.accountId = AccountId;
        this.updateTime = UpdateTime;
    }
    public boolean isEnabled(){return Identity.State_Enabled == getState();};
    public boolean isDeleted(){return Identity.State_Deleted == getState();};
    /**
     * The static forms apply the same test to a raw state code without needing an instance.
     */
    public static boolean isDeleted(int state){return Identity.State_Deleted == state;};
    public static boolean isEnabled(int state){return Identity.State_Enabled == state;};
}
