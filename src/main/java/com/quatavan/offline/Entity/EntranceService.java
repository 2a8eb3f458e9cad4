package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The entrance service expiry of one house member, written by HouseMember. id and memberId both
 * hold the member's id; memberId is indexed for lookups. entranceServiceExpiredTime is in seconds,
 * and 0 means no expiry.
 */
@DatabaseTable(tableName = "OfflineEntranceServices")
public class EntranceService extends BaseDaoEnabled implements Serializable {
    @DatabaseField(id = true)
    private long id;
    @DatabaseField(index = true)
    private long memberId;
    @DatabaseField
    private long accountId;
    @DatabaseField
    private long entranceServiceExpiredTime;

    public void setId(long id) {
        this.id = id;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getEntranceServiceExpiredTime() {
        return entranceServiceExpiredTime;
    }

    public void setEntranceServiceExpiredTime(long entranceServiceExpiredTime) {
        this.entranceServiceExpiredTime = entranceServiceExpiredTime;
    }
}
