/*
 * Adapts a legacy android.hardware.Camera to the shared Camera base. startPreview requests a
 * 1280x720 preview and queues one reusable callback buffer. Each onPreviewFrame then rotates the
 * frame, bumps lastFrameNumber and publishes it through setLastFrameData for frame consumers such
 * as the looper. getCapture converts a copy of that last frame to an image file and broadcasts an
 * action chosen by type; the inner picture callback does the same for a JPEG from the camera.
 * closeCamera stops the preview but keeps the device, while releaseCamera frees it and clears the
 * field.
 */
package com.quatavan.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import cn.quatavan.utils.ImageUtil;

import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;

public class HardwareCamera extends Camera {
    public static final String LOG_TAG = "HardwareCamera";
    private SurfaceHolder surfaceHolder;
    /**
     * The single buffer lent to the camera for preview frames; it is sized in startPreview and
     * queued again after each frame.
     */
    private byte[] cameraPreviewBuffer;

    private android.hardware.Camera camera;
    private CameraHolder cameraHolder;

    public HardwareCamera(Context context, android.hardware.Camera camera, boolean front, int cameraIndex) {
        super(context, front, cameraIndex);
        this.camera = camera;
    }

    /**
     * Each step has its own try, so a failure in one still lets the later steps run; the device is
     * not released here.
     */
    @Override
    public void closeCamera() {
        try {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        } catch (java.lang.Exception e) {
            LogUtil.e(LOG_TAG, "closeCamera: Exception while cancelAutofocus->" + e.getMessage());
            e.printStackTrace();
        }

        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
            }
        } catch (java.lang.Exception e) {
            LogUtil.e(LOG_TAG, "closeCamera: Exception while resetting preview callback->" + e.getMessage());
            e.printStackTrace();
        }

        try {
            if (camera != null) {
                camera.stopPreview();
            }
        } catch (java.lang.Exception e) {
            LogUtil.e(LOG_TAG, "closeCamera: Exception while stopping preview->" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * The field is nulled only when release completes; if any step throws, the field keeps the old
     * object.
     */
    @Override
    public void releaseCamera() {
        try {
            if (camera != null) {
                LogUtil.i(LOG_TAG, "Release Camera: " + camera);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            }

            camera = null;
        } catch (java.lang.Exception e) {
            LogUtil.e(LOG_TAG, "closeCamera: Exception while releasing camera->" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Applies each preview target it has, in this order: the holder's SurfaceHolder, the holder's
     * SurfaceTexture, then the SurfaceHolder from setPreviewDisplay. Supported sizes are only
     * logged, and 1280x720 is requested regardless. The stored width and height are read back from
     * the parameter object, so they equal that request. Any exception, including a null camera or
     * a rejected size, is logged, and the preview is not started by this call.
     */
    @Override
    public void startPreview() {
        try {
            if (cameraHolder != null && cameraHolder.getSurfaceHolder() != null) {
                camera.setPreviewDisplay(cameraHolder.getSurfaceHolder());
            }
            if (cameraHolder != null && cameraHolder.getSurfaceTexture() != null) {
                camera.setPreviewTexture(cameraHolder.getSurfaceTexture());
            }
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            android.hardware.Camera.Parameters params = camera.getParameters();
            List<android.hardware.Camera.Size> list = camera.getParameters().getSupportedPreviewSizes();
            for (android.hardware.Camera.Size str : list) {
                LogUtil.d(LOG_TAG, "height:" + str.height + " width:" + str.width);
            }
            params.setPreviewSize(1280, 720);
            camera.setParameters(params);
            setPreviewHeight(params.getPreviewSize().height);
            setPreviewWidth(params.getPreviewSize().width);
            // NV21 frame: 1.5 bytes per pixel
            cameraPreviewBuffer = new byte[(int) (getPreviewWidth() * getPreviewHeight() * 1.5)];
            // 1280x720 gives 1382400 bytes. In buffer mode the camera fills only queued buffers,
            // so this one buffer must be handed back after every frame.
            camera.addCallbackBuffer(cameraPreviewBuffer);
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "startPreview: Exception->" + e.getMessage());
        }
    }

    /**
     * A null camera's NullPointerException is caught and logged like any other failure.
     */
    @Override
    public void stopPreview() {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "stopPreview: Exception->" + e.getMessage());
        }
    }

    /**
     * Each setting is changed only when the device supports it, and both go out in one
     * setParameters call.
     */
    @Override
    public void setAutofocusMode() {
        try {
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }
            camera.setParameters(parameters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setDisplayOrientation() {
        // The id comes from isFront, 1 for front and 0 otherwise, not from cameraIndex.
        int cameraId = isFront() ? 1 : 0;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getRotation();
        LogUtil.i(LOG_TAG, "rotation:" + rotation);
        int degrees = 0;
        // Maps rotation codes 0 to 3 to degrees; any other value leaves 0.
        switch (rotation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
        }
        int result;
        // The front result is negated to undo the mirrored front preview. Front with orientation
        // 270 and rotation code 1 gives (270+90)%360 = 0, which stays 0. Back with orientation 90
        // and code 3 gives (90-270+360)%360 = 180.
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
            LogUtil.i(LOG_TAG, "setDisplayOrientation by front:" + result);
        } else {
            result = (info.orientation - degrees + 360) % 360;
            LogUtil.i(LOG_TAG, "setDisplayOrientation by back:" + result);
        }
        LogUtil.i(LOG_TAG, "degrees:" + degrees);
        camera.setDisplayOrientation(result);
    }

    /**
     * Uses getParameters as a probe; any exception, including a null camera after release, reports
     * the camera as unavailable.
     */
    @Override
    public boolean isAvailable() {
        try {
            camera.getParameters();
            return true;
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            return false;
        }
    }

    /**
     * The holder is kept so a later startPreview applies it again. Only IOException is caught, so
     * an argument that is not a SurfaceHolder throws ClassCastException to the caller.
     */
    @Override
    public void setPreviewDisplay(Object holder) {
        try {
            surfaceHolder = (SurfaceHolder) holder;
            camera.setPreviewDisplay((SurfaceHolder) holder);
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "setPreviewDisplay: Exception->" + e.getMessage());
        }
    }

    @Override
    public void lock(int priority, long timeout, CameraHolder holder) throws Exception {
    }

    @Override
    public void unlock(CameraHolder holder) {

    }

    @Override
    public void setSurfaceTexture(SurfaceTexture st) {

    }

    /**
     * Returns null after releaseCamera.
     */
    @SuppressWarnings("deprecation")
    public android.hardware.Camera getCamera() throws Exception {

        return camera;

    }

    /**
     * Passes type 0, which takes the default branch: only the done action is sent, with no extras.
     */
    @Override
    public void getCapture(String snapshotname) {
        if (camera != null) {
            getCapture(snapshotname, 0);
        }
    }

    /**
     * Reads the frame published by onPreviewFrame and converts a cloned array separate from the
     * stored frame, using its swapped size of 720 wide and 1280 high. Types 1 and 2 send the
     * filename and the type, type 3 sends only the filename, and any other type sends the done
     * action alone. Anything thrown, errors included, is only logged.
     */
    @Override
    public void getCapture(String snapshotname, int type) {
        try {
            FrameData frameDate = getLastFrameData();
            if (camera == null || frameDate == null) {
                return;
            }
            LogUtil.d(LOG_TAG, "get capture by yuv");
            FrameData captureData = frameDate.copy();
            ImageUtil.yuv21toBitmap(captureData.getData(), captureData.getFrameWidth(), captureData.getFrameHeight(), null,
                    snapshotname);
            Intent tempIntent;
            switch (type) {
                // 定义类型 1 拍眼镜 2 正面照 3 证件照
                case 1:
                    tempIntent = new Intent();
                    tempIntent.putExtra("filename", snapshotname);
                    tempIntent.putExtra("type", 1);
                    tempIntent.setAction(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_GLASS_PICTURE_VALID_ACTION);
                    QuatavanApplication.getInstance().sendBroadcast(tempIntent);
                    break;
                case 2:
                    tempIntent = new Intent();
                    tempIntent.putExtra("filename", snapshotname);
                    tempIntent.putExtra("type", 2);
                    tempIntent.setAction(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_FRONT_PICTURE_VALID_ACTION);
                    QuatavanApplication.getInstance().sendBroadcast(tempIntent);
                    break;
                case 3:
                    tempIntent = new Intent();
                    tempIntent.putExtra("filename", snapshotname);
                    tempIntent.setAction(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_PROFILE_PICTURE_VALID_ACTION);
                    QuatavanApplication.getInstance().sendBroadcast(tempIntent);
                    break;
                default:
                    tempIntent = new Intent();
                    tempIntent.setAction(BroadcastFilterAction.QUATAVAN_TAKE_PICTURE_DONE_ACTION);
                    QuatavanApplication.getInstance().sendBroadcast(tempIntent);
                    break;
            }
        } catch (Throwable e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    /**
     * CameraUtils rotates the frame with one routine when cameraIndex is not -1 and another when
     * it is -1. Width and height go into FrameData swapped, so a 1280x720 preview is stored as 720
     * wide and 1280 high. The counter is incremented before publishing, so consumers that compare
     * numbers see each frame as new. The camera parameter shadows the field, so the buffer goes
     * back to the camera that sent the frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
        try {
            int previewWidth = getPreviewWidth();
            int previewHeight = getPreviewHeight();
            byte[] rotatedData;
            if (cameraIndex != -1) {
                rotatedData = CameraUtils.rotateYUV420DegreeCounter90(data, previewWidth, previewHeight);
            } else {
                rotatedData = CameraUtils.rotateYUV420Degree90(data, previewWidth, previewHeight);
            }
            lastFrameNumber++;
            setLastFrameData(new FrameData(rotatedData, lastFrameNumber, previewHeight, previewWidth));

            camera.addCallbackBuffer(cameraPreviewBuffer);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            e.printStackTrace();
        }
    }

    /**
     * Writes a JPEG delivered by the camera to snapshotName and broadcasts the same type-chosen
     * actions as getCapture.
     */
    private class HardwareCameraPictureCallback implements android.hardware.Camera.PictureCallback {

        public HardwareCameraPictureCallback(int _type, String _snapshotName) {
            this.type = _type;
            this.snapshotName = _snapshotName;
        }

        private int type;
        private String snapshotName;

        @Override
        public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
            Bitmap bit = null;
            SoftReference<Bitmap> bitmap = null;
            ByteArrayInputStream bas = null;
            try {
                bas = new ByteArrayInputStream(data);
                BitmapFactory.Options option = new BitmapFactory.Options();
                bitmap = new SoftReference<Bitmap>(BitmapFactory.decodeStream(bas, null, option));
            } finally {
                if (bas != null) {
                    try {
                        bas.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            bit = bitmap.get();
            // A failed decode leaves the reference empty, so nothing is written or broadcast; a
            // null name also returns without a broadcast.
            if (bit != null) {
                String tempCurrentname = snapshotName;
                if (tempCurrentname == null) {
                    return;
                }
                File f = new File(tempCurrentname);
                FileOutputStream stream = null;
                // An IOException skips close and recycle but still falls through to the broadcast.
                try {
                    stream = new FileOutputStream(f);
                    bit.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    stream.close();
                    recycleBitmap(bit);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent tempIntent;
                switch (type) {
                    // 定义类型 1 拍眼镜 2 正面照 3 证件照
                    case 1:
                        tempIntent = new Intent();
                        tempIntent.putExtra("filename", snapshotName);
                        tempIntent.putExtra("type", 1);
                        tempIntent.setAction(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_GLASS_PICTURE_VALID_ACTION);
                        QuatavanApplication.getInstance().sendBroadcast(tempIntent);
                        break;
                    case 2:
                        tempIntent = new Intent();
                        tempIntent.putExtra("filename", snapshotName);
                        tempIntent.putExtra("type", 2);
                        tempIntent.setAction(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_FRONT_PICTURE_VALID_ACTION);
                        QuatavanApplication.getInstance().sendBroadcast(tempIntent);
                        break;
                    case 3:
                        tempIntent = new Intent();
                        tempIntent.putExtra("filename", snapshotName);
                        tempIntent.setAction(BroadcastFilterAction.QUATAVAN_ENROLL_FACE_PROFILE_PICTURE_VALID_ACTION);
                        QuatavanApplication.getInstance().sendBroadcast(tempIntent);
                        break;
                    default:
                        tempIntent = new Intent();
                        tempIntent.setAction(BroadcastFilterAction.QUATAVAN_TAKE_PICTURE_DONE_ACTION);
                        QuatavanApplication.getInstance().sendBroadcast(tempIntent);
                        break;
                }
                snapshotName = "";
            }
        }

        /**
         * Recycles a bitmap only once, then asks the runtime for a garbage collection.
         */
        private void recycleBitmap(Bitmap bm) {
            if (!bm.isRecycled()) {
                bm.recycle();
                System.gc();
            }
        }
    }
}
