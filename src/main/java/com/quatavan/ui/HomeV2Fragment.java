/*
 * Drives the home screen fragment of a face-recognition door device. It inflates the layout and
 * fills in the clock, version and device id, and it sizes a QR-code container only in portrait.
 * Receivers registered on the application context feed it: face-detect broadcasts restart the face
 * preview through a posted timer, and websocket state broadcasts update the online label.
 * onShowFragment and onLeaveFragment switch the shared UserFaceStore states and broadcast whether
 * the reward packet is shown. The open callbacks wrap each result in an OpenLog and pass it on by
 * broadcast, while a repeating runnable refreshes the time until onDestroy removes it.
 */
package com.quatavan.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.quatavan.utils.DateUtil;
import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.access.UserFaceStore;
import com.quatavan.base.wave.WaveHelper;
import com.quatavan.common.AppManager;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.OpenLog;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.support.FaceLayout;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.V2AbstractFragment;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.util.Date;
import java.util.List;

/**
 * 首页
 */
public class HomeV2Fragment extends V2AbstractFragment implements OpenAuthResultMethod {

    public static final String LOG_TAG = "HomeV2Fragment";

    /**
     * Bound explicitly to the main looper, so work posted here runs on the UI thread whichever
     * thread posts it.
     */
    private Handler asyncHandler = new Handler(Looper.getMainLooper());
    private View view;
    private TextView timeText;
    private TextView textVisitorJkmTip;
    private TextView textTemperatureState;

    private FaceLayout faceLayout;
    private FrameLayout qrCodeFrameLayout;
    private RelativeLayout deviceInfoLayout;
    private TextView versionNameText;
    private TextView deviceIdText;
    private TextView onlineStateText;
    private TextView szsbOnlineStateText;

    private TextView jkmNameText;
    private TextView jkmIdCardText;
    private TextView jkmCodeText;
    private TextView jkmStateText;
    private ImageView faceContent;
    private TextView textJkmScanState;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that constructs the
     * fragment; the clock loop and online-state updates are posted through these two.
     */
    private Handler handler = new Handler();
    private Handler uiHandler = new Handler();
    private TextView jkmHsjcText; // 核酸检测
    private TextView jkmYmjzText; // 疫苗接种
    private AnalogClock clock;

    /**
     * Suffix that setTp appends to the temperature string, so "36.5" is shown as "36.5°c".
     */
    public static final String TP_UNIT = "°c";
    public static final boolean DETECT = true;

    private Handler faceDetectHandler = new Handler();
    /**
     * Restarts the face preview only while the layout exists and the fragment reports itself
     * visible through getUserVisibleHint; otherwise the run does nothing.
     */
    private Runnable faceDetectTimer = new Runnable() {
        @Override
        public void run() {
            if (faceLayout != null && getUserVisibleHint()) {
                faceLayout.start();
            }
        }
    };

    /**
     * Compares the top activity of the most recent running task with the intent's component, and
     * returns false when no task is reported.
     */
    public static boolean isTop(Context context, Intent intent) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo.size() > 0) {
            return taskInfo.get(0).topActivity.equals(intent.getComponent()) ? true : false;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_* attributes of the inflated root are not applied as
        // layout params.
        view = inflater.inflate(R.layout.fragment_home_v2, null);
        initViews();
        return view;
    }

    private void initViews() {
        timeText = (TextView) view.findViewById(R.id.text_fragment_home_time);

        faceLayout = (FaceLayout) view.findViewById(R.id.layout_home_face_preview);
        deviceInfoLayout = (RelativeLayout) view.findViewById(R.id.layout_device_info);
        versionNameText = (TextView) view.findViewById(R.id.fragment_home_version_name);
        onlineStateText = (TextView) view.findViewById(R.id.fragment_home_state);
        deviceIdText = (TextView) view.findViewById(R.id.fragment_home_device_id);

        faceContent = view.findViewById(R.id.layout_face_content);

        // All four views route to onClick, which only acts on the device id in debug builds.
        onlineStateText.setOnClickListener(this);
        faceLayout.setOnClickListener(this);
        deviceIdText.setOnClickListener(this);
        versionNameText.setOnClickListener(this);

        // Real metrics include system decorations; comparing width with height here decides
        // portrait or landscape for both init calls below.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);

        initDeviceInfoView(outMetrics);
        initQrCodeContainer(outMetrics);

        // Starts the clock loop; runnable re-posts itself every ten seconds after this first post.
        handler.post(runnable);
        // Each receiver is created and registered only while its field is null, so a repeated
        // initViews call does not register it twice.
        if (faceDetectReceiver == null) {
            faceDetectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    Intent intentService = new Intent(QuatavanApplication.getInstance().getApplicationContext(), HomeV2Activity.class);
                    if (faceLayout != null){
                        // The arrival time is recorded on every broadcast, including restart ones.
                        faceLayout.setLastReceiveTime(TimeUtil.currentTimeMillis());
                        boolean restart = intent.getBooleanExtra("restart", false);
                        // When restart is true only the timestamp changes; otherwise any pending
                        // timer is dropped and a fresh one posted, so one broadcast queues at most
                        // one start.
                        if (!restart) {
                            faceDetectHandler.removeCallbacks(faceDetectTimer);
                            faceDetectHandler.post(faceDetectTimer);
                        }
                    }else {
                        LogUtil.d(LOG_TAG, "faceLayout is null or is detecting or is background");
                    }
                }
            };
            QuatavanApplication.getInstance().registerReceiver(faceDetectReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION));
        }

        if (faceStateReceiver == null) {
            faceStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent intentService = new Intent(QuatavanApplication.getInstance().getApplicationContext(), HomeV2Activity.class);
                    boolean isFace = intent.getBooleanExtra("inFace", false);
                }
            };
            QuatavanApplication.getInstance().registerReceiver(faceStateReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_STATE_CHANGE));
        }

        if (wsOnlineStateReceiver == null) {
            wsOnlineStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The state string is handed to uiHandler so the label change runs on that
                    // handler's looper rather than in the receiver call.
                    String onlineState = intent.getExtras().getString("onlineState");
                    uiHandler.post(()->updateWsOnlineStateIcon(onlineState));
                }
            };
            QuatavanApplication.getInstance().registerReceiver(wsOnlineStateReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_WS_ONLINESTATE_ACTION));
        }
    }

    private void initCameraPreview(DisplayMetrics outMetrics) {
    }

    public void initQrCodeContainer(DisplayMetrics outMetrics) {
        // Landscape returns early, leaving the container neither looked up nor cleared.
        if (outMetrics.widthPixels > outMetrics.heightPixels) {
            LogUtil.i(LOG_TAG, "横屏不初始化呼叫二维码");
            return;
        }
        LogUtil.i(LOG_TAG, "init qrcode container");
        if (qrCodeFrameLayout == null) {
            qrCodeFrameLayout = (FrameLayout) view.findViewById(R.id.layout_qrcode_frame_layout);
        }

        // Example for a 720x1280 portrait screen: the right margin is 720 / 2 - 90 + 185 = 455 px,
        // the bottom margin is 5, and the box is fixed at 120x135 px; params without margins are
        // wrapped in new MarginLayoutParams first.
        if (outMetrics.widthPixels < outMetrics.heightPixels) {
            ViewGroup.LayoutParams params = qrCodeFrameLayout.getLayoutParams();
            ViewGroup.MarginLayoutParams layoutParams;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                layoutParams = (ViewGroup.MarginLayoutParams) params;
            } else {
                layoutParams = new ViewGroup.MarginLayoutParams(params);
            }
            layoutParams.setMargins(0, 0, outMetrics.widthPixels / 2 - 90 + 185, 5);
            layoutParams.width = 120;
            layoutParams.height = 135;
            qrCodeFrameLayout.setLayoutParams(layoutParams);
        }
        // Each call in portrait clears the container's background and any child views.
        qrCodeFrameLayout.setBackgroundColor(Color.TRANSPARENT);
        qrCodeFrameLayout.removeAllViews();
    }

    @Override
    public void onDestroy() {
        // Removing the runnable ends the clock loop. The receivers must be unregistered from the
        // application context they were registered on, because that context outlives the fragment.
        handler.removeCallbacks(runnable);
        QuatavanApplication.getInstance().unregisterReceiver(wsOnlineStateReceiver);
        QuatavanApplication.getInstance().unregisterReceiver(faceDetectReceiver);
        QuatavanApplication.getInstance().unregisterReceiver(faceStateReceiver);
        super.onDestroy();
    }

    private void initDeviceInfoView(DisplayMetrics outMetrics) {
        // The version is shown with a "v" prefix, and the device id text comes from
        // getHiddenDeviceId.
        versionNameText.setText("v" + QuatavanApplication.getInstance().getVersion());
        deviceIdText.setText(QuatavanApplication.getInstance().getHiddenDeviceId());

        // The info panel is made visible only in portrait; in landscape it keeps the visibility
        // set in the layout.
        if (outMetrics.widthPixels < outMetrics.heightPixels) {
            deviceInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setTp(String temperature) {
        textTemperatureState.setText(temperature + TP_UNIT);
    }

    private BroadcastReceiver wsOnlineStateReceiver;
    private BroadcastReceiver szsbOnlineStateReceiver;
    private BroadcastReceiver jkmReceiver;
    private BroadcastReceiver jkmScanReceiver;
    private BroadcastReceiver faceDetectReceiver;
    private BroadcastReceiver faceStateReceiver;
    private BroadcastReceiver temperatureReceiver;

    /**
     * Matching is exact and case-sensitive; any other state string leaves the label unchanged.
     */
    private void updateWsOnlineStateIcon(String state) {
        if (state.equals("ONLINE")) {
            onlineStateText.setText(R.string.home_online_property);
        } else if (state.equals("OFFLINE")) {
            onlineStateText.setText(R.string.home_offline_property);
        } else if (state.equals("CONNECTING")) {
            onlineStateText.setText(R.string.home_connecting_property);
        }
    }

    private void updateSzsbOnlineStateIcon(boolean online) {
        if (online) {
            szsbOnlineStateText.setText(R.string.home_szsb_online);
        } else {
            szsbOnlineStateText.setText(R.string.home_szsb_offline);
        }
    }

    /**
     * Resets the health-code panel to placeholder text, clears the scan state and tints the face
     * image white.
     */
    private void updateJkmEmpty() {
        jkmNameText.setText("姓名：- ");
        jkmIdCardText.setText("身份证：- ");
        textJkmScanState.setText("");
        jkmStateText.setText(" 未核验 ");
        jkmHsjcText.setText(" 未核验 ");
        jkmYmjzText.setText(" 未核验 ");
        faceContent.setColorFilter(Color.WHITE);
    }

    /**
     * Each section updates its views only when its object is present, so an absent section keeps
     * whatever was shown before.
     */
    private void updateJkm(JsonObject healthCodeResult) {
        JsonObject codeResult = GsonUtil.getJsonObject(healthCodeResult, "codeResult", null);
        JsonObject riskAreaResult = GsonUtil.getJsonObject(healthCodeResult, "riskAreaResult", null);
        JsonObject hsjcResult = GsonUtil.getJsonObject(healthCodeResult, "hsjcResult", null);
        JsonObject xgymResult = GsonUtil.getJsonObject(healthCodeResult, "xgymResult", null);
        if (codeResult != null) {
            String stateCaption = GsonUtil.getString(codeResult, "stateCaption", null);
            // Missing name or id card fall back to empty strings, giving labels such as "姓名：" with
            // nothing after.
            String name = GsonUtil.getString(codeResult, "name", "");
            String idCard = GsonUtil.getString(codeResult, "idCard", "");
            jkmNameText.setText("姓名：" + name);
            jkmIdCardText.setText("身份证：" + idCard);
            jkmStateText.setText(stateCaption);
        }
        if (hsjcResult != null) {
            String result = GsonUtil.getString(hsjcResult, "result", "");
            String sampling = GsonUtil.getString(hsjcResult, "sampling", "");
            // Sampling comes first and result second, joined by one space.
            jkmHsjcText.setText(sampling + " " + result);
        }
        if (xgymResult != null) {
            // The vaccination text is changed only when a result string exists.
            String result = GsonUtil.getString(xgymResult, "result", null);
            if (result != null) {
                jkmYmjzText.setText(result);
            }
        }
    }

    private void showTime() {
        // 日期格式
        Date dd = TimeUtil.newDate();
        // The line shows the date, the weekday from DateUtil.getWeek2 in full-width parentheses,
        // and the time as HH:mm.
        String date = DateUtil.format(dd, "yyyy年MM月dd日");
        // 星期
        String week2 = DateUtil.getWeek2(dd.getTime());
        // 时间格式
        String time = DateUtil.format(dd,"HH:mm");
        timeText.setText(date+"（"+week2+"）"+time);

    }

    private Runnable runnable = new Runnable() {
        public void run() {
            showTime();
            // With a ten-second period, the minute shown can lag the real clock by up to ten
            // seconds.
            handler.postDelayed(this, 10000);
        }
    };

    private boolean enabled = false;

    @Override
    public void onLeaveFragment() {
        // The steps run in order: stop the preview, remove and hide the reward packet, then
        // disable authentication, move the service to background and stop detection. An exception
        // is logged, and any later steps are skipped.
        try {
            Log.i("HomeV2Fragment", "onLeaveFragment");
            if (faceLayout != null) {
                faceLayout.stop();
            }

            sendRemoveOpenRewardPacket();
            sendSetShowOpenRewardPacket(false);

            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getState().set2Disabled(): onLeaveFragment");
            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getServiceState().set2Background(): onLeaveFragment");
            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Stop(): onLeaveFragment");
            // 认证停用
            UserFaceStore.getInstance().getState().set2Disabled();
            UserFaceStore.getInstance().getServiceState().set2Background();
            // 停止检测
            UserFaceStore.getInstance().getDetectState().set2Stop();

        } catch (Exception error) {
            Log.e("HomeV2Fragment", "关闭广告页报错", error);
        }
    }

    @Override
    public void onShowFragment() {
        try {
            Log.i("HomeV2Fragment", "onShowFragment");
            // The face helper restarts at once, the wave helper starts after 3000 ms and body
            // detection after 5000 ms, and then the store states are set to enabled, front and
            // detecting.
            WfFaceHelper.getInstance().restartAtIdle();
            WaveHelper.getInstance(QuatavanApplication.getInstance()).delayStart(3000);
            WfFaceHelper.getInstance().delayStartBodyDetect(QuatavanApplication.getInstance(), 5000);

            sendSetShowOpenRewardPacket(true);

            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getState().set2Enabled(): onShowFragment");
            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getServiceState().set2Front(): onShowFragment");
            LogUtil.i(LOG_TAG, "UserFaceStore.getInstance().getDetectState().set2Detecting(): onShowFragment");
            // 认证启用
            UserFaceStore.getInstance().getState().set2Enabled();
            UserFaceStore.getInstance().getServiceState().set2Front();
            // 开始检测
            UserFaceStore.getInstance().getDetectState().set2Detecting();
        } catch (Exception error) {
            Log.e("HomeV2Fragment", "跳转到广告页报错", error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i(LOG_TAG, "onResume");
        // Coming back to the foreground shows the reward packet again, even without a call to
        // onShowFragment.
        sendSetShowOpenRewardPacket(true);
    }

    @Override
    public OpenType getOpenType() {
        // Every OpenLog built by the open callbacks carries this face type.
        return OpenType.Face;
    }

    @Override
    public void openSuccess(String faceCode, JsonObject returnJson, Bundle bundle) {
        // The upload flag defaults to true when the bundle lacks "uploadOpenLog". The log is put
        // into the caller's bundle, which is then sent on.
        String name = "人脸开门: " + "识别人脸 " + faceCode + " 开门";
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Success, name, returnJson.toString());
        openLog.setNeedUpload(bundle.getBoolean("uploadOpenLog", true));
        bundle.putSerializable("openLog", openLog);
        sendOpenAuthSuccessBroadCast(bundle);
    }

    @Override
    public void openFail(String faceCode, JsonObject returnJson) {
        // The face code is added to returnJson before it is serialized, so the logged JSON carries
        // it. This variant builds its own bundle and sets no upload flag.
        String name = "人脸开门: " + "识别人脸 " + faceCode + " 开门";
        returnJson.addProperty("faceCode", faceCode);
        Bundle bundle = new Bundle();
        bundle.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail, name, returnJson.toString()));
        sendOpenAuthFailureBroadCast(bundle);
    }

    /**
     * Same as the two-argument failure, but it reads the upload flag from the given bundle and
     * stores the log in it.
     */
    public void openFail(String faceCode, JsonObject returnJson, Bundle bundle) {
        String name = "人脸开门: " + "识别人脸 " + faceCode + " 开门";
        returnJson.addProperty("faceCode", faceCode);
        OpenLog openLog = new OpenLog(getOpenType(), OpenResult.Fail, name, returnJson.toString());
        openLog.setNeedUpload(bundle.getBoolean("uploadOpenLog", true));
        bundle.putSerializable("openLog", openLog);
        sendOpenAuthFailureBroadCast(bundle);
    }

    @Override
    public void onClick(View view) {
        LogUtil.d(LOG_TAG, "onClick");
        try {
            // Clicks have an effect only in debug builds, and only on the device id view, which
            // opens the preference screen.
            if (QuatavanApplication.getInstance().isDebug()) {
                if (view.getId() == R.id.fragment_home_device_id) {
                    AppManager.startPreferenceActivity(QuatavanApplication.getInstance().getApplicationContext(), "6614588342460330");
                }
            }
        } catch (Exception error) {
            // On any error a toast is shown and initViews runs again to rebind the views;
            // receivers that already exist are kept because of their null checks.
            Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), "系统错误", Toast.LENGTH_LONG).show();
            initViews();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * the SHOW_PACKET flag.
     */
    private void sendSetShowOpenRewardPacket(boolean showPacket) {
        Intent intent = new Intent();
        intent.putExtra("SHOW_PACKET", showPacket);
        intent.setAction("QUATAVAN_OPEN_REWARD_PACKET_SHOW_SET");
        LocalBroadcastManager.getInstance(QuatavanApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Carries no extras; the action alone tells local receivers to remove the packet.
     */
    private void sendRemoveOpenRewardPacket() {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_OPEN_REWARD_PACKET_REMOVE");
        LocalBroadcastManager.getInstance(QuatavanApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }
}
