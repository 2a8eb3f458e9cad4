package com.quatavan.camera;

import android.content.Context;

import com.quatavan.util.LogUtil;

/**
 * Owns the one camera the app shares. getDefaultCamera and getDefaultSimpleCamera open it on first
 * use and then hand out the same object until releaseCamera; the preview is started by whoever
 * opened it (CameraService, or a page that found it unavailable).
 */
public class CameraManager {
    public static final String LOG_TAG = "CameraManager";

    private static CameraManager instance = new CameraManager();

    private Camera defaultCamera;

    public static CameraManager getInstance() {
        return instance;
    }

    private CameraManager() {
    }

    /**
     * The front camera if the device has one, else the first camera; opened by id. Null when no
     * camera can be opened.
     */
    public synchronized Camera getDefaultCamera(Context context) {
        if (defaultCamera != null) {
            return defaultCamera;
        }
        try {
            int count = android.hardware.Camera.getNumberOfCameras();
            int cameraId = -1;
            boolean front = false;
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                android.hardware.Camera.getCameraInfo(i, info);
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    front = true;
                    break;
                }
                if (cameraId == -1) {
                    cameraId = i;
                }
            }
            if (cameraId == -1) {
                LogUtil.e(LOG_TAG, "no camera");
                return null;
            }
            LogUtil.i(LOG_TAG, "open camera " + cameraId + (front ? " (front)" : ""));
            defaultCamera = new HardwareCamera(context, android.hardware.Camera.open(cameraId), front, cameraId);
            defaultCamera.setAutofocusMode();
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, e);
            defaultCamera = null;
        }
        return defaultCamera;
    }

    /**
     * The shared camera if one is open, else the system's default (back-facing) camera, opened
     * without an id.
     */
    public synchronized Camera getDefaultSimpleCamera(Context context) {
        if (defaultCamera != null) {
            return defaultCamera;
        }
        try {
            android.hardware.Camera camera = android.hardware.Camera.open();
            if (camera == null) {
                LogUtil.e(LOG_TAG, "no back-facing camera");
                return null;
            }
            LogUtil.i(LOG_TAG, "open default camera");
            defaultCamera = new HardwareCamera(context, camera, false, -1);
            defaultCamera.setAutofocusMode();
        } catch (RuntimeException e) {
            LogUtil.e(LOG_TAG, e);
            defaultCamera = null;
        }
        return defaultCamera;
    }

    /**
     * Stops the listeners still attached, releases the device and forgets the camera, so the next
     * get opens it again. A null camera is ignored.
     */
    public synchronized void releaseCamera(Camera camera) {
        if (camera == null) {
            return;
        }
        for (VideoFrameListener listener : camera.videoFrameListeners) {
            camera.removeVideoFrameListener(listener);
        }
        camera.releaseCamera();
        if (camera == defaultCamera) {
            defaultCamera = null;
        }
    }
}
