/*
 * Shows a live camera preview and runs face recognition on its frames for a bounded detection
 * window, reporting recognized names through a Callback. start() arms an 8000 ms timeout that
 * calls stop(), queues engine setup on a dedicated face HandlerThread, fetches the default camera
 * and attaches two frame listeners. uiListener splits each frame into Y, U and V planes for the GL
 * renderer. faceListener feeds frames to the wffrapp engine under engineLock and reports faces
 * whose confidence beats the engine threshold. stop() clears the detecting flag so both listeners
 * drop frames, queues a snapshot save when a centred face was never recognized, queues engine
 * release on the face thread and detaches the listeners; release() ends the face thread
 * afterwards.
 */
package com.quatavan.ui.face;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.quatavan.camera.Camera;
import com.quatavan.camera.CameraManager;
import com.quatavan.camera.FrameData;
import com.quatavan.camera.GLFrameRenderer;
import com.quatavan.camera.GLFrameSurface;
import com.quatavan.camera.VideoFrameListener;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.OpenLog;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.ui.support.QrCodeView;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.wf.wffrapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FaceDetectPreview {
    public static final String LOG_TAG = "FaceDetectPreview";
    public static final String LOG_TAG_CAMERA = LOG_TAG + ".Camera";

    /**
     * Minimum gap in milliseconds that isVerifying() keeps between two granted verification
     * passes.
     */
    public static final long VERIFY_INTERVAL = 3000;
    //人脸检测超时时间
    public static final long DETECT_TIME_LIMIT = 8000;

    /**
     * Static, so one detecting flag is shared by every FaceDetectPreview instance; both frame
     * listeners check it before doing any work.
     */
    private static Boolean detecting = false;

    public static final boolean DETECT = true;

    /**
     * Message codes carried in Message.arg1 and dispatched by FaceHandler.handleMessage.
     */
    private static final int FACE_HANDLER_VERIFY_FACE = 1;
    private static final int FACE_HANDLER_START_DETECT = 2;
    private static final int FACE_HANDLER_END_DETECT = 3;
    private static final int FACE_HANDLER_SAVE_PICTURE = 4;
    /**
     * Written by faceListener when a face is centred or recognized, and read and cleared by
     * start() and stop().
     */
    private FaceSnapshot faceSnapshot;
    private Looper faceLooper;
    private Context context;
    private GLFrameRenderer glRenderer;
    private ViewGroup cameraPreviewLayout;
    private ViewGroup qrCodeViewLayout;
    private QrCodeView qrCodeView;
    private GLSurfaceView glSurfaceView;
    private int windowWidth, windowHeight;
    private Camera camera;
    private List<VideoFrameListener> videoFrameListeners;
    private Boolean verifying = false;
    /**
     * Holds the time of the last granted verification pass; it starts at 5000 and is overwritten
     * with the current time each time isVerifying() returns false.
     */
    private Long verifyInterval = VERIFY_INTERVAL + 2000;
    private FaceHandler faceHandler;
    /**
     * Serializes wffrapp calls between faceListener's per-frame execution and FaceHandler's
     * END_DETECT teardown, so the engine is never released in the middle of a frame.
     */
    private final Object engineLock = new Object();
    /**
     * Bound to the Looper of the thread that constructs this object; the timeout and the delayed
     * preview show both run there.
     */
    private Handler handler = new Handler();
    /**
     * Posted by start() after DETECT_TIME_LIMIT and by stopDelayed(), so detection ends even if
     * nothing else stops it.
     */
    private Runnable timeoutRunner = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public FaceDetectPreview(Context context, ViewGroup cameraPreviewLayout) {
        this(context, cameraPreviewLayout, null);
    }

    /**
     * uiListener is registered before faceListener, so addAllCameraVideoFrameListener attaches
     * them to the camera in that order. The face thread started here keeps running until release()
     * quits its Looper.
     */
    public FaceDetectPreview(Context context, ViewGroup cameraPreviewLayout, ViewGroup qrCodeViewLayout) {
        this.faceSnapshot = new FaceSnapshot();
        this.context = context;
        this.cameraPreviewLayout = cameraPreviewLayout;
        this.qrCodeViewLayout = qrCodeViewLayout;
        this.videoFrameListeners = new ArrayList<>();
        addVideoFrameListener(this.uiListener);
        addVideoFrameListener(this.faceListener);
        HandlerThread handlerThread = new HandlerThread("FaceService[FaceDetectPreview]");
        handlerThread.start();
        this.faceLooper = handlerThread.getLooper();
        this.faceHandler = new FaceHandler(faceLooper);
        initPreview();
    }

    /**
     * Fields are volatile because faceListener writes them from the thread that delivers frames,
     * while stop() reads them on the thread that calls it.
     */
    private class FaceSnapshot {
        private volatile boolean findFace;
        private volatile boolean inCenter;
        private volatile FrameData lastFrameData;

        public boolean isFindFace() {
            return findFace;
        }

        public void setFindFace(boolean findFace) {
            this.findFace = findFace;
        }

        public boolean isInCenter() {
            return inCenter;
        }

        public void setInCenter(boolean inCenter) {
            this.inCenter = inCenter;
        }

        public FrameData getLastFrameData() {
            return lastFrameData;
        }

        public void setLastFrameData(FrameData lastFrameData) {
            this.lastFrameData = lastFrameData;
        }

        /**
         * True when a frame containing a centred face was kept but no face crossed the recognition
         * threshold; stop() uses this to decide whether to save that frame as a failure picture.
         */
        public boolean hasNotFoundFace() {
            return getLastFrameData() != null && !isFindFace() && isInCenter();
        }

        public void reset() {
            setFindFace(false);
            setInCenter(false);
            setLastFrameData(null);
        }
    }

    /**
     * Duplicates are ignored. A listener added here reaches the camera only when
     * addAllCameraVideoFrameListener runs, which happens on the next start().
     */
    public void addVideoFrameListener(VideoFrameListener videoFrameListener) {
        if (!videoFrameListeners.contains(videoFrameListener)) {
            videoFrameListeners.add(videoFrameListener);
        }
    }

    public void removeVideoFrameListener(VideoFrameListener videoFrameListener) {
        if (videoFrameListeners.contains(videoFrameListener)) {
            videoFrameListeners.remove(videoFrameListener);
        }
    }

    /**
     * Does nothing until start() has obtained a camera.
     */
    public void addAllCameraVideoFrameListener() {
        if (camera != null) {
            for (VideoFrameListener videoFrameListener : videoFrameListeners) {
                camera.addVideoFrameListener(videoFrameListener);
            }
        }
    }

    public void removeAllCameraVideoFrameListener() {
        if (camera != null) {
            for (VideoFrameListener videoFrameListener : videoFrameListeners) {
                camera.removeVideoFrameListener(videoFrameListener);
            }
        }
    }

    public synchronized boolean isDetecting() {
        synchronized (detecting) {
            return detecting;
        }
    }

    /**
     * Besides the static flag, the same value is pushed into WfFaceHelper so the helper follows
     * the detection window.
     */
    public synchronized void setIsDetecting(boolean b) {
        synchronized (detecting) {
            detecting = b;
            WfFaceHelper.getInstance().setDetecting(b);
        }
    }

    public synchronized void updateVerifying(boolean b) {
        synchronized (verifying) {
            verifying = b;
        }
    }

    /**
     * Returns true while verifying is set, or while no more than VERIFY_INTERVAL ms have passed
     * since the last grant. Otherwise it records now as the grant time, sets the engine state to 1
     * and returns false. Example: a grant at 10000, then a call at 12500 gives 2500 <= 3000, so
     * true; a call at 13001 gives false and stores 13001.
     */
    public synchronized boolean isVerifying() {
        synchronized (verifyInterval) {
            if(verifying){
                return true;
            }
            long currentTime = TimeUtil.currentTimeMillis();
            if (currentTime - verifyInterval <= VERIFY_INTERVAL) {
                return true;
            } else {
                wffrapp.setState(1);
                verifyInterval = currentTime;
                return false;
            }
        }
    }

    /**
     * Replaces any children of cameraPreviewLayout with a GL surface that uses an OpenGL ES 2
     * context and is placed on top (setZOrderOnTop). The surface stays hidden until start() shows
     * it.
     */
    private void initPreview() {
        glSurfaceView = new GLFrameSurface(context);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setZOrderOnTop(true);
        glRenderer = new GLFrameRenderer(null, glSurfaceView);
        glSurfaceView.setRenderer(glRenderer);
        cameraPreviewLayout.removeAllViews();
        cameraPreviewLayout.addView(glSurfaceView);
        hidePreview();
        LogUtil.i(LOG_TAG, "initPreview");
    }

    private void showPreview() {
        LogUtil.i(LOG_TAG, "showPreview");
        glSurfaceView.setVisibility(View.VISIBLE);
        cameraPreviewLayout.setVisibility(View.VISIBLE);
    }

    private void hidePreview() {
        LogUtil.i(LOG_TAG, "hidePreview");
        glSurfaceView.setVisibility(View.GONE);
        cameraPreviewLayout.setVisibility(View.GONE);
    }

    public void start() {
        try {
            LogUtil.d(LOG_TAG, "start face detect");
            reset();
            // detecting is set before the listeners are attached, so the first delivered frames
            // are already processed.
            setIsDetecting(true);
            faceSnapshot.reset();

            // Removing any pending timeout first means a repeated start() gets a full
            // DETECT_TIME_LIMIT rather than the remainder of an earlier timer.
            if (handler != null) {
                handler.removeCallbacks(timeoutRunner);
            }
            handler.postDelayed(timeoutRunner, DETECT_TIME_LIMIT);

            // Engine setup runs on the face thread; faceListener only calls the engine while its
            // state reads 1.
            Message message = faceHandler.obtainMessage();
            message.arg1 = FACE_HANDLER_START_DETECT;
            faceHandler.sendMessage(message);
            LogUtil.d(LOG_TAG_CAMERA, "get camera from camera manager");
            camera = CameraManager.getInstance().getDefaultCamera(context);
            // Without a camera, stop() still runs through timeoutRunner after 2000 ms; the 8000 ms
            // timer is also still pending, and whichever fires first calls stop().
            if (camera == null) {
                stopDelayed(2000);
                return;
            }
            LogUtil.d(LOG_TAG_CAMERA, "camera: " + camera);

            addAllCameraVideoFrameListener();

            // Showing the preview and QR view is posted 50 ms later on handler's Looper, so both
            // view changes run on that thread.
            handler.postDelayed(() -> {
                showPreview();
                initQrCodeView();
            }, 50);

        } catch (Exception ex) {
            LogUtil.e(LOG_TAG, ex);
            // Any failure during startup tears everything down through stop().
            stop();
        }
    }

    public void stop() {
        try {
            // Clearing detecting first makes both listeners drop frames before the snapshot is
            // inspected and the engine is released.
            setIsDetecting(false);
            hideQrCodeView();

            if (faceSnapshot != null && faceSnapshot.hasNotFoundFace()) {
                FrameData lastFrameData = faceSnapshot.getLastFrameData();
                // The snapshot is reset before the save is queued, so a second stop(), for example
                // from the timeout, finds no candidate and does not save the frame again.
                faceSnapshot.reset();
                // 保存未找到人脸的原始图像
                Message message = faceHandler.obtainMessage();
                message.arg1 = FACE_HANDLER_SAVE_PICTURE;
                message.obj = lastFrameData;
                faceHandler.sendMessage(message);
            }
            LogUtil.d(LOG_TAG, "stop face detect");
            // END_DETECT is queued after any SAVE_PICTURE, and the face thread handles messages in
            // order, so the picture is written before the engine is released.
            Message message = faceHandler.obtainMessage();
            message.arg1 = FACE_HANDLER_END_DETECT;
            faceHandler.sendMessage(message);

            if (camera != null) {
                removeAllCameraVideoFrameListener();
            }
            hidePreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs stop() after time ms on handler's thread, using the same runnable that start() cancels.
     */
    public void stopDelayed(long time) {
        handler.postDelayed(timeoutRunner, time);
    }

    /**
     * Ends the face thread once the messages already queued on it, such as stop()'s, have run.
     */
    public void release() {
        faceLooper.quitSafely();
    }

    /**
     * Clears verifying, so the next isVerifying() call is decided by the interval alone.
     */
    private void reset() {
        updateVerifying(false);
    }

    /**
     * Runs on the face thread and handles one message at a time in queue order, switching on arg1.
     */
    private final class FaceHandler extends Handler {

        public FaceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case FACE_HANDLER_VERIFY_FACE:
                    String faceBase64 = (String) msg.obj;
                    break;
                case FACE_HANDLER_START_DETECT:
                    WfFaceHelper.getInstance().init();
                    wffrapp.setState(1);
                    break;
                case FACE_HANDLER_END_DETECT:
                    // Holding engineLock waits out any frame in progress. An empty byte array with
                    // zero size is passed to startExecution before Release(), and the static
                    // frInitialized and currentState fields are then zeroed.
                    synchronized (engineLock) {
                        wffrapp.setState(0);
                        wffrapp.startExecution(new byte[]{}, 0, 0, "", WfFaceHelper.getInstance().openSimpleSpoof());
                        wffrapp.Release();
                        wffrapp.frInitialized = 0;
                        wffrapp.currentState =0;
                    }
                    break;
                // Turns the kept frame into a failed face-open log and broadcasts it in-process.
                // saveFailedFaceFrame returns its path even when writing fails, so the path is
                // sent in either case.
                case FACE_HANDLER_SAVE_PICTURE:
                    LogUtil.d(LOG_TAG, "FACE_HANDLER_SAVE_PICTURE");
                    FrameData frameData = (FrameData) msg.obj;
                    if (frameData == null) {
                        return;
                    }
                    String imagePath = saveFailedFaceFrame(frameData);
                    Bundle bundle = new Bundle();
                    bundle.putString("openPicture", imagePath);
                    JsonObject resultJson = new JsonObject();
                    bundle.putSerializable("openLog", new OpenLog(OpenType.Face, OpenResult.Fail, "人脸开门: 未知", resultJson.toString()));
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setAction("QUATAVAN_OPEN_AUTH__FAILURE_ACTION");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                default:
            }
        }
    }

    /**
     * Draws frames only while detecting; the flag is checked again inside drawYuv.
     */
    private VideoFrameListener uiListener = new VideoFrameListener() {
        @Override
        public void onFrame(Camera camera, FrameData frameData) {
            if (!isDetecting()) {
                return;
            }
            drawYuv(frameData);
        }

        private void drawYuv(FrameData frameData) {
            try {
                if (!isDetecting()) {
                    return;
                }

                // The data is read as a full-size Y plane followed by interleaved chroma pairs, V
                // before U (NV21, the format saveFailedFaceFrame also declares). For 640x480 that
                // gives y of 307200 bytes and u and v of 76800 bytes each, taken from the 153600
                // bytes after Y.
                if (frameData != null && frameData.isValidData()) {
                    windowWidth = cameraPreviewLayout.getWidth();
                    windowHeight = cameraPreviewLayout.getHeight();
                    // Frame size and current view size are passed on every frame, so the renderer
                    // follows any change in the layout's size.
                    glRenderer.update(frameData.getFrameWidth(), frameData.getFrameHeight(), windowWidth, windowHeight);
                    byte[] data = frameData.getData();
                    byte[] y = new byte[frameData.getFrameWidth() * frameData.getFrameHeight()];
                    byte[] u = new byte[frameData.getFrameWidth() * frameData.getFrameHeight() / 4];
                    byte[] v = new byte[frameData.getFrameWidth() * frameData.getFrameHeight() / 4];
                    System.arraycopy(data, 0, y, 0, y.length);
                    for (int i = 0; i < u.length; i++) {
                        v[i] = data[y.length + 2 * i];
                        u[i] = data[y.length + 2 * i + 1];
                    }
                    glRenderer.update(y, u, v);
                }
                // Holds the delivering thread for 20 ms after each frame.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtil.e(LOG_TAG, e);
            } catch (Exception e){
                LogUtil.e(LOG_TAG, e);
            }
        }
    };


    /**
     * The coordinate, name and confidence lists are instance state that is cleared and refilled on
     * every frame inside engineLock.
     */
    private VideoFrameListener faceListener = new VideoFrameListener() {
        private FrameData lastFrame;
        private ArrayList<Integer> leftCornerValues = new ArrayList<>();
        private ArrayList<Integer> topCornerValues = new ArrayList<>();
        private ArrayList<Integer> rightCornerValues = new ArrayList<>();
        private ArrayList<Integer> bottomCornerValues = new ArrayList<>();
        private ArrayList<String> nameList = new ArrayList<>();
        private ArrayList<Float> confidenceValList = new ArrayList<>();
        private float[] confidenceValuesCamera;
        private String[] nameValuesCamera = null;
        private int[][] facesArray = null;
        private String name = null;

        @Override
        public void onFrame(final Camera camera, FrameData frameData) {
            try {
                if (!isDetecting()) {
                    return;
                }
                if (frameData != null && frameData.isValidData()) {
                    lastFrame = frameData;
                    synchronized (engineLock) {
                    // Frames reach the engine only while its state is 1. START_DETECT and
                    // isVerifying() set that state, and END_DETECT sets it to 0.
                    if (wffrapp.getState() == 1) {
                        wffrapp.startExecution(lastFrame.getData(), lastFrame.getFrameWidth(), lastFrame.getFrameHeight(), "",
                                WfFaceHelper.getInstance().openSimpleSpoof());

                        facesArray = wffrapp.getFaceCoordinates();

                        confidenceValuesCamera = wffrapp.getConfidence();
                        if (confidenceValuesCamera != null) {
                            if (confidenceValuesCamera.length != 0) {
                                for (float f : confidenceValuesCamera) {
                                    LogUtil.d(LOG_TAG, " recognize confidence: " + f);
                                }
                            }
                        }

                        nameValuesCamera = wffrapp.getNames();

                        leftCornerValues.clear();
                        topCornerValues.clear();
                        rightCornerValues.clear();
                        bottomCornerValues.clear();
                        nameList.clear();
                        confidenceValList.clear();

                        // Each row of facesArray is read as x, y, width and height; right and
                        // bottom are found by adding the size. Example: with a frame width of 640
                        // the central band is 128 to 512, and a row of 150, 100, 200, 220 gives a
                        // right edge of 350, so that frame is kept as a centred candidate.
                        if (facesArray != null) {
                            boolean inCenter = false;
                            //遍历检测到的人脸坐标
                            for (int i = 0; i < facesArray.length; i++) {
                                int leftCorner = facesArray[i][0];
                                int topCorner = facesArray[i][1];
                                int rightCorner = facesArray[i][0] + facesArray[i][2];
                                int bottomCorner = facesArray[i][1] + facesArray[i][3];
                                LogUtil.d(LOG_TAG, leftCorner + ", " + topCorner + ", " + rightCorner + ", " + bottomCorner);
                                // A face counts as centred only when its whole width lies inside
                                // the middle 60% of the frame.
                                if (leftCorner >= lastFrame.getFrameWidth() * 0.2
                                        && rightCorner <= lastFrame.getFrameWidth() * 0.8) {
                                    faceSnapshot.setLastFrameData(lastFrame);
                                    faceSnapshot.setInCenter(true);
                                    inCenter = true;
                                }
                                leftCornerValues.add(i, leftCorner);
                                topCornerValues.add(i, topCorner);
                                rightCornerValues.add(i, rightCorner);
                                bottomCornerValues.add(i, bottomCorner);
                                // Names and confidences are matched to faces by index; indexes
                                // past the end of either array are skipped, so those lists can be
                                // shorter than the coordinate lists.
                                if (i < nameValuesCamera.length) {
                                    nameList.add(i, nameValuesCamera[i]);
                                }
                                if (i < confidenceValuesCamera.length) {
                                    confidenceValList.add(i, confidenceValuesCamera[i]);
                                }
                            }

                            // When the engine returns no coordinates at all, this branch is
                            // skipped and the centred state from earlier frames is kept.
                            if(!inCenter){
                                faceSnapshot.setInCenter(false);
                            }
                        }

                        // Every face above GetRecognitionThreshold() is reported, so onSuccess can
                        // fire for several faces in one frame and again on later frames.
                        // setCallback must be called before detection starts, because the callback
                        // is invoked directly here. Setting findFace makes stop() skip the failure
                        // picture.
                        for (int i = 0; i < leftCornerValues.size() && i < nameList.size(); i++) {
                            if (confidenceValList.get(i) > wffrapp.GetRecognitionThreshold()) {
                                name = StringUtils.trim(nameList.get(i));
                                // intValue() truncates toward zero, so a confidence of 87.9 is
                                // reported as 87.
                                int confidence = Float.valueOf(confidenceValList.get(i)).intValue();
                                LogUtil.d(LOG_TAG, "confidence: " + confidence);
                                LogUtil.d(LOG_TAG, "faceName: " + name);
                                faceSnapshot.setFindFace(true);
                                callback.onSuccess(name, lastFrame, confidence);
                            }
                        }
                    }
                    }
                }

                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtil.e(LOG_TAG, e);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
            }
        }
    };


    /**
     * Runs on the face thread. It compresses the NV21 frame to JPEG at quality 100 in memory,
     * decodes that into a Bitmap, then re-encodes it at quality 80 into
     * imageSaveDir/face-frame-<millis>.JPG.
     */
    public String saveFailedFaceFrame(FrameData frameData) {

        String path = QuatavanApplication.getInstance()
                .getImageSaveDir() + File.separator + "face-frame-" + TimeUtil.currentTimeMillis() + ".JPG";
        FileOutputStream stream = null;
        ByteArrayOutputStream out = null;
        try {
            LogUtil.i(LOG_TAG, "save faled face frame: " + path);
            File file = new File(path);
            stream = new FileOutputStream(file);
            YuvImage image = new YuvImage(frameData.getData(),
                    ImageFormat.NV21, frameData.getFrameWidth(),
                    frameData.getFrameHeight(), null);
            out = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, frameData.getFrameWidth(),
                    frameData.getFrameHeight()), 100, out);
            Bitmap bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.toByteArray().length);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();
            recycleBitmap(bmp);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Frees the bitmap's pixels at once and requests a collection, instead of waiting for
     * finalization.
     */
    private void recycleBitmap(Bitmap bm) {
        if (!bm.isRecycled()) {
            bm.recycle();
            System.gc();
        }
    }


    /**
     * Does nothing without a QR layout. The QrCodeView is built once with the application context
     * and reused, and its start() is called on every detection start.
     */
    public void initQrCodeView() {
        if (qrCodeViewLayout == null) {
            return;
        }
        LogUtil.i(LOG_TAG, "init qrcode view");
        if (qrCodeView == null) {
            qrCodeView = new QrCodeView(QuatavanApplication.getInstance().getApplicationContext(), qrCodeViewLayout);
        }

        if (qrCodeViewLayout != null && qrCodeViewLayout.getVisibility() != View.VISIBLE) {
            qrCodeViewLayout.setVisibility(View.VISIBLE);
        }

        qrCodeView.start();
    }

    /**
     * Uses INVISIBLE, so the QR layout keeps its space, while hidePreview uses GONE.
     */
    public void hideQrCodeView() {
        if (qrCodeViewLayout == null) {
            return;
        }
        if (qrCodeViewLayout != null && qrCodeViewLayout.getVisibility() == View.VISIBLE) {
            qrCodeViewLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onSuccess receives the trimmed name, the recognized frame and the confidence truncated to an
     * int.
     */
    public interface Callback {
        void onSuccess(String name, FrameData frameData, int confidence);

        void onFailed();
    }
}
