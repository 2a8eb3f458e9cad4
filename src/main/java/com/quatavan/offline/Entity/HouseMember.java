/*
 * Maps a member row in the OfflineDataMembers table and links it, through OfflineManager, to two
 * side records keyed by this member's id: an EntranceService row holding an expiry time and a
 * HouseMemberExtra row holding a text value. updateEntranceServiceExpiredTime writes the expiry
 * and isEntranceServiceExpired reads it back. updateExtra writes the text and getExtra reads it.
 * Each of these looks the side row up by getId(), so the id must be set first; the expiry methods
 * also treat an id of 0 as no member.
 */
package com.quatavan.offline.Entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.quatavan.db.OfflineManager;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "OfflineDataMembers")
public class HouseMember extends BaseDaoEnabled implements Serializable {
    /**
     * Primary key, also copied into both the id and memberId of the linked EntranceService row.
     */
    @DatabaseField(id = true)
    private long id;
    @DatabaseField(index = true)
    private long accountId;
    @DatabaseField(index = true)
    private String phone;
    @DatabaseField
    private String houseIds;
    @DatabaseField
    private int type;
    @DatabaseField
    private int state;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHouseIds() {
        return houseIds;
    }

    public void setHouseIds(String houseIds) {
        this.houseIds = houseIds;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


    /**
     * Creates or updates this member's EntranceService row with the given expiry; an id of 0 does
     * nothing. Both branches copy the same fields, then a new row is inserted with create() or the
     * found one is rewritten with update(). Afterwards it only logs when the expiry is non-zero
     * and already reached: for time 1000 the check is currentTimeMillis() >= 1000000, so time is
     * compared as seconds. SQLException from create or update propagates.
     */
    public void updateEntranceServiceExpiredTime(long time) throws SQLException {
        if (getId() == 0) return;
        EntranceService member = OfflineManager.getInstance().findEntranceServiceByMemberId(getId());
        if (member == null) {
            member = OfflineManager.getInstance().createEntranceService();
            member.setId(getId());
            member.setAccountId(getAccountId());
            member.setMemberId(getId());
            member.setEntranceServiceExpiredTime(time);
            member.create();
            if (member.getEntranceServiceExpiredTime() != 0
                    && TimeUtil.currentTimeMillis() >= member.getEntranceServiceExpiredTime() * 1000L) {
                LogUtil.i("DbManager", "门禁服务过期accountId:" + "  " + member.getAccountId() + " " + "expiredTime:" + " " + member.getEntranceServiceExpiredTime());
            }
        } else {
            member.setId(getId());
            member.setAccountId(getAccountId());
            member.setMemberId(getId());
            member.setEntranceServiceExpiredTime(time);
            member.update();
            if (member.getEntranceServiceExpiredTime() != 0
                    && TimeUtil.currentTimeMillis() >= member.getEntranceServiceExpiredTime() * 1000L) {
                LogUtil.i("DbManager", "门禁服务过期accountId:" + "  " + member.getAccountId() + " " + "expiredTime:" + " " + member.getEntranceServiceExpiredTime());
            }
        }


    }

    /**
     * Returns false for id 0, for a member with no EntranceService row, and for a stored expiry of
     * 0, which counts as no limit. Otherwise it returns true only when the current time is
     * strictly past expiry*1000; at exactly that millisecond it still returns false.
     */
    public boolean isEntranceServiceExpired() {
        LogUtil.i("DbManager", "isEntranceServiceExpired");

        if (getId() == 0) {
            return false;
        }
        EntranceService member = OfflineManager.getInstance().findEntranceServiceByMemberId(getId());
        if (member == null) {
            return false;
        }
        boolean result = false;
        if(member.getEntranceServiceExpiredTime() != 0
                && TimeUtil.currentTimeMillis() > member.getEntranceServiceExpiredTime() * 1000L){
            result = true;
        }
        LogUtil.i("DbManager", "isEntranceServiceExpired: " + result);
        return result;
    }

    /**
     * Upsert: the HouseMemberExtra row keyed by this member's id gets the text in its name field.
     * isCreate picks insert or update, because ORMLite's update() changes no rows when the row is
     * missing.
     */
    public void updateExtra(String extra) throws SQLException {
        HouseMemberExtra houseMemberExtra =  OfflineManager.getInstance().getHouseMemberExtra(getId());
        boolean isCreate = false;
        if (houseMemberExtra == null) {
            houseMemberExtra = OfflineManager.getInstance().createHouseMemberExtra();
            isCreate = true;
        }
        houseMemberExtra.setId(getId());
        houseMemberExtra.setName(extra);
        if (isCreate){
            houseMemberExtra.create();
        }else {
            houseMemberExtra.update();
        }
    }
    /**
     * Returns an empty string when no extra row exists for this id; otherwise it returns the
     * stored name value.
     */
    public  String getExtra() {
        HouseMemberExtra houseMemberExtra = OfflineManager.getInstance().getHouseMemberExtra(getId());
        if(houseMemberExtra == null) return "";
        return houseMemberExtra.getName();
    }
}
