/*
 * Builds a signed request map for an API action. createWithDefaultValue() fills in version "0.1",
 * the current time in seconds and an empty data object, and addData() fills data. getRequestMap()
 * then outputs action, version, time, params, authId and an MD5 sign. authKey only feeds the sign
 * and is never put into the map.
 */
package com.quatavan.base.quatavan;

import cn.quatavan.utils.CryptoUtil;

import com.google.gson.JsonObject;
import com.quatavan.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QuatavanApiRequest {
    public String api;

    public String version;

    public String time;

    public JsonObject data;

    public String sign;

    public String authId;

    public String authKey;

    /**
     * time is whole seconds as a string, so a clock reading of 1500 ms gives "1".
     */
    public static QuatavanApiRequest createWithDefaultValue(String api, String authId, String authKey){
        QuatavanApiRequest request=new QuatavanApiRequest();
        request.version = "0.1";
        request.time = ""+TimeUtil.currentTimeMillis()/1000;
        request.data=new JsonObject();
        request.api = api;
        request.authId = authId;
        request.authKey = authKey;
        return request;
    }

    /**
     * Puts the object in as a nested element. Reusing a key replaces the earlier entry.
     */
    public void addData(String key,JsonObject jsonObject){
        this.data.add(key,jsonObject);
    }

    /**
     * Stores obj.toString() as a string property, so 5 becomes "5". A null obj throws.
     */
    public void addData(String key, Object obj){
        this.data.addProperty(key,obj.toString());
    }

    /**
     * Computes the sign on every call, so data added before the call is covered by it.
     */
    public Map<String,Object> getRequestMap(){
        Map<String,Object> map=new HashMap<>();
        map.put("action",this.api);
        map.put("version",this.version);
        map.put("time",this.time);
        map.put("params",this.data);
        map.put("authId",this.authId);
        String sign = createSign();
        map.put("sign",sign);
        return map;
    }

    /**
     * The TreeMap orders the keys as action, authId, params, time, version. Each value is appended
     * in that order, with null written as "null", then authKey is added and the MD5 is taken. With
     * action "A", authId "id", empty params, time "100" and version "0.1", the input is
     * "Aid{}1000.1" followed by authKey. params contributes its JSON text, so the order in which
     * entries were added to data changes the sign.
     */
    private String createSign() {
        Map<String,Object> map = new TreeMap<String,Object>();
        map.put("action",api);
        map.put("version",version);
        map.put("time",time);
        map.put("params",data);
        map.put("authId",this.authId);

        StringBuilder string = new StringBuilder();

        // 按键名排序拼接各值，再加上 authKey 取 MD5
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            Object value = map.get(key);
            string.append(value);
        }
        String md5Sign = CryptoUtil.md5Code(string.toString() + authKey);

        return md5Sign;
    }

    /**
     * Callback pair for request results. A failure reports an error code, a message and a detail
     * string.
     */
    public interface ApiCallbackListener<T>{
        void onSuccess(T data);

        void onFailure(String errorCode,String errorMsg, String errorDetail);
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public JsonObject getData() {
        return data;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public String getSign() {
        return sign;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }
}
