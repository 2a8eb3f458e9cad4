/*
 * Keeps one device camera running in a bound Android service and feeds its video frames to
 * listeners that decode QR codes and recognize faces, turning their results into broadcasts. A
 * timer task starts 10 s after creation and repeats every 5 s. It reopens or replaces the shared
 * volatile camera when no valid frame has arrived for 30 s, when the camera reports it is
 * unavailable, or when the camera manager hands back a different default camera. On each tick it
 * also re-attaches the heartbeat, QR and face listeners. The face listener runs each frame through
 * the wffrapp engine, filters faces by size and position, then passes jkm, visitor and throttle
 * checks before broadcasting a matched name or a failed open with a saved snapshot. A receiver
 * registered in onCreate takes still pictures on an io thread on request.
 */
package com.quatavan.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.FaceDetector;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import cn.quatavan.utils.ImageUtil;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quatavan.access.JkmQrCodeStore;
import com.quatavan.access.UserFaceStore;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.OpenLog;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.qrCode.QrCodeService;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.temperature.TemperatureManager;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class CameraService extends BaseService {

    public static final String LOG_TAG = "CameraService";
    /**
     * Key of the string extra read from the take-picture broadcast; its value is handed as-is to
     * camera.getCapture.
     */
    public static final String PICTURE_FILE_NAME = "filename";

    /**
     * Returned from onBind so that clients binding in the same process reach this service instance
     * directly.
     */
    public class CameraBinder extends Binder {
        public CameraService getCameraService() {
            return CameraService.this;
        }
    }

    /**
     * Written by the timer thread when the camera is opened or swapped, and read by the frame
     * listeners, by takePicture on an io thread and by onDestroy; volatile makes each new
     * reference visible to those threads.
     */
    private volatile Camera camera;
    // camera service binder
    private IBinder cameraBinder = new CameraBinder();
    // receiver listen take picture call
    private BroadcastReceiver pictureReceiver;
    // check video frame listener, camera status callback
    private CheckVideoFrameListener checkVideoFrameListener = new CheckVideoFrameListener();

    // JOB: check camera status
    private Timer checkStateTimer = new Timer();
    /**
     * Placeholder task. startCheckStateTimer cancels it and schedules a fresh one, because a
     * TimerTask can be scheduled only once.
     */
    private TimerTask checkStateTimerTask = new CheckStateTimerTask();

    // for video frame detection for QRCode process
    private VideoFrameListener qrCodeDetector = new VideoFrameListener() {
        // Holds the latest decode and is overwritten on every frame, so a null here means this
        // frame held no readable code.
        private Result result = null;
        // One reader is reused for all frames and reset after each attempt, so no state carries
        // over from one frame to the next.
        private MultiFormatReader multiFormatReader = new MultiFormatReader();
        private Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
        private List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();

        private PlanarYUVLuminanceSource source = null;
        private BinaryBitmap bitmap = null;

        @Override
        public void onFrame(Camera camera2, FrameData frameData) {
            try {
                // Null or invalid frames are dropped without logging; the next frame simply gets a
                // new try.
                if (frameData != null && frameData.isValidData()) {
                    this.result = decodeBarcodeYUV(frameData.getData(), frameData.getFrameWidth(), frameData.getFrameHeight());
                    if (this.result != null && this.result.getText() != null) {
                        // While QrCodeService reports that a code is being processed, newly
                        // decoded codes are discarded rather than queued, so only one scan is
                        // handled at a time.
                        boolean isProcessQrCode = QrCodeService.isProcessQrCode();
                        if (isProcessQrCode) {
                            return;
                        } else {
                            // Sent application-wide with the decoded text under the "code" extra.
                            Intent intent = new Intent();
                            intent.setAction(BroadcastFilterAction.QUATAVAN_RECEIVE_QRCODE_ACTION);
                            intent.putExtra("code", this.result.getText());
                            QuatavanApplication.getInstance().sendBroadcast(intent);
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                // A decode or broadcast failure only costs this frame; the listener keeps
                // receiving later frames.
                LogUtil.e(CameraService.LOG_TAG, e);
                return;
            }
        }

        private Result decodeBarcodeYUV(byte[] yuv, int width, int height) {
            Result result2 = null;
            // The contains check keeps the format list at a single QR_CODE entry even though this
            // setup runs on every call.
            if (!this.formats.contains(BarcodeFormat.QR_CODE)) {
                this.formats.add(BarcodeFormat.QR_CODE);
            }
            this.hints.put(DecodeHintType.POSSIBLE_FORMATS, this.formats);
            this.multiFormatReader.setHints(this.hints);
            try {
                // Uses the whole frame, with offset 0,0, a crop of full width and height, and no
                // mirroring. The source reads the first width*height bytes as luminance, e.g.
                // 307200 bytes for a 640x480 frame, which matches NV21 data where the Y plane
                // comes first.
                this.source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
                if (this.source != null) {
                    this.bitmap = new BinaryBitmap(new HybridBinarizer(this.source));
                    // decodeWithState uses the hints already set on the reader. When no code is
                    // found it throws, the empty catch swallows that, and null is returned.
                    result2 = this.multiFormatReader.decodeWithState(this.bitmap);
                }
            } catch (Exception e) {
            } finally {
                // Runs on success and on failure, so the reader always starts the next frame
                // clean.
                this.multiFormatReader.reset();
            }
            return result2;
        }
    };

    private VideoFrameListener androidFaceDetector = new VideoFrameListener() {
        private static final int MAX_FACES = 1;
        private FaceDetector faceDetector = null;
        private FaceDetector.Face[] faces = new FaceDetector.Face[1];
        private Bitmap bmp = null;
        private ByteArrayOutputStream baos = null;
        private BitmapFactory.Options newOpts = new BitmapFactory.Options();
        private BitmapFactory.Options options = new BitmapFactory.Options();
        private YuvImage yuvimage = null;
        private Rect faceRect = null;
        private boolean detecting = false;
        private int imageWidth;
        private int imageHeight;

        private synchronized boolean isDetecting() {
            return detecting;
        }

        @Override
        public void onFrame(Camera camera, FrameData frameData) {
            updateFrame(camera, frameData);
        }

        private int findFace(FrameData frameData) {
            try {
                // Requesting bounds only on newOpts has no effect on the decode below, which uses
                // options.
                newOpts.inJustDecodeBounds = true;
                yuvimage = new YuvImage(frameData.getData(), ImageFormat.NV21, frameData.getFrameWidth(), frameData.getFrameHeight(), null);
                baos = new ByteArrayOutputStream();
                faceRect = new Rect(0, 0, frameData.getFrameWidth(), frameData.getFrameHeight());
                // The NV21 frame is round-tripped through a quality-100 JPEG, because
                // BitmapFactory needs an encoded image to build the RGB_565 bitmap that
                // android.media.FaceDetector requires.
                yuvimage.compressToJpeg(faceRect, 100, baos);
                byte[] rawImage = baos.toByteArray();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
                // A fresh array is made each frame, so slots left null by findFaces mean no face
                // rather than a stale face from an earlier frame.
                faces = new FaceDetector.Face[MAX_FACES];
                findFace(bmp);
                int sum = 0;
                if (faces.length > 0) {
                    for (FaceDetector.Face face : faces) {
                        if (null != face) {
                            // 面部是否足够大
                            if (frameData.getFrameWidth() > 0 && face.eyesDistance() / frameData.getFrameWidth() > 0.035f) {
                                sum++;
                            }
                        }
                    }
                }
                return sum;
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
                return 0;
            } finally {
                // The bitmap is recycled on every path, success or exception, once the faces have
                // been read from it.
                if (bmp != null) {
                    bmp.recycle();
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        private void findFace(Bitmap tempFaceBitmap) {
            if (null == tempFaceBitmap) {
                return;
            }
            // A FaceDetector is fixed to the size it was built with, so it is rebuilt whenever the
            // bitmap dimensions change and reused otherwise.
            if (null == faceDetector) {
                imageWidth = tempFaceBitmap.getWidth();
                imageHeight = tempFaceBitmap.getHeight();
                faceDetector = new FaceDetector(imageWidth, imageHeight, MAX_FACES);
            } else {
                if (imageWidth != tempFaceBitmap.getWidth() || imageHeight != tempFaceBitmap.getHeight()) {
                    imageWidth = tempFaceBitmap.getWidth();
                    imageHeight = tempFaceBitmap.getHeight();
                    faceDetector = new FaceDetector(imageWidth, imageHeight, MAX_FACES);
                }
            }

            faceDetector.findFaces(tempFaceBitmap, faces);
        }

        private void updateFrame(Camera camera, FrameData frameData) {
            try {
                Thread.sleep(2000);
                if (isDetecting()) {
                    return;
                }
                detecting = true;
                if (WfFaceHelper.getInstance().isEnabled() && WfFaceHelper.getInstance().isAndroidFaceDetectEnabled()) {
                    if (frameData != null && frameData.isValidData()) {
                        if (findFace(frameData) <= 0) {
                            detecting = false;
                            return;
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION);
                            QuatavanApplication.getInstance().sendBroadcast(intent);
                        }
                    }
                    detecting = false;
                } else {
                    detecting = false;
                }
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
                return;
            } finally {
                detecting = false;
            }
        }

    };

    // WfFaceDetector返回坐标
    private VideoFrameListener faceListener = new VideoFrameListener() {

        // Per-frame engine output. The corner, name and confidence lists are cleared and refilled
        // on every processed frame so that their indices match this frame's faces.
        private float[] confidenceValuesCamera;
        private ArrayList<Integer> leftCornerValues = new ArrayList<Integer>();
        private ArrayList<Integer> topCornerValues = new ArrayList<Integer>();
        private ArrayList<Integer> rightCornerValues = new ArrayList<Integer>();
        private ArrayList<Integer> bottomCornerValues = new ArrayList<Integer>();
        private ArrayList<String> nameList = new ArrayList<String>();
        private ArrayList<Float> confidenceValList = new ArrayList<Float>();
        // The latest valid frame; it supplies the frame width for the size checks and the data for
        // the saved snapshots.
        private FrameData _frameData;
        private String[] nameValuesCamera = null;
        private int[][] facesArray = null;
        private String name = null;

        //人脸识别,上次调用时间
        private volatile long lastFindFaceTime = TimeUtil.currentTimeMillis();
        //上次成功识别出人脸时间
        private volatile long lastFindValidFaceTime = TimeUtil.currentTimeMillis();
        //上次检测到需要戴口罩的人脸时间
        private volatile long lastNeedMaskFaceTime = TimeUtil.currentTimeMillis();
        // Minimum gap, in ms, between two face-detect preview broadcasts.
        private static final long sendFacePreviewShowTimeInterval = 2000;
        // Zero means no preview broadcast has been sent yet, so the first qualifying face triggers
        // one at once.
        private volatile long sendFacePreviewShowTime = 0;
        private FrameData savedFrameData;

        @Override
        public void onFrame(final Camera cam, FrameData frameData) {
            try {
                Thread.sleep(20);
                if (!WfFaceHelper.getInstance().isEnabled()) {
                    return;
                }
                // Frames are processed only when Android face detection or body detection is
                // switched on in addition to the helper itself.
                if (!WfFaceHelper.getInstance().isAndroidFaceDetectEnabled() && !WfFaceHelper.getInstance().isBodyDetectEnabled()) {
                    return;
                }
                // if face detect was unavailable, return
                if (UserFaceStore.getInstance().isFaceDetectUnavailable()) {
                    return;
                }
                // if face detect store is sleep
                if (!UserFaceStore.getInstance().isInitialized()) {
                    // onCreate marks the store uninitialized, so the first frame that reaches here
                    // initializes it and then carries on in this same call.
                    UserFaceStore.getInstance().init();
                }

                if (frameData != null && frameData.isValidData()) {
                    _frameData = frameData;
                } else {
                    return;
                }
                UserFaceStore.getInstance().getDetectState().start();
                // The engine is used only while its state reads 1; in any other state the frame is
                // skipped entirely.
                if (wffrapp.getState() == 1) {
                    // The face, confidence, name and face-type getters below read the results of
                    // this call, so they must follow it within the same frame.
                    wffrapp.startExecution(_frameData.getData(), _frameData.getFrameWidth(), _frameData.getFrameHeight(), "", WfFaceHelper.getInstance().openSimpleSpoof());
                    // face coordinates
                    facesArray = wffrapp.getFaceCoordinates();
                    // The Face match rate with face
                    confidenceValuesCamera = wffrapp.getConfidence();

                    if (confidenceValuesCamera != null && confidenceValuesCamera.length != 0) {
                        for (float confidence : confidenceValuesCamera) {
                            LogUtil.d(LOG_TAG, " recognize confidence: " + confidence);
                        }
                    }
                    //匹配人脸获取人脸姓名
                    nameValuesCamera = wffrapp.getNames();

                    // After clearing, add(i, value) with i equal to the list size just appends, so
                    // the lists stay index-aligned with facesArray.
                    leftCornerValues.clear();
                    topCornerValues.clear();
                    rightCornerValues.clear();
                    bottomCornerValues.clear();
                    nameList.clear();
                    confidenceValList.clear();

                    boolean isNeedCheckFace = false;
                    if (facesArray != null) {
                        for (int i = 0; i < facesArray.length; i++) {
                            // Each row is read as x, y, width, height and turned into corner
                            // points. For example, [100, 80, 200, 220] gives (100, 80) to (300,
                            // 300).
                            int x1 = facesArray[i][0];
                            int y1 = facesArray[i][1];
                            int x2 = facesArray[i][0] + facesArray[i][2];
                            int y2 = facesArray[i][1] + facesArray[i][3];
                            LogUtil.d(LOG_TAG, x1 + ", " + y1 + ", " + x2 + ", " + y2);
                            // These static fields are overwritten for every face, so after the
                            // loop they describe the last face the engine returned.
                            UserFaceStore.leftCornerValue = x1;
                            UserFaceStore.topCornerValue = y1;
                            UserFaceStore.rightCornerValue = x2;
                            UserFaceStore.bottomCornerValue = y2;
                            UserFaceStore.frameWidth = _frameData.getFrameWidth();
                            UserFaceStore.frameHeight = _frameData.getFrameHeight();

                            // A face refreshes lastFindFaceTime here only when it lies in the
                            // middle 60% of the frame width. For a 640 px frame that means x1 >=
                            // 128 and x2 <= 512.
                            if (x1 >= _frameData.getFrameWidth() * 0.2 && x2 <= _frameData.getFrameWidth() * 0.8) {
                                lastFindFaceTime = TimeUtil.currentTimeMillis();
                            }

                            // Face width as a percentage of frame width. For example, a 200 px
                            // face in a 640 px frame gives 31.25, which passes the 30 check below.
                            float percent = (float) (x2 - x1) * 1.0f / (float) _frameData.getFrameWidth() * 100.0f;
                            LogUtil.d(LOG_TAG, "face percent: " + percent + "% top percent: " + UserFaceStore.getTopPercent() + "% in top: " + UserFaceStore.isTop());
                            // 面部宽度超过画面的30%时才获取人脸类型
                            if (percent > 30) {
                                //获取人脸对应的人脸类型
                                int[] arrayFaceType = wffrapp.faceType();
                                // A large face marks the frame for recognition and refreshes both
                                // timestamps, even when it is off-centre.
                                isNeedCheckFace = true;
                                lastNeedMaskFaceTime = TimeUtil.currentTimeMillis();
                                lastFindFaceTime = TimeUtil.currentTimeMillis();
                                if (arrayFaceType != null) {
                                    for (int faceType : arrayFaceType) {
                                        LogUtil.d(LOG_TAG, "face type: " + faceType);
                                    }
                                }

                            }

                            leftCornerValues.add(i, x1);
                            topCornerValues.add(i, y1);
                            rightCornerValues.add(i, x2);
                            bottomCornerValues.add(i, y2);

                            // The name and confidence arrays may be shorter than the face array;
                            // the bounds checks keep those lists aligned with the faces up to
                            // their own lengths.
                            if (i < nameValuesCamera.length) {
                                nameList.add(i, nameValuesCamera[i]);
                            }
                            if (i < confidenceValuesCamera.length) {
                                confidenceValList.add(i, confidenceValuesCamera[i]);
                            }
                        }
                        if (isNeedCheckFace) {
                            // At most one preview broadcast per 2 s. For example, after one sent
                            // at t=10000 the next can go only once the time passes 12000.
                            if (sendFacePreviewShowTime == 0 || TimeUtil.currentTimeMillis() - sendFacePreviewShowTime > sendFacePreviewShowTimeInterval) {
                                if (WfFaceHelper.getInstance().isEnabled() && WfFaceHelper.getInstance().isAndroidFaceDetectEnabled()) {
                                    sendFacePreviewShowTime = TimeUtil.currentTimeMillis();
                                    Intent intent = new Intent();
                                    intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION);
                                    QuatavanApplication.getInstance().sendBroadcast(intent);
                                }
                            }
                        }
                    }

                    // Frames with no face above 30% of the width end here, before the jkm, visitor
                    // and failed-open handling.
                    if (!isNeedCheckFace) {
                        return;
                    }
                    boolean isFindValidFace = false;
                    int confidence = 0;
                    // Takes the first face, in engine order, whose confidence exceeds the engine's
                    // recognition threshold. The loop stops at the name list's length because a
                    // match needs a name.
                    for (int i = 0; i < leftCornerValues.size(); i++) {

                        if (i >= nameList.size()) {
                            break;
                        }

                        if (confidenceValList.get(i) > wffrapp.GetRecognitionThreshold()) {
                            name = StringUtils.trim(this.nameList.get(i));
                            // The confidence is truncated to an int for the broadcast, so 87.9
                            // becomes 87.
                            confidence = Float.valueOf(confidenceValList.get(i)).intValue();
                            LogUtil.d(LOG_TAG, "confidence: " + confidence);
                            LogUtil.i(LOG_TAG, "faceName found: " + name);
                            lastFindValidFaceTime = TimeUtil.currentTimeMillis();
                            isFindValidFace = true;
                            break;
                        }
                    }

                    if (TemperatureManager.getInstance().isVisitorJkmModeEnabled()) {
                        // Lets the jkm process state apply its wait timeout before its
                        // visitor-idle state is read just below.
                        JkmQrCodeStore.getInstance().getProcessState().checkWaitTimeout();
                    }
                    // check jkm process state
                    if (JkmQrCodeStore.getInstance().getProcessState().isVisitorIdle()) {
                        // While the jkm state is visitor-idle, face results are not acted on and
                        // the frame ends here.
                        LogUtil.d(LOG_TAG, "visitor jkm mode idle, wait jkm code callback");
                        return;
                    }

                    // check visitor process state
                    if (TemperatureManager.getInstance().isTemperatureEnabled() && TemperatureManager.getInstance().isVisitorModeEnabled()) {
                        // In temperature visitor mode a recognized name is never sent. Instead, an
                        // empty FACE_CODE with the confidence and a snapshot goes out once the
                        // store is idle and its visitor interval allows; every branch returns
                        // afterwards.
                        if (UserFaceStore.getInstance().getProcessState().isVisitorMode() || !UserFaceStore.getInstance().isVisitorProcessTimeInterval()) {
                            LogUtil.d(LOG_TAG, "visitor mode is processing || process uninterval");
                        } else if (UserFaceStore.getInstance().getProcessState().isIdle()) {
                            LogUtil.d(LOG_TAG, "start visitor mode");
                            // The state is switched before broadcasting, so later frames see
                            // visitor mode and are only logged until the state changes back.
                            UserFaceStore.getInstance().getProcessState().set2VisitorMode();
                            Intent intent = new Intent();
                            FrameData frameDataClone = _frameData.copy();
                            intent.putExtra("FACE_CODE", "");
                            intent.putExtra("FACE_CONF", confidence);
                            Bundle bundle = new Bundle();
                            bundle.putString("openPicture", saveFaceFrameImageFile(frameDataClone));
                            intent.putExtras(bundle);
                            intent.setAction("QUATAVAN_RECEIVE_FACE_CODE_ACTION");
                            sendLocalBroadcast(intent);
                        }
                        return;
                    }

                    // Both the face store and the jkm store must allow a new process before any
                    // open or failure report is made.
                    if (!UserFaceStore.getInstance().isProcessTimeInterval()) {
                        LogUtil.d(LOG_TAG, "face is processing");
                        return;
                    }
                    if (!JkmQrCodeStore.getInstance().isProcessTimeInterval()) {
                        LogUtil.d(LOG_TAG, "jkm is processing");
                        return;
                    }
                    // a face seen for over 5 seconds without a valid match is reported as a failed open
                    if(!TemperatureManager.getInstance().isTemperatureEnabled()){
                        // The gap between the last face sighting and the last valid match decides
                        // the outcome. A gap between 5000 and 7000 ms reports a failure and resets
                        // the baseline; a gap over 7000 ms only resets it. For example, a valid
                        // match at t=0 and a face at t=6000 gives a report, while a face first
                        // seen at t=8000 gives a silent reset.
                        if (lastFindFaceTime - lastFindValidFaceTime > 7000) {
                            lastFindValidFaceTime = TimeUtil.currentTimeMillis();
                        } else if (lastFindFaceTime - lastFindValidFaceTime > 5000) {
                            lastFindValidFaceTime = TimeUtil.currentTimeMillis();
                            LogUtil.i(LOG_TAG, "face invalid");
                            FrameData frameDataClone = _frameData.copy();
                            Bundle bundle = new Bundle();
                            bundle.putString("openPicture", saveFailedFaceFrame(frameDataClone));
                            JsonObject result = new JsonObject();
                            // The failure log carries the face open type, a Fail result, the fixed
                            // unknown-face label and an empty JSON object as its detail.
                            bundle.putSerializable("openLog", new OpenLog(OpenType.Face, OpenResult.Fail,  "人脸开门: 未知", result.toString()));
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            intent.setAction("QUATAVAN_OPEN_AUTH__FAILURE_ACTION");
                            sendLocalBroadcast(intent);
                        }
                    }
                    // A matched face is sent only while the store's process state is idle;
                    // otherwise the match is logged and dropped for this frame.
                    if (isFindValidFace) {
                        LogUtil.d(LOG_TAG, "face process state : " + UserFaceStore.getInstance().getProcessState().getState() + " idle:" + UserFaceStore.getInstance().getProcessState().isIdle());
                        LogUtil.d(LOG_TAG, "face process time interval : " + UserFaceStore.getInstance().isProcessTimeInterval());
                        if (UserFaceStore.getInstance().getProcessState().isIdle()) {
                            LogUtil.d(LOG_TAG, "findValidFace step isIdle || interval ");
                            Intent intent = new Intent();
                            // FACE_CODE carries the engine name with surrounding whitespace
                            // trimmed.
                            intent.putExtra("FACE_CODE", name);
                            intent.putExtra("FACE_CONF", confidence);
                            FrameData frameDataClone = _frameData.copy();
                            Bundle bundle = new Bundle();
                            bundle.putString("openPicture", saveFaceFrameImageFile(frameDataClone));
                            intent.putExtras(bundle);
                            intent.setAction("QUATAVAN_RECEIVE_FACE_CODE_ACTION");
                            sendLocalBroadcast(intent);
                            // Besides the local code broadcast, an application-wide state change
                            // with inFace=true is sent.
                            Intent faceFragmentBroadcastIntent = new Intent();
                            faceFragmentBroadcastIntent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_STATE_CHANGE);
                            faceFragmentBroadcastIntent.putExtra("inFace", true);
                            QuatavanApplication.getInstance().sendBroadcast(faceFragmentBroadcastIntent);
                            return;
                        } else {
                            LogUtil.d(LOG_TAG, "findValidFace step isIdle || interval is false");
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Exceptions, interruptions included, are logged and only this frame is lost.
                LogUtil.e(LOG_TAG, e);
            } catch (Exception e2) {
                LogUtil.e(LOG_TAG, e2);
            }
        }

    };

    public CameraService() {
        super("CameraService");
    }

    /**
     * Detaches all three listeners from the current camera before it is released or replaced;
     * checkListeners attaches them again afterwards. It needs camera to be non-null.
     */
    private void removeListeners() {
        camera.removeVideoFrameListener(checkVideoFrameListener);
        camera.removeVideoFrameListener(qrCodeDetector);
        camera.removeVideoFrameListener(faceListener);
    }

    private void checkListeners() {
        // All three calls go through the two-argument overload with the flag set, so any of these
        // listeners found stopped or pending is removed and then re-added on a later tick.
        checkListener(checkVideoFrameListener, "自检器");
        checkListener(qrCodeDetector, "二维码检测器");
        checkListener(faceListener, "人脸识别器");
    }

    /**
     * An attached listener is only checked and logged, and is removed when stopped or pending and
     * the flag is set. A listener that is not attached is added to the camera.
     */
    private void checkListener(VideoFrameListener listener, String name, boolean qrCode) {
        if (camera != null && camera.containVideoFrameListener(listener)) {
            LogUtil.d(LOG_TAG, "Camera已开始监听" + name);
            LogUtil.d(LOG_TAG, name + "运行状态: isStop " + listener.isStop());
            LogUtil.d(LOG_TAG, name + "运行状态: isPending " + listener.isPending());
            if ((listener.isStop() || listener.isPending()) && qrCode) {
                camera.removeVideoFrameListener(listener);
            }
        } else {
            LogUtil.d(LOG_TAG, "Camera未开始监听" + name);
            camera.addVideoFrameListener(listener);
            LogUtil.d(LOG_TAG, "Camera开始监听" + name);

            // Matched on the label string that checkListeners passes for the face listener, so
            // changing that label stops this broadcast from being sent when the face listener is
            // attached.
            if("人脸识别器".equals(name)){
                Intent intent = new Intent();
                intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION);
                QuatavanApplication.getInstance().sendBroadcast(intent);
            }
        }
    }

    private void checkListener(VideoFrameListener listener, String name) {
        checkListener(listener, name, true);
    }

    private class CheckVideoFrameListener extends VideoFrameListener {
        /**
         * Time in ms without a valid frame after which the camera counts as stalled.
         */
        public static final long RECEIVE_TIMEOUT = 30000; //30s
        private volatile long lastFrameReceiveTime = 0;

        public long getLastFrameReceiveTime() {
            return lastFrameReceiveTime;
        }

        /**
         * True when no valid frame has ever arrived (time 0) or the last one is older than 30 s.
         * For example, a last frame at 100000 and now at 131000 gives 31000 > 30000, which is a
         * timeout.
         */
        public boolean isReceiveTimeout() {
            long currentTime = TimeUtil.currentTimeMillis();
            return checkVideoFrameListener.lastFrameReceiveTime == 0 || (checkVideoFrameListener.lastFrameReceiveTime != 0 && (currentTime - checkVideoFrameListener.lastFrameReceiveTime) > RECEIVE_TIMEOUT);
        }

        @Override
        public void onFrame(Camera camera, FrameData frameData) {
            if (frameData != null && frameData.isValidData()) {
                // Only valid frames refresh the heartbeat, so a camera that delivers only invalid
                // frames is treated as stalled.
                lastFrameReceiveTime = TimeUtil.currentTimeMillis();
            }
        }
    }

    /**
     * Both the old task and the old timer are cancelled and replaced, since a cancelled Timer
     * cannot schedule again and a TimerTask cannot be scheduled twice. The first run comes 10 s
     * later, then one every 5 s.
     */
    private void startCheckStateTimer() {
        if (checkStateTimerTask != null) {
            checkStateTimerTask.cancel();
        }
        checkStateTimerTask = new CheckStateTimerTask();
        if (checkStateTimer != null) {
            checkStateTimer.cancel();
        }
        checkStateTimer = new Timer();
        checkStateTimer.schedule(checkStateTimerTask, 10000, 5000);
    }

    /**
     * Cancels future runs without creating new instances; onDestroy calls it before the camera is
     * released.
     */
    private void stopCheckStateTimer() {
        if (checkStateTimerTask != null) {
            checkStateTimerTask.cancel();
        }
        if (checkStateTimer != null) {
            checkStateTimer.cancel();
        }
    }

    /**
     * Runs three checks in order: restart on frame timeout, reconnect when null or unavailable,
     * and adopt the manager's current default camera. Both the first and third checks end with
     * checkListeners.
     */
    private class CheckStateTimerTask extends TimerTask {
        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "checkStateTimerTask running");
            try {
                // if receive image time is timeout of 30s
                if (checkVideoFrameListener.isReceiveTimeout()) {
                    LogUtil.d(LOG_TAG, "Camera 已超过30秒未接受视频帧");
                    // if camera is null
                    if (camera == null) {
                        LogUtil.d(LOG_TAG, "Camera 未启动");
                        // The camera is opened with the application context; preview is stopped,
                        // the orientation set, then preview started.
                        camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
                        camera.stopPreview();
                        camera.setDisplayOrientation();
                        camera.startPreview();
                        LogUtil.i(LOG_TAG, "Camera初始化");
                    } else {
                        // Listeners are detached before the release so they can be attached fresh
                        // to the newly obtained camera.
                        removeListeners();
                        // restart Camera
                        CameraManager.getInstance().releaseCamera(camera);
                        camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
                        camera.startPreview();
                        LogUtil.i(LOG_TAG, "Camera重新初始化");
                    }
                    // The heartbeat time is not reset here. If valid frames still do not arrive,
                    // the next tick 5 s later sees the timeout again and restarts the camera once
                    // more.
                    checkListeners();
                } else {
                    LogUtil.d(LOG_TAG, "Camera 正常接受视频帧");
                }

                // try to reconnect camera
                if (camera == null || !camera.isAvailable()) {
                    if (camera == null) {
                        LogUtil.i(LOG_TAG, "Camera not opened, start camera!");
                        camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
                        camera.stopPreview();
                        camera.setDisplayOrientation();
                        camera.startPreview();
                    } else if (camera != null && !camera.isAvailable()) {
                        LogUtil.i(LOG_TAG, "Camera not available, restart camera!");
                        CameraManager.getInstance().releaseCamera(camera);
                        camera = CameraManager.getInstance().getDefaultCamera(QuatavanApplication.getInstance().getApplicationContext());
                        camera.startPreview();
                    }
                }
                // check camera object
                if (camera != null) {
                    // If the manager now returns a different non-null camera, it replaces the
                    // field after the listeners are detached from the old one. A null default
                    // leaves the current camera in place.
                    Camera defaultCamera = CameraManager.getInstance().getDefaultCamera(CameraService.this);
                    if (camera.equals(defaultCamera)) {
                        LogUtil.d(LOG_TAG, "Camera对象一致");
                    } else {
                        if (defaultCamera != null) {
                            removeListeners();
                            camera = defaultCamera;
                        }
                        LogUtil.d(LOG_TAG, "Camera对象不一致");
                    }
                    // Runs on every tick, so a listener removed for being stopped or pending is
                    // re-added within about 5 s.
                    checkListeners();
                }
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
                // On any failure the listeners are detached and the camera released. The field
                // keeps the released reference, and the next tick's timeout and availability
                // checks decide whether to reopen it.
                if (camera != null) {
                    try {
                        removeListeners();
                        LogUtil.e(LOG_TAG, "release camera");
                        CameraManager.getInstance().releaseCamera(camera);
                    } catch (Exception ex) {
                        LogUtil.e(LOG_TAG, ex);
                    }
                }
            }
        }
    }

    private final class PictureHandler extends Handler {

        public PictureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String filename = (String) msg.obj;
            takePicture(filename);
        }
    }

    /**
     * Returns 0 on every path. The capture is skipped when there is no camera or it is
     * unavailable, and exceptions are logged, not thrown.
     */
    public int takePicture(String filename) {
        LogUtil.d(LOG_TAG, "takePicture");
        try {
            if (camera != null && camera.isAvailable()) {
                camera.getCapture(filename);
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }

        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder and therefore the same service instance.
        return cameraBinder;
    }

    @Override
    public void onCreate() {
        LogUtil.d(LOG_TAG, "相机服务初始化成功");
        LogUtil.i(LOG_TAG, "IMEI:" + QuatavanApplication.getInstance().getIMEI());
        // Makes the face listener initialize the face store lazily on its first processed frame.
        UserFaceStore.getInstance().setStateUninitialized();
        // The camera is not opened here; the timer's first run, 10 s later, opens it and attaches
        // the listeners.
        startCheckStateTimer();

        pictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String filename = intent.getStringExtra(PICTURE_FILE_NAME);
                // onReceive runs on the main thread, so the capture runs on an io-scheduler thread
                // instead. The result delivered back on the main thread is ignored, and only
                // errors are logged.
                Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                        emitter.onNext(takePicture(filename));
                        emitter.onComplete();
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer tag) throws Exception {
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                LogUtil.e(LOG_TAG, throwable.getMessage());
                            }
                        });
            }
        };
        // Registered on the application context, matching the unregister call made in onDestroy.
        QuatavanApplication.getInstance().registerReceiver(pictureReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_CAMERA_TAKE_PICTURE_ACTION));

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(LOG_TAG, "onDestroy");
        QuatavanApplication.getInstance().unregisterReceiver(pictureReceiver);
        // The timer is cancelled before the camera is released, so no later scheduled tick reopens
        // the camera after teardown.
        stopCheckStateTimer();
        CameraManager.getInstance().releaseCamera(camera);

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public String saveFailedFaceFrame(FrameData frameData) {
        // Converts the frame data to an image file in the application's image directory through
        // ImageUtil and returns its path, which callers put in the "openPicture" extra.
        return ImageUtil.yuv21toBitmap(frameData.getData(), frameData.getFrameWidth(), frameData.getFrameHeight(), QuatavanApplication.getInstance().getImageSaveDir());
    }

    public String saveFaceFrameImageFile(FrameData frameData) {
        // Same conversion as saveFailedFaceFrame; it is used for matched-face and visitor
        // snapshots.
        return ImageUtil.yuv21toBitmap(frameData.getData(), frameData.getFrameWidth(), frameData.getFrameHeight(), QuatavanApplication.getInstance().getImageSaveDir());
    }

}
