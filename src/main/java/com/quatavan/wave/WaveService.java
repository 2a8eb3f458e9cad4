/*
 * Takes wave-code strings delivered as intents, sorts them by length and two-letter prefix, and
 * then either checks them locally against a time-based one-time password or sends them to the
 * server for verification. Eight-character codes go straight to the server. Fourteen-character
 * codes that start with "ST" or "DO", and whose characters 2–7 match the tail of the stored device
 * id, are checked offline first. Other codes of 9 to 16 characters pass a body-temperature check
 * before the server call. Outcomes are reported as OpenLog objects carried in broadcasts, and
 * settings or face-enrolment screens are opened through AppManager.
 */
package com.quatavan.wave;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import cn.quatavan.utils.GsonUtil;
import cn.quatavan.utils.HOTP;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.access.UserFaceStore;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.quatavan.QuatavanApiResponse;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.common.AppManager;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.OpenLog;
import com.quatavan.db.OfflineManager;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.temperature.TemperatureManager;
import com.quatavan.ui.support.Toast;
import com.quatavan.util.LogUtil;
import com.quatavan.util.NetWorkUtils;
import com.quatavan.util.TimeUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OpenAuthResultMethod through getOpenType, openSuccess and openFail, so every open log
 * built here is tagged with the WavePassword open type.
 */
public class WaveService extends BaseService implements OpenAuthResultMethod {

    public static final String LOG_TAG = "WaveService";

    /**
     * Values compared against the server's "purposeType" field in verifyPassword: 1, 3 and 5 open
     * the door with floors, 2 starts face enrolment, and 4 is a device-level open that also
     * changes the log text.
     */
    public static final int PURPOSE_TYPE_USER_PASSWORD = 1;
    public static final int PURPOSE_TYPE_USER_FACE = 2;
    public static final int PURPOSE_TYPE_PROPERTY_PASSWORD = 3; //物业声波开门
    public static final int PURPOSE_TYPE_DEVICE_OPEN = 4; //门禁声波开门
    public static final int PURPOSE_TYPE_VISITOR_PASSWORD = 5;

    /**
     * Two-letter prefixes recognised by getWaveType; only ST and DO change routing in process,
     * while FE and OP codes are treated like any other 14-character code.
     */
    public static final String WAVE_TYPE_SETTING = "ST";

    // 声波采集人脸
    public static final String WAVE_TYPE_FACE_ENROLL = "FE";

    // 门禁音频开门
    public static final String WAVE_TYPE_DEVICE_OPEN = "DO";

    // 声波开门
    public static final String WAVE_TYPE_OPEN = "OP";

    // 测试声波开门账号
    private static final String testFrogAccountId = null;
    // 测试铭文
    private static final String testWaveCode = "664090519660";

    /**
     * Set in onCreate and used by verifyPassword, so no server verification can run before
     * onCreate.
     */
    private QuatavanApiService quatavanApiService;

    public WaveService() {
        // Passes the worker name up to BaseService.
        super("WaveService");
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "声波服务初始化成功");
        super.onCreate();
        LogUtil.i(LOG_TAG, "onCreate");

        quatavanApiService = QuatavanApiService.getInstance();

        // Registers the wave-code action with BaseService's broadcast listener; onHandleIntent
        // acts only on this same action string.
        listenGlobalBroadcast(new IntentFilter("QUATAVAN_RECEIVE_WAVE_CODE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only by intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A switch on a null String throws NullPointerException, so intents without an action are
        // dropped first.
        if (intent.getAction() == null) {
            return;
        }
        Log.i(LOG_TAG, "声波服务接收到广播指令：" + intent.getAction());

        switch (intent.getAction()) {
            case "QUATAVAN_RECEIVE_WAVE_CODE":
                LogUtil.i(LOG_TAG, "接收到声波广播:" + intent.getStringExtra("code"));
                // The "code" extra may be absent; process rejects a null code through
                // StringUtils.isEmpty.
                process(intent.getStringExtra("code"));
                break;
        }
    }

    private void process(final String pwd) {
        LogUtil.i(LOG_TAG, "处理声波密码: " + pwd);
        // Only lengths 8 to 16 inclusive pass; null, empty and whitespace-only codes are rejected,
        // and so is a 7- or 17-character code, with just a log line.
        if (StringUtils.isEmpty(pwd)
                || StringUtils.isBlank(pwd)
                || pwd.length() < 8
                || pwd.length() > 16) {
            LogUtil.i(LOG_TAG, "声波密码异常, 忽略");
            return;
        }
        // Exactly eight characters go straight to the server, with no local check and no
        // temperature screening.
        if (pwd != null && pwd.length() == 8) { //用户声波密码的长度是8位
            LogUtil.d(LOG_TAG, "验证8位声波");
            verifyPassword(pwd);
        } else if (pwd != null && pwd.length() == 14) {//物业声波密码的长度是14位
            LogUtil.d(LOG_TAG, "验证开门命令");
            if (isSettingWave(pwd)
                    || isDeviceOpenWave(pwd)) {
                // substring(2, 8) takes the six characters right after the prefix, e.g.
                // "DOabcdef123456" gives "abcdef".
                String preCode1 = pwd.substring(2, pwd.length() - 6);
                LogUtil.i(LOG_TAG, "preCode is:" + preCode1);
                // The device id comes from the private "quatavan_conf" preferences; if it is empty
                // or shorter than six characters the code is dropped silently, with no open
                // result.
                SharedPreferences prefs = this.getSharedPreferences("quatavan_conf", MODE_PRIVATE);
                String deviceId = prefs.getString("device_id", "");
                if (deviceId.equals("")) return;
                if (deviceId.length() < 6) return;
                Log.v(LOG_TAG, "deviceId is:" + deviceId);
                // Takes the last six characters of the id, e.g. "XY12abcdef" gives "abcdef", which
                // matches the example above.
                String preCode2 = deviceId.substring(deviceId.length() - 6, deviceId.length());
                Log.v(LOG_TAG, "deviceId precode is:" + preCode2);
                if (preCode1.equals(preCode2)) {
                    // 判断设置命令
                    if (isSettingWave(pwd)) {
                        LogUtil.i(LOG_TAG, "检测到设置命令");
                        verifySetupUITotpWavePassword(pwd);
                    } else if (isDeviceOpenWave(pwd)) {
                        LogUtil.i(LOG_TAG, "检测到门禁开门的命令");
                        verifyDeviceTotpWavePassword(pwd);
                    }
                } else {
                    // A mismatch means the command targets another device, so it is dropped
                    // without any verification or log.
                    return;
                }
            } else {
                // Fourteen-character codes with any other prefix, FE and OP included, take the
                // temperature-then-server path.
                verifyTotpWavePassword(pwd);
            }

            return;
        } else {//乱码也尝试验证
            // Lengths 9–13, 15 and 16 also take the temperature-then-server path.
            verifyTotpWavePassword(pwd);
        }
    }

    /**
     * Uses the online or offline offset array from HOTP depending on connectivity, tries each
     * offset in order, and returns true at the first match; an empty array yields false.
     */
    private boolean verifyTotpInRange(final String accountId, final String wavePrefix, final String wavePassword) {
        int[] offsetRanges = NetWorkUtils.isNetworkConnected(this)
                ? HOTP.ONLINE_RANGE_OFFSET : HOTP.OFFLINE_RANGE_OFFSET;
        for (int offsetRange : offsetRanges
        ) {
            if (verifyTotpInManualRange(accountId, wavePrefix, wavePassword, offsetRange)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证指定时间窗口内的TOTP密码
     *
     * @param accountId     TOTP密钥
     * @param wavePrefix    声波密码的前缀
     * @param wavePassword  完整的声波密码
     * @param offsetRange   时间窗口偏移量（每个窗口300秒）
     *                      <p>
     *                      最终的token是 wavePrefix + totpData 的值
     * @return token是否与声波密码一致
     */
    private boolean verifyTotpInManualRange(final String accountId, final String wavePrefix,
                                            final String wavePassword, final int offsetRange) {
        try {
            // Moves the clock by whole 300-second windows, e.g. an offset of -1 subtracts 300,000
            // ms, so a code from the previous window can still match.
            long unixTime = TimeUtil.currentTimeMillis();
            unixTime += offsetRange * 300 * 1000;
            String secret = accountId;
            // The accountId argument is used directly as the TOTP secret, with the time taken from
            // TimeUtil rather than the system clock.
            String totpData = HOTP.generateAccurateTOTP(secret, unixTime, 300L);
            String token = new StringBuffer().append(wavePrefix).append(totpData).toString();

            LogUtil.d(LOG_TAG, "wave password: " + wavePassword);
            LogUtil.d(LOG_TAG, "totp    token: " + token);
            LogUtil.d(LOG_TAG, "range  offset: " + offsetRange);

            // The comparison needs full, case-sensitive equality between the prefix plus TOTP and
            // the whole received password.
            return token.equals(wavePassword);
        } catch (InvalidKeyException e) {
            LogUtil.e(LOG_TAG, e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(LOG_TAG, e);
        }
        return false;
    }

    // 设备id离线开门
    private void verifyDeviceTotpWavePassword(final String wavePassword) {
        String wavePrefix;
        try {
            // Strips the "DO" prefix and keeps the 12 characters that follow it.
            String password = wavePassword.substring(2, wavePassword.length());
            // This id comes from getDeviceId_2, not from the preferences value that process
            // compared, so both the prefix and the secret here follow the application's id.
            String deviceId = QuatavanApplication.getInstance().getDeviceId_2();
            String preCode2 = deviceId.substring(deviceId.length() - 6, deviceId.length());
            wavePrefix = preCode2;
            Log.d(LOG_TAG, "设备deviceId:" + preCode2);
            // The secret is the six-character tail followed by COMMUNITY_CODE, while the token
            // prefix stays the tail alone.
            deviceId = preCode2 + QuatavanApi.COMMUNITY_CODE;
            // prefix + TOTP equals the 12 characters only when their first six equal the tail and
            // the remainder equals the generated TOTP.
            if (verifyTotpInRange(deviceId, wavePrefix, password)) {
                LogUtil.d(LOG_TAG, "TOTP离线门禁开门声波验证成功");
                Bundle bundle = new Bundle();
                JsonObject extra = new JsonObject();
                extra.addProperty("wavePassword", wavePassword);
                extra.addProperty("deviceId", wavePrefix);
                // purposeType 4 makes openSuccess use the device-open log text, and offline 1
                // records that the code was verified locally.
                extra.addProperty("purposeType", PURPOSE_TYPE_DEVICE_OPEN);
                extra.addProperty("offline", 1);
                // The bundle is empty, so openSuccess sees no uploadOpenLog flag and marks the log
                // for upload.
                openSuccess(wavePassword, extra, bundle);
            } else {
                LogUtil.d(LOG_TAG, "TOTP离线门禁开门声波验证失败, 进入在线验证");
                // On a miss the whole 14-character code, "DO" included, is sent to the server
                // instead.
                verifyPassword(wavePassword);
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

    }

    private void verifySetupUITotpWavePassword(final String wavePassword) {
        try {
            // The first eight characters, prefix plus the six id characters (e.g. "STabcdef"),
            // become the token prefix, so the TOTP must equal the last six characters.
            String password = wavePassword.substring(0, 8);
            SharedPreferences prefs = this.getSharedPreferences("quatavan_conf", MODE_PRIVATE);
            // Unlike the device-open path, the secret here is the full stored device id.
            String deviceId = prefs.getString("device_id", "");
            if (deviceId.equals("")) {
                LogUtil.d(LOG_TAG, "TOTP门禁设置菜单验证失败");
                return;
            } else {
                if (deviceId.length() < 6) {
                    LogUtil.d(LOG_TAG, "TOTP门禁设置菜单验证失败");
                    return;
                }
            }
            // The full 14-character code is compared; a miss ends silently, with no server
            // fallback and no log entry.
            if (verifyTotpInRange(deviceId, password, wavePassword)) {
                LogUtil.d(LOG_TAG, "TOTP门禁设置菜单验证成功");
                // "0" is kept when offline or when the server does not answer "OK".
                String engineerId = "0";
                if (NetWorkUtils.isNetworkConnected(this)) {
                    LogUtil.d(LOG_TAG, "开始向服务器上查询声波密码对应的engineer");

                    JlbControlApi jlbControlApi = JlbControlApi.getInstance();
                    // A blocking call made on the worker thread; the response must carry "result",
                    // and also "engineerId" when the result is OK.
                    QuatavanApiResponse jr = jlbControlApi.GetSonicEngineerId(wavePassword);
                    if (jr.getDataJson().get("result").getAsString().equals("OK")) { // 0是离线的时候
                        engineerId = jr.getDataJson().get("engineerId").getAsString();
                    }
                }
                // The settings screen is opened only after a TOTP match, with whichever engineer
                // id was found.
                AppManager.startPreferenceActivity(this, engineerId);
            }
        } catch (Exception e) {
            LogUtil.d(LOG_TAG, "TOTP门禁设置菜单代码异常");
        }
    }


    private void verifyTotpWavePassword(final String wavePassword) {
        String wavePrefix;
        try {
            // Takes the first six characters as the account prefix; every code reaching here has
            // at least eight characters, so substring cannot fail.
            wavePrefix = wavePassword.substring(0, 6);
            Log.d(LOG_TAG, "声波识别到foggyAccountId:" + wavePrefix);
            // Temperature screening runs only when TemperatureManager reports it as enabled.
            if (TemperatureManager.getInstance().isTemperatureEnabled()) {
                String tp = TemperatureManager.getInstance().getCurrentTemperatureText();
                LogUtil.i(LOG_TAG, "current temperature: " + tp);

                JsonObject extra = new JsonObject();
                Bundle bundle = new Bundle();
                extra.addProperty("temperature", tp);
                // The reading is broadcast before the check, so listeners get it even when the
                // code is rejected.
                sendTp(String.valueOf(tp));

                // Float.valueOf throws NumberFormatException on non-numeric text; the catch below
                // then logs it and no open result is produced.
                if (!TemperatureManager.getInstance().isAllowedTemperature(Float.valueOf(tp))) {
                    LogUtil.i(LOG_TAG, "temperature not allow: " + tp);
                    Intent intent = new Intent();
                    intent.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
                    // A reading below the allowed range plays "CenterTemperature"; any other
                    // disallowed reading plays "ErrorTemperature".
                    if (TemperatureManager.getInstance().isLessAllowedTemperature(Float.valueOf(tp))) {
                        intent.putExtra("AudioType", "CenterTemperature");
                    } else {
                        intent.putExtra("AudioType", "ErrorTemperature");
                    }
                    QuatavanApplication.getInstance().sendLocalBroadcast(intent);

                    extra.addProperty("wavePassword", wavePassword);
                    extra.addProperty("offline", 0);
                    // The rejection is logged as a failed open carrying the temperature and
                    // password, and the return skips server verification entirely.
                    openFail(wavePassword, extra);
                    return;
                } else {
                    Intent intent = new Intent();
                    intent.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
                    intent.putExtra("AudioType", "OkTemperatureTTS");
                    // The spoken text is the reading followed by "degrees Celsius".
                    intent.putExtra("AudioText", tp + "摄氏度");
                    QuatavanApplication.getInstance().sendLocalBroadcast(intent);
                    LogUtil.i(LOG_TAG, "temperature is allowed");
                }
            }
            // Whatever the prefix, the full code ends up in verifyPassword for server checking.
            if (testFrogAccountId != null && testFrogAccountId.equals(wavePrefix)) { // 测试账号的声波密码
                Bundle bundle = new Bundle();
                bundle.putSerializable("floors", (Serializable) OfflineManager.getInstance().getOfflineFloorNumbers());
                bundle.putBoolean("uploadOpenLog", false);
                JsonObject extra = new JsonObject();
                extra.addProperty("wavePassword", wavePassword);
                extra.addProperty("offline", 1);
                verifyPassword(wavePassword);
            } else {
                verifyPassword(wavePassword);
            }
        } catch (Exception e) {
            // Any exception is logged and the code is then neither checked nor reported.
            LogUtil.e(LOG_TAG, e);
        }
    }

    /**
     * Asynchronous: the server's verdict arrives in the callback, which decides between opening,
     * face enrolment, a failure log or a toast.
     */
    private void verifyPassword(final String pwd) {
        LogUtil.d(LOG_TAG, "verifyPassword: " + pwd);
        quatavanApiService.verifyWavePassword(pwd, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                // The response must contain "result"; "OK", "NO" and any other value each take a
                // separate branch.
                String rst = json.get("result").getAsString();
                if ("OK".equals(rst)) {
                    int purposeType = 0;
                    // purposeType defaults to 0 when missing or JSON null, and 0 matches no
                    // branch, so an OK without a known type does nothing.
                    if (json.has("purposeType") && !json.get("purposeType").isJsonNull()) {
                        purposeType = json.get("purposeType").getAsInt();
                    }
                    LogUtil.d(LOG_TAG, "声波类型: " + purposeType);
                    if (purposeType == PURPOSE_TYPE_USER_PASSWORD || purposeType == PURPOSE_TYPE_PROPERTY_PASSWORD
                            || purposeType == PURPOSE_TYPE_VISITOR_PASSWORD) {
                        LogUtil.d(LOG_TAG, "开门声波");
                        Bundle bundle = new Bundle();

                        JsonArray floorsArray = new JsonArray();
                        // Without "floors" an empty array is used, producing an empty floor set in
                        // the bundle.
                        if (json.has("floors")) {
                            floorsArray = json.get("floors").getAsJsonArray();
                        }

                        String phone = "";
                        if (json.has("phone") && !json.get("phone").isJsonNull()) {
                            phone = json.get("phone").getAsString();
                        }
                        // Each optional field falls back to 0 or "" when it is missing or JSON
                        // null.
                        BigInteger accountId = BigInteger.ZERO;
                        if (json.has("accountId") && !json.get("accountId").isJsonNull()) {
                            accountId = json.get("accountId").getAsBigInteger();
                        }
                        int checkResult = 0;
                        if (json.has("checkResult") && !json.get("checkResult").isJsonNull()) {
                            checkResult = json.get("checkResult").getAsInt();
                        }
                        int isVisitor = 0;
                        if (json.has("isVisitor") && !json.get("isVisitor").isJsonNull()) {
                            isVisitor = json.get("isVisitor").getAsInt();
                        }
                        int identityState = 0;
                        if (json.has("identityState") && !json.get("identityState").isJsonNull()) {
                            identityState = json.get("identityState").getAsInt();
                        }
                        int jkmState = 0;
                        if (json.has("jkmState") && !json.get("jkmState").isJsonNull()) {
                            jkmState = json.get("jkmState").getAsInt();
                        }
                        String idName = "";
                        if (json.has("identityName") && !json.get("identityName").isJsonNull()) {
                            idName = json.get("identityName").getAsString();
                        }
                        String idIdCard = "";
                        if (json.has("identityIdCard") && !json.get("identityIdCard").isJsonNull()) {
                            idIdCard = json.get("identityIdCard").getAsString();
                        }
                        Set<Floor> floors = Floor.createFloorsByJsonArray(floorsArray);
                        LogUtil.d("ElevatorService", "验证声波密码触发梯控");
                        bundle.putSerializable("floors", (Serializable) floors);
                        JsonObject extra = new JsonObject();
                        extra.addProperty("wavePassword", pwd);
                        extra.addProperty("phone", phone);
                        extra.addProperty("accountId", accountId);
                        extra.addProperty("checkResult", checkResult);
                        extra.addProperty("isVisitor", isVisitor);
                        extra.addProperty("identityState", identityState);
                        extra.addProperty("identityName", idName);
                        extra.addProperty("identityIdCard", idIdCard);
                        // offline 0 marks the code as verified by the server.
                        extra.addProperty("offline", 0);
                        // jkmState 1 hands the result to the health-code and ID-card check instead
                        // of opening directly; UserFaceStore.onSuccess is called only on a direct
                        // open.
                        if (jkmState == 1) {
                            openSuccess2JkmIdCard(extra, bundle, idName, idIdCard);
                        } else {
                            openSuccess(pwd, extra, bundle);
                            UserFaceStore.getInstance().onSuccess();
                        }
                    } else if (purposeType == PURPOSE_TYPE_USER_FACE) {
                        LogUtil.d(LOG_TAG, "人脸采集声波");
                        BigInteger accountId = BigInteger.ZERO;
                        if (json.has("accountId") && !json.get("accountId").isJsonNull()) {
                            accountId = json.get("accountId").getAsBigInteger();
                        }
                        JsonObject extra = new JsonObject();

                        // The server's own "extra" object replaces the local one; when it is
                        // absent all three fields stay empty and the toast path is taken.
                        if (json.has("extra") && !json.get("extra").isJsonNull()) {
                            extra = json.get("extra").getAsJsonObject();
                        }

                        String extraAccountId = "";
                        if (extra.has("extraAccountId") && !extra.get("extraAccountId").isJsonNull()) {
                            extraAccountId = extra.get("extraAccountId").getAsString();
                        }

                        String extraAccountName = "";
                        if (extra.has("extraAccountName") && !extra.get("extraAccountName").isJsonNull()) {
                            extraAccountName = extra.get("extraAccountName").getAsString();
                        }

                        String extraFaceCode = "";
                        if (extra.has("extraFaceCode") && !extra.get("extraFaceCode").isJsonNull()) {
                            extraFaceCode = extra.get("extraFaceCode").getAsString();
                        }

                        // The face-enrolment page opens only when the account id, account name and
                        // face code are all non-empty and non-blank.
                        if (StringUtils.isNoneEmpty(extraAccountId, extraAccountName, extraFaceCode)
                                && StringUtils.isNoneBlank(extraAccountId, extraAccountName, extraFaceCode)) {
                            LogUtil.d(LOG_TAG, "打开采集页");

                            // 打开人脸采集页
                            AppManager.startFaceActivity(getApplicationContext(),
                                    extraAccountId, extraFaceCode, extraAccountName);
                        } else {
                            // The failure is shown as a toast only; no open log is produced for
                            // face enrolment.
                            Toast.makeTextWithPassIcon(WaveService.this, "人脸采集声波异常", Toast.LENGTH_LONG).show();

                            LogUtil.d(LOG_TAG, "附加信息错误");
                        }
                    } else if (purposeType == PURPOSE_TYPE_DEVICE_OPEN) {
                        LogUtil.d(LOG_TAG, "门禁声波开门");
                        JsonObject extra = new JsonObject();
                        extra.addProperty("wavePassword", pwd);
                        // The device id sent with the log comes from getDeviceId_2, and an empty
                        // bundle means the log is uploaded by default.
                        extra.addProperty("deviceId", QuatavanApplication.getInstance().getDeviceId_2());
                        extra.addProperty("purposeType", PURPOSE_TYPE_DEVICE_OPEN);
                        extra.addProperty("offline", 0);
                        openSuccess(pwd, extra, new Bundle());
                    }
                } else if ("NO".equals(rst)) {
                    // 在线验证声波密码 回调结果失败时 处理
                    int purposeType = 0;
                    // In the NO branch the defaults are the same: fields that are missing or null
                    // count as 0.
                    if (json.has("purposeType") && !json.get("purposeType").isJsonNull()) {
                        purposeType = json.get("purposeType").getAsInt();
                    }
                    int checkResult = 0;
                    if (json.has("checkResult") && !json.get("checkResult").isJsonNull()) {
                        checkResult = json.get("checkResult").getAsInt();
                    }
                    int isVisitor = 0;
                    if (json.has("isVisitor") && !json.get("isVisitor").isJsonNull()) {
                        isVisitor = json.get("isVisitor").getAsInt();
                    }
                    // GsonUtil.getInt supplies 0 when "identityState" is absent.
                    int identityState = GsonUtil.getInt(json, "identityState", 0);
                    // Only types 1 and 4 produce a failure log; a NO for any other type is
                    // ignored.
                    if (purposeType == PURPOSE_TYPE_USER_PASSWORD) {
                        Toast.makeText(WaveService.this, "该声波密码无开门权限", Toast.LENGTH_LONG).show();
                        String phone = "";
                        if (json.has("phone") && !json.get("phone").isJsonNull()) {
                            phone = json.get("phone").getAsString();
                        }
                        BigInteger accountId = BigInteger.ZERO;
                        if (json.has("accountId") && !json.get("accountId").isJsonNull()) {
                            accountId = json.get("accountId").getAsBigInteger();
                        }
                        JsonObject extra = new JsonObject();
                        extra.addProperty("wavePassword", pwd);
                        extra.addProperty("phone", phone);
                        extra.addProperty("accountId", accountId);
                        extra.addProperty("checkResult", checkResult);
                        extra.addProperty("isVisitor", isVisitor);
                        extra.addProperty("offline", 0);
                        // The failure is logged before any audio prompt is broadcast.
                        openFail(pwd, extra);
                        // identityState -1 plays the prompt for an account whose real-name
                        // identity check is missing.
                        if (identityState == -1) {
                            Intent intent = new Intent();
                            intent.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
                            intent.putExtra("AudioType", "ErrorIdentity");
                            Log.d(LOG_TAG, "发送播放未实名提示声音广播");
                            QuatavanApplication.getInstance().sendLocalBroadcast(intent);
                        }
                        // Any checkResult other than 1, including a missing one that defaulted to
                        // 0, plays the health-code error; both prompts can be sent for the same
                        // code.
                        if (checkResult != 1) {
                            Intent intent = new Intent();
                            intent.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
                            intent.putExtra("AudioType", "JkmError");
                            Log.d(LOG_TAG, "发送播放健康码异常提示声音广播");
                            QuatavanApplication.getInstance().sendLocalBroadcast(intent);
                        }
                    } else if (purposeType == PURPOSE_TYPE_DEVICE_OPEN) {
                        Toast.makeText(WaveService.this, "该声波密码无开门权限", Toast.LENGTH_LONG).show();
                        JsonObject extra = new JsonObject();
                        extra.addProperty("deviceId", QuatavanApplication.getInstance().getDeviceId_2());
                        extra.addProperty("purposeType", PURPOSE_TYPE_DEVICE_OPEN);
                        extra.addProperty("offline", 0);
                        openFail(pwd, extra);
                    }
                } else {
                    // Any other result value shows a toast only, with no open log.
                    Toast.makeText(WaveService.this, "声波密码错误", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String rst, String err, String msg) {
                // A request failure is treated like a wrong password: a toast and no open log.
                Toast.makeText(WaveService.this, "声波密码错误", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public OpenType getOpenType() {
        // Every open log built in this class is tagged with this open type.
        return OpenType.WavePassword;
    }

    @Override
    public void openSuccess(String wavePassword, JsonObject extra, Bundle bundle) {
        // A null extra is replaced by one that carries only the password.
        if (extra == null) {
            extra = new JsonObject();
            extra.addProperty("wavePassword", wavePassword);
        }
        String content = "声波开门";
        // purposeType 4 switches the log text to the device-open wording.
        if (extra.has("purposeType")
                && extra.get("purposeType").getAsInt() == PURPOSE_TYPE_DEVICE_OPEN) {
            content = "门禁声波开门";
        }
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success, content + ": 密钥 " + wavePassword + " 开门", extra.toString());
        // The bundle must be non-null; the log is marked for upload unless a caller stored
        // uploadOpenLog=false.
        openLog.setNeedUpload(bundle.getBoolean("uploadOpenLog", true));
        bundle.putSerializable("openLog", openLog);
        // The bundle, with floors and openLog, goes out through BaseService's success broadcast.
        sendOpenAuthSuccessBroadCast(bundle);
    }

    /**
     * Instead of the usual success broadcast, sends the bundle (floors and openLog) as a local
     * broadcast under the health-code/ID-card action, together with the identity name and ID-card
     * number.
     */
    public void openSuccess2JkmIdCard(JsonObject extra, Bundle bundle, String identityName, String identityIdCard) {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_VERIFY_JKM_IDCARD_ACTION");
        if (extra == null) {
            extra = new JsonObject();
        }
        int isVisitor = 0;
        if (extra.has("isVisitor")) {
            isVisitor = extra.get("isVisitor").getAsInt();
        }
        String wavePassword = "";
        if (extra.has("wavePassword")) {
            wavePassword = extra.get("wavePassword").getAsString();
        }
        String content = "声波开门";
        // Unlike openSuccess, the log text here is the bare label, without the password.
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success, content, extra.toString());
        openLog.setNeedUpload(bundle.getBoolean("uploadOpenLog", true));
        bundle.putSerializable("openLog", openLog);
        intent.putExtras(bundle);
        intent.putExtra("identityName", identityName);
        intent.putExtra("identityIdCard", identityIdCard);
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    /**
     * Builds the same log as openSuccess, but sends the bundle as a local broadcast under the
     * health-code QR action instead of the success broadcast.
     */
    public void openSuccess2Jkm(String wavePassword, JsonObject extra, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_START_JKM_QRCODE_ACTION");
        if (extra == null) {
            extra = new JsonObject();
            extra.addProperty("wavePassword", wavePassword);
        }
        String content = "声波开门";
        if (extra.has("purposeType")
                && extra.get("purposeType").getAsInt() == PURPOSE_TYPE_DEVICE_OPEN) {
            content = "门禁声波开门";
        }
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success, content + ": 密钥 " + wavePassword + " 开门", extra.toString());
        openLog.setNeedUpload(bundle.getBoolean("uploadOpenLog", true));
        bundle.putSerializable("openLog", openLog);
        intent.putExtras(bundle);
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    @Override
    public void openFail(String wavePassword, JsonObject extra) {
        if (extra == null) {
            extra = new JsonObject();
            extra.addProperty("wavePassword", wavePassword);
        }
        String content = "声波开门";
        if (extra.has("purposeType")
                && extra.get("purposeType").getAsInt() == PURPOSE_TYPE_DEVICE_OPEN) {
            content = "门禁声波开门";
        }
        Bundle bundle = new Bundle();
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Fail, content + ": 密钥 " + wavePassword + " 开门", extra.toString());
        bundle.putSerializable("openLog", openLog);
        sendOpenAuthFailureBroadCast(bundle);
    }

    private boolean isSettingWave(String pwd) {
        String waveType = getWaveType(pwd);
        switch (waveType) {
            case WAVE_TYPE_SETTING:
                return true;
            default:
                return false;
        }
    }

    /**
     * getWaveType returns a non-null string, so equals is called on a real value.
     */
    private boolean isDeviceOpenWave(String pwd) {
        return getWaveType(pwd).equals(WAVE_TYPE_DEVICE_OPEN);
    }

    /**
     * Maps the first two characters to one of the four known prefixes and returns "" for anything
     * else, e.g. "ST1234..." gives "ST" and "AB1234..." gives "".
     */
    private String getWaveType(String pwd) {
        if (StringUtils.isBlank(pwd) || StringUtils.isEmpty(pwd)) {
            return "";
        }

        if (pwd.length() < 2) {
            return "";
        }

        String waveType = pwd.substring(0, 2);
        switch (waveType) {
            case WAVE_TYPE_DEVICE_OPEN:
                return WAVE_TYPE_DEVICE_OPEN;
            case WAVE_TYPE_FACE_ENROLL:
                return WAVE_TYPE_FACE_ENROLL;
            case WAVE_TYPE_OPEN:
                return WAVE_TYPE_OPEN;
            case WAVE_TYPE_SETTING:
                return WAVE_TYPE_SETTING;
            default:
                return "";
        }
    }

    /**
     * Sends the temperature text under "tp" through the app-wide sendBroadcast rather than a local
     * broadcast.
     */
    private void sendTp(String tp) {
        Intent intent = new Intent();
        intent.putExtra("tp", tp);
        intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_GET_TEMPERATURE_OPERATION);
        QuatavanApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Serialises the health-code result with GsonUtil and sends it app-wide under
     * "healthCodeResult".
     */
    public void sendJkmResultAction(JsonObject jkmResult) {
        LogUtil.d(LOG_TAG, "sendJkmResultAction:" + jkmResult.toString());
        Intent intent = new Intent();
        intent.putExtra("healthCodeResult", GsonUtil.toJsonString(jkmResult));
        intent.setAction(BroadcastFilterAction.QUATAVAN_RECEIVE_JKM_RESULT_ACTION);
        QuatavanApplication.getInstance().sendBroadcast(intent);
    }

}
