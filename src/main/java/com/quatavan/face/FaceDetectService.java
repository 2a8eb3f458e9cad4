/*
 * Background service with two polling loops. A timer asks the server every five minutes for this
 * device's face authorization state and engine version. It disables face features, or switches to
 * a newly supported version and resets the database, restarting the app in either case. A handler
 * thread reads a GPIO body sensor once a second and broadcasts a request to open the face
 * detection screen while someone is present. Sensor polling starts 20 s after creation, and the
 * start and stop intents can restart or halt it. Shared configuration lives in the WfFaceHelper
 * singleton.
 */
package com.quatavan.face;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.board.BoardService;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class FaceDetectService extends BaseService {
    public static final String LOG_TAG = "FaceDetectService";
    public static final long INTERVAL=1000;
    /**
     * These labels map to the sensitivity values 2, 1 and 0 in spoofingLevelMap, the same numbers
     * CameraDetectView.drawTime turns back into its Easy, Medium and Hard labels.
     */
    public static final String SPOOFING_LEVEL_EASY = "简单";
    public static final String SPOOFING_LEVEL_MEDIUM = "中等";
    public static final String SPOOFING_LEVEL_HARD = "困难";

    public static final String[] spoofingLevels = {SPOOFING_LEVEL_EASY,SPOOFING_LEVEL_MEDIUM,SPOOFING_LEVEL_HARD};
    /**
     * Double-brace initialization builds an anonymous HashMap subclass. The final field fixes only
     * the reference; the map itself can still be modified.
     */
    public static final Map<String,Integer> spoofingLevelMap = new HashMap<String,Integer>(){
        {
            put(SPOOFING_LEVEL_EASY,2);
            put(SPOOFING_LEVEL_MEDIUM,1);
            put(SPOOFING_LEVEL_HARD,0);
        }
    };
    private JlbControlApiService jlbControlApiService;

    public FaceDetectService() {
        super("FaceDetectService");
    }

    private Timer timer = new Timer();
    private Timer faceAuthTimer = new Timer();
    private TimerTask faceAuthTimeTask = new TimerTask() {
        @Override
        public void run() {
            LogUtil.d(LOG_TAG,"check face auth");
            jlbControlApiService.getDevice(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject dataObject) {
                    LogUtil.i(LOG_TAG,"face auth: " + dataObject);
                    JsonObject deviceObject = null;
                    if (dataObject.has("device") && !dataObject.get("device").isJsonNull()) {
                        deviceObject = dataObject.getAsJsonObject("device");
                    }

                    if (deviceObject != null && !deviceObject.isJsonNull()) {
                        // Defaults to 2 when faceState is absent. Only 1 counts as authorized, so
                        // a missing state revokes an enabled device.
                        Integer deviceFaceState = 2;
                        String version = "";

                        if (deviceObject.has("faceState") && !deviceObject.get("faceState").isJsonNull()) {
                            deviceFaceState = deviceObject.get("faceState").getAsInt();
                        }

                        if (deviceObject.has("faceVersion") && !deviceObject.get("faceVersion").isJsonNull()) {
                            version = deviceObject.get("faceVersion").getAsString();
                        }


                        // Runs only while face features are enabled. Revocation disables them and
                        // restarts the app once it is idle.
                        if (WfFaceHelper.getInstance().isEnabled() && deviceFaceState != 1) {  //取消授权，
                            WfFaceHelper.getInstance().setDisabled();
                            QuatavanApplication.getInstance().restartApplicationAtIdle();
                        } else if (WfFaceHelper.getInstance().isEnabled() && StringUtils.isNotEmpty(version) && StringUtils.isNotBlank(version) && !version.equals(WfFaceHelper.getInstance().getVersion())) {
                            //更新版本 且 有效
                            if (Constant.isSupport(version)) {
                                // A changed version is applied only if Constant.isSupport accepts
                                // it. Unsupported versions are ignored and checked again on the
                                // next poll.
                                WfFaceHelper.getInstance().setVersion(version);
                                WfFaceHelper.getInstance().resetDb();
                                QuatavanApplication.getInstance().seeYou();
                            }
                        }


                    }
                }

                // Failures are dropped silently; the next check comes at the following 300 s tick.
                @Override
                public void onFailure(String state, String errorCode, String errorMsg) {

                }
            });
        }
    };

    /**
     * The thread is started in the instance initializer so that faceHandler and bodySensorHandler
     * can both be bound to its looper. Sensor reads therefore never run on the main thread.
     */
    private HandlerThread faceHandlerThread = new HandlerThread("FaceHandlerThread");
    private Handler faceHandler;
    private Handler faceImageCleanHandler;

    private Handler bodySensorHandler;
    private Runnable bodyDetectRunnalbe;

    {
        faceHandlerThread.start();
        faceHandler = new Handler(faceHandlerThread.getLooper());
        // The no-argument Handler binds to the looper of the thread that constructs the service.
        faceImageCleanHandler = new Handler();

        bodySensorHandler = new Handler(faceHandlerThread.getLooper());
        bodyDetectRunnalbe = new Runnable() {
            @Override
            public void run() {

                // A port index of -1 means no sensor is configured, so bodyVal stays 0 and nothing
                // opens.
                int bodyVal = 0;
                if (WfFaceHelper.getInstance().getBodyDetectPortIndex() != -1) {
                    bodyVal = BoardService.getBoardApi().getGpioValue(WfFaceHelper.getInstance().getBodyDetectPortIndex());
                }
                if (bodyVal == 1) {//有人
                    openFaceDetectFragment();
                }
                // The runnable reposts itself on every run, so polling continues until
                // removeCallbacks. While a person stays present, a broadcast goes out each second.
                bodySensorHandler.postDelayed(this, INTERVAL);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "人脸服务初始化成功");
        super.onCreate();
        jlbControlApiService = JlbControlApiService.getInstance();

        initFaceDetect();
        // The first check runs 10 s after creation, then every 300 s.
        faceAuthTimer.schedule(faceAuthTimeTask, 10 * 1000, 300 * 1000);

        // These strings must match the case labels in onHandleIntent exactly, including the start
        // action's trailing space.
        listenLocalBroadcast("QUATAVAN_BODY_DETECT_START_ACTION ");
        listenLocalBroadcast("QUATAVAN_BODY_DETECT_STOP_ACTION");
    }

    @Override
    public void onDestroy() {
        // Polling is stopped and the timers and handlers cleared before the thread quits.
        // Exceptions are swallowed so that super.onDestroy always runs.
        try {
            stopBodyDetect();

            timer.cancel();
            faceAuthTimer.cancel();

            faceImageCleanHandler.removeCallbacksAndMessages(null);
            faceHandler.removeCallbacksAndMessages(null);
            bodySensorHandler.removeCallbacksAndMessages(null);
            faceHandlerThread.quit();
        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null action is ignored, and unknown actions fall through the switch without effect.
        if (intent.getAction() == null) {
            return;
        }
        Log.i(LOG_TAG, "接受到指令：" + intent.getAction());
        String action = intent.getAction();
        switch(action){
            case "QUATAVAN_BODY_DETECT_START_ACTION ":{
                startBodyDetect();
                break;
            }
            case "QUATAVAN_BODY_DETECT_STOP_ACTION":{
                stopBodyDetect();
                break;
            }
        }
    }

    private void initFaceDetect() {
        try {
            // If init throws, the delayed sensor start is skipped, so body detection stays off
            // until a start intent arrives.
            WfFaceHelper.getInstance().init();
            LogUtil.i(LOG_TAG,"initFaceDetect.startBodyDetectDelay(20s)");
            startBodyDetectDelay(20000);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startBodyDetect() {
        try {
            if (WfFaceHelper.getInstance().isEnabled() && WfFaceHelper.getInstance().isBodyDetectEnabled()) {
                // Removing any pending copy first keeps a single runnable queued; posting a second
                // would double the polling rate.
                bodySensorHandler.removeCallbacks(bodyDetectRunnalbe);
                bodySensorHandler.postDelayed(bodyDetectRunnalbe, INTERVAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startBodyDetectDelay(long delayMillis) {
        try {
            if (WfFaceHelper.getInstance().isEnabled() && WfFaceHelper.getInstance().isBodyDetectEnabled()) {
                bodySensorHandler.removeCallbacks(bodyDetectRunnalbe);
                bodySensorHandler.postDelayed(bodyDetectRunnalbe,delayMillis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void stopBodyDetect() {
        try {
            bodySensorHandler.removeCallbacks(bodyDetectRunnalbe);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFaceDetectFragment() {
        LogUtil.d(LOG_TAG,"!faceHelper.isEnabled(): " + !WfFaceHelper.getInstance().isEnabled());
        // Does nothing while face features are disabled, even when the sensor reads 1.
        if (!WfFaceHelper.getInstance().isEnabled()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION);
        sendBroadcast(intent);
    }
}
