/*
 * Builds every control-server call in three steps: create a request carrying an API method name
 * and the stored credentials, add device fields and the call's arguments, then send it and turn
 * the JSON reply into a QuatavanApiResponse. Every call reads the public static settings that
 * loadConfig copies from the "quatavan_conf" preferences and from the application object.
 * getInstance, or an explicit loadConfig, must therefore run before any request, or the URL and
 * credentials are empty strings. Most requests go to API_URL through HttpClient.post. The image
 * uploads go through OkHttpClientUtil as multipart posts, syncServerTime builds a URL next to
 * API_URL, and getAppVersionUrl fetches any URL with a GET. The instance keeps no fields of its
 * own.
 */
package com.quatavan.base.quatavan;

import android.content.SharedPreferences;
import android.util.Log;

import cn.quatavan.utils.CryptoUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quatavan.base.common.HttpClient;
import com.quatavan.base.common.OkHttpClientUtil;
import com.quatavan.base.common.Options;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Map;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Client for the control server. Each call builds a QuatavanApiRequest from a method name plus
 * AUTH_ID and AUTH_KEY, posts it to API_URL and parses the reply into a QuatavanApiResponse. Most
 * calls turn any exception from sending or parsing into createErrorResponse, so callers get a
 * response object instead of an exception. The file uploads and getAppVersionUrl behave
 * differently, as noted on them.
 */
public class JlbControlApi {
    /**
     * Single shared instance, set once under the class lock in getInstance. It carries no state;
     * every setting lives in the static fields below.
     */
    private static JlbControlApi instance;

    /**
     * Every request method reads these settings at the moment it builds its request. They are
     * empty strings until loadConfig runs, and because they are public and not final, any code can
     * also overwrite them directly.
     */
    public static String API_URL = "";
    public static String AUTH_KEY = "";
    public static String AUTH_ID = "";
    public static String DEVICE_ID = "";
    public static String DEVICE_VERSION ="";
    public static String COMMUNITY_CODE = "";


    /**
     * Creates the instance lazily. loadConfig runs only when the instance
     * is first created, so later changes to the stored settings need an explicit loadConfig call.
     */
    public static synchronized JlbControlApi getInstance() {
        // The check and the assignment cannot interleave between threads, because the whole method
        // holds the class monitor.
        if (instance == null) {
            instance = new JlbControlApi();
            // loadConfig locks JlbControlApi.class again while this method already holds it. Java
            // monitors are reentrant, so this does not block. A second thread calling getInstance
            // waits on the lock until loadConfig has filled the fields.
            loadConfig();
        }
        return instance;
    }

    /**
     * Refreshes every static setting in one pass. Keys missing from "quatavan_conf" come back as
     * empty strings, not null. Device id, version and community code come from the application
     * object, not from the preferences file.
     */
    public static void loadConfig() {
        // Uses the same monitor as the static synchronized getInstance, so a refresh never
        // overlaps with the first creation of the instance.
        synchronized (JlbControlApi.class) {
            // MODE_PRIVATE is a static Context constant reached through the instance here; it
            // opens the preferences file private to this app.
            SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", QuatavanApplication.getInstance().MODE_PRIVATE);
            API_URL = sp.getString("control_api_url", "");
            AUTH_KEY = sp.getString("auth_key","");
            AUTH_ID = sp.getString("auth_id","");
            // These three values are copied from the application only when loadConfig runs. A
            // community code changed there reaches COMMUNITY_CODE only after another loadConfig
            // call.
            DEVICE_ID = QuatavanApplication.getInstance().getDeviceId_2();
            DEVICE_VERSION = QuatavanApplication.getInstance().getVersion();
            COMMUNITY_CODE = QuatavanApplication.getInstance().getCommunityCode();
        }
    }

    /**
     * Each value is the method name passed as the first argument to createWithDefaultValue, so it
     * travels inside the request. Editing a string changes what the server is asked for, while
     * renaming a Java constant does not. The JlbApp, JlbControl and JlbEntrance prefixes all go to
     * the same API_URL.
     */
    public static final String API_CREATE_SIGN = "JlbApp.CreateSign";
    public static final String API_SAVE_CALL = "JlbControl.SaveCall";
    public static final String API_CALL_STATE_CHANGE = "JlbControl.CallStateChange";
    public static final String API_CALL_OPEN = "JlbApp.CallOpen";
    public static final String API_GET_MINI_PROGRAM = "JlbControl.GetMiniProgram";
    public static final String API_QUERY_CALL_RESULT = "JlbControl.QueryCallResult";
    public static final String API_YUNZXCALL_STATE_CHANGE = "JlbControl.YunzxCallStateChange";
    public static final String API_GET_CLIENT = "JlbControl.GetClient";
    public static final String API_GET_DEVICE = "JlbControl.GetEntranceDevice";
    public static final String API_GET_COMMUNITY_ADS = "JlbControl.GetCommunityAds";
    public static final String API_UPLOAD_FACE_IMAGE_V2 = "JlbControl.UploadUserFaceImage";
    public static final String API_UPLOAD_FACE_IMAGE_V3 = "JlbControl.UploadUserFaceImageV3";
    public static final String API_GET_COMMUNITY_STATE = "JlbControl.GetCommunityState";
    public static final String API_GET_COMMUNITY_STATE_V2 = "JlbControl.GetCommunityStateV2";
    public static final String API_GET_OFFLINE_TECHNICIAN_DATA = "JlbControl.GetTechnicianOfflineDatas";
    public static final String API_GET_IDENTITY_OFFLINE_DATA = "JlbControl.DownloadIdentityStateOfflineData";
    public static final String API_BINDING_COMMUNITY = "JlbControl.EntranceDeviceBindCommunity";
    public static final String API_GET_TECH_PARTNER_COMMUNITIES = "JlbControl.GetTechPartnerCommunityList";
    public static final String API_GET_TECH_AUTHTYPES = "JlbControl.GetEntranceDeviceTechAuthTypes";
    public static final String API_GET_GUARD_APP_VERSION = "JlbControl.GetGuardAppVersion";
    public static final String API_GET_DEVICE_RELATED = "JlbControl.GetEntranceDeviceRelated";
    public static final String API_GET_OFFLINE_TECHNICIAN_DATA_V2 = "JlbControl.GetTechnicianOfflineDataV2";
    public static final String API_GET_OFFLINE_TECHNICIAN_DATA_V3 = "JlbControl.GetTechnicianOfflineDataV3";
    public static final String API_GET_SAVE_UPLOAD_CONFIG = "JlbControl.GetSaveUploadConfig";
    public static final String API_SAVE_YUNZXCALL = "JlbControl.SaveYunzxCall";
    public static final String API_UPLOAD_FACE_RECORD_IMAGE = "JlbControl.UploadUserFaceRecordImage";
    public static final String API_GET_USER_FACE_RECORD_ENROLL_STATUS = "JlbControl.GetUserFaceRecordEnrollStatus";
    public static final String API_CREATE_FACE_RECORD = "JlbControl.CreateFaceRecord";
    public static final String API_GET_IDENTITY_OFFLINE_DATA_V2 = "JlbControl.DownloadIdentityStateOfflineDataV2";
    public static final String API_SYNC_DEVICE_SETTING = "JlbControl.SyncDeviceSetting";
    /**
     * These two use the JlbEntrance prefix but are still posted to API_URL like the rest.
     */
    public static final String API_UPLOAD_MAC_ADDRESS = "JlbEntrance.UploadBToothMac";
    public static final String API_SONIC_GET_ENGINEERID = "JlbEntrance.GetSonicEngineerId";
    public static final String API_GET_ACCOUNT_INFO = "JlbControl.GetAccountInfo";


    /**
     * Sends the device id under the key "device", not "deviceId", together with the MAC string,
     * and sends no deviceVersion. The key names differ between calls, so copying a line from
     * another method must keep this method's exact key.
     */
    public QuatavanApiResponse upLoadMacAddress(String macaddress)
    {
        // Logs at verbose level under the BToothService tag, including the MAC address and the
        // target URL, which helps when API_URL is still empty.
        Log.v("BToothService","--- enter JlbControlApi upLoadMacAddress ---");
        Log.v("BToothService","---- macAddress is:" + macaddress);
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_UPLOAD_MAC_ADDRESS, AUTH_ID, AUTH_KEY);

        request.addData("device", DEVICE_ID);
        request.addData("macAddress", macaddress);
        try {
            Log.v("BToothService","----- API_URL is ---:" + API_URL);
            String res = HttpClient.post(API_URL, request.getRequestMap());
            // Gson returns null when the body is null or empty, so a caller can receive null here
            // instead of the error response.
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            Log.v("BToothService","--------- JlbControlApi upLoadMacAddress() error ------");
            Log.v("BToothService","" + e.toString());
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends the device id and the caller's password under "totpPassword". The log line before the
     * request records only that a password arrived, not its value.
     */
    public QuatavanApiResponse GetSonicEngineerId(String setupuipassword)
    {
        Log.v("WaveService","--- enter JlbControlApi GetSonicEngineerId ---");
        Log.v("WaveService","---- setupuipassword received");
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_SONIC_GET_ENGINEERID, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("totpPassword", setupuipassword);

        try {

            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            Log.v("WaveService","--------- JlbControlApi GetSonicEngineerId error ------");
            Log.v("WaveService","" + e.toString());
            return QuatavanApiResponse.createErrorResponse();
        }

    }

    /**
     * Sends both the account id and the phone as given. Neither is checked, so a null argument
     * goes straight to addData.
     */
    public QuatavanApiResponse getAccountInfo(BigInteger accountId,String phone){
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_ACCOUNT_INFO, AUTH_ID, AUTH_KEY);
        request.addData("device", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("phone", phone);
        // The id is added as a BigInteger rather than a string, so its form in the request is left
        // to QuatavanApiRequest.
        request.addData("accountId", accountId);
        try{
            String res = HttpClient.post( API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }


    /**
     * No device id is sent here, only the voip id, the app version and the caller's timestamp
     * string. The timestamp is passed through unchanged and is not generated in this method.
     */
    public QuatavanApiResponse createSign(String voipId,String timestamp) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_CREATE_SIGN, AUTH_ID, AUTH_KEY);
        request.addData("voipId", voipId);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("timestamp", timestamp);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Identifies the call by the four values callId, key, callerId and calledId. queryCallResult
     * and callStateChange send the same four keys, so later calls refer to the same call by
     * repeating these values.
     */
    public QuatavanApiResponse saveCall(String callId,String key,String callerId,String calledId) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_SAVE_CALL, AUTH_ID, AUTH_KEY);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("callerId", callerId);
        request.addData("calledId", calledId);
        request.addData("callId", callId);
        request.addData("key", key);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    public QuatavanApiResponse saveYunzxCall(String callId,String phone) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_SAVE_YUNZXCALL, AUTH_ID, AUTH_KEY);
        // The request is logged right after creation, before any addData, so that log line shows
        // it without the call fields. The four values are logged separately below.
        LogUtil.d("Yunzx",request);
        LogUtil.d("Yunzx",DEVICE_VERSION);
        LogUtil.d("Yunzx",DEVICE_ID);
        LogUtil.d("Yunzx",callId);
        LogUtil.d("Yunzx",phone);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("deviceId", DEVICE_ID);
        request.addData("callId", callId);
        request.addData("phone", phone);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Unlike saveCall, this sends no "key" field. The result is a caller-supplied string sent
     * unchanged.
     */
    public QuatavanApiResponse callOpen(String callId,String callerId,String calledId,String result) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_CALL_OPEN, AUTH_ID, AUTH_KEY);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("callId", callId);
        request.addData("callerId", callerId);

        request.addData("calledId", calledId);
        request.addData("result", result);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }


    public QuatavanApiResponse queryCallResult(String callId,String key,String callerId,String calledId) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_QUERY_CALL_RESULT, AUTH_ID, AUTH_KEY);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("callerId", callerId);

        request.addData("calledId", calledId);
        request.addData("callId", callId);
        request.addData("key", key);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Uses an inline method name rather than one of the constants above, and sends only the
     * version and the phone.
     */
    public QuatavanApiResponse sendLoginCode(String phone) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue("JlbApp.SendLoginCode", AUTH_ID, AUTH_KEY);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("phone", phone);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * state is a boxed Integer, so a null state is passed to addData as it is.
     */
    public QuatavanApiResponse callStateChange(String callId,String key,String callerId,String calledId,Integer state) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_CALL_STATE_CHANGE, AUTH_ID, AUTH_KEY);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("callerId", callerId);

        request.addData("calledId", calledId);
        request.addData("callId", callId);
        request.addData("key", key);
        request.addData("state", state);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * The parameter res holds result text, not the reply. The reply is stored in a local named
     * response so the two do not clash.
     */
    public QuatavanApiResponse yunzxCallStateChange(String yzxCallId,String callId,Integer state,String res) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_YUNZXCALL_STATE_CHANGE, AUTH_ID, AUTH_KEY);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("callId", callId);
        request.addData("yzxCallId", yzxCallId);
        request.addData("state", state);
        // isNotEmpty is false for both null and "", so in those cases the "result" key is left out
        // entirely rather than sent empty. For example, res "" gives no result key, while res
        // "done" sends result=done.
        if (StringUtils.isNotEmpty(res)){
            request.addData("result", res);
        }
        try {
            String response = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(response, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends the version and the device id under "deviceId".
     */
    public QuatavanApiResponse getClient() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_CLIENT, AUTH_ID, AUTH_KEY);
        request.addData("deviceVersion",DEVICE_VERSION);
        request.addData("deviceId", DEVICE_ID);
        try {
            String res = HttpClient.post( API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Uses the "device" key and a fixed type of 1, sent as a number.
     */
    public QuatavanApiResponse getCommunityAds() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_COMMUNITY_ADS, AUTH_ID, AUTH_KEY);
        request.addData("device", DEVICE_ID);
        request.addData("deviceVersion",DEVICE_VERSION);
        request.addData("type", 1);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Same fields as getClient, differing only in the method name.
     */
    public QuatavanApiResponse getDevice() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_DEVICE, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion",DEVICE_VERSION);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Posts to API_URL with only the device id. syncServerTime, by contrast, posts to a path built
     * from API_URL.
     */
    public QuatavanApiResponse getServerTime() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue("JlbControl.GetServerTime", AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        try {
            String res = HttpClient.post( API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends a GET to any caller-supplied URL with the given parameter map. It adds no method name
     * and no credentials and returns the raw body without parsing. Any exception turns into null
     * rather than an error response, so callers must check for null.
     */
    public String getAppVersionUrl(String url, Map params) {
        try {
            String res = HttpClient.get(url, params);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Computes the file's MD5, marks the image slot in the data with a token, then posts the data
     * and the file together as one multipart request.
     */
    public QuatavanApiResponse uploadFaceImageV2(String accountId, String faceCode, int type,String fileFieldName,
                                            File imageFile) {
        try {
            QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_UPLOAD_FACE_IMAGE_V2, AUTH_ID, AUTH_KEY);
            request.addData("deviceId", DEVICE_ID);
            request.addData("deviceVersion", DEVICE_VERSION);
            request.addData("accountId", accountId);
            request.addData("faceCode", faceCode);
            request.addData("type", type);
            // md5File reads the whole file. The digest is lowercased before sending, so its letter
            // case does not depend on what md5File returns. An IOException from reading lands in
            // the catch below.
            request.addData("md5", CryptoUtil.md5File(imageFile).toLowerCase());
            JsonObject obj = new JsonObject();
            // The object {"@token":"@file:1"} sits in the data where the image belongs. The same
            // "@file:1" string is passed to singleFilePost below, and that shared string ties the
            // data field to the file part, so changing one means changing the other.
            obj.addProperty("@token", "@file:1");
            request.addData("imageFile", obj);

            // The content type is always "image/jpeg", whatever the file holds. The multipart
            // field name comes from the caller.
            Response response = OkHttpClientUtil.singleFilePost(API_URL, "@file:1", imageFile, fileFieldName,
                    "image/jpeg", request);
            // body().string() reads the whole reply into memory. An IOException while reading it
            // is caught below like a send failure.
            return new Gson().fromJson(response.body().string(), QuatavanApiResponse.class);
        } catch (IOException e) {
            e.printStackTrace();
            return QuatavanApiResponse.createEmptyResponse();
        }
    }

    /**
     * Identical to uploadFaceImageV2 except for the method name constant, so a change to one
     * usually needs the same change here.
     */
    public QuatavanApiResponse uploadFaceImageV3(String accountId, String faceCode, int type,String fileFieldName,
                                              File imageFile) {
        try {
            QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_UPLOAD_FACE_IMAGE_V3, AUTH_ID, AUTH_KEY);
            request.addData("deviceId", DEVICE_ID);
            request.addData("deviceVersion", DEVICE_VERSION);
            request.addData("accountId", accountId);
            request.addData("faceCode", faceCode);
            request.addData("type", type);
            request.addData("md5", CryptoUtil.md5File(imageFile).toLowerCase());
            JsonObject obj = new JsonObject();
            obj.addProperty("@token", "@file:1");
            request.addData("imageFile", obj);

            Response response = OkHttpClientUtil.singleFilePost(API_URL, "@file:1", imageFile, fileFieldName,
                    "image/jpeg", request);
            return new Gson().fromJson(response.body().string(), QuatavanApiResponse.class);
        } catch (IOException e) {
            e.printStackTrace();
            return QuatavanApiResponse.createEmptyResponse();
        }
    }

    public QuatavanApiResponse syncServerTime() {
        // The method name is empty because the target is a fixed path, not a named API method. The
        // request still carries the credentials and the device id.
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue("", AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        try {
            // The URL keeps API_URL up to its last slash and appends a fixed path, for example
            // "a/b/c" becomes "a/b/ServerTime/SynServerTime". If API_URL is empty or has no slash,
            // lastIndexOf gives -1 and substring throws. That exception is caught below and
            // returns the error response.
            int index = API_URL.lastIndexOf('/');
            String url = API_URL.substring(0, index) + "/ServerTime/SynServerTime";
            String res = HttpClient.post(url, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Reads the device id and community code from the application at call time instead of using
     * DEVICE_ID and COMMUNITY_CODE, so a new community code counts here even before loadConfig
     * runs again. It sends no deviceVersion, and it sends the code under "code".
     */
    public QuatavanApiResponse getCommunityState() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_COMMUNITY_STATE, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", QuatavanApplication.getInstance().getDeviceId_2());
        request.addData("code", QuatavanApplication.getInstance().getCommunityCode());

        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends the same fields as getCommunityState; only the method name differs.
     */
    public QuatavanApiResponse getCommunityStateV2() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_COMMUNITY_STATE_V2, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", QuatavanApplication.getInstance().getDeviceId_2());
        request.addData("code", QuatavanApplication.getInstance().getCommunityCode());

        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends only the device id and version, with no time or limit, unlike the V2 and V3 variants.
     */
    public QuatavanApiResponse getOfflineTechnicians() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_OFFLINE_TECHNICIAN_DATA, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);

        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * The caller's timestamp goes under the key "lastedUpdateTime", spelled exactly so, together
     * with the limit. Both are sent as given, with no range check.
     */
    public QuatavanApiResponse getOfflineTechniciansV2(long update_time, int limit) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_OFFLINE_TECHNICIAN_DATA_V2, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("lastedUpdateTime", update_time);
        request.addData("limit",limit);

        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Same as V2 plus "faceVersion", taken from the version parameter.
     */
    public QuatavanApiResponse getOfflineTechniciansV3(long update_time, int limit,String version) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_OFFLINE_TECHNICIAN_DATA_V3, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("faceVersion", version);
        request.addData("lastedUpdateTime", update_time);
        request.addData("limit",limit);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * The device id is read from the application at call time. The community code comes from the
     * argument under "communityCode", not "code" as in getCommunityState.
     */
    public QuatavanApiResponse bindingCommunity(String code) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_BINDING_COMMUNITY, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", QuatavanApplication.getInstance().getDeviceId_2());
        request.addData("communityCode", code);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            // Logs the raw reply before parsing, so a body that Gson cannot parse still shows up
            // in the log. A failed post logs nothing here.
            LogUtil.d("setapi",res);
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends only the technician id, with no device id or version.
     */
    public QuatavanApiResponse getTechPartnerCommunities(String techId) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_TECH_PARTNER_COMMUNITIES, AUTH_ID, AUTH_KEY);
        request.addData("techId", techId);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends the technician id and the device id but no version.
     */
    public QuatavanApiResponse getTechAuthLevel(String techId) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_TECH_AUTHTYPES, AUTH_ID, AUTH_KEY);
        request.addData("techId", techId);
        request.addData("deviceId", DEVICE_ID);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * The JsonObject is added as a nested value under "deviceConfigs". syncDeviceSetting builds
     * the same body but uses a different method name.
     */
    public QuatavanApiResponse getDeviceRelated(JsonObject obj) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_DEVICE_RELATED, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("deviceConfigs", obj);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends only the device id and version.
     */
    public QuatavanApiResponse  getSaveUploadConfig() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_SAVE_UPLOAD_CONFIG, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Uses the "deviceId" key and a fixed type of 2. getCommunityAds, by contrast, uses "device"
     * and type 1.
     */
    public QuatavanApiResponse getMiniProgram() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_MINI_PROGRAM, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("type", 2);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Sends only the app version, with no device id.
     */
    public QuatavanApiResponse getGuardAppVersion() {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_GUARD_APP_VERSION, AUTH_ID, AUTH_KEY);
        request.addData("deviceVersion", DEVICE_VERSION);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * The community code is read from the application at call time. The image time, face version
     * and limit are sent as given, with the limit as a long.
     */
    public QuatavanApiResponse getUnsyncFullFaces(long lastedImageTime, String faceVersion, long limit) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_UNSYNC_FULL_FACES, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("communityCode",QuatavanApplication.getInstance().getCommunityCode());

        request.addData("imageTime", lastedImageTime);
        request.addData("faceVersion", faceVersion);
        request.addData("limit", limit);

        try {
            // Only this call passes an Options object. Every other post here uses HttpClient's
            // defaults, so the longer wait applies only to this request.
            Options options = new Options(5 * 60 * 1000);   //5分钟超时
            String res = HttpClient.post(API_URL, request.getRequestMap(), options);
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Declared below its first use, which Java allows because the method reads the static field at
     * run time.
     */
    public static final String API_GET_UNSYNC_FULL_FACES = "JlbControl.GetUnsyncFullFaces";

    public QuatavanApiResponse uploadFaceRecordImage(String accountId, String faceRecordId, int type,String fileFieldName,
                                              File imageFile) {
        try {
            QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_UPLOAD_FACE_RECORD_IMAGE, AUTH_ID, AUTH_KEY);
            request.addData("deviceId", DEVICE_ID);
            request.addData("deviceVersion", DEVICE_VERSION);
            request.addData("accountId", accountId);
            request.addData("recordId", faceRecordId);
            request.addData("type", type);
            request.addData("md5", CryptoUtil.md5File(imageFile).toLowerCase());
            JsonObject obj = new JsonObject();
            obj.addProperty("@token", "@file:1");
            request.addData("imageFile", obj);

            Response response = OkHttpClientUtil.singleFilePost(API_URL, "@file:1", imageFile, fileFieldName,
                    "image/jpeg", request);
            return new Gson().fromJson(response.body().string(), QuatavanApiResponse.class);
        } catch (IOException e) {
            e.printStackTrace();
            return QuatavanApiResponse.createEmptyResponse();
        }
    }

    /**
     * Uses the same "recordId" key as uploadFaceRecordImage, so an id sent there can be queried
     * here.
     */
    public QuatavanApiResponse getFaceRecordEnrollStatus(String faceRecordId) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_USER_FACE_RECORD_ENROLL_STATUS, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);

        request.addData("recordId", faceRecordId);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Apart from the device fields, sends only the account id.
     */
    public QuatavanApiResponse createFaceRecord(String accountId) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_CREATE_FACE_RECORD, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);

        request.addData("accountId", accountId);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * The community code is read from the application at call time. The time and limit are longs,
     * sent under "lastedDownloadTime" and "limit".
     */
    public QuatavanApiResponse getIdentityOfflineData(long lastedDownloadTime,long limit) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_IDENTITY_OFFLINE_DATA, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("communityCode", QuatavanApplication.getInstance().getCommunityCode());
        request.addData("lastedDownloadTime", lastedDownloadTime);
        request.addData("limit",limit);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Builds the same request as getIdentityOfflineData apart from the method name.
     */
    public QuatavanApiResponse getIdentityOfflineDataV2(long lastedDownloadTime,long limit) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_GET_IDENTITY_OFFLINE_DATA_V2, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("communityCode", QuatavanApplication.getInstance().getCommunityCode());
        request.addData("lastedDownloadTime", lastedDownloadTime);
        request.addData("limit",limit);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }

    /**
     * Same body shape as getDeviceRelated, with the config object under "deviceConfigs", but sent
     * as a different method.
     */
    public QuatavanApiResponse syncDeviceSetting(JsonObject deviceConfig) {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(API_SYNC_DEVICE_SETTING, AUTH_ID, AUTH_KEY);
        request.addData("deviceId", DEVICE_ID);
        request.addData("deviceVersion", DEVICE_VERSION);
        request.addData("deviceConfigs", deviceConfig);
        try {
            String res = HttpClient.post(API_URL, request.getRequestMap());
            return new Gson().fromJson(res, QuatavanApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return QuatavanApiResponse.createErrorResponse();
        }
    }
}
