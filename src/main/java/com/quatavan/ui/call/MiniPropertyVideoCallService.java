/*
 * Runs a video call from this device to the property management side and turns the call's outcome
 * into a door-open log. The "start_params" bundle picks the path: a non-empty propertyDeviceKey
 * dials that device at once, otherwise quatavanApiService.callProperty looks up the callee and
 * then dials it or falls back to startDirectCall. Base-class callbacks (acceptCall,
 * acceptYunzxCall, unlock, onHandUp) flip the shared flags isCalling, isTalking and isOpen and
 * send call-state reports through controlApiService. A successful unlock is logged through
 * openSuccess; onHandUp logs a failure only when no unlock happened during an active call, then
 * stops the service.
 */
package com.quatavan.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.yunzx.YunzxSdkHelper;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.OpenLog;
import com.quatavan.model.VoipCallState;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.support.Toast;
import com.quatavan.util.LogUtil;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

public class MiniPropertyVideoCallService extends MiniCommonVideoCallService {
    public static final String TAG = MiniPropertyVideoCallService.class.getSimpleName();

    public static final int OPEN_TYPE = OpenType.CallProperty.getValue();

    /**
     * Id returned by videoLayout.call(); null until a call is placed, and reused in every state
     * report and in saveYunzxCall.
     */
    private String callId;

    /**
     * 是否处于通话状态
     */
    private boolean isTalking = false;

    /**
     * True while dialling and not yet answered; together with isTalking it decides whether
     * onHandUp sends end-of-call reports and the failure log.
     */
    private boolean isCalling = false;

    /**
     * callerId is this device's id; calledId starts as QuatavanApi.AUTH_ID and is overwritten by
     * the lookups in callProperty and startCall.
     */
    private String callerId = QuatavanApplication.getInstance().getDeviceId_2();
    private String calledId = QuatavanApi.AUTH_ID;

    /**
     * 是否已开门
     */
    private boolean isOpen = false;

    /**
     * 物业手机号
     */
    private String phone;

    /**
     * ZERO means no account is known; startCall stops on it, and the open logs include it only
     * when phone is not blank.
     */
    private BigInteger accountId = BigInteger.ZERO;

    /**
     * 物业机名称
     */
    private String propertyDeviceName;


    /**
     * 物业机key
     */
    private String propertyDeviceKey;

    /**
     * Written into the open logs instead of the phone whenever phone is blank.
     */
    private String propertyDeviceCode = "";

    /**
     * Raised while the callProperty lookup is pending and cleared on every exit path of the
     * lookups and dialling methods.
     */
    private boolean isVerifing = false;

    /**
     * 判断是否是直接给物业打电话
     */
    private boolean isDirectCall = false;

    /**
     * Filled from the saveYunzxCall response when its result is "OK"; otherwise it keeps its
     * previous value, and the CALLEND and CALLING reports send whatever it holds.
     */
    private String yzxCallId = "";

    /**
     * 判断是否拥有物业机
     */
    public boolean havePMachine = false;

    public MiniPropertyVideoCallService() {
        super("MiniPropertyVideoCallService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound: returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");
        // Without this bundle nothing is dialled, but the start is still passed on to the base
        // class.
        Bundle bundle = intent.getBundleExtra("start_params");
        LogUtil.i(TAG, "onStartCommand.bundle: " + (bundle == null ? "null" : bundle.toString()));
        if (bundle != null) {
            int type = bundle.getInt("type", 0);
            phone = bundle.getString("phone", "");
            propertyDeviceName = bundle.getString("propertyDeviceName", "");
            propertyDeviceKey = bundle.getString("propertyDeviceKey", "");
            LogUtil.i(TAG, "type: " + type);
            LogUtil.i(TAG, "propertyDeviceName: " + propertyDeviceName);
            LogUtil.i(TAG, "propertyDeviceKey: " + propertyDeviceKey);
            LogUtil.i(TAG, "phone: " + phone);
            // 有物业机key时直接呼叫物业机，否则先查询物业信息
            if (StringUtils.isNotEmpty(propertyDeviceKey)) {
                callPMachine();
            } else {
                callProperty();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Ends any active call first, so destroying the service mid-call still sends the CALLEND
        // reports and the failure log.
        onHandUp();
        super.onDestroy();
    }

    @Override
    public OpenType getOpenType() {
        return OpenType.CallProperty;
    }

    @Override
    public void openSuccess(final String message, final JsonObject extra, final Bundle bundle) {
        // 服务器记录这次通话已结束
        controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO", new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

            @Override
            public void onSuccess(JsonObject resp) {
                Log.i("Yunzx", "CallStateChange Handup:" + resp.toString());
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
            }
        });

        // A non-blank phone means the callee came from a lookup with a phone number, so the log
        // records phone and account; device calls record the device code and name instead.
        if (StringUtils.isNotBlank(phone)) {
            extra.addProperty("propertyPhone", phone);
            extra.addProperty("accountId", accountId);
        } else {
            extra.addProperty("propertyDeviceCode", propertyDeviceCode);
            extra.addProperty("propertyDeviceName", propertyDeviceName);
        }
        // The log travels in the broadcast bundle under the key "openLog", with the formatted
        // message and the enriched extra as JSON text.
        bundle.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Success, "呼叫物业: " + message + " ，视频通话开门", extra.toString()));

        sendOpenAuthSuccessBroadCast(bundle);
    }

    @Override
    public void openFail(final String message, final JsonObject extra) {
        if (StringUtils.isNotBlank(phone)) {
            extra.addProperty("propertyPhone", phone);
            extra.addProperty("accountId", accountId);
        } else {
            extra.addProperty("propertyDeviceCode", propertyDeviceCode);
            extra.addProperty("propertyDeviceName", propertyDeviceName);
        }
        // A new bundle is built here, unlike openSuccess, which fills the bundle passed in.
        Bundle bundle = new Bundle();
        bundle.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail, "呼叫物业: " + message + " ，视频通话开门", extra.toString()));

        sendOpenAuthFailureBroadCast(bundle);
    }

    @Override
    public void onHandUp() {
        LogUtil.i(TAG, "onHandUp");
        // Flags are cleared before the reports go out, so a second hang-up (for example from
        // onDestroy after stopSelf) sends nothing again and logs no second failure.
        if (isTalking || isCalling) {
            isTalking = false;
            isCalling = false;
            // Two reports are sent: the call record keyed by callId and device key, and the record
            // keyed by yzxCallId with "OK" or "NO" for whether the door opened.
            controlApiService.callStateChange(callId, propertyDeviceKey, callerId, calledId, VoipCallState.CALLEND,
                    new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                        @Override
                        public void onSuccess(JsonObject resp) {
                            Log.i("CallStateChange Handup:", resp.toString());
                        }

                        @Override
                        public void onFailure(String state, String errorCode, String errorMsg) {
                        }
                    });
            controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO", new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

                @Override
                public void onSuccess(JsonObject resp) {
                    Log.i("Yunzx", "CallStateChange Handup:" + resp.toString());
                }

                @Override
                public void onFailure(String state, String errorCode, String errorMsg) {
                }
            });
            if (!isOpen) {
                // 一次呼叫，只发送一次开门日志
                String address = "呼叫 " + this.phone;
                // Example: phone "" and propertyDeviceName "Gate A" give the address "物业机 [Gate
                // A]"; phone "123" gives "呼叫 123".
                if (StringUtils.isBlank(this.phone)) {
                    address = "物业机 [" + this.propertyDeviceName + "]";
                }
                openFail(address, new JsonObject());
            }
        }
        // Runs whether or not a call was active, so every hang-up ends the service.
        stopSelf();
    }

    @Override
    public void acceptCall() {
        // The callee answered: isOpen is reset so that a later hang-up logs a failure unless
        // unlock arrives first.
        isTalking = true;
        isCalling = false;
        isOpen = false;

        controlApiService.callStateChange(callId, propertyDeviceKey, callerId, calledId, VoipCallState.CALLING,
                new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject resp) {
                        Log.i("CallStateChange Accept:", resp.toString());
                    }

                    @Override
                    public void onFailure(String state, String errorCode, String errorMsg) {
                    }
                });
    }

    @Override
    public void unlock() {
        LogUtil.d("EntranceService", "接收自定义开门命令");
        // Set before openSuccess so its CALLEND report says "OK" and the later onHandUp skips the
        // failure log.
        isOpen = true;
        String address = "呼叫 " + this.phone;
        if (StringUtils.isBlank(this.phone)) {
            address = "物业机 [" + this.propertyDeviceName + "]";
        }
        openSuccess(address, new JsonObject(), new Bundle());
    }

    @Override
    public void startYunzxCall() {
        // Marked as a direct call even when the SDK is disabled and nothing is dialled.
        isDirectCall = true;
        if (!YunzxSdkHelper.getInstance().enabled()) {
            return;
        }
        // The save is asynchronous, so yzxCallId is filled only when its response arrives,
        // possibly after the call below has started.
        this.saveYunzxCall(this.callId, this.phone);
        YunzxSdkHelper.getInstance().call(this.phone);
    }

    @Override
    public void acceptYunzxCall() {
        isTalking = true;
        isCalling = false;
        isOpen = false;

        // Flags change before this check, so they are updated even when the report is skipped.
        if (!YunzxSdkHelper.getInstance().enabled()) {
            return;
        }
        controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLING, null, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

            @Override
            public void onSuccess(JsonObject resp) {
                Log.i("Yunzx", "CallStateChange Accept:" + resp.toString());
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
            }
        });
    }

    public void callPMachine() {
        Log.v("HomeV2Activity", "---------------- enter HomeV2Activity::callPMachine()-------------");
        isVerifing = false;
        tipText.setText("正在呼叫物业管理机");
        stateLayout.setVisibility(View.VISIBLE);
        // Clearing phone and account makes the open logs take the device-code and device-name
        // branch for this call.
        phone = "";
        accountId = BigInteger.ZERO;
        Log.v("HomeV2Activity", "------------- callId is :" + callId);
        try {
            Log.v("HomeV2Activity", "---------- enter try code--------");
            isDirectCall = false;
            tipText.setText(R.string.home_call_attempt);
            Log.v("HomeV2Activity", "------------- key is :" + propertyDeviceKey);
            JsonObject keyJson = new JsonObject();
            keyJson.addProperty("name", "示例门禁");
            keyJson.addProperty("key", propertyDeviceKey);

            isCalling = true;
            // callId is assigned from the dial result first, then the call is recorded with the
            // device key, caller and callee.
            saveCall(callId = videoLayout.call(), propertyDeviceKey, callerId, calledId);

            Log.v("", "----------- calledId is -----------------:" + calledId);

        } catch (Exception ex) {
            Log.v("HomeV2Activity", " netease videoCall is error");
            Log.v("HomeV2Activity", ex.toString());
            // isCalling is cleared before onHandUp, so onHandUp sends no end reports and no
            // failure log and only stops the service.
            isCalling = false;
            tipText.setText("");
            stateLayout.setVisibility(View.GONE);
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "呼叫物业管理机失败", Toast.LENGTH_LONG).show();
            onHandUp();
        }
    }

    private void callProperty() {
        isVerifing = true;
        tipText.setText(R.string.home_verifing);
        stateLayout.setVisibility(View.VISIBLE);
        Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "正在获取物业人员信息...", Toast.LENGTH_SHORT).show();
        // Asynchronous lookup; the callbacks run later and decide between dialling the returned
        // callee and a direct call.
        quatavanApiService.callProperty(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject resp) {
                isVerifing = false;

                // Callee id prefers "authId", then "accountId" as text, else "". Example:
                // {"accountId": 12, "phone": "138"} gives calledId "12", accountId 12 and phone
                // "138".
                calledId = resp.has("authId") ? resp.get("authId").getAsString()
                        : (resp.has("accountId") ? resp.get("accountId").getAsString() : "");
                phone = resp.has("phone") ? resp.get("phone").getAsString() : "";
                accountId = resp.has("accountId") ? resp.get("accountId").getAsBigInteger() : BigInteger.ZERO;
                Log.v("CallPropertyResp", resp.toString());

                // No callee id from the lookup means no device to dial, so the SDK-based direct
                // path is tried.
                if (StringUtils.isBlank(calledId)) {
                    startDirectCall();
                } else {
                    isDirectCall = false;
                    tipText.setText(R.string.home_call_attempt);
                    // The device key comes from the response and is the key passed to saveCall for
                    // this call.
                    propertyDeviceKey = resp.get("key").getAsString();
                    JsonObject keyJson = new JsonObject();
                    keyJson.addProperty("name", "示例门禁");
                    keyJson.addProperty("key", propertyDeviceKey);
                    isCalling = true;
                    saveCall(callId = videoLayout.call(), propertyDeviceKey, callerId, calledId);
                    Log.v("HomeV2Activity", "trying to call calledId is:" + calledId);
                }

            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
                isVerifing = false;
                tipText.setText("");
                stateLayout.setVisibility(View.GONE);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "没有查到物业信息", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveYunzxCall(String callId, String phone) {
        controlApiService.saveYunzxCall(callId, phone,
                new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject resp) {
                        // Only a "OK" result updates the field; the local variable shadows the
                        // field of the same name, hence the qualified assignment.
                        String result = resp.get("result").getAsString();
                        if ("OK".equals(result)) {
                            String yzxCallId = "";
                            if (resp.has("yzxCallId")) {
                                yzxCallId = resp.get("yzxCallId").getAsString();
                            }

                            MiniPropertyVideoCallService.this.yzxCallId = yzxCallId;
                        }
                    }

                    @Override
                    public void onFailure(String state, String errorCode, String errorMsg) {
                        Log.e("saveCallFail:", errorMsg);
                        Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "保存通话记录失败", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void startCall() {
        isDirectCall = false;
        // A zero account means the lookup found nothing to verify, so the call stops with a toast
        // and a hang-up.
        if (0 == this.accountId.longValue()) {

            isVerifing = false;
            stateLayout.setVisibility(View.GONE);
            tipText.setText("");
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "没有查到房主手机号", Toast.LENGTH_LONG).show();
            onHandUp();
            return;
        }
        controlApiService.getAccountInfo(accountId, this.phone, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(final JsonObject resp) {
                isVerifing = false;
                // Same preference as in callProperty: "authId" first, then "accountId".
                String calledId = resp.has("authId") ? resp.get("authId").getAsString() : resp.get("accountId").getAsString();
                MiniPropertyVideoCallService.this.calledId = calledId;
                // When the server asks for a direct transfer, the direct path is taken even though
                // a callee id exists.
                boolean isDirectTransfer = resp.get("directTransferCall").getAsBoolean();
                if (StringUtils.isBlank(calledId)) {
                    startDirectCall();
                } else {
                    if (isDirectTransfer) {
                        startDirectCall();
                    } else {

                        tipText.setText(R.string.home_call_attempt);
                        // The returned "key" becomes the device key stored for this call.
                        propertyDeviceKey = resp.get("key").getAsString();
                        JsonObject keyJson = new JsonObject();
                        keyJson.addProperty("name", "示例门禁");
                        keyJson.addProperty("key", propertyDeviceKey);
                        isCalling = true;
                    }
                }
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
                isVerifing = false;
                tipText.setText("");
                stateLayout.setVisibility(View.GONE);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "验证房屋权限出现异常", Toast.LENGTH_LONG).show();
                onHandUp();
            }
        });
    }

    private void startDirectCall() {
        isVerifing = false;
        // Direct calls need the SDK enabled; otherwise the user is told the other side is not
        // registered and the service hangs up.
        if (!YunzxSdkHelper.getInstance().enabled()) {
            Toast.makeText(this, "对方未注册", Toast.LENGTH_LONG).show();
            stateLayout.setVisibility(View.GONE);
            tipText.setText("");
            this.onHandUp();
        } else {

            isCalling = true;
            // Dials with whatever device key and callee id the earlier steps left in the fields.
            saveCall(callId = videoLayout.call(), propertyDeviceKey, callerId, calledId);
            tipText.setText(R.string.home_call_attempt);
        }
    }

    private void saveCall(String callId, String key, String callerId, String calledId) {
        // Success needs no action; a failure only logs and shows a toast, and the call keeps
        // going.
        controlApiService.saveCall(callId, key, callerId, calledId, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject resp) {
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
                Log.e("saveCall", errorMsg);
                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "保存通话记录失败", Toast.LENGTH_LONG).show();
            }
        });
    }
}
