/*
 * Runs a call from the floating window to a house owner and turns the outcome into an open-door
 * log. onStartCommand copies the building and house data from the start bundle and calls
 * callHouser. callHouser checks the ids and asks the server to verify the house; startCall then
 * looks up the owner's account and either places a video call through videoLayout or goes to
 * startDirectCall. Listener callbacks (acceptCall, unlock, onHandUp and the Yunzx variants) move
 * the isCalling, isTalking and isOpen flags and report call states to the control API. unlock
 * broadcasts success with the verified floors, a hang-up without an unlock broadcasts failure, and
 * every failure path ends in onHandUp, which stops the service.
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
import com.quatavan.model.VoipCallState;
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
 * 屏幕下方的小窗口，拨打房主电话
 */
public class MiniHouseVideoCallService extends MiniCommonVideoCallService {
    public static final String TAG = MiniHouseVideoCallService.class.getSimpleName();
    public static final int OPEN_TYPE = OpenType.CallOwner.getValue();
    /**
     * Minimum gap in milliseconds between two accepted unlock commands, as checked by
     * isTimeInterval.
     */
    private static long UNLOCK_INTERVAL = 3 * 1000;

    /**
     * isCalling is true while an outgoing call rings and isTalking after it is accepted; onHandUp
     * reports the call end only when one of them is set. isOpen records whether unlock succeeded
     * during the current call and selects OK or NO in call-end reports.
     */
    private boolean isTalking = false;
    private boolean isCalling = false;
    private boolean isVerifing = false;
    private boolean isDirectCall = false;
    private boolean isOpen = false;
    /**
     * Filled asynchronously by saveYunzxCall when the server answers OK, and set to an empty
     * string when that answer lacks the field.
     */
    private String yzxCallId;

    // 房主帐号
    private BigInteger accountId = BigInteger.ZERO;

    // 房主手机号
    private String phone;
    // 房主姓名
    private String name;
    // 房屋所在楼栋名称
    private String buildingName;
    // 房屋名称
    private String houseName;
    // 房间ID
    private Long houseId;
    // 楼栋ID
    private Long buildingId;

    // 通话过程中的key
    private String key;
    // 呼叫过程中的callId
    private String callId;
    // 呼叫过程中的本机Id
    private String callerId = QuatavanApplication.getInstance().getDeviceId_2();
    // 呼叫过程中对方Id
    private String calledId;

    // 权限包含的楼层列表
    private Set<Floor> floors;

    /**
     * Time of the last accepted unlock; the starting value of 0 lets the first unlock through.
     */
    private long lastUnlockTime = 0L;

    public MiniHouseVideoCallService() {
        super("MiniHouseVideoCallService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");
        Bundle bundle = intent.getBundleExtra(START_PARAMS);
        LogUtil.i(TAG, "onStartCommand.bundle: " + (bundle == null ? "" : bundle.toString()));
        if(bundle != null)
        {
            // type is only logged. The ids default to 0 and the names to an empty string, and a 0
            // id makes callHouser hang up.
            int type = bundle.getInt("type", 0);
            houseId = bundle.getLong("houseId", 0);
            buildingId = bundle.getLong("buildingId", 0);
            buildingName = bundle.getString("buildingName", "");
            houseName = bundle.getString("houseName", "");
            LogUtil.i(TAG, "type: " + type);
            LogUtil.i(TAG, "houseId: " + houseId);
            LogUtil.i(TAG, "houseName: " + houseName);
            LogUtil.i(TAG, "buildingId: " + buildingId);
            LogUtil.i(TAG, "buildingName: " + buildingName);
            // callHouser runs before super.onStartCommand, so the verification request has already
            // been sent when the base class posts initTimer.
            callHouser();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Reports the call end, and an unopened result, if a call was still active when the
        // service is destroyed.
        onHandUp();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public OpenType getOpenType() {
        return OpenType.CallOwner;
    }

    @Override
    public void openSuccess(String type, JsonObject extras, Bundle data) {
        // Reports the call end on the yzxCallId record. When reached from unlock, isOpen is
        // already true, so this sends OK.
        controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO", new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                Log.i("Yunzx", "CallStateChange Handup:" + data.toString());
            }

            @Override
            public void onFailure(String type, String code, String message) {
            }
        });
        // The log extras carry the house and building ids, so each open-door log entry can be tied
        // to the house that was called.
        extras.addProperty("houseId", houseId);
        extras.addProperty("buildingId", buildingId);
        data.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Success, "呼叫房主: 呼叫 " + buildingName + " " + houseName + " ，视频通话开门", extras.toString()));
        sendOpenAuthSuccessBroadCast(data);
    }

    @Override
    public void openFail(String type, JsonObject extras) {
        extras.addProperty("houseId", houseId);
        extras.addProperty("buildingId", buildingId);
        Bundle data = new Bundle();
        data.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail, "呼叫房主: 呼叫 " + buildingName + " " + houseName + " ，视频通话开门", extras.toString()));
        sendOpenAuthFailureBroadCast(data);
    }

    /**
     * 直接挂断
     */
    @Override
    public void onHandUp() {
        LogUtil.i(TAG, "onHandUp");
        // Both flags are cleared before reporting, so a second onHandUp, such as the one from
        // onDestroy after stopSelf, sends no duplicate CALLEND.
        if(isCalling || isTalking) {
            isTalking = false;
            isCalling = false;
            controlApiService.callStateChange(callId, key, callerId, calledId, VoipCallState.CALLEND, new ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject data) {
                    Log.i("CallStateChange Handup:", data.toString());
                }

                @Override
                public void onFailure(String type, String code, String message) {
                }
            });
            controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO", new ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject data) {
                    Log.i("Yunzx", "CallStateChange Handup:" + data.toString());
                }

                @Override
                public void onFailure(String type, String code, String message) {
                }
            });
            // A call that ends without a successful unlock is logged as a failed open; a
            // successful one has already been logged by openSuccess.
            if(!isOpen) {
                openFail(null, new JsonObject());
            }
        }
        // Stops the service whether or not a call was active, which also covers the validation
        // failures in callHouser and startCall.
        stopSelf();
    }

    /**
     * 接受拨打
     * 1. 设置开始通话
     * 2. 服务端记录拨打通话
     */
    @Override
    public void acceptCall() {
        // isOpen is reset so that only an unlock during this conversation counts as an open.
        isTalking = true;
        isCalling = false;
        isOpen = false;
        controlApiService.callStateChange(callId, key, callerId, calledId, VoipCallState.CALLING, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                Log.i("CallStateChange Accept:", data.toString());
            }

            @Override
            public void onFailure(String type, String code, String message) {
            }
        });
    }

    // 开门请求频率过高
    private boolean isTimeInterval(){
        long current = TimeUtil.currentTimeMillis();
        // For example, an unlock accepted at 10000 ms blocks one at 11500 ms (1500 < 3000) without
        // moving lastUnlockTime. One at 13000 ms passes, because 3000 is not below the interval.
        if(current - lastUnlockTime < UNLOCK_INTERVAL){
            LogUtil.i("EntranceService", "自定义开门命令间隔过短");
            return true;
        }else{
            lastUnlockTime = current;
        }
        return false;
    }

    /**
     * 开门
     */
    @Override
    public void unlock() {
        LogUtil.d("EntranceService", "接收自定义开门命令");
        if(isTimeInterval()){
            LogUtil.i("EntranceService", "自定义开门命令间隔过短");
            return ;
        }
        // Set before openSuccess so that its call-end report says OK and a later onHandUp skips
        // openFail.
        isOpen = true;
        Bundle bundle = new Bundle();
        // floors comes from the verifyHouse reply and is cast so the bundle can carry it into the
        // success broadcast.
        bundle.putSerializable("floors", (Serializable) floors);
        openSuccess(null, new JsonObject(), bundle);
    }

    @Override
    public void startYunzxCall() {
        // Marked as direct even when the SDK is disabled and nothing is dialled.
        isDirectCall = true;
        if (!YunzxSdkHelper.getInstance().enabled()) {
            return;
        }
        // The record request is asynchronous, so yzxCallId may still be unset when the SDK call
        // begins.
        saveYunzxCall(callId, phone);
        YunzxSdkHelper.getInstance().call(phone);
    }

    @Override
    public void acceptYunzxCall() {
        // The flags change before the SDK check, so onHandUp reports the call end even when the
        // state report below is skipped.
        isTalking = true;
        isCalling = false;
        isOpen = false;
        if (!YunzxSdkHelper.getInstance().enabled()) {
            return;
        }
        controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLING, null, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                Log.i("Yunzx", "CallStateChange Accept:" + data.toString());
            }

            @Override
            public void onFailure(String type, String code, String message) {
            }
        });
    }

    /**
     * 呼叫房主
     * 1. 验证房主权限
     * 2. 取出accountId
     * 3. 发起呼叫
     */
    private void callHouser() {
        // Null or non-positive ids are rejected before any network request; the bundle defaults of
        // 0 land here.
        if (buildingId == null || buildingId <= 0) {
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "楼号为空", Toast.LENGTH_LONG).show();
            onHandUp();
            return;
        }
        if (houseId == null || houseId <= 0) {
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "房号为空", Toast.LENGTH_LONG).show();
            onHandUp();
            return;
        }

        // The state layout shows the verifying tip until verification fails or the account lookup
        // answers.
        isVerifing = true;
        tipText.setText(R.string.home_verifing);
        stateLayout.setVisibility(View.VISIBLE);

        // 验证房主开门权限
        quatavanApiService.verifyHouse(houseId, TimeUtil.newDate(), new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                // On OK, accountId falls back to ZERO when it is absent or JSON null, and floors
                // falls back to an empty array; phone and name are read directly.
                if (data.get("result").getAsString().equals("OK")) {
                    phone = data.get("phone").getAsString();
                    accountId = data.has("accountId") && !data.get("accountId").isJsonNull() ? data.get("accountId").getAsBigInteger() : BigInteger.ZERO;
                    name = data.get("name").getAsString();
                    JsonArray floors = data.has("floors") ? data.get("floors").getAsJsonArray() : new JsonArray();
                    MiniHouseVideoCallService.this.floors = Floor.createFloorsByJsonArray(floors);
                    startCall();
                } else {
                    isVerifing = false;
                    tipText.setText("");
                    stateLayout.setVisibility(View.GONE);
                    Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "此房号没有权限开门", Toast.LENGTH_LONG).show();
                    onHandUp();
                }
            }

            @Override
            public void onFailure(String type, String code, String message) {
                isVerifing = false;
                tipText.setText("");
                stateLayout.setVisibility(View.GONE);
                // The EXCEPTION type means the request itself failed, so the toast says
                // verification failed rather than that the house has no permission.
                if ("EXCEPTION".equals(type)) {
                    Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "验证房主权限失败", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "此房号没有权限开门", Toast.LENGTH_LONG).show();
                }

                onHandUp();
            }
        });
    }


    /**
     * 保存云之讯呼叫记录
     * @param callId
     */
    private void saveYunzxCall(final String callId, final String phone) {
        controlApiService.saveYunzxCall(callId, phone, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                if ("OK".equals(data.get("result").getAsString())) {
                    String yzxCallId = data.has("yzxCallId") ? data.get("yzxCallId").getAsString() : "";
                    MiniHouseVideoCallService.this.yzxCallId = yzxCallId;
                }
            }

            @Override
            public void onFailure(String type, String code, String message) {
                Log.e("saveCallFail:", message);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "保存通话记录失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 保存呼叫记录
     */
    private void saveCall(final String callId, final String key, String callerId, String calledId) {
        // Success is ignored; a failure only shows a toast, and the call continues.
        controlApiService.saveCall(callId, key, callerId, calledId, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
            }

            @Override
            public void onFailure(String type, String code, String message) {
                Log.e("saveCall", message);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "保存通话记录失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 开始呼叫
     */
    private void startCall() {
        isDirectCall = false;
        // The BigInteger's longValue is boxed and compared with 0, so an accountId left at ZERO by
        // verifyHouse ends the call here.
        if(Long.valueOf(0).equals(accountId.longValue())){
            isVerifing = false;
            stateLayout.setVisibility(View.GONE);
            tipText.setText("");
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "没有查到房主手机号", Toast.LENGTH_LONG).show();
            onHandUp();
            return;
        }

        controlApiService.getAccountInfo(accountId, phone, new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                isVerifing = false;
                // authId is preferred as the callee id, with accountId as the fallback.
                calledId = data.has("authId") ? data.get("authId").getAsString() : data.get("accountId").getAsString();
                boolean isYzxEnabled = data.has("directTransferCall") && data.get("directTransferCall").getAsBoolean();

                // A blank callee id, or a reply with directTransferCall true while the SDK is
                // enabled, goes to startDirectCall; otherwise the video call is placed. For
                // example, an authId of "" is blank and goes direct, while a present authId with
                // directTransferCall false places the video call.
                if(StringUtils.isBlank(calledId)) {
                    startDirectCall();
                } else if(isYzxEnabled && YunzxSdkHelper.getInstance().enabled()) {
                    startDirectCall();
                } else {
                    tipText.setText(R.string.home_call_attempt);
                    key = data.get("key").getAsString();
                    JsonObject extras = new JsonObject();
                    extras.addProperty("name", "示例门禁");
                    extras.addProperty("key", key);

                    isCalling = true;
                    // videoLayout.call() starts the call, and its return value becomes callId.
                    // callId is saved with key and both ids and reused in every later state
                    // report.
                    saveCall(callId = videoLayout.call(), key, callerId, calledId);
                }
            }

            @Override
            public void onFailure(String type, String code, String message) {
                isVerifing = false;
                tipText.setText("");
                stateLayout.setVisibility(View.GONE);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "验证房屋权限出现异常", Toast.LENGTH_LONG).show();
                onHandUp();
            }
        });
    }

    /**
     * 直接转向第三方通话
     */
    private void startDirectCall() {
        isVerifing = false;
        // Without the SDK there is no other path, so the call ends here.
        if (!YunzxSdkHelper.getInstance().enabled()) {
            Toast.makeText(this, "对方未注册", Toast.LENGTH_LONG).show();
            stateLayout.setVisibility(View.GONE);
            tipText.setText("");

            onHandUp();
            return;
        }
        isCalling = true;
        // Dialling the phone through YunzxSdkHelper happens in startYunzxCall, not here; this
        // places the video call and records it under the new callId.
        saveCall(callId = videoLayout.call(), key, callerId, calledId);
        tipText.setText(R.string.home_call_attempt);
    }
}
