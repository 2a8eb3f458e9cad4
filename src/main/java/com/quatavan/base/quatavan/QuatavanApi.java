/*
 * Sends the device's calls to the community server and turns each reply into a response object.
 * getInstance creates the object once and copies the saved server address, auth pair, device
 * identity and community code into static fields. createRequest reads those fields each time a
 * request is built, so a later loadConfig or resetCommunityApiAndCode affects every following call
 * without a new instance. Paged sync calls go through createPageRequest, which adds an update-time
 * value and a page size to the common fields. Every public call ends in post, which never lets an
 * exception out and logs the api name on failure.
 */
package com.quatavan.base.quatavan;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.base.common.HttpClient;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * Client for the community server at the "api_url" setting, built like JlbControlApi: each call
 * puts its fields into a signed QuatavanApiRequest, posts it to API_URL and parses the reply into a
 * QuatavanApiResponse. A failed send, an unparsable or empty reply gives createErrorResponse.
 * Every request carries deviceId, deviceVersion and communityCode besides its own fields; times
 * go as unix seconds.
 */
public class QuatavanApi {
    private static final String TAG = "QuatavanApi";

    /**
     * Created on first use by getInstance under the class lock; the object has no fields of its
     * own, so every value it sends comes from the static fields below.
     */
    private static QuatavanApi instance;

    /**
     * Empty until loadConfig runs; the settings screens call it again after each change.
     */
    private static String API_URL = "";
    /**
     * Passed with AUTH_ID to createWithDefaultValue for each request; like the other settings it
     * stays empty until loadConfig runs.
     */
    private static String AUTH_KEY = "";
    public static String AUTH_ID = "";
    /**
     * Never null once loadConfig has run, because defaultString turns a missing id into an empty
     * string, so requests send an empty deviceId rather than null.
     */
    private static String DEVICE_ID = "";
    private static String DEVICE_VERSION = "";
    /**
     * Taken from getCommunityCode as returned, without defaultString, and blanked by
     * resetCommunityApiAndCode.
     */
    public static String COMMUNITY_CODE = "";

    /**
     * Each name below becomes the api of a request through createWithDefaultValue, and post writes
     * it into the log line when a call fails.
     */
    private static final String API_TEST = "Community.Test";
    private static final String API_AUTH_COMMUNITY_DEVICE = "Community.AuthCommunityDevice";
    private static final String API_GET_AVAILABLE_ENTRANCES = "Community.GetDeviceAvailableEntrances";
    private static final String API_BIND_ENTRANCE = "Community.BindEntrance";
    private static final String API_GET_ENTRANCE_DEVICE = "Community.GetEntranceDevice";
    private static final String API_UNBIND_COMMUNITY = "Community.UnBindCommunity";
    private static final String API_UNBIND_COMMUNITY_AND_PARTNER = "Community.UnBindCommunityAndPartner";
    private static final String API_VERIFY_PASSWORD = "Community.VerifyPassword";
    private static final String API_VERIFY_WAVE_PASSWORD = "Community.VerifyWavePassword";
    private static final String API_VERIFY_FACE_CODE = "Community.VerifyFaceCode";
    private static final String API_VERIFY_FACE_CODE_ATTENDANCE = "Community.VerifyFaceCodeAttendance";
    private static final String API_VERIFY_PHONE = "Community.VerifyPhone";
    private static final String API_VERIFY_HOUSE = "Community.VerifyHouse";
    private static final String API_CHECK_JKM_QR_CODE = "Community.CheckJkmQrCode";
    private static final String API_GET_BUILDINGS = "Community.GetBuildings";
    private static final String API_GET_HOUSES = "Community.GetHouses";
    private static final String API_CALL_PROPERTY = "Community.CallProperty";
    private static final String API_GET_PMACHINE_ACCOUNT = "Community.GetPMachineAccount";
    private static final String API_GET_NEW_VERSION = "Community.GetNewVersion";
    private static final String API_SAVE_OPEN_RECORD = "Community.SaveOpenRecord";
    private static final String API_SAVE_SYNC_OPEN_RECORD_LIST = "Community.SaveSyncOpenRecordList";
    private static final String API_SAVE_OPEN_IMAGE = "Community.SaveOpenImage";
    /**
     * These offline-sync names, and the resident-faces one, are sent with createPageRequest's
     * update time and page size.
     */
    private static final String API_GET_HOUSES_OFFLINE_V5 = "Community.GetHousesOfflineDatasV5";
    private static final String API_GET_KEYS_OFFLINE_V5 = "Community.GetKeysOfflineDatasV5";
    private static final String API_GET_RESIDENTS_OFFLINE_V3 = "Community.GetResidentsOfflineDatasV3";
    private static final String API_GET_PROPERTY_MEMBERS_OFFLINE_V2 = "Community.GetPropertyMembersOfflineDatasV2";
    private static final String API_GET_VISITOR_MEMBERS_OFFLINE = "Community.GetVisitorMembersOfflineDatas";
    private static final String API_GET_BUILDING_FLOORS = "Community.GetBuildingFloorsByDevice";
    private static final String API_GET_RESIDENT_FACES_OFFLINE = "Community.GetResidentFacesOfflineData";
    private static final String API_GET_UNSYNC_FACES = "Community.GetUnsyncFaces";

    /**
     * loadConfig runs only when the object is first created; later calls do not reread the
     * settings, so a changed setting needs an explicit loadConfig.
     */
    public static synchronized QuatavanApi getInstance() {
        if (instance == null) {
            instance = new QuatavanApi();
            loadConfig();
        }
        return instance;
    }

    /**
     * Rereads all six fields on each call; a key missing from "quatavan_conf" becomes an empty
     * string, and a null device id or version becomes an empty string through defaultString.
     */
    public static synchronized void loadConfig() {
        SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);
        API_URL = sp.getString("api_url", "");
        AUTH_KEY = sp.getString("auth_key", "");
        AUTH_ID = sp.getString("auth_id", "");
        DEVICE_ID = StringUtils.defaultString(QuatavanApplication.getInstance().getDeviceId_2());
        DEVICE_VERSION = StringUtils.defaultString(QuatavanApplication.getInstance().getVersion());
        COMMUNITY_CODE = QuatavanApplication.getInstance().getCommunityCode();
    }

    /**
     * Forgets the community server and code in memory, as unbinding and factory reset blank them
     * in the stored settings.
     */
    public static synchronized void resetCommunityApiAndCode() {
        // Only the address and code are cleared; the auth pair and device fields keep their
        // values, and later calls use an empty URL until loadConfig reloads the settings.
        API_URL = "";
        COMMUNITY_CODE = "";
    }

    /**
     * Posts to the URL under test instead of the saved one.
     */
    public QuatavanApiResponse testApiUrl(String url) {
        // The request still carries the stored auth pair and community code; only the target
        // differs, and the whole response is returned rather than just its data.
        return post(url, createRequest(API_TEST));
    }

    /**
     * Asks a community server that is not bound yet to accept this device. communityUrl is the
     * server's address without "/api"; the reply's data is returned, or an empty object on failure.
     */
    public JsonObject authCommunityDevice(String communityUrl) {
        // Only "/api" is appended, so a communityUrl that already ends with a slash yields a
        // double slash in the path.
        QuatavanApiResponse response = post(communityUrl + "/api", createRequest(API_AUTH_COMMUNITY_DEVICE));
        // Any failure, whether a send error or a reply that is not a success, becomes an empty
        // JsonObject, so the return value does not tell the caller why it failed.
        return response.isSuccess() ? response.getDataJson() : new JsonObject();
    }

    public QuatavanApiResponse getDeviceAvailableEntrances() {
        return post(API_URL, createRequest(API_GET_AVAILABLE_ENTRANCES));
    }

    public QuatavanApiResponse bindEntrance(String entranceId, String location) {
        QuatavanApiRequest request = createRequest(API_BIND_ENTRANCE);
        request.addData("entranceId", entranceId);
        request.addData("location", location);
        return post(API_URL, request);
    }

    public QuatavanApiResponse getEntranceDevice() {
        return post(API_URL, createRequest(API_GET_ENTRANCE_DEVICE));
    }

    public QuatavanApiResponse unBindCommunity() {
        return post(API_URL, createRequest(API_UNBIND_COMMUNITY));
    }

    public QuatavanApiResponse unBindCommunityAndPartner() {
        return post(API_URL, createRequest(API_UNBIND_COMMUNITY_AND_PARTNER));
    }

    public QuatavanApiResponse verifyPassword(String password) {
        QuatavanApiRequest request = createRequest(API_VERIFY_PASSWORD);
        request.addData("password", password);
        return post(API_URL, request);
    }

    public QuatavanApiResponse verifyWavePassword(String password) {
        QuatavanApiRequest request = createRequest(API_VERIFY_WAVE_PASSWORD);
        request.addData("password", password);
        return post(API_URL, request);
    }

    public QuatavanApiResponse verifyFaceCode(String faceCode) {
        QuatavanApiRequest request = createRequest(API_VERIFY_FACE_CODE);
        request.addData("faceCode", faceCode);
        return post(API_URL, request);
    }

    public QuatavanApiResponse verifyFaceCodeAttendance(String faceCode) {
        QuatavanApiRequest request = createRequest(API_VERIFY_FACE_CODE_ATTENDANCE);
        request.addData("faceCode", faceCode);
        return post(API_URL, request);
    }

    public QuatavanApiResponse verifyPhone(String phone, Date expireTime) {
        QuatavanApiRequest request = createRequest(API_VERIFY_PHONE);
        request.addData("phone", phone);
        // Times go as whole unix seconds: getTime() / 1000 truncates, for example 90500 ms becomes
        // 90. A null expireTime throws NullPointerException here, outside post's catch.
        request.addData("expireTime", expireTime.getTime() / 1000);
        return post(API_URL, request);
    }

    public QuatavanApiResponse verifyHouse(Long houseId, Date expireTime) {
        QuatavanApiRequest request = createRequest(API_VERIFY_HOUSE);
        request.addData("houseId", houseId);
        request.addData("expireTime", expireTime.getTime() / 1000);
        return post(API_URL, request);
    }

    public QuatavanApiResponse checkJkmQrCode(String qrCode) {
        QuatavanApiRequest request = createRequest(API_CHECK_JKM_QR_CODE);
        request.addData("qrCode", qrCode);
        return post(API_URL, request);
    }

    public QuatavanApiResponse getBuildings() {
        return post(API_URL, createRequest(API_GET_BUILDINGS));
    }

    public QuatavanApiResponse getHouses() {
        return post(API_URL, createRequest(API_GET_HOUSES));
    }

    public QuatavanApiResponse callProperty() {
        return post(API_URL, createRequest(API_CALL_PROPERTY));
    }

    public QuatavanApiResponse getPMachineAccount() {
        return post(API_URL, createRequest(API_GET_PMACHINE_ACCOUNT));
    }

    public QuatavanApiResponse getNewVersion() {
        return post(API_URL, createRequest(API_GET_NEW_VERSION));
    }

    /**
     * Fields as in the records of saveSyncOpenRecordList, plus the phone and device name.
     */
    public QuatavanApiResponse saveOpenRecord(String extra, Date openTime, Integer type, String phone,
                                              String deviceName, Integer result) {
        QuatavanApiRequest request = createRequest(API_SAVE_OPEN_RECORD);
        request.addData("extra", extra);
        // Same conversion to seconds as expireTime in verifyPhone; a null openTime throws before
        // anything is sent.
        request.addData("openTime", openTime.getTime() / 1000);
        request.addData("type", type);
        request.addData("phone", phone);
        request.addData("deviceName", deviceName);
        request.addData("result", result);
        return post(API_URL, request);
    }

    /**
     * The records go as a JSON array nested in the request data.
     */
    public QuatavanApiResponse saveSyncOpenRecordList(List<JsonObject> records) {
        QuatavanApiRequest request = createRequest(API_SAVE_SYNC_OPEN_RECORD_LIST);
        JsonArray array = new JsonArray();
        // An empty list still sends the call, with an empty records array.
        for (JsonObject record : records) {
            array.add(record);
        }
        // The array is attached to the request's data object through getData, under "records",
        // next to the fields createRequest added.
        request.getData().add("records", array);
        return post(API_URL, request);
    }

    public QuatavanApiResponse saveOpenImage(String openId, String image, String miniImage) {
        QuatavanApiRequest request = createRequest(API_SAVE_OPEN_IMAGE);
        request.addData("openId", openId);
        request.addData("image", image);
        request.addData("miniImage", miniImage);
        return post(API_URL, request);
    }

    public QuatavanApiResponse getHousesOfflineDatasV5(long lastedUpdateTime, int limit) {
        return post(API_URL, createPageRequest(API_GET_HOUSES_OFFLINE_V5, lastedUpdateTime, limit));
    }

    public QuatavanApiResponse getKeysOfflineDatasV5(long lastedUpdateTime, int limit) {
        return post(API_URL, createPageRequest(API_GET_KEYS_OFFLINE_V5, lastedUpdateTime, limit));
    }

    public QuatavanApiResponse getResidentsOfflineDatasV3(long lastedUpdateTime, int limit) {
        return post(API_URL, createPageRequest(API_GET_RESIDENTS_OFFLINE_V3, lastedUpdateTime, limit));
    }

    public QuatavanApiResponse getPropertyMembersOfflineDatasV2(long lastedUpdateTime, int limit) {
        return post(API_URL, createPageRequest(API_GET_PROPERTY_MEMBERS_OFFLINE_V2, lastedUpdateTime, limit));
    }

    public QuatavanApiResponse getVisitorMembersOfflineDatas(long lastedUpdateTime, int limit) {
        return post(API_URL, createPageRequest(API_GET_VISITOR_MEMBERS_OFFLINE, lastedUpdateTime, limit));
    }

    public QuatavanApiResponse getBuildingFloorsByDevice() {
        return post(API_URL, createRequest(API_GET_BUILDING_FLOORS));
    }

    /**
     * Paged like the other offline calls, with faceVersion added to the same data.
     */
    public QuatavanApiResponse getResidentFacesOfflineData(long lastedUpdateTime, int limit, String faceVersion) {
        QuatavanApiRequest request = createPageRequest(API_GET_RESIDENT_FACES_OFFLINE, lastedUpdateTime, limit);
        request.addData("faceVersion", faceVersion);
        return post(API_URL, request);
    }

    /**
     * Not paged: imageTime takes the place of the update-time value and no limit is sent.
     */
    public QuatavanApiResponse getUnsyncFaces(Integer imageTime, String faceVersion) {
        QuatavanApiRequest request = createRequest(API_GET_UNSYNC_FACES);
        request.addData("imageTime", imageTime);
        request.addData("faceVersion", faceVersion);
        return post(API_URL, request);
    }

    /**
     * Builds a request from the static fields as they are when it is called, so a request built
     * before loadConfig and one built after it can carry different values.
     */
    private static QuatavanApiRequest createRequest(String api) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(api, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("communityCode", COMMUNITY_CODE);
        return request;
    }

    /**
     * lastedUpdateTime and limit are added unchanged as numbers after the common fields.
     */
    private static QuatavanApiRequest createPageRequest(String api, long lastedUpdateTime, int limit) {
        QuatavanApiRequest request = createRequest(api);
        request.addData("lastedUpdateTime", lastedUpdateTime);
        request.addData("limit", limit);
        return request;
    }

    private static QuatavanApiResponse post(String url, QuatavanApiRequest request) {
        try {
            // getRequestMap is the same map that OkHttpClientUtil.singleFilePost sends as
            // multipart fields; here it goes through HttpClient.post instead.
            String res = HttpClient.post(url, request.getRequestMap());
            // A new Gson is made for each call and maps the reply by field name; a reply that is
            // not JSON throws JsonSyntaxException, which the catch below handles.
            QuatavanApiResponse response = new Gson().fromJson(res, QuatavanApiResponse.class);
            // Gson's fromJson returns null for an empty reply, which is why null is checked here.
            return response != null ? response : QuatavanApiResponse.createErrorResponse();
        } catch (Exception e) {
            // Only the exception's toString is logged, not its stack trace; the caller sees just
            // the error response.
            LogUtil.e(TAG, request.getApi() + " failed: " + e);
            return QuatavanApiResponse.createErrorResponse();
        }
    }
}
