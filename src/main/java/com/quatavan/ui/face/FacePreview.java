/*
 * Shows live camera frames in an OpenGL surface inside a caller-supplied layout, with a QR code
 * view beside it. The constructor builds the GL surface in a hidden state and registers the
 * internal frame listener. start() gets the default camera, attaches every stored listener to it,
 * begins a 2-second timeout poll and shows both views shortly after. Each frame reaches
 * uiListener, which splits the buffer into Y, U and V planes for the renderer. stop() detaches the
 * listeners, hides both views and stops temperature reading when that feature is enabled.
 */
package com.quatavan.ui.face;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.quatavan.camera.Camera;
import com.quatavan.camera.CameraManager;
import com.quatavan.camera.FrameData;
import com.quatavan.camera.GLFrameRenderer;
import com.quatavan.camera.GLFrameSurface;
import com.quatavan.camera.VideoFrameListener;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.temperature.TemperatureManager;
import com.quatavan.ui.support.QrCodeView;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class FacePreview {
    public static final String LOG_TAG = "FacePreview";
    public static final String LOG_TAG_CAMERA = LOG_TAG + ".Camera";
    private static final int FACE_HANDLER_VERIFY_FACE = 0x01;
    private static final int FACE_HANDLER_START_DETECT = 0x02; // 开始检测人脸
    private static final int FACE_HANDLER_END_DETECT = 0x03; //结束人脸检测
    private static final int FACE_HANDLER_SAVE_PICTURE = 0x04; // 保存静态人脸检测的照片
    public static final long DETECT_TIME_LIMIT = 9000; // 人像检测时间限制

    /**
     * Volatile because setLastReceiveTime may write it from any thread while timeoutRunner reads
     * it on the UI handler's thread. Starting at construction time means no timeout fires within
     * 9000 ms of construction unless the value is changed.
     */
    private volatile long lastReceiveTime = TimeUtil.currentTimeMillis();

    /**
     * Listeners here reach the camera only when start() calls addAllCameraVideoFrameListener, so
     * one added while the camera is running is not attached until the next start().
     */
    private List<VideoFrameListener> videoFrameListeners;
    private Context context;
    private ViewGroup cameraPreviewLayout;
    private ViewGroup qrCodeViewLayout;
    private GLSurfaceView glSurfaceView;
    private GLFrameRenderer glRenderer;
    private int windowWidth;
    private int windowHeight;
    private Handler handler;

    private Camera camera;

    private QrCodeView qrCodeView;

    public FacePreview(Context context, ViewGroup cameraPreviewLayout, ViewGroup qrCodeViewLayout) {
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one. The timeout poll, the delayed view display and
        // stopDelayed all run there.
        this.handler = new Handler();
        this.context = context;
        this.cameraPreviewLayout = cameraPreviewLayout;
        this.qrCodeViewLayout = qrCodeViewLayout;
        this.videoFrameListeners = new ArrayList<>();

        this.addVideoFrameListener(this.uiListener);
        HandlerThread faceHandlerThread = new HandlerThread("FaceService[FacePreview]");
        // The thread must be started before getLooper(), which waits until the thread's looper
        // exists.
        faceHandlerThread.start();
        faceLooper = faceHandlerThread.getLooper();
        faceHandler = new FaceHandler(faceLooper);
        // Runs last because it needs context and cameraPreviewLayout, which are assigned above.
        initPreview();
    }

    private FaceHandler faceHandler;
    private Looper faceLooper;

    private final class FaceHandler extends Handler {
        public FaceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the message code in arg1 is read; start() sends FACE_HANDLER_START_DETECT this
            // way.
            int id = msg.arg1;
        }
    }

    private Runnable timeoutRunner = new Runnable() {
        @Override
        public void run() {
            // Reposting before the check keeps the poll running every 2000 ms, even after it calls
            // stop(). start() removes any pending copy before posting, so each start leaves one
            // chain scheduled.
            handler.postDelayed(timeoutRunner, 2000L);
            // stop the preview once no frame has been received within the detect time limit
            if (isReceiveTimeout()) {
                stop();
            }
        }
    };
    private VideoFrameListener uiListener = new VideoFrameListener() {

        @Override
        public void onFrame(Camera camera, FrameData frameData) {
            drawYuv(frameData);
        }

        private void drawYuv(FrameData frameData) {
            try {
                if (frameData != null && frameData.isValidData()) {
                    FacePreview.this.windowWidth = FacePreview.this.cameraPreviewLayout.getWidth();
                    FacePreview.this.windowHeight = FacePreview.this.cameraPreviewLayout.getHeight();
                    // The current layout size is read on every valid frame and passed along with
                    // the frame size, so the renderer follows layout resizes.
                    FacePreview.this.glRenderer.update(frameData.getFrameWidth(), frameData.getFrameHeight(), FacePreview.this.windowWidth, FacePreview.this.windowHeight);
                    byte[] data = frameData.getData();

                    // split the Y plane and the interleaved VU plane into planar Y, U and V
                    int size = frameData.getFrameWidth() * frameData.getFrameHeight();
                    byte y[] = new byte[size];
                    byte u[] = new byte[size / 4];
                    // Example: a 640x480 frame gives size 307200, so Y takes bytes 0..307199 and u
                    // and v get 76800 bytes each. These come from offsets 307200+2i for V and
                    // 307201+2i for U, so data must hold at least size*3/2 bytes.
                    byte v[] = new byte[size / 4];

                    System.arraycopy(data, 0, y, 0, size);
                    for (int i = 0, k = 0; i < size / 4; i++, k += 2) {
                        v[i] = data[size + k];
                        u[i] = data[size + k + 1];
                    }
                    FacePreview.this.glRenderer.update(y, u, v);
                }
                // Pauses the delivering thread 20 ms after every frame, whether or not it was
                // valid.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtil.e(LOG_TAG, e);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
            }
        }
    };


    public void addVideoFrameListener(VideoFrameListener videoFrameListener) {
        // The contains check keeps each listener in the list once, so it is also attached to the
        // camera once per start.
        if (!this.videoFrameListeners.contains(videoFrameListener)) {
            this.videoFrameListeners.add(videoFrameListener);
        }
    }

    public void removeVideoFrameListener(VideoFrameListener videoFrameListener) {
        if (this.videoFrameListeners.contains(videoFrameListener)) {
            this.videoFrameListeners.remove(videoFrameListener);
        }
    }

    public void addAllCameraVideoFrameListener() {
        // Does nothing before start() has obtained a camera.
        if (this.camera != null) {
            for (VideoFrameListener videoFrameListener : this.videoFrameListeners) {
                LogUtil.i(LOG_TAG, "addVideoFrameListener: " + videoFrameListener);
                this.camera.addVideoFrameListener(videoFrameListener);
            }
        }
    }

    public void removeAllCameraVideoFrameListener() {
        if (this.camera != null) {
            for (VideoFrameListener videoFrameListener : this.videoFrameListeners) {
                this.camera.removeVideoFrameListener(videoFrameListener);
            }
        }
    }


    private void initPreview() {
        glSurfaceView = new GLFrameSurface(this.context);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setZOrderOnTop(true);
        // A GLES 2 context is set before the renderer, and the surface is drawn above other
        // windows. The view starts hidden so nothing appears until start().
        glRenderer = new GLFrameRenderer(null, glSurfaceView);
        glSurfaceView.setRenderer(glRenderer);

        this.cameraPreviewLayout.removeAllViews();
        this.cameraPreviewLayout.addView(glSurfaceView);
        hidePreview();
    }

    private void showPreview() {
        LogUtil.i(LOG_TAG, "showPreview");
        this.glSurfaceView.setVisibility(View.VISIBLE);
        this.cameraPreviewLayout.setVisibility(View.VISIBLE);
    }

    private void hidePreview() {
        LogUtil.i(LOG_TAG, "hidePreview");
        this.glSurfaceView.setVisibility(View.GONE);
        this.cameraPreviewLayout.setVisibility(View.GONE);
    }


    // does nothing while the preview is already visible
    public void start() {
        try {
            if (TemperatureManager.getInstance().isTemperatureEnabled()) {
                TemperatureManager.getInstance().startReadTemperature();
            }
            // Both the surface and the layout must be VISIBLE for the preview to count as running.
            // If either is hidden, the whole start sequence runs again.
            if (this.glSurfaceView == null || this.glSurfaceView.getVisibility() != View.VISIBLE || this.cameraPreviewLayout == null || this.cameraPreviewLayout.getVisibility() != View.VISIBLE) {
                LogUtil.d(LOG_TAG, "start face detect");
                if (handler != null)
                    handler.removeCallbacks(timeoutRunner);
                handler.postDelayed(timeoutRunner, 2000L);
                Message msg = faceHandler.obtainMessage();
                msg.arg1 = FACE_HANDLER_START_DETECT;
                faceHandler.sendMessage(msg);

                LogUtil.d(LOG_TAG_CAMERA, "get camera from camera manager");
                this.camera = CameraManager.getInstance().getDefaultSimpleCamera(this.context);
                this.addAllCameraVideoFrameListener();

                // The views are shown 50 ms later on the UI handler. Until then the visibility
                // guard above still treats the preview as stopped.
                this.handler.postDelayed(() -> {
                    showPreview();
                    initQrCodeView();
                }, 50L);
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            // Any failure during start rolls back through stop(), which hides the views and
            // detaches the listeners again.
            stop();
        }
    }

    public void stop() {
        try {
            // Exceptions here are printed and not rethrown, so callers such as timeoutRunner keep
            // going.
            LogUtil.d(LOG_TAG, "temp stop by face preview");
            if (TemperatureManager.getInstance().isTemperatureEnabled()) {
                TemperatureManager.getInstance().stopReadTemperature();
            }
            hideQrCodeView();
            if (this.camera != null) {
                // The camera reference itself is kept; the next start() replaces it with the one
                // CameraManager returns.
                this.removeAllCameraVideoFrameListener();
            }

            this.hidePreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopDelayed(long delay) {
        // Runs stop() on the UI handler after delay milliseconds. A later start() does not remove
        // this pending call.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FacePreview.this.stop();
            }
        }, delay);
    }


    public long getLastReceiveTime() {
        return lastReceiveTime;
    }

    public void setLastReceiveTime(long lastReceiveTime) {
        this.lastReceiveTime = lastReceiveTime;
    }


    public boolean isReceiveTimeout() {
        // Example: last receive time 1000 and current time 10001 give 9001 > 9000, so the result
        // is true. A last time of 0 or less never times out.
        if (this.getLastReceiveTime() > 0 && TimeUtil.currentTimeMillis() - this.getLastReceiveTime() > DETECT_TIME_LIMIT)
            return true;
        return false;
    }

    public void initQrCodeView() {
        if (this.qrCodeViewLayout == null) {
            return;
        }
        LogUtil.i(LOG_TAG, "init qrcode view");
        // The QrCodeView is built once with the application context; later calls reuse it and only
        // call start() again.
        if (this.qrCodeView == null) {
            this.qrCodeView = new QrCodeView(QuatavanApplication.getInstance().getApplicationContext(), this.qrCodeViewLayout);
        }
        if (this.qrCodeViewLayout != null && this.qrCodeViewLayout.getVisibility() != View.VISIBLE) {
            this.qrCodeViewLayout.setVisibility(View.VISIBLE);
        }
        this.qrCodeView.start();
    }

    public void hideQrCodeView() {
        if (this.qrCodeViewLayout == null) {
            return;
        }
        if (this.qrCodeViewLayout != null && this.qrCodeViewLayout.getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the layout's space, unlike hidePreview's GONE. The QrCodeView
            // instance stays for the next initQrCodeView.
            this.qrCodeViewLayout.setVisibility(View.INVISIBLE);
        }
    }
}
