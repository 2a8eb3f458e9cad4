package com.quatavan.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.quatavan.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A preview source. The subclass publishes each frame through setLastFrameData; every attached
 * VideoFrameListener runs on its own thread (a VideoFrameListenerLooper) that polls the last frame
 * and hands each new one to onFrame.
 */
public abstract class Camera implements android.hardware.Camera.PreviewCallback {
    public static final String LOG_TAG = "Camera";

    protected Context context;
    protected boolean front;
    /**
     * Id the device was opened with, or -1 when it was opened as the system's default camera.
     */
    protected int cameraIndex;
    protected int lastFrameNumber = 0;
    /**
     * Written on the preview callback thread, read by the listener threads.
     */
    private volatile FrameData lastFrameData;
    private int previewWidth;
    private int previewHeight;
    /**
     * Display rotation (Surface.ROTATION_0..3) the preview is matched to.
     */
    private int rotation = 0;
    protected final List<VideoFrameListener> videoFrameListeners = new CopyOnWriteArrayList<>();

    public Camera(Context context, boolean front, int cameraIndex) {
        this.context = context;
        this.front = front;
        this.cameraIndex = cameraIndex;
    }

    public abstract void closeCamera();

    public abstract void releaseCamera();

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void setAutofocusMode();

    public abstract void setDisplayOrientation();

    public abstract boolean isAvailable();

    public abstract void setPreviewDisplay(Object holder);

    public abstract void lock(int priority, long timeout, CameraHolder holder) throws Exception;

    public abstract void unlock(CameraHolder holder);

    public abstract void setSurfaceTexture(SurfaceTexture st);

    public abstract void getCapture(String snapshotname);

    public abstract void getCapture(String snapshotname, int type);

    /**
     * Adding a listener twice is ignored. Each listener gets its own looper thread.
     */
    public synchronized void addVideoFrameListener(VideoFrameListener listener) {
        if (listener == null || videoFrameListeners.contains(listener)) {
            return;
        }
        VideoFrameListenerLooper looper = new VideoFrameListenerLooper(this, listener);
        listener.setLooper(looper);
        videoFrameListeners.add(listener);
        listener.onCameraStart(this);
        Thread thread = new Thread(looper, "VideoFrameListener[" + listener.getClass().getName() + "]");
        thread.setDaemon(true);
        thread.start();
        LogUtil.d(LOG_TAG, "addVideoFrameListener: " + listener);
    }

    public synchronized void removeVideoFrameListener(VideoFrameListener listener) {
        if (listener == null || !videoFrameListeners.remove(listener)) {
            return;
        }
        VideoFrameListenerLooper looper = listener.getLooper();
        if (looper != null) {
            looper.stopLooper();
        }
        listener.onCameraStop(this);
        LogUtil.d(LOG_TAG, "removeVideoFrameListener: " + listener);
    }

    public boolean containVideoFrameListener(VideoFrameListener listener) {
        return videoFrameListeners.contains(listener);
    }

    public FrameData getLastFrameData() {
        return lastFrameData;
    }

    public void setLastFrameData(FrameData lastFrameData) {
        this.lastFrameData = lastFrameData;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isFront() {
        return front;
    }
}
