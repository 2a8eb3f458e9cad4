/*
 * Holds one order entry decoded from a JSON object and can write it back as JSON.
 * OpenRewardOption.getOrderOptionsMap builds these from its stored array; unlike the entity
 * classes it is not a database row and lives only in memory.
 */
package com.quatavan.ad.Entity;

import com.google.gson.JsonObject;

public class OrderOption {

    /**
     * Key used by getOrderOptionsMap; it is "" when the source object has no orderId.
     */
    private String orderId;
    private String orderCode;

    private int startTime;
    private int endTime;
    private int releaseInterval;
    private int releaseAt;
    private int releaseRound;
    private int deviceLimit;

    /**
     * Each missing key falls back to "" for the two strings and 0 for the numbers. Only
     * releaseInterval also turns an explicit JSON null into 0; for the other keys has() is true
     * for a null value and JsonNull supports neither getAsString nor getAsInt, so those keys must
     * hold real values. Example: {"orderId":"a","releaseInterval":null} gives orderId "a",
     * orderCode "" and every number 0.
     */
    public OrderOption(JsonObject jsonObject){
        this.orderId = jsonObject.has("orderId") ? jsonObject.get("orderId").getAsString() : "";
        this.orderCode = jsonObject.has("orderCode") ? jsonObject.get("orderCode").getAsString() : "";
        this.startTime = jsonObject.has("startTime") ?  jsonObject.get("startTime").getAsInt() : 0;
        this.endTime = jsonObject.has("endTime") ? jsonObject.get("endTime").getAsInt() : 0;
        this.releaseInterval = jsonObject.has("releaseInterval") && !jsonObject.get("releaseInterval").isJsonNull() ?
                jsonObject.get("releaseInterval").getAsInt() : 0;
        this.releaseAt = jsonObject.has("releaseAt") ? jsonObject.get("releaseAt").getAsInt() : 0;
        this.releaseRound = jsonObject.has("releaseRound") ? jsonObject.get("releaseRound").getAsInt() : 0;
        this.deviceLimit =  jsonObject.has("deviceLimit") ? jsonObject.get("deviceLimit").getAsInt() : 0;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getReleaseInterval() {
        return releaseInterval;
    }

    public void setReleaseInterval(int releaseInterval) {
        this.releaseInterval = releaseInterval;
    }

    public int getReleaseAt() {
        return releaseAt;
    }

    public void setReleaseAt(int releaseAt) {
        this.releaseAt = releaseAt;
    }

    public int getReleaseRound() {
        return releaseRound;
    }

    public void setReleaseRound(int releaseRound) {
        this.releaseRound = releaseRound;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public void setDeviceLimit(int deviceLimit) {
        this.deviceLimit = deviceLimit;
    }

    /**
     * Writes back every field. For example, {"orderId":"a","startTime":5} becomes
     * {"orderId":"a","startTime":5,...}, and passing that to the constructor gives startTime
     * 5.
     */
    public JsonObject restore2JsonObject(){
        // Defaults from the constructor are written out as real values, so an input without
        // releaseAt comes back with "releaseAt":0 and all eight keys present.
        JsonObject option = new JsonObject();
        option.addProperty("orderId", this.orderId);
        option.addProperty("orderCode", this.orderCode);
        option.addProperty("startTime", this.startTime);
        option.addProperty("endTime", this.endTime);
        option.addProperty("releaseInterval", this.releaseInterval);
        option.addProperty("releaseAt", this.releaseAt);
        option.addProperty("releaseRound", this.releaseRound);
        option.addProperty("deviceLimit", this.deviceLimit);
        return option;
    }
}
