/*
 * Runs a door-unlock video call started from a phone number. onStartCommand reads the number from
 * the "start_params" bundle. verifyAndCall checks the number against an offline technician record
 * or through the remote verifyPhone call. startCall then fetches account info and either places a
 * video call through videoLayout or falls back to startDirectCall. Call progress is reported to
 * controlApiService. unlock, openSuccess and openFail broadcast an OpenLog. The flags isCalling,
 * isTalking and isOpen decide what onHandUp reports before the service stops itself.
 */
package com.quatavan.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApiRequest.ApiCallbackListener;
import com.quatavan.base.yunzx.YunzxSdkHelper;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.OpenLog;
import com.quatavan.db.OfflineManager;
import com.quatavan.model.VoipCallState;
import com.quatavan.offline.Entity.Tech;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.support.Toast;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 打电话视频通话功能
 */
public class MiniPhoneVideoCallService extends MiniCommonVideoCallService {

    public static final String TAG = MiniPhoneVideoCallService.class.getSimpleName();
    public static final int OPEN_TYPE = OpenType.CallPhone.getValue();

    /**
     * Minimum gap in milliseconds (3000) between two accepted unlock commands, enforced by
     * isTimeInterval.
     */
    private static long UNLOCK_INTERVAL = 3 * 1000;// 自定义响应开门时间间隔

    /**
     * Filled either from the offline floor numbers for a technician or from the "floors" array of
     * the verifyPhone response. unlock hands it to openSuccess inside the result bundle.
     */
    private Set<Floor> floors;

    /**
     * isCalling is set when a call is placed and isTalking when it is accepted. onHandUp reports
     * CALLEND only while one of them is true.
     */
    private boolean isTalking;
    private boolean isCalling;
    private boolean isVerifing = false;
    /**
     * Set by unlock and cleared on accept. It picks the "OK"/"NO" outcome sent on call end, and it
     * decides whether hanging up writes a failure log.
     */
    private boolean isOpen;
    private boolean isDirectCall;

    private String calledId = "";
    private String key = "";
    private String callId = "";
    private String callerId = "";
    private String yzxCallId = "";
    private String phone = "";
    /**
     * ZERO means no account id was found.
     */
    private BigInteger accountId = BigInteger.ZERO;
    /**
     * When true, the OpenLog is marked as not needing upload.
     */
    private boolean isTechnician;

    /**
     * Starts at 0, so the first unlock is never rejected by the interval check.
     */
    private long lastUnlockTime = 0;

    public MiniPhoneVideoCallService() {
        super("MiniPhoneVideoCallService");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");
        // Without this bundle, no verification or call is started, and the service only runs the
        // base start logic.
        Bundle bundle = intent.getBundleExtra("start_params");
        LogUtil.i(TAG, "onStartCommand.bundle: " + (bundle == null ? "null" : bundle.toString()));
        if (bundle != null) {
            // The type is read only for logging.
            int type = bundle.getInt("type", 0);
            phone = bundle.getString("phone", "");
            LogUtil.i(TAG, "type: " + type);
            LogUtil.i(TAG, "phone: " + phone);
            verifyAndCall(phone);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Reports call end if a call is still active.
        onHandUp();
        super.onDestroy();
    }


    @Override
    public OpenType getOpenType() {
        return OpenType.CallPhone;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void openSuccess(String authId, JsonObject options, Bundle resultData) {
        // Sends the call end to the Yunzx state endpoint. In the unlock path isOpen is already
        // true, so the outcome sent is "OK". Failures are ignored.
        controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO", new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                Log.i("Yunzx", "CallStateChange Handup:" + result.toString());
            }

            @Override
            public void onFailure(String errorFrom, String errorCode, String errorMsg) {

            }
        });
        // Adds the number and account id to the log options. The BigInteger is stored as a JSON
        // number.
        options.addProperty("phone", authId);
        options.addProperty("accountId", accountId);
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success, "手机开门: 呼叫 " + authId + " ，视频通话开门", options.toString());
        // Logs for technicians are kept local.
        openLog.setNeedUpload(!isTechnician);
        resultData.putSerializable("openLog", openLog);
        // The bundle carries the floors set by unlock plus the OpenLog.
        sendOpenAuthSuccessBroadCast(resultData);
    }

    @Override
    public void openFail(String authId, JsonObject options) {
        options.addProperty("phone", authId);
        options.addProperty("accountId", accountId);
        // A fresh bundle, so a failure broadcast carries no floors.
        Bundle resultData = new Bundle();
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Fail, "手机开门: 呼叫 " + authId + " ，视频通话开门", options.toString());
        openLog.setNeedUpload(!isTechnician);
        resultData.putSerializable("openLog", openLog);
        sendOpenAuthFailureBroadCast(resultData);
    }

    @Override
    public void onHandUp() {
        LogUtil.i(TAG, "onHandUp");
        // Clearing both flags first means a second hangup, for example the one from onDestroy,
        // sends no duplicate reports.
        if (isCalling || isTalking) {
            isCalling = false;
            isTalking = false;
            // Reports CALLEND to both the video-call endpoint and the Yunzx endpoint.
            if (callId != null) {
                controlApiService.callStateChange(callId, key, callerId, calledId, VoipCallState.CALLEND, new ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        Log.i("CallStateChange Handup:", result.toString());
                    }

                    @Override
                    public void onFailure(String errorFrom, String errorCode, String errorMsg) {

                    }
                });
                controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO", new ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        Log.i("Yunzx", "CallStateChange Handup:" + result.toString());
                    }

                    @Override
                    public void onFailure(String errorFrom, String errorCode, String errorMsg) {

                    }
                });
                // A call that ends without an unlock is logged as a failed open, with empty
                // options apart from phone and account id.
                if (!isOpen) {
                    Log.i("log", "视频挂断但未开门");
                    this.openFail(phone, new JsonObject());
                }
            }
        }
        // Runs even when no call was active, for example after a failed verification.
        stopSelf();
    }

    @Override
    public void acceptCall() {
        // Accepting resets isOpen, so a later unlock during this talk is what marks the door as
        // opened.
        isTalking = true;
        isCalling = false;
        isOpen = false;
        if (callId != null) {
            controlApiService.callStateChange(callId, key, callerId, calledId, VoipCallState.CALLING, new ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject result) {
                    Log.i("CallStateChange Accept:", result.toString());
                }

                @Override
                public void onFailure(String errorFrom, String errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * 开门响应时间间隔判断
     */
    private boolean isTimeInterval() {
        // Returns true when the command arrives too soon. Example: last accepted at 10000 and now
        // 12000 gives 2000 < 3000, so the command is rejected and lastUnlockTime stays 10000. At
        // 13500 the gap is 3500, the command is accepted, and lastUnlockTime becomes 13500.
        long current = TimeUtil.currentTimeMillis();
        //通过自定义命令开门时间间隔过短则忽略
        if (current - lastUnlockTime < UNLOCK_INTERVAL) {
            LogUtil.i("EntranceService", "自定义开门命令间隔过短");
            return true;
        }
        lastUnlockTime = current;
        return false;
    }

    @Override
    public void unlock() {
        LogUtil.i("EntranceService", "接收自定义开门命令");
        if(isTimeInterval()){
            LogUtil.i("EntranceService", "自定义开门命令间隔过短");
            return;
        }
        // isOpen is set before openSuccess, so the Yunzx report sends "OK" and a later hangup
        // skips openFail.
        this.isOpen = true;
        Bundle bundle = new Bundle();
        // The cast requires the Set held in floors to be Serializable at runtime.
        bundle.putSerializable("floors", (Serializable) this.floors);
        this.openSuccess(this.phone, new JsonObject(), bundle);
    }

    @Override
    public void startYunzxCall() {
        // The flag is set even when the SDK is disabled and no call is placed.
        isDirectCall = true;
        if (!YunzxSdkHelper.getInstance().enabled()) {
            return;
        }
        // Saving is asynchronous, so yzxCallId keeps its previous value (initially empty) until
        // the response arrives.
        saveYunzxCall(callId, phone);
        YunzxSdkHelper.getInstance().call(phone);
    }

    @Override
    public void acceptYunzxCall() {
        // The flags are updated before the SDK check, so a hangup still reports call end when the
        // SDK is disabled.
        isTalking = true;
        isCalling = false;
        isOpen = false;
        if (!YunzxSdkHelper.getInstance().enabled()) {
            return;
        }
        controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLING, null, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                Log.i("Yunzx", "CallStateChange Accept:" + result.toString());
            }

            @Override
            public void onFailure(String errorFrom, String errorCode, String errorMsg) {

            }
        });
    }

    /**
     * 只验证手机权限，不查看其余开门权限
     */
    private void verifyAndCall(String needPhone) {
        // Reset on every attempt, so a number checked earlier as a technician does not carry over.
        this.isTechnician = false;
        // An empty number ends the service. onHandUp only stops it here because no call flags are
        // set yet.
        if (needPhone == null || needPhone.length() == 0) {
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "手机号错误", Toast.LENGTH_SHORT).show();
            onHandUp();
            return;
        }

        isVerifing = true;
        tipText.setText(R.string.home_verifing);
        stateLayout.setVisibility(View.VISIBLE);
        // The offline technician table is checked first so that technicians can call without the
        // remote check.
        Tech tech = OfflineManager.getInstance().findTechByPhone(needPhone);
        if (tech != null) {
            this.isTechnician = true;
            BigInteger accountId = BigInteger.ZERO;
            // The stored id is parsed as a long. A non-numeric value throws NumberFormatException.
            // An empty id leaves ZERO.
            if (StringUtils.isNotEmpty(tech.getAccountId())) {
                accountId = BigInteger.valueOf(Long.valueOf(tech.getAccountId()));
            }
            this.accountId = accountId;
            // With an account id, the remote check is skipped and the offline floors are used.
            // Otherwise the remote check below runs, with isTechnician still true.
            if (this.accountId != BigInteger.ZERO) {
                LogUtil.d(TAG, needPhone + " 识别为工程人员手机号,TechId:" + tech.getTechId() + ",accountId:" + this.accountId);
                floors = OfflineManager.getInstance().getOfflineFloorNumbers();
                startCall();
                return;
            }
        }

        quatavanApiService.verifyPhone(needPhone, TimeUtil.newDate(), new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                Log.i("Call:", result.toString());
                if (result.get("result").getAsString().equals("OK")) {
                    // A missing or JSON-null "accountId" becomes ZERO.
                    accountId = (!result.has("accountId") || result.get("accountId").isJsonNull()) ? BigInteger.ZERO : result.get("accountId").getAsBigInteger();
                    // A missing "floors" key yields an empty array rather than null.
                    JsonArray floorsJson = result.has("floors") ? result.get("floors").getAsJsonArray() : new JsonArray();
                    floors = Floor.createFloorsByJsonArray(floorsJson);
                    startCall();
                } else {
                    // A denial clears the verifying UI, shows a message, and ends the service.
                    stateLayout.setVisibility(View.GONE);
                    tipText.setText("");
                    Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "此手机号没有权限开门", Toast.LENGTH_LONG).show();
                    onHandUp();
                }
            }

            @Override
            public void onFailure(String errorFrom, String errorCode, String errorMsg) {
                stateLayout.setVisibility(View.GONE);
                tipText.setText("");
                isVerifing = false;
                // An "EXCEPTION" origin means verification itself failed. Any other origin is
                // shown as a denial.
                if("EXCEPTION".equals(errorFrom)){
                    Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "验证手机权限失败", Toast.LENGTH_LONG).show();
                }else
                {
                    Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "此手机号没有权限开门", Toast.LENGTH_LONG).show();
                }
                onHandUp();
            }
        });
    }

    private void saveYunzxCall(String callId, String phone) {
        controlApiService.saveYunzxCall(callId, phone, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                // On "OK" the Yunzx call id is stored on the service. An absent "yzxCallId" stores
                // an empty string.
                if ("OK".equals(result.get("result").getAsString())) {
                    String yzxCallId = result.has("yzxCallId") ? result.get("yzxCallId").getAsString() : "";
                    MiniPhoneVideoCallService.this.yzxCallId = yzxCallId;
                }
            }

            @Override
            public void onFailure(String errorFrom, String errorCode, String errorMsg) {
                Log.e("saveCallFail:", errorMsg);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "保存通话记录失败", Toast.LENGTH_LONG).show();
            }
        });
    }


    private void startCall() {
        // Marks this as a video call rather than a direct Yunzx call.
        isDirectCall = false;
        tipText.setText(R.string.home_call_attempt);
        String phone = this.phone;
        controlApiService.getAccountInfo(this.accountId, phone, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                isVerifing = false;
                // Uses "authId" when present, else "accountId". The response must carry one of the
                // two.
                calledId = result.get((!result.has("authId") ? "accountId" : "authId")).getAsString();
                boolean iDirectTransferCall = result.has("directTransferCall") && result.get("directTransferCall").getAsBoolean();
                // With no callee id, the code falls back to a direct call.
                if (StringUtils.isBlank(calledId)) {
                    startDirectCall();
                    return;
                }

                // A transfer request goes direct only when the SDK is enabled. Otherwise the
                // normal video call below is placed.
                if (iDirectTransferCall && YunzxSdkHelper.getInstance().enabled()) {
                    startDirectCall();
                    return;
                }
                // The "key" field is required on this path.
                key = result.get("key").getAsString();
                JsonObject options = new JsonObject();
                options.addProperty("name", "示例门禁");
                options.addProperty("key", key);
                // isCalling is set before the call so that a hangup during setup still reports
                // call end.
                isCalling = true;
                // callId is taken from the value videoLayout.call returns, and the same id is
                // saved remotely.
                saveCall(callId = videoLayout.call(), key, callerId, calledId);
            }

            @Override
            public void onFailure(String errorFrom, String errorCode, String errorMsg) {
                // Any failure fetching account info ends the service after a message.
                isVerifing = false;
                tipText.setText("");
                stateLayout.setVisibility(View.GONE);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "验证手机权限出现异常", Toast.LENGTH_LONG).show();
                onHandUp();
            }
        });
    }

    private void startDirectCall() {
        // Reached with a blank callee or a transfer request, so calledId may be blank and key may
        // still be empty.
        isVerifing = false;
        if (!YunzxSdkHelper.getInstance().enabled()) {
            Toast.makeText(this, "对方未注册", Toast.LENGTH_LONG).show();
            stateLayout.setVisibility(View.GONE);
            tipText.setText("");
            onHandUp();
            return;
        }
        isCalling = true;
        // Places the call through the same videoLayout path as startCall.
        saveCall(callId = videoLayout.call(), key, callerId, calledId);
        tipText.setText(R.string.home_call_attempt);
    }


    /**
     * Persists the call record. Success is ignored, and failure only logs and shows a message
     * without ending the call.
     */
    private void saveCall(String callId, String key, String callerId, String calledId) {
        controlApiService.saveCall(callId, key, callerId, calledId, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {

            }

            @Override
            public void onFailure(String errorFrom, String errorCode, String errorMsg) {
                Log.e("saveCall", errorMsg);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "保存通话记录失败", Toast.LENGTH_LONG).show();
            }
        });
    }


}
