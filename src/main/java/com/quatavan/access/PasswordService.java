/*
 * Checks door-opening passwords and turns each outcome into an open log sent as a success or
 * failure broadcast. Incoming intents carry one of two actions: a raw password, which is verified
 * through QuatavanApiService, or a password already verified elsewhere together with its account,
 * message and state. Both paths end in openSuccess or openFail, which wrap the details into an
 * OpenLog stored under the key openLog and hand the bundle to the BaseService broadcast helpers.
 * The two action names passed to listenLocalBroadcast in onCreate are the same ones onHandleIntent
 * switches on.
 */
package com.quatavan.access;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.OpenLog;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.support.Toast;
import com.quatavan.util.LogUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Set;

/**
 * 密码验证服务
 */
public class PasswordService extends BaseService implements OpenAuthResultMethod {

    public static final String TAG = PasswordService.class.getSimpleName();

    public static final int OPEN_TYPE = OpenType.Password.getValue();

    public static final String PASSWORD_KEY = "PASSWORD_KEY";
    public static final String ACCOUNT_ID = "ACCOUNT_ID";
    public static final String STATE = "STATE";
    public static final String MESSAGE = "MESSAGE";

    /**
     * Set in onCreate and used by processPassword to verify passwords.
     */
    private QuatavanApiService quatavanApiService;
    private JlbControlApiService controlApiService;

    public PasswordService() {
        super(PasswordService.class.getSimpleName());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        quatavanApiService = QuatavanApiService.getInstance();
        controlApiService = JlbControlApiService.getInstance();
        // These action strings must match the case labels in onHandleIntent; an action with no
        // matching case is ignored there.
        listenLocalBroadcast(new IntentFilter("QUATAVAN_RECEIVE_PASSWORD_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_RECEIVE_VALID_PASSWORD_ACTION"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public OpenType getOpenType() {
        return OpenType.Password;
    }


    @Override
    public void openSuccess(String openKey, JsonObject openParam, Bundle extra) {
        // extra must not be null since the log is written into it; a null openParam is replaced so
        // the password can still be recorded.
        if (openParam == null) {
            openParam = new JsonObject();
        }
        // The password ends up both in the JSON stored with the log and in the log text.
        openParam.addProperty("password", openKey);
        extra.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Success,
                "密码开门: 输入密码 " + openKey + " 开门", openParam.toString()));
        sendOpenAuthSuccessBroadCast(extra);
    }

    @Override
    public void openFail(String openKey, JsonObject openParam) {
        // Unlike openSuccess this builds a fresh bundle and does not add the password to
        // openParam, which must not be null because its JSON text goes into the log.
        Bundle extra = new Bundle();
        extra.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail,
                "密码开门: 输入密码 " + openKey + " 开门", openParam.toString()));
        sendOpenAuthFailureBroadCast(extra);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are dropped here, since a switch on a null string would throw.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "QUATAVAN_RECEIVE_PASSWORD_ACTION":
                LogUtil.i(TAG, "密码服务接收密码验证回调");
                processPassword(intent.getStringExtra(PASSWORD_KEY));
                break;
            case "QUATAVAN_RECEIVE_VALID_PASSWORD_ACTION":
                LogUtil.i(TAG, "密码服务接收已验证密码回调");
                processValidPassword(
                        intent.getStringExtra(PASSWORD_KEY),
                        intent.getStringExtra(ACCOUNT_ID),
                        intent.getStringExtra(MESSAGE),
                        intent.getIntExtra(STATE, 0)
                );
                break;
        }
    }


    /**
     * Only state 1 is a success; any other value, including the default 0, logs a failure with an
     * empty JSON object, so the account id and message go only into a successful log.
     */
    private void processValidPassword(String password, String accountId, String message, int state) {
        Bundle bundle = new Bundle();
        JsonObject params = new JsonObject();
        params.addProperty("password", password);
        params.addProperty("accountId", accountId);
        params.addProperty("message", message);
        if (state == 1) {
            openSuccess(password, params, bundle);
        } else {
            openFail(password, new JsonObject());
        }
    }


    private void processPassword(String password) {
        // An empty or null password shows a toast through the UI handler and returns without
        // calling openFail, so no failure log or broadcast is sent for it.
        if (password == null || password.length() == 0) {
            getUiHandler().post(() -> {
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(),
                        "无效开门密码", Toast.LENGTH_SHORT).show();
            });
            return;
        }

        quatavanApiService.verifyPassword(password,
                new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        // Only a result field of exactly OK counts as a match; any other value
                        // shows a wrong-password toast and sends a failure.
                        if ("OK".equals(result.get("result").getAsString())) {

                            // 获取手机号
                            String phone =
                                    result.has("phone") && !result.get("phone").isJsonNull() ?
                                            result.get("phone").getAsString() : "";

                            // 获取用户号
                            BigInteger accountId =
                                    result.has("accountId") && !result.get("accountId").isJsonNull() ?
                                            result.get("accountId").getAsBigInteger() : BigInteger.ZERO;

                            // Like phone (empty string) and accountId (zero) above, a missing
                            // floors field gets a default, here an empty array.
                            JsonArray floorArray;

                            if (result.has("floors")) {
                                floorArray = result.get("floors").getAsJsonArray();
                            } else {
                                floorArray = new JsonArray();
                            }
                            Set<Floor> floors = Floor.createFloorsByJsonArray(floorArray);
                            LogUtil.d("ElevatorService", "验证密码触发梯控");

                            Bundle bundle = new Bundle();
                            // openSuccess adds openLog to this same bundle, so the success
                            // broadcast carries both the floor set and the log.
                            bundle.putSerializable("floors", (Serializable) floors);

                            JsonObject params = new JsonObject();
                            params.addProperty("password", password);
                            params.addProperty("phone", phone);
                            params.addProperty("accountId", accountId);
                            openSuccess(password, params, bundle);
                        } else {
                            getUiHandler().post(() -> {
                                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(),
                                        "密码错误", Toast.LENGTH_LONG).show();
                            });
                            openFail(password, new JsonObject());
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg, String desc) {
                        // A request failure is reported the same way as a wrong password: a toast
                        // and a failure log with empty params.
                        getUiHandler().post(() -> {
                            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(),
                                    "密码错误", Toast.LENGTH_LONG).show();
                        });
                        openFail(password, new JsonObject());
                    }
                });
    }


}
