/*
 * Runs camera face detection while the fragment is shown and turns each recognized face code into
 * a door-open decision. When the preview reports a face, the check runs on an RxJava IO thread. It
 * first checks engineering staff (Tech), then a locally stored user face with permission and
 * identity, and otherwise asks the remote verifyFace service. A granted face builds a JSON payload
 * and a floors Bundle that openSuccess wraps in an OpenLog and broadcasts, while a server refusal
 * goes through openFail. onShowFragment enables detection, resets state and starts the preview,
 * onLeaveFragment stops it, and onResume leaves detection disabled until the fragment is shown
 * again. Helpers also save an NV21 frame as a JPEG and track device orientation from the
 * accelerometer.
 */
package com.quatavan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.base.quatavan.QuatavanApi;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.camera.FrameData;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.OpenLog;
import com.quatavan.db.OfflineManager;
import com.quatavan.offline.Entity.Tech;
import com.quatavan.offline.Entity.UserFace;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.face.FaceDetectPreview;
import com.quatavan.ui.support.Toast;
import com.quatavan.ui.support.V2AbstractFragment;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 首页
 *
 */
public class HomeV2FaceDetectFragment extends V2AbstractFragment implements OpenAuthResultMethod {
    /**
     * Tag passed to every LogUtil call in this class, apart from the elevator messages logged
     * under "ElevatorService".
     */
    public static final String LOG_TAG = "HomeV2FaceDetectFragment";
    private static Boolean detecting = false;
    private View view;
    private RelativeLayout cameraPreviewLayout;
    /**
     * Set to false by reset each time the fragment is shown.
     */
    private boolean isOpen = false;
    private FaceDetectPreview faceDetectPreview;
    /**
     * Fragment-level busy flag written by updateVerifying and read by isVerifying; verifyFace
     * instead consults the preview's own verifying state.
     */
    private Boolean verifying = false;
    /**
     * Holds the time in milliseconds of the last accepted check in isVerifying, not a duration.
     * Starting at 5000 lets the first check pass whenever the clock reads above 11000.
     */
    private Long verifyInterval = 5000L;

    /**
     * Started in the constructor and quit in onDestroy.
     */
    private HandlerThread faceHandlerThread = new HandlerThread("FaceHandlerThread");
    /**
     * Bound to the main looper, so Toasts posted from the IO thread or from API callbacks are
     * shown on the UI thread.
     */
    private Handler asyncHandler;

    /**
     * Handed to the preview in initViews; onSuccess receives the recognized face code, the raw
     * frame and the confidence value.
     */
    private FaceDetectPreview.Callback callback;


    /**
     * VERIFY_INTERVAL is the minimum gap that isVerifying enforces. Half of it (3000 ms) goes to
     * onOperation after each granted open, and DETECT_TIME_LIMIT goes to onOperation when the
     * fragment is shown.
     */
    public static final boolean DETECT = true;
    public static final long VERIFY_INTERVAL = 6000L;
    public static final long DETECT_TIME_LIMIT = 15000L;



    /**
     * The constructor starts the handler thread and builds the preview callback before any view
     * exists, so initViews can attach the callback immediately.
     */
    public HomeV2FaceDetectFragment() {
        super();
        faceHandlerThread.start();
        asyncHandler = new Handler(Looper.getMainLooper());
        callback = new FaceDetectPreview.Callback(){
            @Override
            public void onSuccess(String faceCode, com.quatavan.camera.FrameData faceData, int threshold) {
                // Verification runs on Schedulers.io so the database lookups and the network
                // request stay off the main thread. wrapVerifyFace always yields true, so the
                // success log only confirms the check finished. An exception thrown inside
                // subscribe reaches the error lambda and only its message is logged.
                Observable.create(new ObservableOnSubscribe<Boolean>() {

                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) {
                        emitter.onNext(wrapVerifyFace(faceCode, faceData, threshold));
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(res -> {
                            LogUtil.i(LOG_TAG, "人脸解析： " + String.valueOf(res));
                        }, throwable -> LogUtil.i(LOG_TAG, throwable.getMessage()));
            }
            @Override
            public void onFailed() {
                // Do nothing
            }
        };
    }

    /**
     * Inflates without a parent. The QuatavanApi singleton is fetched and its result discarded,
     * then initViews builds the preview.
     */
    public View onCreateView(LayoutInflater mInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = mInflater.inflate(R.layout.fragment_home_v2_face, null);
        QuatavanApi.getInstance();
        initViews();
        return view;
    }

    /**
     * Clears the container first, so recreating the view does not stack a second preview on top of
     * an old one. The preview gets the application context rather than the activity.
     */
    public void initViews() {
        cameraPreviewLayout = (RelativeLayout) view.findViewById(R.id.camera_preview);
        cameraPreviewLayout.setBackgroundColor(0x00000000);
        cameraPreviewLayout.removeAllViews();
        faceDetectPreview = new FaceDetectPreview(QuatavanApplication.getInstance().getApplicationContext(), cameraPreviewLayout);
        faceDetectPreview.setCallback(callback);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Detection stays off after a resume until onShowFragment turns it on; verifyFace drops
        // every frame while it is off.
        faceDetectPreview.setIsDetecting(false);
        LogUtil.d(LOG_TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        LogUtil.d(LOG_TAG, "onDestroy");
        // Quits the handler thread and releases the preview's camera resources before the
        // superclass teardown.
        faceHandlerThread.quit();
        if (faceDetectPreview != null) {
            faceDetectPreview.release();
        }
        super.onDestroy();
    }

    /**
     * Any exception from the superclass click handling is swallowed here.
     */
    public void onClick(View v) {
        try {
            super.onClick(v);
        } catch (Exception e) {
        }
    }

    @Override
    public void onLeaveFragment() {
        LogUtil.d(LOG_TAG, "onLeaveFragment");

        if (faceDetectPreview != null) {

            // Stops the preview while the fragment is hidden; detection is turned back on only by
            // onShowFragment.
            faceDetectPreview.stop();
        }
    }

    @Override
    public void onShowFragment() {
        try {
            LogUtil.d(LOG_TAG, "getActivity(): " + getActivity());
            LogUtil.d(LOG_TAG, "HomeV2FaceDetectFragment: " + this);

            // Detection is enabled before reset and start, so frames delivered as soon as the
            // preview starts already pass the first check in verifyFace. Any failure is logged and
            // leaves the preview unstarted.
            faceDetectPreview.setIsDetecting(true);

            this.reset();
            this.onOperation(DETECT_TIME_LIMIT);

            faceDetectPreview.start();
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "启用人脸识别失败: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Sets the fragment-level flag that isVerifying reports first.
     */
    private synchronized void updateVerifying(boolean verifying) {
        synchronized (this.verifying) {
            this.verifying = verifying;
        }
    }

    /**
     * Returns true while busy or while fewer than 6000 ms have passed since the last accepted
     * check. Otherwise it calls wffrapp.setState(1), records now and returns false. Example: with
     * the last check at 100000, a check at 105000 gives 5000, not above 6000, so it returns true;
     * a check at 106001 returns false and stores 106001.
     */
    private synchronized boolean isVerifying() {
        synchronized (this.verifyInterval) {
            if (verifying) {
                return true;
            }

            long now = TimeUtil.currentTimeMillis();

            if (now - verifyInterval > VERIFY_INTERVAL) {
                wffrapp.setState(1);
                verifyInterval = now;
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Always returns true whatever verifyFace decided, so the Observable has a value to emit.
     */
    private Boolean wrapVerifyFace(final String faceCode, final com.quatavan.camera.FrameData faceData, final int threshold) {
        verifyFace(faceCode, faceData, threshold);
        return true;
    }

    /**
     * Gates run in a fixed order: the detecting flag, then the preview's busy flag, then the
     * preview is marked busy before any lookup. The paths after that are Tech, then the offline
     * user face, then the remote service.
     */
    private void verifyFace(final String faceCode, final com.quatavan.camera.FrameData faceData, final int threshold) {
        if (!faceDetectPreview.isDetecting()) {
            return;
        }
        if (faceDetectPreview.isVerifying()) {
            LogUtil.d(LOG_TAG, "face being verified");
            return;
        }
        faceDetectPreview.updateVerifying(true);

        // The permission check decides the Tech path, and tech's phone and accountId are read only
        // after it passes.
        Tech tech = OfflineManager.getInstance().findTechByFaceCode(faceCode);

        if (OfflineManager.getInstance().hasTechPermission(tech)) {
            LogUtil.d(LOG_TAG, "人脸识别：工程人员, 放行 && 触发梯控 && 不保存开门记录");
            Bundle bundle = new Bundle();
            // Staff get every offline floor number, and uploadOpenLog false makes openSuccess mark
            // the log as not needing upload.
            bundle.putSerializable("floors", (Serializable) OfflineManager.getInstance().getOfflineFloorNumbers());
            bundle.putBoolean("uploadOpenLog", false);

            JsonObject openData = new JsonObject();

            openData.addProperty("faceCode", faceCode);
            openData.addProperty("phone", tech.getPhone());
            openData.addProperty("accountId", tech.getAccountId());
            openData.addProperty("confidence", threshold);
            openData.addProperty("offline", 1);
            openSuccess(faceCode, openData, bundle);
            onOperation(VERIFY_INTERVAL / 2);
            return;
        }


        com.quatavan.camera.FrameData image = new com.quatavan.camera.FrameData(faceData.getData(), 0, faceData.getFrameWidth(), faceData.getFrameHeight());

        LogUtil.d(LOG_TAG, "faceData.faceCode: " + faceCode);
        LogUtil.d(LOG_TAG, "faceData.confidence: " + threshold);

        // Only this offline lookup uses the trimmed face code; the Tech lookup and the remote
        // request use it as received.
        UserFace userFace = OfflineManager.getInstance().getUserFaceByFaceCode(faceCode.trim());

        if (userFace != null) {
            String phone = userFace.getPhone();
            String accountId = userFace.getAccountId();
            String code = userFace.getFaceCode();
            // isBlank is also true for an empty string, so the isEmpty test adds nothing.
            if (!StringUtils.isEmpty(code) && !StringUtils.isBlank(code)) {
                // Long.valueOf throws on a null or non-numeric accountId; inside the Observable
                // that error goes to the error lambda and is only logged. Any non-null result from
                // the lookup counts as permission.
                Boolean hasPerms = OfflineManager.getInstance().hasPermissionByOfflineAccountId(Long.valueOf(accountId)) != null;
                if (Boolean.TRUE.equals(hasPerms)) {
                    // verify user identity - true || false
                    if (OfflineManager.getInstance().hasIdentityByAccountId(Long.valueOf(accountId))) {
                        LogUtil.d(LOG_TAG, new StringBuffer("离线人脸: ").append(faceCode));

                        Set<Floor> floors = OfflineManager.getInstance().getHouseFloorsByOfflineAccountId(Long.valueOf(accountId));

                        LogUtil.d("ElevatorService", "验证离线人脸触发梯控");

                        Bundle bundle = new Bundle();
                        // Floors come from the user's houses for this offline account.
                        bundle.putSerializable("floors", (Serializable) floors);

                        JsonObject openData = new JsonObject();
                        openData.addProperty("faceCode", faceCode);
                        openData.addProperty("phone", phone);
                        openData.addProperty("accountId", accountId);
                        openData.addProperty("confidence", threshold);
                        openData.addProperty("offline", 1);
                        openSuccess(faceCode, openData, bundle);
                        onOperation(VERIFY_INTERVAL / 2);
                        return;
                    } else {
                        asyncHandler.post(() -> {
                            Toast.makeText(
                                    QuatavanApplication.getInstance().getApplicationContext(),
                                    "您需实名认证才可使用",
                                    Toast.LENGTH_LONG).show();
                        });
                        return;
                    }
                }
            }
        }

        // The thread this listener runs on is not set here, which is why both branches post their
        // Toasts through asyncHandler.
        QuatavanApiService.getInstance().verifyFace(faceCode, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(final JsonObject result) {
                try {
                    // A response without "result" makes get return null, and the call throws. The
                    // catch below only logs it, so neither success nor failure is broadcast.
                    if ("OK".equals(result.get("result").getAsString())) {
                        final Set<Floor> floors;

                        // A missing "floors" yields a set built from an empty array rather than
                        // null.
                        if (result.has("floors")) {
                            JsonArray jsonFloors = result.get("floors").getAsJsonArray();
                            floors = Floor.createFloorsByJsonArray(jsonFloors);
                        } else {
                            floors = Floor.createFloorsByJsonArray(new JsonArray());
                        }

                        LogUtil.d("ElevatorService", "验证人脸触发梯控");


                        Bundle bundle = new Bundle();
                        bundle.putSerializable("floors", (Serializable) floors);

                        // A missing or JSON null phone gives "", and accountId falls back to "0".
                        String phone = (result.has("phone") && !result.get("phone").isJsonNull()) ? result.get("phone").getAsString() : "";
                        String accountId = (result.has("accountId") && !result.get("accountId").isJsonNull()) ? result.get("accountId").getAsString() : "0";

                        JsonObject openData = new JsonObject();
                        openData.addProperty("faceCode", faceCode);
                        openData.addProperty("phone", phone);
                        openData.addProperty("accountId", accountId);
                        openData.addProperty("confidence", threshold);
                        // offline is 0 here and 1 in both local paths, marking where the decision
                        // was made.
                        openData.addProperty("offline", 0);
                        openSuccess(faceCode, openData, bundle);
                        onOperation(VERIFY_INTERVAL / 2);
                    } else {
                        // A missing or JSON null "msg" becomes "", which the Runnable replaces
                        // with the default refusal text.
                        final String msg = (result.has("msg") && !result.get("msg").isJsonNull()) ? result.get("msg").getAsString() : "";

                        asyncHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String hint = msg.equals("") ? "您无开门权限" : msg;
                                // show the server's hint, or a default one
                                Toast.makeText(QuatavanApplication.getInstance().getApplicationContext(), hint, Toast.LENGTH_LONG).show();
                            }
                        });

                        // The bundle has no uploadOpenLog entry, so openFail treats the failure
                        // log as needing upload.
                        Bundle bundle = new Bundle();

                        openFail(faceCode, new JsonObject(), bundle);
                    }
                } catch (Exception e) {
                    LogUtil.e(LOG_TAG, e);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage, String responseBody) {
                // A transport or API error only shows a Toast; no failure OpenLog is broadcast.
                asyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeTextWithPassIcon(QuatavanApplication.getInstance().getApplicationContext(), "您无开门权限", Toast.LENGTH_LONG).show();
                    }
                });
            }

        });
    }

    public OpenType getOpenType() {
        return OpenType.Face;
    }

    /**
     * uploadOpenLog defaults to true, so only the Tech path produces a log that skips upload. The
     * log is stored under "openLog" before the broadcast that carries it.
     */
    public void openSuccess(String code, JsonObject openData, Bundle bundle) {
        OpenLog log = new OpenLog(getOpenType(), OpenResult.Success, "人脸开门: " + "识别人脸 " + code + " 开门", openData.toString());
        log.setNeedUpload(bundle.getBoolean("uploadOpenLog", true));
        bundle.putSerializable("openLog", log);
        sendOpenAuthSuccessBroadCast(bundle);
    }

    /**
     * Builds its own Bundle and leaves the log's upload flag untouched.
     */
    public void openFail(String code, JsonObject result) {
        result.addProperty("faceCode", code);
        Bundle bundle = new Bundle();
        bundle.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail, "人脸开门: " + "识别人脸 " + code + " 开门", result.toString()));
        sendOpenAuthFailureBroadCast(bundle);
    }

    /**
     * Adds the face code to the payload and reads uploadOpenLog with a default of true, like
     * openSuccess.
     */
    public void openFail(String faceCode, JsonObject result, Bundle bundle) {
        result.addProperty("faceCode", faceCode);
        boolean needUpload = bundle.getBoolean("uploadOpenLog");
        OpenLog log = new OpenLog(getOpenType(), OpenResult.Fail, "人脸开门: " + "识别人脸 " + faceCode + " 开门", result.toString());
        log.setNeedUpload(bundle.getBoolean("uploadOpenLog", true));
        bundle.putSerializable("openLog", log);
        sendOpenAuthFailureBroadCast(bundle);
    }


    /**
     * Compresses the NV21 frame to an in-memory JPEG at quality 100, decodes it to a Bitmap and
     * re-encodes it at quality 80 into a timestamped file. The path is returned even when a step
     * fails; a failed decode gives a null bitmap, whose exception is caught and logged. The
     * finally block closes both streams on the error path.
     */
    public String takePicture(com.quatavan.camera.FrameData image) {
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = null;
        String picName = QuatavanApplication.getInstance().getImageSaveDir() + File.separator + "face-frame-" + TimeUtil.currentTimeMillis() + ".JPG";
        try {
            LogUtil.i(LOG_TAG, "take face picture: " + picName);
            File jpgFile = new File(picName);
            fos = new FileOutputStream(jpgFile);
            YuvImage yuvimage = new YuvImage(image.getData(), ImageFormat.NV21, image.getFrameWidth(),
                    image.getFrameHeight(), null);
            baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, image.getFrameWidth(), image.getFrameHeight()), 100, baos);// JPG图片的质量[0-100],100最高
            byte[] rawImage = baos.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            recycleBitmap(bitmap);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        } finally {
            try {

                if (fos != null) {
                    fos.close();
                }

                if (baos != null) {
                    baos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return picName;
    }

    /**
     * Recycles only once and then asks the runtime to collect garbage.
     */
    private void recycleBitmap(Bitmap bm) {
        if (!bm.isRecycled()) {
            bm.recycle();
            System.gc(); // 提醒系统及时回收
        }
    }

    /**
     * Returns when the fragment is detached; otherwise it posts a Runnable with an empty body to
     * the UI thread, so none of the arguments are used.
     */
    public void drawOutput(final int[][] data, final int width, final int height, final int len, final byte[] rgb, final boolean registering) {

        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }
        );
    }

    /**
     * orientation holds 1, 3, 6 or 8 and starts at 0; cameraOrientation holds the matching
     * rotation of 0, 180, 90 or 270 degrees.
     */
    private int orientation;
    private int cameraOrientation;

    /**
     * Returns the rotation in degrees, not the orientation code.
     */
    public int getOrientation() {
        return cameraOrientation;
    }

    SensorThread.MySensorListener msl = null;

    private SensorThread mThread = null;

    /**
     * orientation detector
     **/
    private class SensorThread extends HandlerThread {

        Sensor mSensor;
        SensorManager mSensorManager;
        Handler mHandler = null;

        SensorThread() {
            super("SensorThread");
            this.start();

            mHandler = new Handler(this.getLooper());
        }

        void startSensor() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Requires the fragment to still be attached when the Runnable runs, since
                    // getActivity is dereferenced directly.
                    Context applicationContext = getActivity().getApplicationContext();
                    QuatavanApplication.getInstance().getApplicationContext();
                    mSensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
                    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    msl = new MySensorListener();
                    // Passing mHandler delivers accelerometer events on this sensor thread.
                    mSensorManager.registerListener(msl, mSensor, SensorManager.SENSOR_DELAY_FASTEST, mHandler);
                }
            });
        }

        private class MySensorListener implements SensorEventListener {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                synchronized (this) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        float x = event.values[0];
                        float y = event.values[1];

                        // Only the x and y components are read. Example: x=1, y=9.5 gives code 6
                        // and 90 degrees; x=-9.6, y=0.5 gives code 3 and 180 degrees. If both axes
                        // reach 4 or more in magnitude, as with x=5, y=5, nothing changes, and the
                        // != tests skip reassigning the current state.
                        if (x < 4 && x > -4) {
                            if (y > 0 && orientation != 6) {
                                new Canvas();
                                orientation = 6;
                                cameraOrientation = 90;
                            } else if (y < 0 && orientation != 8) {
                                orientation = 8;
                                cameraOrientation = 270;
                            }
                        } else if (y < 4 && y > -4) {
                            if (x > 0 && orientation != 1) {
                                orientation = 1;
                                cameraOrientation = 0;
                            } else if (x < 0 && orientation != 3) {
                                orientation = 3;
                                cameraOrientation = 180;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the sensor thread once, but each call posts another registration with a new
     * listener.
     */
    private void initSensor() {
        if (mThread == null) {
            mThread = new SensorThread();
        }

        synchronized (mThread) {
            mThread.startSensor();
        }
    }

    /**
     * Runs from onShowFragment before the preview starts, so every showing begins with both flags
     * cleared.
     */
    private void reset() {
        this.updateVerifying(false);

        isOpen = false;
    }
}
