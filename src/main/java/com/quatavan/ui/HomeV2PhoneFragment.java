/*
 * A dial pad for calling a resident from the entrance: keypad buttons build a number of at most 11
 * characters, and the video-call button verifies it, first against offline technician records and
 * otherwise through the remote verifyPhone service. It then looks up the callee and places a video
 * call through videoLayout, which also serves the direct Yunzx path. While a call is live,
 * QueryCallResultTask polls the server every second on the shared Handler for an open result. An
 * open, whether from polling or from the unlock command, is reported through openSuccess, and a
 * hang-up without one through openFail, each broadcasting an OpenLog. The flags isVerifing,
 * isCalling and isTalking lock the keypad and gate hang-up handling.
 */
package com.quatavan.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentLinearLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.yunzx.YunzxSdkHelper;
import com.quatavan.common.AppManager;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.OpenLog;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.db.OfflineManager;
import com.quatavan.model.VoipCallState;
import com.quatavan.offline.Entity.Tech;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.support.NeteaseVideoLayout;
import com.quatavan.ui.support.OnVideoHandUpListener;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.V2AbstractFragment;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class HomeV2PhoneFragment extends V2AbstractFragment implements OnVideoHandUpListener, OpenAuthResultMethod, View.OnClickListener {

    private View view;
    private EditText phoneText;
    private ImageButton delBtn;
    private Button num1Btn;
    private Button num2Btn;
    private Button num3Btn;
    private Button num4Btn;
    private Button num5Btn;
    private Button num6Btn;
    private Button num7Btn;
    private Button num8Btn;
    private Button num9Btn;
    private Button num0Btn;
    private Button num10Btn;
    private Button num11Btn;
    private Button clearBtn;
    private Button cancelBtn;
    private Button callBtn;
    private PercentLinearLayout videoLinearLayout;
    private NeteaseVideoLayout videoLayout;
    private PercentLinearLayout keyboardLayout;
    private PercentLinearLayout stateLayout;
    private TextView tipText;

    /**
     * isTalking is set once a call is accepted, isCalling once a call is placed, and isVerifing
     * while a number is being checked; any of them being true makes onClick ignore every key.
     */
    private boolean isTalking = false;
    private boolean isCalling = false;
    private boolean isVerifing = false;

    /**
     * Stays ZERO until a number is verified, then comes from the technician record or the
     * verifyPhone result; it is sent to getAccountInfo and written into every open log.
     */
    private BigInteger accountId = BigInteger.ZERO;

    public static final String LOG_TAG = "HomeV2PhoneFragment";

    /**
     * Set when the dialed number matches an offline technician record; open logs are then built
     * with setNeedUpload(false).
     */
    private boolean isTechnician = false;

    /**
     * Minimum gap in milliseconds between honored unlock commands; lastUnlockTime moves forward
     * only when a command is accepted, so rejected commands do not extend the wait.
     */
    private static long UNLOCK_INTERVAL = 3000;
    private long lastUnlockTime = 0L;

    /***
     * 当前正在呼叫登录关系的房间列表
     */
    private Set<Floor> floors;

    /***
     * 服务接口
     */
    private JlbControlApiService controlApiService;

    private QuatavanApiService quatavanApiService;

    /***
     * 是否直接呼叫
     */
    private boolean isDirectCall = false;

    /***
     * 被叫用户ID
     */
    private String calledId = "";

    /***
     * 通话KEY
     */
    private String key = "";

    /***
     * 通话ID
     */
    private String callId = "";

    /***
     * 主叫用户ID
     */
    private String callerId = "";

    /***
     * 云之讯通话ID
     */
    private String yzxCallId = "";

    /**
     * Although a TimerTask, it is only ever posted to handler as a Runnable; each run reposts
     * itself one second later, and only handler.removeCallbacks(timerTask) ends the loop.
     */
    private TimerTask timerTask = new QueryCallResultTask();

    /***
     * 上次点击事件执行的时间，时间间隔太短的话会忽略
     */
    private long clickTime = 0L;

    /**
     * True once the door has been opened for the current call; it stops the polling query, picks
     * "OK" or "NO" for the Yunzx end state and decides whether a hang-up is logged as a failure,
     * and acceptCall and acceptYunzxCall reset it.
     */
    boolean isOpen = false;

    /**
     * Ends the polling loop by removing the pending timerTask post; it is scheduled 60 seconds
     * after an open and 20 seconds after a hang-up, so late results can still arrive in between.
     */
    private Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(timerTask);
        }
    };

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the fragment; timerTask, cancelTask and initTimer all run there.
     */
    private Handler handler = new Handler();

    /**
     * Posted three seconds after onShowFragment and removed in onLeaveFragment, so leaving quickly
     * skips the connection check.
     */
    private Runnable initTimer = new Runnable() {
        @Override
        public void run() {
            YunzxSdkHelper.getInstance().checkConnection();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the services are fetched before initViews so the click handlers
        // it installs always find them set.
        view = inflater.inflate(R.layout.fragment_home_v2_phone, null);
        quatavanApiService = QuatavanApiService.getInstance();
        controlApiService = JlbControlApiService.getInstance();
        initViews();
        return view;
    }

    /**
     * Also called from the error path in onClick, so it must be safe to repeat: the old video
     * layout is removed before a fresh one is added, leaving exactly one in the container.
     */
    private void initViews() {
        phoneText = (EditText) view.findViewById(R.id.text_fragment_home_call_phone);
        delBtn = (ImageButton) view.findViewById(R.id.btn_fragment_home_call_del);
        num1Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num1);
        num2Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num2);
        num3Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num3);
        num4Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num4);
        num5Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num5);
        num6Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num6);
        num7Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num7);
        num8Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num8);
        num9Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num9);
        num0Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_num0);
        num10Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_star);
        num11Btn = (Button) view.findViewById(R.id.btn_fragment_home_call_plus);
        clearBtn = (Button) view.findViewById(R.id.btn_fragment_home_call_clear);
        cancelBtn = (Button) view.findViewById(R.id.btn_fragment_home_call_cancel);
        callBtn = (Button) view.findViewById(R.id.btn_fragment_home_video_call);
        delBtn.setOnClickListener(this);
        num1Btn.setOnClickListener(this);
        num2Btn.setOnClickListener(this);
        num3Btn.setOnClickListener(this);
        num4Btn.setOnClickListener(this);
        num5Btn.setOnClickListener(this);
        num6Btn.setOnClickListener(this);
        num7Btn.setOnClickListener(this);
        num8Btn.setOnClickListener(this);
        num9Btn.setOnClickListener(this);
        num0Btn.setOnClickListener(this);
        num10Btn.setOnClickListener(this);
        num11Btn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        callBtn.setOnClickListener(this);
        videoLinearLayout = (PercentLinearLayout) view.findViewById(R.id.layout_home_fragment_video);
        if (videoLayout != null) {
            videoLinearLayout.removeView(videoLayout);
        }
        videoLinearLayout.addView(videoLayout = new NeteaseVideoLayout(getContext()).setOnVideoHandUpListener(this));
        keyboardLayout = (PercentLinearLayout) view.findViewById(R.id.layout_home_fragment_keyboard);
        stateLayout = (PercentLinearLayout) view.findViewById(R.id.layout_home_call_state);
        tipText = (TextView) view.findViewById(R.id.text_home_tip);
        // The caller id is taken from the API singleton's AUTH_ID at view creation and reused for
        // every call record this fragment sends.
        callerId = QuatavanApi.getInstance().AUTH_ID;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i(LOG_TAG,"onResume");
    }

    /**
     * Returns true to reject a command. Example: with the last accepted command at 10000 ms, one
     * at 12500 gives 2500 < 3000 and is rejected with lastUnlockTime left at 10000; one at 13000
     * is accepted and becomes the new mark.
     */
    private boolean isTimeInterval() {
        long nowTime = TimeUtil.currentTimeMillis();
        if(nowTime - lastUnlockTime < UNLOCK_INTERVAL) {
            LogUtil.i("EntranceService", "自定义开门命令间隔过短");
            return true;
        }
        lastUnlockTime = nowTime;
        return false;
    }

    @Override
    public void unlock(){
        LogUtil.i("EntranceService", "接收网易自定义开门命令");
        if(isTimeInterval()){
            LogUtil.i("EntranceService", "自定义开门命令间隔过短");
            return;
        }
        isOpen = true;
        Bundle bundle = new Bundle();
        bundle.putSerializable("floors", (Serializable) floors);
        openSuccess(phoneText.getText().toString(), new JsonObject(), bundle);
        if (this.timerTask != null) {
            handler.postDelayed(cancelTask, 60000);
        }
    }

    @Override
    public void startYunzxCall() {
        isDirectCall = true;
        if (!YunzxSdkHelper.getInstance().enabled()) return;
        String phoneNumber = phoneText.getText().toString();

        saveYunzxCall(callId, phoneNumber);
        YunzxSdkHelper.getInstance().call(phoneNumber);
    }

    @Override
    public void acceptYunzxCall() {
        isTalking = true;
        isCalling = false;
        isOpen = false;
        if (!YunzxSdkHelper.getInstance().enabled()) return;
        controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLING,
                null, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        Log.i("Yunzx", "CallStateChange Accept:" + result.toString());
                    }

                    @Override
                    public void onFailure(String errorType, String errorCode, String errorMsg) {

                    }
                });
    }

    /**
     * On an "OK" result yzxCallId becomes the returned id, or the empty string when the response
     * has none; the update is asynchronous, so a state change sent before the response arrives
     * still carries the previous value.
     */
    private void saveYunzxCall(String callId, String userId) {
        controlApiService.saveYunzxCall(callId, userId, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                if ("OK".equals(result.get("result").getAsString())) {
                    String yzxCall = "";
                    if (result.has("yzxCallId")) {
                        yzxCall = result.get("yzxCallId").getAsString();
                    }
                    yzxCallId = yzxCall;
                }
            }

            @Override
            public void onFailure(String errorType, String errorCode, String errorMsg) {
                Log.e("saveCallFail:", errorMsg);
                Toast.makeText(getActivity(), "保存通话记录失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second step after a number is verified: getAccountInfo resolves the callee for accountId and
     * the dialed mobile, and the result chooses between the direct path and a keyed video call.
     */
    private void startCall() {
        isDirectCall = false;
        tipText.setText(R.string.home_call_attempt);
        String mobile = phoneText.getText().toString();
        controlApiService.getAccountInfo(accountId, mobile, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                isVerifing = false;
                String authId = "";
                String key = "";
                // The callee id falls back to the accountId field when the response has no authId.
                if (result.has("authId") == false) {
                    authId = result.get("accountId").getAsString();
                } else {
                    authId = result.get("authId").getAsString();
                }
                Boolean enabled = false;
                if (result.has("directTransferCall")) {
                    enabled = result.get("directTransferCall").getAsBoolean();
                }
                calledId = authId;
                // A blank callee, or a directTransferCall flag with the Yunzx SDK enabled, both
                // take the direct path; only the remaining case reads the required "key" field.
                if (StringUtils.isBlank(calledId)) {
                    startDirectCall();
                } else if (enabled && YunzxSdkHelper.getInstance().enabled()) {
                    startDirectCall();
                } else {
                    key = result.get("key").getAsString();
                    JsonObject voipBelong = new JsonObject();
                    voipBelong.addProperty("name", "家联宝门禁");
                    voipBelong.addProperty("key", key);
                    // The local key shadows the field, so the field is assigned explicitly here
                    // for later state changes and polling.
                    HomeV2PhoneFragment.this.key = key;
                    isCalling = true;
                    // videoLayout.call() starts the call and returns its id, which is stored in
                    // callId and then saved together with the key and both party ids.
                    saveCall(callId = videoLayout.call(), key, callerId, calledId);
                }
            }

            @Override
            public void onFailure(String errorType, String errorCode, String errorMsg) {
                isVerifing = false;

                tipText.setText("");
                stateLayout.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "验证手机权限出现异常", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Ends verification; with Yunzx enabled it places the video call using the key field as it
     * currently stands, and otherwise tells the user the callee is not registered and hides the
     * state panel.
     */
    private void startDirectCall() {
        isVerifing = false;
        if (YunzxSdkHelper.getInstance().enabled()) {
            isCalling = true;
            saveCall(callId = videoLayout.call(), key, callerId, calledId);
            tipText.setText(R.string.home_call_attempt);
        } else {
            Toast.makeText(getActivity(), "对方未注册", Toast.LENGTH_LONG).show();
            stateLayout.setVisibility(View.GONE);
            tipText.setText("");
        }
    }

    /**
     * A successful save needs no action; only a failure is logged and shown to the user.
     */
    private void saveCall(String callId, String key, String callerId, String calledId) {
        controlApiService.saveCall(callId, key, callerId, calledId, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

            @Override
            public void onSuccess(JsonObject result) {


            }

            @Override
            public void onFailure(String errorType, String errorCode, String errorMsg) {
                Log.e("saveCall", errorMsg);
                Toast.makeText(getActivity(), "保存通话记录失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Debounce check against the last handled click. Example: a click handled at 5000 ms makes one
     * at 5080 (80 ≤ 100) be ignored, while one at 5101 is handled.
     */
    private boolean isClicking() {
        long calTime = TimeUtil.currentTimeMillis() - clickTime;
        return calTime <= 100;
    }

    private void clickDelay() {
        clickTime = TimeUtil.currentTimeMillis();
    }

    @Override
    public void onClick(View view) {
        if(isCalling || isTalking || isVerifing){
            return;
        }
        // Works on a copy of the current text; each key edits the builder and the result is
        // written back once after the switch.
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(phoneText.getText().toString());
            if (isClicking()) {
                return;
            }
            switch (view.getId()) {
                case R.id.btn_fragment_home_call_del:
                    // Deleting from an empty number leaves it empty instead of failing on a
                    // negative length.
                    if (builder.length() > 0) {
                        builder.setLength(builder.length() - 1);
                    } else {
                        builder.setLength(0);
                    }
                    break;
                case R.id.btn_fragment_home_call_clear:
                    builder.setLength(0);
                    break;
                // Cancel clears the number before leaving; the text is written again after the
                // switch with the same empty builder.
                case R.id.btn_fragment_home_call_cancel:
                    builder.setLength(0);
                    phoneText.setText(builder);
                    leaveFragment();
                    break;
                case R.id.btn_fragment_home_call_num0:
                    builder.append("0");
                    break;
                case R.id.btn_fragment_home_call_num1:
                    builder.append("1");
                    break;
                case R.id.btn_fragment_home_call_num2:
                    builder.append("2");
                    break;
                case R.id.btn_fragment_home_call_num3:
                    builder.append("3");
                    break;
                case R.id.btn_fragment_home_call_num4:
                    builder.append("4");
                    break;
                case R.id.btn_fragment_home_call_num5:
                    builder.append("5");
                    break;
                case R.id.btn_fragment_home_call_num6:
                    builder.append("6");
                    break;
                case R.id.btn_fragment_home_call_num7:
                    builder.append("7");
                    break;
                case R.id.btn_fragment_home_call_num8:
                    builder.append("8");
                    break;
                case R.id.btn_fragment_home_call_num9:
                    builder.append("9");
                    break;
                case R.id.btn_fragment_home_call_star:
                    builder.append("*");
                    break;
                case R.id.btn_fragment_home_call_plus:
                    builder.append("#");
                    break;
                // Falls through to default with the builder unchanged, so the text is rewritten as
                // it was; verifyAndCall reads the field directly.
                case R.id.btn_fragment_home_video_call:
                    verifyAndCall(phoneText.getText().toString());
                default:
                    break;
            }
            // Only handled clicks reset the debounce mark; clicks dropped by the checks above do
            // not.
            clickDelay();
            // Caps the number at 11 characters. Example: with 11 digits shown, pressing 5 gives a
            // 12-character builder and subSequence(0, 11) keeps the first 11, so the new digit is
            // dropped.
            if (builder.length() >= 11) {
                phoneText.setText(builder.subSequence(0, 11));
            } else {
                phoneText.setText(builder);
            }
        } catch (Exception ex) {
            Log.e("Call Phone", "Click 出错", ex);
            Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_LONG).show();
            initViews();
            isVerifing = false;
            tipText.setText("");
            stateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An empty number only shows a prompt; otherwise the keypad is locked by isVerifing until
     * startCall, startDirectCall or one of the failure paths clears it.
     */
    private void verifyAndCall(String phoneNumber) {
        isTechnician = false;
        if (phoneNumber == null || phoneNumber.length() == 0) {
            Toast.makeText(getActivity(), "请输入手机号", Toast.LENGTH_SHORT).show();
        } else {
            isVerifing = true;
            tipText.setText(R.string.home_verifing);
            stateLayout.setVisibility(View.VISIBLE);
            // Offline technician records are checked first, so a known technician can call without
            // the server verification step.
            Tech tech = OfflineManager.getInstance().findTechByPhone(phoneNumber);
            if (tech != null) {
                isTechnician = true;
                BigInteger techAccountId = BigInteger.ZERO;
                if (StringUtils.isNotEmpty(tech.getAccountId())) {
                    // The account id is parsed as a long; a non-numeric value throws, and
                    // onClick's catch block resets the screen.
                    techAccountId = BigInteger.valueOf(Long.valueOf(tech.getAccountId()));
                }
                accountId = techAccountId;
                // When the record has no account id, techAccountId keeps the ZERO default and
                // control falls through to server verification; otherwise the offline floor
                // numbers are used and startCall runs at once.
                if (techAccountId != BigInteger.ZERO) {
                    LogUtil.d("HomeV2PhoneFragment", phoneNumber + " 识别为工程人员手机号,TechId:" + tech.getTechId() + ",accountId:" + accountId);
                    floors = OfflineManager.getInstance().getOfflineFloorNumbers();
                    startCall();
                    return;
                }
            }

            // Server verification: on "OK", accountId is read from the result or set to ZERO when
            // absent or JSON null, and floors come from the "floors" array or an empty one; any
            // other result unlocks the keypad and shows the server's msg or a default message.
            quatavanApiService.verifyPhone(phoneNumber, TimeUtil.newDate(), new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject result) {
                    Log.i("Call:", result.toString());
                    if (result.get("result").getAsString().equals("OK")) {
                        accountId = (result.has("accountId") && !result.get("accountId").isJsonNull()) ? result.get("accountId").getAsBigInteger() : BigInteger.ZERO;
                        JsonArray floorsJson = result.has("floors") ? result.get("floors").getAsJsonArray() : new JsonArray();
                        floors = Floor.createFloorsByJsonArray(floorsJson);
                        startCall();
                    } else {
                        isVerifing = false;
                        stateLayout.setVisibility(View.GONE);
                        tipText.setText("");
                        String msg = GsonUtil.getString(result, "msg", "");
                        if (StringUtils.isBlank(msg))
                            msg = "此手机号没有权限开门";
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(String errorType, String errorCode, String errorMsg) {
                    stateLayout.setVisibility(View.GONE);
                    tipText.setText("");
                    isVerifing = false;
                    // An "EXCEPTION" error type gets a verification-failed message; every other
                    // failure is reported as the number having no right to open the door.
                    if ("EXCEPTION".equals(errorType)) {
                        Toast.makeText(getActivity(), "验证手机权限失败", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "此手机号没有权限开门", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onHandUp() {
        if (isCalling || isTalking) {
            isTalking = false;
            isCalling = false;
            videoLinearLayout.setVisibility(View.GONE);
            keyboardLayout.setVisibility(View.VISIBLE);
            if (this.timerTask != null) {
                handler.postDelayed(cancelTask, 20000);
            }
            if (callId != null) {
                controlApiService.callStateChange(callId, key, callerId, calledId, VoipCallState.CALLEND,
                        new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                            @Override
                            public void onSuccess(JsonObject result) {
                                Log.i("CallStateChange Handup:", result.toString());
                            }

                            @Override
                            public void onFailure(String errorType, String errorCode, String errorMsg) {

                            }
                        });

                // Both the video call record and the Yunzx record are ended; the Yunzx record
                // carries "OK" or "NO" according to whether the door was opened.
                controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND, isOpen ? "OK" : "NO",
                        new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                            @Override
                            public void onSuccess(JsonObject result) {
                                Log.i("Yunzx", "CallStateChange Handup:" + result.toString());
                            }

                            @Override
                            public void onFailure(String errorType, String errorCode, String errorMsg) {

                            }
                        });


                // A hang-up with no recorded open is logged as a failed open attempt for the
                // dialed number.
                if (!isOpen) {
                    Log.i("log", "视频挂断但未开门");
                    openFail(phoneText.getText().toString(), new JsonObject());
                }
            }
            phoneText.setText("");
        }
    }

    @Override
    public void acceptCall() {
        isTalking = true;
        isCalling = false;
        isOpen = false;
        handler.removeCallbacks(timerTask);
        handler.removeCallbacks(cancelTask);
        handler.postDelayed(timerTask, 1000);
        if (callId != null) {
            controlApiService.callStateChange(callId, key, callerId, calledId, VoipCallState.CALLING,
                    new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                        @Override
                        public void onSuccess(JsonObject result) {
                            Log.i("CallStateChange Accept:", result.toString());
                        }

                        @Override
                        public void onFailure(String errorType, String errorCode, String errorMsg) {

                        }
                    });
        }
    }

    @Override
    public OpenType getOpenType() {
        return OpenType.CallPhone;
    }

    @Override
    public void openFail(String phone, JsonObject data) {
        data.addProperty("phone", phone);
        data.addProperty("accountId", accountId);
        Bundle bundle = new Bundle();
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Fail, "手机开门:" + " 呼叫 " + phone + " ，视频通话开门", data.toString());
        openLog.setNeedUpload(!isTechnician);
        bundle.putSerializable("openLog", openLog);
        sendOpenAuthFailureBroadCast(bundle);
    }

    @Override
    public void openSuccess(String phone, JsonObject data, Bundle bundle) {
        controlApiService.yunzxCallStateChange(yzxCallId, callId, VoipCallState.CALLEND,
                isOpen ? "OK" : "NO", new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        Log.i("Yunzx", "CallStateChange Handup:" + result.toString());
                    }

                    @Override
                    public void onFailure(String errorType, String errorCode, String errorMsg) {

                    }
                });
        data.addProperty("phone", phone);
        data.addProperty("accountId", accountId);
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success, "手机开门:" + " 呼叫 " + phone + " ，视频通话开门", data.toString());
        openLog.setNeedUpload(!isTechnician);
        bundle.putSerializable("openLog", openLog);
        sendOpenAuthSuccessBroadCast(bundle);
    }

    @Override
    public void onLeaveFragment() {
        LogUtil.d(LOG_TAG, "onLeaveFragment");
        // A call still up goes on in the small window of MiniPhoneVideoCallService.
        if (isCalling || isTalking) {
            Bundle bundle = new Bundle();
            bundle.putString("phone", phoneText.getText().toString());
            videoLayout.handUp();
            AppManager.startMiniPhoneVideoCallService(getContext(), bundle);
        }
        if(phoneText != null)
            phoneText.setText("");
        stateLayout.setVisibility(View.GONE);
        isVerifing = false;
        handler.removeCallbacks(initTimer);
    }

    @Override
    public void onShowFragment() {
        isCalling = false;
        handler.postDelayed(initTimer, 3000);
        stateLayout.setVisibility(View.GONE);
        isVerifing = false;
        onOperation();
    }

    /**
     * One tick of the polling loop: while the door is not yet open it asks the server for the call
     * result; an "OK" marks the call opened, reports success with the floor set and schedules the
     * loop to stop 60 seconds later.
     */
    public class QueryCallResultTask extends TimerTask {

        @Override
        public void run() {
            if (!isOpen) {
                controlApiService.queryCallResult(callId, key, callerId, calledId, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        // A non-object response is ignored, and the loop keeps running through the
                        // repost below.
                        if (result.isJsonNull() || !result.isJsonObject()) {
                            return;
                        }
                        if ("OK".equals(result.get("result").getAsString())) {
                            isOpen = true;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("floors", (Serializable) floors);
                            openSuccess(phoneText.getText().toString(), new JsonObject(), bundle);
                            if (timerTask != null) {
                                handler.postDelayed(cancelTask, 60000);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorType, String errorCode, String errorMsg) {

                    }
                });
            }
            // While talking, each tick calls onOperation, once a second for the length of the
            // call.
            if (isTalking) {
                onOperation();
            }
            // The repost runs whatever the query or open state is, so the loop ends only when
            // cancelTask or acceptCall removes the pending post.
            handler.postDelayed(timerTask, 1000);
        }
    }
}
