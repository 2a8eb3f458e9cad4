/*
 * Wraps an HTTP ad and reward service reached through HttpClient, with the endpoint base and
 * credentials kept in static fields. getInstance() builds the singleton and runs loadConfig()
 * once; loadConfig() fills those fields from the "quatavan_conf" preferences and the application
 * object. Each request method puts the same five fields (device, deviceVersion, authId, apiKey,
 * communityCode) into a map, adds its own payload, calls HOST_URL plus a fixed path, and parses
 * the reply as a JSON object. A failed request, or a reply that is not a JSON object, comes back
 * as an empty JsonObject rather than an exception, so callers must check for the keys they expect.
 */
package com.quatavan.base.quatavan;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatavan.base.common.HttpClient;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LocationUtil;
import com.quatavan.util.LogUtil;
import com.quatavan.util.NetWorkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JlbAdsApi {
    /**
     * Static config shared by every instance. Each field starts empty and is filled only by
     * loadConfig().
     */
    public static String API_URL = "";
    public static String HOST_URL = "";
    public static String AUTH_KEY = "";
    public static String AUTH_ID = "";
    public static String COMMUNITY_CODE = "";
    public static final String API_GET_DEVICE_ADS = "JlbAds.GetDeviceAds";
    public static String DEVICE_ID="";
    public static String DEVICE_VERSION="";

    private static JlbAdsApi instance;
    /**
     * Synchronized so that concurrent first calls create one instance and load the config once.
     * Later calls skip loadConfig(), so refreshed preferences need an explicit loadConfig() call.
     * The default constructor is public, and an instance made with new does not load the config
     * and sends empty strings.
     */
    public static synchronized JlbAdsApi getInstance(){
        if(instance == null) {
            instance = new JlbAdsApi();
            loadConfig();
        }
        return instance;
    }

    /**
     * Rewrites every static field under the class lock. The device id, version and community code
     * come from the application object rather than from preferences. A missing ads_api_host falls
     * back to the example host.
     */
    public static void loadConfig(){
        synchronized (JlbAdsApi.class) {
            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);
            API_URL = sharedPreferences.getString("ads_api_url", "http://ads.example/api");
            HOST_URL = sharedPreferences.getString("ads_api_host", "http://ads.example");
            LogUtil.d("ScreenSave Ads","Current ads HOST_URL is:"+HOST_URL);
            AUTH_KEY = sharedPreferences.getString("auth_key", "");
            AUTH_ID = sharedPreferences.getString("auth_id", "");
            DEVICE_ID=QuatavanApplication.getInstance().getDeviceId_2();
            DEVICE_VERSION=QuatavanApplication.getInstance().getVersion();
            COMMUNITY_CODE = QuatavanApplication.getInstance().getCommunityCode();
        }
    }

    /**
     * Sends a GET to /EntranceDevice/ads with the ad position code. Any exception, including a
     * reply that parses to something other than a JSON object, is printed and yields an empty
     * JsonObject.
     */
    public JsonObject getAdMedias(String positonCode) {
        try {
            Map<String,Object> params=new HashMap<String,Object>();
            params.put("device",DEVICE_ID);
            params.put("deviceVersion",DEVICE_VERSION);
            params.put("authId",AUTH_ID);
            params.put("apiKey",AUTH_KEY);
            params.put("communityCode",COMMUNITY_CODE);
            params.put("adPositionCode",positonCode);

            String res = HttpClient.get(HOST_URL+"/EntranceDevice/ads",params);

            LogUtil.d("ScreenSaverUService",HOST_URL+"/EntranceDevice/ads");
            LogUtil.d("ScreenSaverUService",params.toString());

            // getAsJsonObject throws for arrays and primitives, and the catch below turns that
            // into an empty result.
            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * Sends the same parameters as getAdMedias, to the /EntranceDevice/adsV2 path.
     */
    public JsonObject getAdMediasV2(String positonCode) {
        try {
            Map<String,Object> params=new HashMap<String,Object>();
            params.put("device",DEVICE_ID);
            params.put("deviceVersion",DEVICE_VERSION);
            params.put("authId",AUTH_ID);
            params.put("apiKey",AUTH_KEY);
            params.put("communityCode",COMMUNITY_CODE);
            params.put("adPositionCode",positonCode);

            String res = HttpClient.get(HOST_URL+"/EntranceDevice/adsV2",params);
            LogUtil.d("ScreenSaverUService",HOST_URL+"/EntranceDevice/adsV2");
            LogUtil.d("ScreenSaverUService",params.toString());

            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * POSTs the list of open-count objects under "openCounts". The map is built outside the try,
     * so only the request and the parse fall back to an empty object.
     */
    public JsonObject uploadOpenCount(List<JsonObject> openCounts){
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("device",DEVICE_ID);
        params.put("deviceVersion",DEVICE_VERSION);
        params.put("authId",AUTH_ID);
        params.put("apiKey",AUTH_KEY);
        params.put("communityCode",COMMUNITY_CODE);

        params.put("openCounts",openCounts);
        try {
            String res = HttpClient.post(HOST_URL+"/EntranceDevice/uploadOpenCount",params);
            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * POSTs a reward draw for the account, with the numeric openType, to
     * /OpenReward/JoinPacket/draw.
     */
    public JsonObject drawOpenReward(String accountId, int openType){
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("device",DEVICE_ID);
        params.put("deviceVersion",DEVICE_VERSION);
        params.put("authId",AUTH_ID);
        params.put("apiKey",AUTH_KEY);
        params.put("communityCode",COMMUNITY_CODE);
        params.put("accountId",accountId);
        params.put("openType",openType);
        try {
            String res = HttpClient.post(HOST_URL+"/OpenReward/JoinPacket/draw",params);
            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * Besides the common fields, attaches the device's IP, MAC, latitude and longitude, read
     * through the application base context at call time. Those lookups sit outside the try, so
     * their exceptions reach the caller.
     */
    public JsonObject uploadEsellTracks(JsonArray tracks){
        Map<String,Object> params=new HashMap<>();
        params.put("device",DEVICE_ID);
        params.put("deviceVersion",DEVICE_VERSION);
        params.put("authId",AUTH_ID);
        params.put("apiKey",AUTH_KEY);
        params.put("communityCode",COMMUNITY_CODE);
        params.put("ip", NetWorkUtils.getIPAddress(QuatavanApplication.getInstance().getBaseContext()));
        params.put("mac", NetWorkUtils.getMacAddressInfo(QuatavanApplication.getInstance().getBaseContext()));
        params.put("lat", LocationUtil.getLatitude(QuatavanApplication.getInstance().getBaseContext()));
        params.put("lon", LocationUtil.getLongitude(QuatavanApplication.getInstance().getBaseContext()));
        params.put("tracks",tracks);
        try {
            String res = HttpClient.post(HOST_URL+"/Esell/trackUpload",params);
            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * POSTs the records array, with the common fields, to /OpenReward/uploadJoinRecord.
     */
    public JsonObject uploadOpenRewardRecord(JsonArray records){
        Map<String,Object> params=new HashMap<>();
        params.put("device",DEVICE_ID);
        params.put("deviceVersion",DEVICE_VERSION);
        params.put("authId",AUTH_ID);
        params.put("apiKey",AUTH_KEY);
        params.put("communityCode",COMMUNITY_CODE);
        params.put("records",records);
        try {
            String res = HttpClient.post(HOST_URL+"/OpenReward/uploadJoinRecord",params);
            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * Sends a POST to /OpenReward/getJoinOptions carrying only the five common fields.
     */
    public JsonObject getOpenRewardOptions(){
        Map<String,Object> params=new HashMap<>();
        params.put("device",DEVICE_ID);
        params.put("deviceVersion",DEVICE_VERSION);
        params.put("authId",AUTH_ID);
        params.put("apiKey",AUTH_KEY);
        params.put("communityCode",COMMUNITY_CODE);
        try {
            String res = HttpClient.post(HOST_URL+"/OpenReward/getJoinOptions",params);
            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * Sends a GET to /EntranceDevice/audioAd with the common fields and no position code. The raw
     * reply is logged before parsing.
     */
    public JsonObject getAdAudios() {
        try {
            Map<String,Object> params=new HashMap<String,Object>();
            params.put("device",DEVICE_ID);
            params.put("deviceVersion",DEVICE_VERSION);

            params.put("authId",AUTH_ID);
            params.put("apiKey",AUTH_KEY);

            params.put("communityCode",COMMUNITY_CODE);

            String res = HttpClient.get(HOST_URL+"/EntranceDevice/audioAd",params);
            LogUtil.d("AudioUpdateService","result:"+res);
            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }

    /**
     * The whole body, map building included, sits inside the try, so any failure gives an empty
     * JsonObject.
     */
    public JsonObject uploadAdRecords(JsonArray records) {
        try {
            Map<String,Object> params=new HashMap<String,Object>();
            params.put("device",DEVICE_ID);
            params.put("deviceVersion",DEVICE_VERSION);
            params.put("authId",AUTH_ID);
            params.put("apiKey",AUTH_KEY);
            params.put("communityCode",COMMUNITY_CODE);
            params.put("records",records);
            String res = HttpClient.post(HOST_URL+"/AdOrder/uploadAdRecord",params);
            return new JsonParser().parse(res).getAsJsonObject();
        }catch (Exception e){
            e.printStackTrace();
            return new JsonObject();
        }
    }
}
