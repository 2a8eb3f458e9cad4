/*
 * Holds one community's open-reward settings as an ORMLite row and decodes its two text columns on
 * demand. availableOpenType is a comma-separated list read by getParseAvailableOpenType and
 * hasContainType, and orderOptions is a JSON array that getOrderOptionsMap turns into OrderOption
 * objects keyed by order id.
 */
package com.quatavan.ad.Entity;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;

@DatabaseTable(tableName = "OpenRewardOptions")
public class OpenRewardOption extends BaseDaoEnabled implements Serializable {

    /**
     * The community code is the primary key, so there is at most one row per community, and it
     * must be set before saving.
     */
    @DatabaseField(id = true)
    private String communityCode;

    @DatabaseField
    private Boolean hasReward;

    @DatabaseField
    private String availableOpenType;

    @DatabaseField
    private String orderOptions;

    @DatabaseField
    private String md5;

    @DatabaseField
    private int openCount;
    /**
     * 这个条目的有效时间
     */
    @DatabaseField
    private int expiredTime;

    @DatabaseField
    private int createTime;

    @DatabaseField
    private int updateTime;

    public String getCommunityCode() {
        return communityCode;
    }

    public void setCommunityCode(String communityCode) {
        this.communityCode = communityCode;
    }

    /**
     * The column is a nullable Boolean; an unset or null value reads as false here.
     */
    public boolean getHasReward() {
        return this.hasReward != null && this.hasReward;
    }

    public void setHasReward(Boolean hasReward) {
        this.hasReward = hasReward;
    }

    public String getAvailableOpenType() {
        return availableOpenType;
    }

    public void setAvailableOpenType(String availableOpenType) {
        this.availableOpenType = availableOpenType;
    }

    public String getOrderOptions() {
        return orderOptions;
    }

    public void setOrderOptions(String orderOptions) {
        this.orderOptions = orderOptions;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getOpenCount() {
        return openCount;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public int getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(int expiredTime) {
        this.expiredTime = expiredTime;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Splits on commas without trimming, so "1, 2" yields "1" and " 2"; String.split drops
     * trailing empty entries, so "1,2," yields two entries, while an empty string yields one empty
     * entry.
     */
    public String[] getParseAvailableOpenType(){
        return availableOpenType.split(",");
    }

    /**
     * Needs an exact, case-sensitive match with one split entry: with "1,2", "2" matches but " 2"
     * and "12" do not.
     */
    public boolean hasContainType(String typename){
        String[] types = this.getParseAvailableOpenType();
        for (int i = 0; i < types.length; i++){
            if (types[i].equals(typename)){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an OrderOption from each array element and keys it by orderId; a later element with
     * the same orderId replaces an earlier one, and elements without orderId share the key "". A
     * malformed string is logged and gives null rather than an empty map, so callers must check
     * for null.
     */
    public HashMap<String, OrderOption> getOrderOptionsMap() {
        try {
            HashMap<String, OrderOption> map = new HashMap<>();
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(this.orderOptions).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                OrderOption option = new OrderOption(array.get(i).getAsJsonObject());
                map.put(option.getOrderId(), option);
            }
            return map;
        }
        catch(JsonParseException e) {
            Log.d("OpenRewardService", " OrderOption转换出错,略过。" + e.getMessage());
            return null;
        }
    }
}
