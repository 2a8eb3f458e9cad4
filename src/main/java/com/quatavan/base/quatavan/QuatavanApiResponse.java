/*
 * Holds a parsed API reply. It keeps string fields for id, api, version, time, raw data, sign,
 * state and error details, plus dataJson, a cached parse of data. isSuccess() compares state with
 * STATE_OK, and the factories produce replies preset to ERROR or EXCEPTION. setData() parses
 * straight away, while the getDataJson family parses lazily on first use and then reuses the
 * cached element.
 */
package com.quatavan.base.quatavan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QuatavanApiResponse<T> {

    public static final String STATE_OK = "OK";
    public static final String STATE_EXCEPTION = "EXCEPTION";
    public static final String STATE_ERROR = "ERROR";

    public String id;

    public String api;

    public String version;

    public String time;

    public String data;

    public String sign;

    public String state;

    public String errorCode;

    public String errorMsg;

    public JsonElement dataJson;

    /**
     * Every field is null, so isSuccess() returns false.
     */
    static QuatavanApiResponse createEmptyResponse() {
        return new QuatavanApiResponse();
    }

    /**
     * A null state, or any value other than "OK" (ERROR and EXCEPTION included), gives false.
     */
    public boolean isSuccess(){
        return STATE_OK.equals(this.state);
    }

    public boolean isValid() {
        Map<String, Object> map = new TreeMap<String, Object>();
        map.put("id", id);
        map.put("api", api);
        map.put("version", version);
        map.put("time", time);
        map.put("data", data);
        map.put("state", state);

        StringBuilder string = new StringBuilder();

        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            String value = (String) map.get(key);
            string.append( value );
        }
        // 未校验签名，始终视为有效
        return true;
    }

    public static QuatavanApiResponse createErrorResponse() {
        QuatavanApiResponse response = new QuatavanApiResponse();
        response.state = STATE_ERROR;
        return response;
    }

    public static QuatavanApiResponse createExceptionResponse() {
        QuatavanApiResponse response = new QuatavanApiResponse();
        response.state = STATE_EXCEPTION;
        return response;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /**
     * Parses data on first use and caches the result. A null or malformed data string, or data
     * that is an array, yields a new empty JsonObject, and that empty object is not cached.
     */
    public JsonObject getDataJson(){
        try {
            if (dataJson == null){
                dataJson = new JsonParser().parse(getData());
            }
            return dataJson.getAsJsonObject();
        }catch (Exception e){
            return new JsonObject();
        }
    }

    /**
     * Unlike getDataJson, failures propagate here. Malformed data throws during parsing, and data
     * that is not an array throws from getAsJsonArray.
     */
    public JsonArray getDataArray() {
        if (dataJson == null){
            dataJson = new JsonParser().parse(getData());
        }
        return dataJson.getAsJsonArray();
    }

    /**
     * Returns the cached element of whatever JSON type it is, parsing first if needed. Parse
     * errors propagate.
     */
    public JsonElement getDataJsonElement() {
        if (dataJson == null){
            dataJson = new JsonParser().parse(getData());
        }
        return dataJson;
    }

    public String getData() {
        return data;
    }

    /**
     * Parses at once so the cache always matches the new text, and malformed data throws here.
     * Assigning the public data field directly leaves a previously cached dataJson in place.
     */
    public void setData(String data) {
        this.data = data;
        dataJson = new JsonParser().parse(data);
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
