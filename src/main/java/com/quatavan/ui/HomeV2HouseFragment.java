/*
 * Lets a visitor pick a building and a house, check that house with the backend, and place a video
 * call to its owner, whose remote unlock is reported as an opening event. onShowFragment posts
 * initDataTimer, which fetches houses and buildings; their callbacks fill mBuildings and mHouses
 * for two list views, and item clicks set buildingId and houseId. The call button runs callHouser,
 * then verifyHouse, then startCall and getAccountInfo, and ends in a video call through
 * NeteaseVideoLayout, recorded by saveCall. The flags isVerifing, isCalling and isTalking block
 * clicks while a step is pending. After a call is accepted, QueryCallResultTask polls once a
 * second on the main Handler until the result is OK. openSuccess or openFail then broadcasts an
 * OpenLog built from the shared callId, key, callerId and calledId.
 */
package com.quatavan.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentLinearLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest.ApiCallbackListener;
import com.quatavan.base.yunzx.YunzxSdkHelper;
import com.quatavan.common.AppManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.OpenLog;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.model.VoipCallState;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * 呼叫房屋的类，包含界面显示和呼叫挂断的一系列操作
 *
 */
public class HomeV2HouseFragment extends V2AbstractFragment implements
    OnVideoHandUpListener, OpenAuthResultMethod {

    public static final String LOG_TAG = "HomeV2HouseFragment";

    private View view;
    private EditText buildingName;
    private EditText houseName;
    private QuatavanApiService quatavanApiService;
    private JlbControlApiService controlApiService;
    /**
     * Raw server arrays are kept so setHouses can refilter the same house list each time another
     * building is picked.
     */
    private JsonArray buildings;
    private JsonArray houses;
    /**
     * A null or non-positive id means nothing is selected; callHouser refuses to proceed in either
     * case.
     */
    private Long buildingId;
    private Long houseId;

    private Button callBtn;
    /**
     * isTalking and isCalling describe the call phase and isVerifing the pending backend checks;
     * onClick ignores input while any of them is true.
     */
    private boolean isTalking = false;
    private boolean isCalling = false;
    private boolean isVerifing = false;

    /**
     * Set from the getAccountInfo reply and reused by saveCall, callStateChange and
     * queryCallResult for the same call.
     */
    private String key; // 呼叫KEY

    private String callId;
    /**
     * Starts as the device id, but initViews overwrites it with QuatavanApi AUTH_ID before any
     * call is placed.
     */
    private String callerId = QuatavanApplication.getInstance().getDeviceId_2();
    private String calledId;
    private String phone;
    private String name;

    private PercentLinearLayout videoLinearLayout;
    private NeteaseVideoLayout videoLayout;

    private boolean isDirectCall = false;
    private ListView listview1, listview2;

    /**
     * Row models shared with the adapters: each building row holds building_name and building_id,
     * and each house row holds up to four houses under house_name1..4 and house_id1..4.
     */
    ArrayList<HashMap<String, Object>> mBuildings = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> mHouses = new ArrayList<HashMap<String, Object>>();

    BuildingItemAdapter buildingItemAdapter;
    HouseItemAdapter houseItemAdapter;

   /**
    * Filled from the verifyHouse reply and passed as "floors" in the bundle handed to openSuccess.
    */
   private Set<Floor> floors;

    /**
     * The two list requests finish in either order, so each success sets its own flag and
     * updateDefaultHousesView acts only when both are true.
     */
    private Boolean requestBuildingsSuccess = false;
    private Boolean requestHousesSuccess = false;
    /**
     * Time of the last accepted unlock; UNLOCK_INTERVAL is the minimum gap in milliseconds between
     * two accepted unlocks.
     */
    private long lastUnlockTime = 0;
    private static long UNLOCK_INTERVAL = 3000;
    /**
     * Id returned by saveYunzxCall and passed to every later yunzxCallStateChange report.
     */
    private String yzxCallId;
    /**
     * ZERO stands for "no owner account"; startCall stops with a toast in that case.
     */
    private BigInteger accountId = BigInteger.ZERO;

    private View lists;

    /**
     * Views highlighted last, kept so the next selection can reset their background.
     */
    private View lastClickItem;
    private View lastClickInnerItem;
    private PercentLinearLayout stateLayout;
    private TextView tipText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public HomeV2HouseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        quatavanApiService = QuatavanApiService.getInstance();
        controlApiService = JlbControlApiService.getInstance();
        view = inflater.inflate(R.layout.fragment_home_v2_house, null);
        initViews();
        return view;
    }

    /**
     * Returns true to reject the unlock when fewer than 3000 ms have passed. Only accepted
     * requests update lastUnlockTime, so rejected retries do not extend the window: accepted at
     * 10000, a request at 12000 gives 2000 < 3000 and is rejected, and one at 13000 is accepted
     * and becomes the new stamp.
     */
    private boolean isTimeInterval() {
        long now = TimeUtil.currentTimeMillis();
        if ((now - lastUnlockTime) < UNLOCK_INTERVAL) {
            LogUtil.i("EntranceService", "自定义开门命令间隔过短");
            return true;
        }
        lastUnlockTime = now;
        return false;
    }

    /**
     * Handles an unlock command pushed during a call and treats it as a successful opening.
     */
    @Override
    public void unlock() {
        LogUtil.d("EntranceService", "接收自定义开门命令");
        if (isTimeInterval()) {
            LogUtil.i("EntranceService", "自定义开门命令间隔过短");
            return;
        }
        com.quatavan.ui.support.Toast.makeTextWithPassIcon(getActivity(), "打卡成功",
            Toast.LENGTH_LONG).show();

        // isOpen is set before openSuccess so the Yunzx state report sent there carries "OK", and
        // so the polling task stops querying.
        isOpen = true;
        Bundle bundle = new Bundle();
        bundle.putSerializable("floors", (Serializable) floors);
        openSuccess(null, new JsonObject(), bundle);

        // cancelTask removes pending timerTask posts, so polling stops a minute after the door
        // opened.
        if (null != timerTask) {
            handler.postDelayed(cancelTask, 60 * 1000L);
        }
    }

    /**
     * Records the Yunzx call against the current callId and the owner phone from verifyHouse, then
     * dials that phone through the SDK. Does nothing when the SDK is disabled.
     */
    @Override
    public void startYunzxCall() {
        if (!YunzxSdkHelper.getInstance().enabled()) {
            return;
        }
        saveYunzxCall(callId, phone);
        YunzxSdkHelper.getInstance().call(phone);
    }

    /**
     * Counterpart of acceptCall for the Yunzx path. The flags change before the enabled check, so
     * they are reset even when the SDK is off, but no polling is started here.
     */
    @Override
    public void acceptYunzxCall() {
        isTalking = true;
        isCalling = false;
        isOpen = false;
        if (!YunzxSdkHelper.getInstance().enabled()) {
            return;
        }
        controlApiService.yunzxCallStateChange(yzxCallId, callId,
            VoipCallState.CALLING, null, new ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject t) {
                    Log.i("Yunzx", "CallStateChange Accept:" + t.toString());
                }

                @Override
                public void onFailure(String type, String errorCode,
                                      String errorMessage) {

                }
            });
    }

    /**
     * Turns each building element into a map of its name and buildingId as strings. A null array
     * leaves the previous rows in place.
     */
    private void setBuildings(JsonArray buildings) {
        if (buildings != null) {
            mBuildings.clear();
            for (JsonElement buildingin : buildings) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                String name = buildingin.getAsJsonObject().get("name")
                    .getAsString();
                String buildingId = buildingin.getAsJsonObject()
                    .get("buildingId").getAsString();
                item.put("building_name", name);
                item.put("building_id", buildingId);
                mBuildings.add(item);
            }
        }
    }

    /**
     * Groups the houses of one building into rows of four for the house grid. A first row is added
     * before the loop and i counts slots 1..4; reaching 5 starts a new row. With six matching
     * houses, row 0 gets keys 1–4 and row 1 gets keys 1–2. With no match, mHouses still holds one
     * empty row. A null argument leaves the list unchanged.
     */
    private void setHouses(JsonArray houses, String buildingId) {

        if (houses != null && buildingId != null) {
            mHouses.clear();

            HashMap<String, Object> item = new HashMap<String, Object>();
            mHouses.add(item);
            int i = 1;
            for (JsonElement houseIn : houses) {
                // The building id is compared as a string, which is why callers pass
                // String.valueOf(buildingId).
                if (buildingId.equals(houseIn.getAsJsonObject()
                    .get("buildingId").getAsString())) {
                    if (i == 5) {
                        item = new HashMap<String, Object>();
                        mHouses.add(item);
                        i = 1;
                    }
                    String name = houseIn.getAsJsonObject().get("name")
                        .getAsString();
                    String houseId = houseIn.getAsJsonObject().get("houseId")
                        .getAsString();
                    item.put("house_name" + i, name);
                    item.put("house_id" + i, houseId);
                    i++;
                }
            }
        }
    }

    /**
     * Resets the previous highlight, if any, and marks the new view selected.
     */
    private void setClickItemColor(View view, View lastClickItem) {
        if (lastClickItem != null) {
            lastClickItem.setBackground(getResources().getDrawable(
                R.drawable.fragment_house_item_unselected, null));
        }
        view.setBackground(getResources().getDrawable(
            R.drawable.fragment_house_item_selected, null));
    }

    /**
     * During a call the video area replaces the lists and the call button is disabled; otherwise
     * the reverse.
     */
    private void setVisibleAndGone(boolean isCalling) {
        if (isCalling) {
            videoLinearLayout.setVisibility(View.VISIBLE);
            lists.setVisibility(View.GONE);
            callBtn.setEnabled(false);
        } else {
            videoLinearLayout.setVisibility(View.GONE);
            lists.setVisibility(View.VISIBLE);
            callBtn.setEnabled(true);
        }
    }

    /**
     * Looks up the views inside the inflated layout. It can run again from onClick's error path.
     */
    private void initViews() {

        buildingName = (EditText) view
            .findViewById(R.id.edit_fragment_home_houser_building_name);
        houseName = (EditText) view
            .findViewById(R.id.edit_fragment_home_houser_house_name);

        callBtn = (Button) view.findViewById(R.id.btn_fragment_houser_call);
        videoLinearLayout = (PercentLinearLayout) view
            .findViewById(R.id.linear_video_fragment_home_houser);
        // The video layout is added only when it is not already a child of this container, so a
        // repeated initViews does not stack a second one into the same parent.
        if (videoLayout == null || videoLayout.getParent() != videoLinearLayout) {
            videoLinearLayout.addView(videoLayout = new NeteaseVideoLayout(getContext()).setOnVideoHandUpListener(this));
        }
        callBtn.setOnClickListener(this);

        // Replaces the device-id default; this caller id goes into saveCall, callStateChange and
        // queryCallResult.
        callerId = QuatavanApi.getInstance().AUTH_ID;
        listview1 = (ListView) view.findViewById(R.id.layout_lists_houser);
        listview2 = (ListView) view.findViewById(R.id.layout_lists_houser_num);
        lists = view.findViewById(R.id.list_fragment_home_houser);
        lists.setVisibility(View.VISIBLE);

        stateLayout = (PercentLinearLayout) view.findViewById(R.id.layout_home_call_state);
        tipText = (TextView) view.findViewById(R.id.text_home_tip);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i(LOG_TAG, "onResume");
    }

    /**
     * Shared gate for clicks: the list handlers also call it with item views. Only the call
     * button's id starts callHouser, and nothing happens while a verify or call is in progress.
     * Any exception shows a toast and re-runs initViews.
     */
    @Override
    public void onClick(View v) {
        try {
            if (isCalling || isTalking || isVerifing) {
                return;
            }
            if (v.getId() == R.id.btn_fragment_houser_call) {
                callHouser();
            }
        } catch (Exception e) {
            Log.e("Call Houser", "Click出错", e);
            Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_LONG).show();
            initViews();
        }
    }

    /**
     * Checks both selections first. It then shows the verifying tip and asks the backend whether
     * the house may be called. On "OK" it stores phone, accountId (ZERO when the field is absent
     * or JSON null), name and floors, then hands off to startCall. Every other outcome clears
     * isVerifing and hides the tip.
     */
    private void callHouser() {
        if (buildingId == null || !(buildingId > 0)) {
            Toast toast = Toast.makeText(getActivity(), "请选择楼号",
                Toast.LENGTH_LONG);
            toast.show();
        } else if (houseId == null || !(houseId > 0)) {
            Toast toast = Toast.makeText(getActivity(), "请选择房号",
                Toast.LENGTH_LONG);
            toast.show();
        } else {
            isVerifing = true;
            tipText.setText(R.string.home_verifing);
            stateLayout.setVisibility(View.VISIBLE);
            quatavanApiService.verifyHouse(houseId, TimeUtil.newDate(),
                new ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject t) {

                        if (t.get("result").getAsString().equals("OK")) {
                            phone = t.get("phone").getAsString();
                            accountId = t.has("accountId") && !t.get("accountId").isJsonNull()
                                ? t.get("accountId").getAsBigInteger() : BigInteger.ZERO;
                            name = t.get("name").getAsString();
                            JsonArray buildingFloors = t.has("floors") ? t.get("floors").getAsJsonArray()
                                : new JsonArray();
                            // A missing "floors" field becomes an empty array, so floors is still
                            // built.
                            floors = Floor.createFloorsByJsonArray(buildingFloors);
                            startCall();
                        } else {
                            isVerifing = false;
                            tipText.setText("");
                            stateLayout.setVisibility(View.GONE);
                            // The server's "msg" is preferred; a blank one falls back to the
                            // default no-permission text.
                            String msg = GsonUtil.getString(t, "msg", "");
                            if (StringUtils.isBlank(msg)) {
                                msg = "此房号没有权限开门";
                            }
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(String type, String errorCode,
                                          String errorMessage) {
                        isVerifing = false;
                        tipText.setText("");
                        stateLayout.setVisibility(View.GONE);
                        // A failure of type "EXCEPTION" is reported as a verification error; any
                        // other type as missing permission.
                        if ("EXCEPTION".equals(type)) {
                            Toast.makeText(getActivity(), "验证房主权限失败",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "此房号没有权限开门",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
        }
    }

    /**
     * Asks getAccountInfo for the owner's call target once an owner account exists. It clears
     * isDirectCall first so a previous direct call does not carry over.
     */
    private void startCall() {
        isDirectCall = false;
        // accountId.longValue() is boxed to a Long and compared with 0, so a ZERO accountId stops
        // here with the "no owner phone" toast.
        if (new Long(0).equals(accountId.longValue())) {
            isVerifing = false;
            stateLayout.setVisibility(View.GONE);
            tipText.setText("");
            Toast.makeText(getActivity(), "没有查到房主手机号", Toast.LENGTH_LONG).show();
            return;

        }
        controlApiService.getAccountInfo(accountId, phone,
            new ApiCallbackListener<JsonObject>() {

                @Override
                public void onSuccess(JsonObject resp) {
                    isVerifing = false;
                    // The callee is the reply's authId when present, otherwise its accountId.
                    calledId = resp.get(resp.has("authId") ? "authId" : "accountId").getAsString();
                    boolean directTransferCall = false;
                    if (resp.has("directTransferCall")) {
                        directTransferCall = resp.get("directTransferCall").getAsBoolean();
                    }
                    // A blank callee, or a reply flagged directTransferCall while the Yunzx SDK is
                    // enabled, goes to startDirectCall. Otherwise a video call is placed using the
                    // reply's key.
                    if (StringUtils.isBlank(calledId)) {
                        startDirectCall();
                    } else if (directTransferCall && YunzxSdkHelper.getInstance().enabled()) {
                        startDirectCall();
                    } else {
                        tipText.setText(R.string.home_call_attempt);
                        key = resp.get("key").getAsString();
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("name", "示例门禁");
                        jsonObject.addProperty("key", key);
                        // isCalling is set before the layout switch so onClick blocks further
                        // input while the call rings.
                        isCalling = true;
                        setVisibleAndGone(isCalling);
                        // videoLayout.call() returns the new call id, which is stored in the field
                        // for the later state reports and the polling task, then saved with the
                        // caller and callee.
                        saveCall(callId = videoLayout.call(), key, callerId, calledId);
                    }
                }

                @Override
                public void onFailure(String type, String errorCode,
                                      String errorMessage) {
                    isVerifing = false;
                    tipText.setText("");
                    stateLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "验证房屋权限出现异常",
                        Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Used when the owner is to be reached by phone. With the SDK disabled it shows "not
     * registered" and resets the tip. Otherwise it sets isDirectCall and starts the video layout
     * call like startCall. It passes the current key field, which this path does not set.
     */
    private void startDirectCall() {
        isVerifing = false;
        if (!YunzxSdkHelper.getInstance().enabled()) {
            Toast.makeText(getActivity(), "对方未注册", Toast.LENGTH_LONG).show();
            stateLayout.setVisibility(View.GONE);
            tipText.setText("");
            return;
        }
        isDirectCall = true;
        tipText.setText(R.string.home_call_attempt);
        isCalling = true;
        setVisibleAndGone(isCalling);
        saveCall(callId = videoLayout.call(), key, callerId, calledId);
    }

    /**
     * Reports only failures: a reply whose result is not "OK", or a failed request, shows a toast;
     * success is silent.
     */
    private void saveCall(String callId, String key, String callerId,
                          String calledId) {
        controlApiService.saveCall(callId, key, callerId, calledId,
            new ApiCallbackListener<JsonObject>() {

                @Override
                public void onSuccess(JsonObject resp) {
                    if (!"OK".equals(resp.get("result").getAsString())) {
                        Log.e("saveCallFail:", resp.toString());
                        Toast.makeText(getActivity(), "保存通话记录失败",
                            Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(String type, String errorCode,
                                      String errorMessage) {
                    Log.e("saveCallFail:", errorMessage);
                    Toast.makeText(getActivity(), "保存通话记录失败",
                        Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * On an "OK" reply stores yzxCallId, or an empty string when the field is absent, for the
     * Yunzx state reports.
     */
    private void saveYunzxCall(String callId, String phone) {
        controlApiService.saveYunzxCall(callId, phone,
                new ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject resp) {
                if ("OK".equals(resp.get("result").getAsString())) {
                    yzxCallId = resp.has("yzxCallId") ? resp.get("yzxCallId").getAsString() : "";
                }
            }

            @Override
            public void onFailure(String type, String errorCode,
                                  String errorMessage) {
                Log.e("saveCallFail:", errorMessage);
                Toast.makeText(getActivity(), "保存通话记录失败", Toast.LENGTH_LONG)
                    .show();
            }
        });
    }

    /**
     * Runs only while ringing or talking. It clears both flags and schedules cancelTask 20 s later
     * so polling can still catch a late open result. It reports CALLEND to both services, the
     * Yunzx one with "OK" or "NO" from isOpen, and restores the lists. When no open was seen,
     * openFail logs a failed attempt.
     */
    @Override
    public void onHandUp() {
        if (isCalling || isTalking) {
            isTalking = false;
            isCalling = false;
            if (null != timerTask) {
                handler.postDelayed(cancelTask, 20 * 1000L);
            }
            controlApiService.callStateChange(callId, key, callerId, calledId,
                VoipCallState.CALLEND, new ApiCallbackListener<JsonObject>() {

                    @Override
                    public void onSuccess(JsonObject t) {
                        Log.i("CallStateChange Handup:", t.toString());
                    }

                    @Override
                    public void onFailure(String type, String errorCode,
                                          String errorMessage) {

                    }
                });
            controlApiService.yunzxCallStateChange(yzxCallId, callId,
                VoipCallState.CALLEND, isOpen ? "OK" : "NO",
                new ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject t) {
                        Log.i("Yunzx", "CallStateChange Handup:" + t.toString());
                    }

                    @Override
                    public void onFailure(String type, String errorCode,
                                          String errorMessage) {
                    }
                });
            setVisibleAndGone(isCalling);
            if (!isOpen) {
                openFail(null, new JsonObject());
            }
        }
    }

    /**
     * True once the door opened during the current call; set by unlock or a polled "OK", cleared
     * by acceptCall and acceptYunzxCall.
     */
    private boolean isOpen = false;
    /**
     * Although a TimerTask, it is used only as a Runnable posted to handler; no Timer schedules it
     * in this class.
     */
    private TimerTask timerTask = new QueryCallResultTask();
    /**
     * Removes pending timerTask posts. Both run on the handler's looper, so after removal no
     * re-post is left and polling stops until acceptCall posts it again.
     */
    private Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(timerTask);
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment; every delayed task here runs
     * there.
     */
    private Handler handler = new Handler();

    /**
     * Poll loop that runs about once a second after a call is accepted.
     */
    public class QueryCallResultTask extends TimerTask {

        @Override
        public void run() {
            // Queries the call result only until the door has opened. An "OK" reply sets isOpen,
            // hands floors to openSuccess and schedules cancelTask a minute later.
            if (!isOpen) {
                controlApiService.queryCallResult(callId, key, callerId,
                    calledId, new ApiCallbackListener<JsonObject>() {
                        @Override
                        public void onSuccess(JsonObject t) {
                            if (!t.isJsonNull() && t.isJsonObject()) {
                                if ("OK".equals(t.get("result").getAsString())) {
                                    isOpen = true;
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("floors",
                                        (Serializable) floors);
                                    openSuccess(null, new JsonObject(), bundle);
                                    if (null != timerTask) {
                                        handler.postDelayed(cancelTask, 60 * 1000L);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(String type, String errorCode,
                                              String errorMessage) {

                        }
                    });
            }
            // While talking it also calls onOperation, then re-posts itself 1000 ms later whether
            // or not the query ran; only cancelTask ends the loop.
            if (isTalking) {
                onOperation();
            }
            handler.postDelayed(timerTask, 1000L);
        }
    }

    /**
     * Called when the owner answers. It resets isOpen and drops any older poll or pending cancel
     * before starting a fresh poll 1 s later, so one loop runs per call. It then reports CALLING.
     */
    @Override
    public void acceptCall() {
        isTalking = true;
        isCalling = false;
        isOpen = false;
        handler.removeCallbacks(timerTask);
        handler.removeCallbacks(cancelTask);
        handler.postDelayed(timerTask, 1000L);
        controlApiService.callStateChange(callId, key, callerId, calledId,
            VoipCallState.CALLING, new ApiCallbackListener<JsonObject>() {

                @Override
                public void onSuccess(JsonObject t) {
                    Log.i("CallStateChange Accept:", t.toString());
                }

                @Override
                public void onFailure(String type, String errorCode,
                                      String errorMessage) {

                }
            });
    }

    @Override
    public void onLeaveFragment() {
        // Captures whether a call is ringing or active into a local before anything else. The
        // hang-up below leads into onHandUp, which clears the flags.
        boolean isCalling = this.isCalling || isTalking;
        isVerifing = false;
        tipText.setText("");
        stateLayout.setVisibility(View.GONE);
        // Pending data and connection timers are dropped so they do not fire while the fragment is
        // hidden.
        handler.removeCallbacks(initDataTimer);
        handler.removeCallbacks(initTimer);
        if (lastClickItem != null) {
            lastClickItem.setBackground(getResources().getDrawable(
                R.drawable.fragment_house_item_unselected, null));
        }
        // A call still up goes on in the small window of MiniHouseVideoCallService.
        if (isCalling) {
            Bundle bundle = new Bundle();
            // putLong unboxes houseId and buildingId, so both must be non-null here; a call can
            // only exist after callHouser accepted non-null positive ids.
            bundle.putLong("houseId", houseId);
            bundle.putLong("buildingId", buildingId);
            bundle.putString("buildingName", buildingName.getText().toString());
            bundle.putString("houseName", houseName.getText().toString());
            videoLayout.handUp();
            AppManager.startMiniHouseVideoCallService(getContext(), bundle);
        }
    }

    /**
     * Resets the screen each time it is shown. It sets both selections to 0, checks the Yunzx
     * connection 3 s later and posts initDataTimer, which reloads the lists because buildingId is
     * now 0. Refiltering with "0" matches no building, so the house grid drops to one empty row.
     */
    @Override
    public void onShowFragment() {
        onOperation();
        isCalling = false;
        handler.postDelayed(initTimer, 3000L);
        buildingId = houseId = Long.valueOf(0);
        buildingName.setText("");
        houseName.setText("");
        if (buildings != null && buildings.size() > 0) {
            handler.post(initDataTimer);
        } else {
            handler.post(initDataTimer);
        }
        if (houseItemAdapter != null) {
            setHouses(houses, String.valueOf(buildingId));
            houseItemAdapter.notifyDataSetChanged();
        }
        isVerifing = false;
        tipText.setText("");
        stateLayout.setVisibility(View.GONE);
    }

    private Runnable initTimer = new Runnable() {
        @Override
        public void run() {
            YunzxSdkHelper.getInstance().checkConnection();
        }
    };

    /**
     * Loads houses and buildings only while no building is selected. Both requests go out together
     * and their replies may arrive in either order.
     */
    private Runnable initDataTimer = new Runnable() {
        @Override
        public void run() {
            if (buildingId == 0) {
                quatavanApiService.getHouses(new HouseCallbackListener(false));
                quatavanApiService.getBuildings(new BuildingCallbackListener(false));
            }
        }
    };

    /**
     * Stores the house array and builds a new adapter over the shared mHouses list. Later
     * setHouses calls followed by notifyDataSetChanged update that same list in place.
     */
    class HouseCallbackListener implements ApiCallbackListener<JsonArray> {

        boolean showDialog = false;

        public HouseCallbackListener(boolean showDialog) {
        }

        @Override
        public void onSuccess(JsonArray t) {
            requestHousesSuccess = true;
            houses = t;
            houseItemAdapter = new HouseItemAdapter(mHouses, view.getContext(),
                new HouseItemAdapter.InnerItemOnclickListener() {
                    @Override
                    public void innerItemClick(View v) {
                        try {
                            // The item click first passes through onClick's gate and returns while
                            // a verify or call is pending.
                            HomeV2HouseFragment.this.onClick(v);
                            if (isCalling || isTalking || isVerifing) {
                                return;
                            }
                            // The tag gives the row index and the map keys for one slot, such as
                            // house_name3 and house_id3, so one row can serve up to four buttons.
                            HouseItemAdapter.CurrentBtn currentBtn = (HouseItemAdapter.CurrentBtn) v.getTag();
                            int position = currentBtn.position;
                            String nameId = currentBtn.name;
                            String houseNumId = currentBtn.id;
                            if (position > -1) {

                                try {
                                    // The stored id string is parsed to a Long. A bad value or
                                    // index is caught here, leaving the previous houseId.
                                    houseId = Long.valueOf((String) mHouses
                                        .get(position).get(houseNumId));
                                    String name = (String) mHouses.get(position)
                                        .get(nameId);
                                    houseName.setText(name);
                                    setClickItemColor(v, lastClickInnerItem);
                                    lastClickInnerItem = v;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("click error", "房屋点击出错");
                        }
                    }
                });
            listview2.setAdapter(houseItemAdapter);
            updateDefaultHousesView();
        }

        @Override
        public void onFailure(String type, String errorCode,
                              String errorMessage) {
            requestHousesSuccess = false;
            Toast.makeText(getActivity(), "加载房屋信息失败", Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Stores the building array and rebuilds its rows. With exactly one building the list and
     * click handler are skipped, and updateDefaultHousesView selects that building once houses
     * have also arrived.
     */
    class BuildingCallbackListener implements ApiCallbackListener<JsonArray> {
        boolean showDialog = false;

        public BuildingCallbackListener(boolean showDialog) {
        }

        @Override
        public void onSuccess(JsonArray t) {
            requestBuildingsSuccess = true;
            buildings = t;
            setBuildings(buildings);
            buildingItemAdapter = new BuildingItemAdapter(view.getContext(),
                mBuildings);
            if (mBuildings.size() == 1) {
                updateDefaultHousesView();
                return;
            }
            listview1.setAdapter(buildingItemAdapter);
            // With several buildings the two lists share the row in weights 3 to 8.
            listview1.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f));
            listview2.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f));
            listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    HomeV2HouseFragment.this.onClick(view);
                    if (isCalling || isTalking || isVerifing) {
                        return;
                    }

                    // The first child of the row layout is the view that gets highlighted.
                    View currentItem = ((LinearLayout) view).getChildAt(0);
                    if (mBuildings.size() > 0 && position > -1) {
                        setClickItemColor(currentItem, lastClickItem);
                        Log.i("item:", currentItem.toString());
                        // Picking a building clears the house selection before the grid is
                        // refiltered for the new building id.
                        houseId = Long.valueOf(0);
                        houseName.setText("");
                        lastClickItem = currentItem;

                        String building_id = (String) mBuildings
                            .get(position).get("building_id");
                        String building_name = (String) mBuildings.get(
                            position).get("building_name");

                        buildingName.setText(building_name);

                        buildingId = Long.valueOf(building_id);
                        setHouses(houses, String.valueOf(buildingId));
                        if (houseItemAdapter != null) {
                            houseItemAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            Log.d("building", "builings:" + buildings.toString());
        }

        @Override
        public void onFailure(String type, String errorCode,
                              String errorMessage) {

            requestBuildingsSuccess = false;
            Toast.makeText(getActivity(), "加载楼号信息失败", Toast.LENGTH_LONG)
                .show();

        }
    }

    /**
     * Auto-selects the only building once both lists have loaded; either callback may trigger it.
     * The house list takes the full width. Both flags are cleared afterwards, so it acts once per
     * load.
     */
    private void updateDefaultHousesView() {
        if (requestBuildingsSuccess && requestHousesSuccess
            && mBuildings.size() == 1) {
            listview1.setAdapter(buildingItemAdapter);

            listview2.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            // Passes the root view through onClick; its id is not the call button's, so no call is
            // started.
            HomeV2HouseFragment.this.onClick(view);
            houseId = Long.valueOf(0);
            houseName.setText("");
            String building_id = (String) mBuildings.get(0).get("building_id");
            String building_name = (String) mBuildings.get(0)
                .get("building_name");
            buildingName.setText(building_name);
            buildingId = Long.valueOf(building_id);
            setHouses(houses, String.valueOf(buildingId));
            if (houseItemAdapter != null) {
                houseItemAdapter.notifyDataSetChanged();
            }
            requestBuildingsSuccess = false;
            requestHousesSuccess = false;
        }
    }

    @Override
    public OpenType getOpenType() {
        return OpenType.CallOwner;
    }

    @Override
    public void openFail(String msg, JsonObject extra) {
        // The selection and owner account go into the extra JSON stored in the failure OpenLog,
        // next to a text naming the building and house fields.
        extra.addProperty("houseId", houseId);
        extra.addProperty("buildingId", buildingId);
        extra.addProperty("accountId", accountId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("openLog", new OpenLog(getOpenType(),
            OpenResult.Fail, "呼叫房主: 呼叫 "
            + buildingName.getText().toString() + " "
            + houseName.getText().toString() + " ，视频通话开门",
            extra.toString()));
        sendOpenAuthFailureBroadCast(bundle);
    }

    /**
     * Both callers set isOpen first, so this Yunzx report carries "OK". It then adds the same ids
     * as openFail and broadcasts a success OpenLog in the caller's bundle, which already holds
     * "floors".
     */
    @Override
    public void openSuccess(String msg, JsonObject extra, Bundle bundle) {
        controlApiService.yunzxCallStateChange(yzxCallId, callId,
            VoipCallState.CALLEND, isOpen ? "OK" : "NO",
            new ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject t) {
                    Log.i("Yunzx", "CallStateChange Handup:" + t.toString());
                }

                @Override
                public void onFailure(String type, String errorCode,
                                      String errorMessage) {
                }
            });
        extra.addProperty("houseId", houseId);
        extra.addProperty("buildingId", buildingId);
        extra.addProperty("accountId", accountId);
        bundle.putSerializable("openLog", new OpenLog(getOpenType(),
            OpenResult.Success, "呼叫房主: 呼叫 "
            + buildingName.getText().toString() + " "
            + houseName.getText().toString() + " ，视频通话开门",
            extra.toString()));
        sendOpenAuthSuccessBroadCast(bundle);
    }
}
